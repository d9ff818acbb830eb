/*
 * Builds one tappable row per product category from the application's category list, inflating an
 * icon-and-name layout for each into the main container. Each row's tag holds its index into that
 * list. A tap looks up the category, asks the web service for its products, and on reply replaces
 * the home container with a ProductListFragment added to the back stack, then closes the
 * navigation drawer. Row icons come from a fixed drawable table by position.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.data.ProductCategory;
import com.dalbero.tvdshop.data.UserPreference;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.SearchProductResponse;

import java.util.ArrayList;

public class ChooseCategoryFragment extends TVDFragment {
    private UserPreference userPreference;
    /**
     * One icon per category, in the same order as the category list; filled during onCreateView.
     */
    private ImageView[] categoryViews;

    private int margin;

    private TextView scoreView;
    private int[] scoreList;

    private TextView currentScoreView;
    private int showingScore;
    private int score;
    /**
     * Indexed by category position; categories past the end of this table get no image from it.
     */
    private int[] categoriesActive = new int[]{R.drawable.cat1w, R.drawable.icon_02, R.drawable.icon_03, R.drawable.icon_04, R.drawable.icon_05, R.drawable.icon_06};
    private int[] categoriesInactive = new int[] {R.drawable.icon_01_g, R.drawable.icon_02_g, R.drawable.icon_03_g, R.drawable.icon_04_g, R.drawable.icon_05_g, R.drawable.icon_06_g};

    /**
     * Attaches an empty Bundle so that loadArguments, which throws when arguments are null,
     * passes.
     */
    public static ChooseCategoryFragment newInstance() {
        ChooseCategoryFragment fragment = new ChooseCategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only checks that arguments exist and reads nothing from them; a fragment created without
     * newInstance throws here.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args == null)
            throw new RuntimeException(getClass().getName() + " arguments is null");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_choose_category, container, false);
        loadArguments();

        this.margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.ask_gender_margin), getResources().getDisplayMetrics());

        ViewGroup mainContainer = rootView.findViewById(R.id.main_view);
        final ArrayList<ProductCategory> categories = Application.getInstance().getProductCategories();
        // The listener below captures this same list, so the indexes stored in the row tags point
        // into it.
        this.categoryViews = new ImageView[categories.size()];

        View.OnClickListener panelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup layout = (ViewGroup)view;
                // The tag is the row position set in the loop below; for example, the third row
                // carries 2.
                final int index = (int)layout.getTag();

                // Get Category Products
                Application.getInstance().getWebService().searchProducts("", categories.get(index).getId(), 0, new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        SearchProductResponse products = (SearchProductResponse)data;

                        // The category name titles the new list, and index comes from the tapped
                        // row, not from the response.
                        ProductListFragment openFragment = ProductListFragment.newInstance(categories.get(index).getName(), products.getProducts());
                        // replace plus addToBackStack lets Back return to this category list.
                        Application.getInstance().getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.home_container, openFragment).addToBackStack("MainActivity").commit();
                        Application.getInstance().closeNavigationDrawer();
                    }
                });
            }
        };

        for (int i = 0; i < categoryViews.length; i++) {
            ProductCategory category = categories.get(i);
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.item_category_with_name, null);
            ImageView icon = layout.findViewById(R.id.category_icon);
            TextView textView = layout.findViewById(R.id.category_text);
            // The row tag is the index the click listener reads; the icon tag starts at 0.
            layout.setTag(i);
            icon.setTag(0);

            // Guards against more categories than drawables: with eight categories, rows 6 and 7
            // keep the layout's default image.
            if (i <categoriesActive.length) {
                icon.setImageResource(categoriesActive[i]);
            }

            textView.setText(category.getName());
            layout.setOnClickListener(panelClickListener);
            categoryViews[i] = icon;
            mainContainer.addView(layout);
        }

        return rootView;
    }
}
