/*
 * Shows one product category as a banner page and opens that category's product list when the
 * banner is tapped. newInstance packs the page position, the category list and an index list into
 * the fragment arguments, onCreate reads them back, and onCreateView builds the banner. The index
 * list maps a page to a one-based category number, and that number picks both the icon and the
 * category. The category and index lists are held in static fields, so every instance shares them
 * and each onCreate overwrites what an earlier instance stored. Tapping the banner runs a product
 * search for the category, then swaps the home container to the results and closes the navigation
 * drawer.
 */
package com.dalbero.tvdshop.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.SearchProductResponse;

import java.util.ArrayList;

public class CategoryFragment extends TVDFragment {
    private View rootView;
    private static ArrayList<ProductCategory> mCates;
    private static ArrayList<Integer> mCatesIndex;
    private int pageIndex;
    private int mSize;
    private int mRealPos;

    /**
     * The lists go into the Bundle as Serializable, and onCreate reads each value back under the
     * same key string.
     */
    public static CategoryFragment newInstance(int pageIndex, ArrayList<ProductCategory> cates, ArrayList<Integer> catesIndex, int size, int realPos) {
        CategoryFragment newFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("pageInt", pageIndex);
        args.putInt("sizeInt", size);
        args.putInt("realInt", realPos);
        args.putSerializable("cates", cates);
        args.putSerializable("catesIndex", catesIndex);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys fall back to 0, so a fragment created without newInstance shows page 0.
        pageIndex = getArguments().getInt("pageInt", 0);
        mSize = getArguments().getInt("sizeInt", 0);
        mCates = (ArrayList<ProductCategory>) getArguments().getSerializable("cates");
        mCatesIndex = (ArrayList<Integer>) getArguments().getSerializable("catesIndex");
        mRealPos = getArguments().getInt("realInt", 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Small screens (level 10 or below) shrink the logo by 10% through screenRatio. The
        // background banner keeps full width.
        float screenRatio;
        if (getResources().getInteger(R.integer.screen_level) <= 10)
            screenRatio = 0.9f;
        else
            screenRatio = 1f;

        final Point screenSize = Application.getInstance().getScreenSize();

        // The view is inflated only once per instance and reused when the fragment's view is
        // created again, so the sizing and listener below are applied again to the same view.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.item_sub_category_home, container, false);

        int imageW;
        int imageH;
        ImageView imageBackground = rootView.findViewById(R.id.sub_banner_background);
        ImageView imageLogo = rootView.findViewById(R.id.sub_banner_logo);
        ImageView cateLogo = rootView.findViewById(R.id.cateLogo);
        ImageView cateLogo2 = rootView.findViewById(R.id.cateLogo2);
        TextView cateName = rootView.findViewById(R.id.nameCate);
        TextView cateAmount = rootView.findViewById(R.id.amountCate);

        // Entries in the index list are one-based, so a value of 3 selects iconCategory[2] and
        // mCates.get(2). An entry of 0 would give index -1.
        cateLogo.setImageResource(Application.iconCategory[mCatesIndex.get(pageIndex) - 1]);
        cateLogo2.setImageResource(Application.iconCategory[mCatesIndex.get(pageIndex) - 1]);
        cateName.setText(mCates.get(mCatesIndex.get(pageIndex) - 1).getName());
        cateAmount.setText("( " + mCates.get(mCatesIndex.get(pageIndex) - 1).getCount() + " รายการ )");

        float ratio = 0f;
        int w = 0;
        int h = 0;

        // Sizes scale from a design width of 768 or 750 px to the real screen width. For a 1536 px
        // screen above level 10, ratio is 2, the background is 298 px high and the logo is
        // 490x240. For a 1080 px screen at level 10 or below, ratio is 1.44, the background is 357
        // px and the logo is 523x259 after the 0.9 factor.
        if (getResources().getInteger(R.integer.screen_level) > 10) {
            ratio = (float) screenSize.x / (float) 768;

            imageBackground.getLayoutParams().width = screenSize.x;
            imageBackground.getLayoutParams().height = (int) (149 * ratio);

            w = 245;
            h = 120;
        } else {
            ratio = (float) screenSize.x / (float) 750;

            imageBackground.getLayoutParams().width = screenSize.x;
            imageBackground.getLayoutParams().height = (int) (248 * ratio);

            w = 404;
            h = 200;
        }

        imageLogo.getLayoutParams().width = (int) (w * ratio * screenRatio);
        imageLogo.getLayoutParams().height = (int) (h * ratio * screenRatio);

        rootView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The search uses an empty text and page 0 with the
                                            // category id, so it returns that category's products.
                                            Application.getInstance().getWebService().searchProducts("", mCates.get(mCatesIndex.get(pageIndex) - 1).getId(), 0, new OnWebServiceResponse() {
                                                @Override
                                                public void onResponse(WebServiceResponse source, Object response) {
                                                    SearchProductResponse data = (SearchProductResponse) response;
                                                    ProductListFragment newFragment = ProductListFragment.newInstance(mCates.get(mCatesIndex.get(pageIndex) - 1).getName(), data.getProducts());
                                                    // The result list goes onto the back stack, so Back
                                                    // returns to this banner.
                                                    Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, newFragment).addToBackStack("MainActivity").commit();
                                                    Application.getInstance().closeNavigationDrawer();
                                                }
                                            });

                                        }
                                    }
        );

        return rootView;
    }
}
