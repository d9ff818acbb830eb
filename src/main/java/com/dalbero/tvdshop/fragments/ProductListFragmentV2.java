/*
 * Shows a grid of products passed in through newInstance, using one of two adapters chosen by a
 * display mode. newInstance records a System.nanoTime() timestamp in the arguments, so every view
 * recreation restarts its DealTimerManager from the same base. Tapping an item loads the full
 * product from the web service, resets both options to -1 and opens the product's detail screen on
 * the back stack.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.DealTimerManager;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.adapters.HomeDealAdapter;
import com.dalbero.tvdshop.adapters.ProductAdapter;
import com.dalbero.tvdshop.adapters.ProductClickListener;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;

import java.util.ArrayList;

public class ProductListFragmentV2 extends TVDFragment {

    /**
     * Read from the arguments and passed to DealTimerManager.start, so each new view keeps
     * counting from the moment newInstance ran.
     */
    private long sinceTime;
    private DealTimerManager timerManager;

    private ArrayList<Product> products;
    private int displayMode; // 0 = normal, 1 = home page

    private static String KEY_PRODUCT_LIST = "key_product_list";
    private static String KEY_DISPLAY_MODE = "key_display_mode";
    private static String KEY_SINCE_TIME = "key_since_time";

    public ProductListFragmentV2(){}

    public static ProductListFragmentV2 newInstance(ArrayList<Product> products,int displayMode) {
        ProductListFragmentV2 fragment = new ProductListFragmentV2();
        Bundle args = new Bundle();
        args.putSerializable(KEY_PRODUCT_LIST, products);
        args.putLong(KEY_SINCE_TIME, System.nanoTime());
        args.putInt(KEY_DISPLAY_MODE, displayMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws when the fragment has no arguments, so instances must come from newInstance. A
     * missing display mode reads as 0 through getInt's default.
     */
    public void loadArguments() {
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("ProductListFragment arguments is null");
        }
        products = (ArrayList<Product>) args.getSerializable(KEY_PRODUCT_LIST);
        sinceTime = args.getLong(KEY_SINCE_TIME);
        displayMode = args.getInt(KEY_DISPLAY_MODE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_list_v2, container, false);
        loadArguments();

        timerManager = new DealTimerManager();
        timerManager.start(sinceTime);

        ListAdapter adapter = null;
        // Only 1 picks HomeDealAdapter; any other value, such as 0 or 2, falls back to
        // ProductAdapter.
        if(displayMode == 1)
        {
            adapter = new HomeDealAdapter(getActivity(),products,timerManager,getImageLoader());
        }
        else
        {
            adapter = new ProductAdapter(getActivity(),products,timerManager,getImageLoader());
        }
        GridView gridView = rootView.findViewById(R.id.product_grid);
        // The click listener is attached through a cast to ProductClickListener after setAdapter.
        // Whichever adapter is chosen must implement that interface, or the cast throws
        // ClassCastException.
        gridView.setAdapter(adapter);
        ((ProductClickListener) adapter).setOnProductClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // position indexes products, which is the same list both adapters were given.
                Product product = products.get(position);
                Application.getInstance().getWebService().loadProduct(product.getId(), new OnWebServiceResponse() {
                    @Override
                    public void onResponse(WebServiceResponse response, Object data) {
                        ProductResponse productResponse = (ProductResponse) data;
                        ProductDetailFragment productDetailFragment = ProductDetailFragment.newInstance(productResponse.getProduct());                
                        // These resets run before the isAdded check, so they happen even when no
                        // detail screen is opened.
                        Application.getInstance().setOption1(-1);
                        Application.getInstance().setOption2(-1);
                        // Add fragment to activity state, unless the user has left this screen.
                        if (!isAdded())
                            return;
                        // commitAllowingStateLoss lets the response commit after the activity has
                        // saved its state, where a plain commit throws IllegalStateException.
                        ProductListFragmentV2.this.getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.home_container, productDetailFragment)
                                .addToBackStack(ProductListFragmentV2.this.getClass().getName())
                                .commitAllowingStateLoss();
                    }
                });
            }
        });

        return rootView;
    }

}
