/*
 * Shows a titled grid of products passed in through newInstance, or a not-found panel when the
 * list is empty. newInstance stores the title, the products and a creation timestamp in the
 * arguments. onCreateView reads them back through loadArguments, starts a DealTimerManager from
 * that timestamp and hands the manager to ProductAdapter. Tapping a product loads it and opens its
 * detail screen, and the "Deal of the Week" list also shows a tutorial popup until it is
 * confirmed.
 */
package com.dalbero.tvdshop.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.DealTimerManager;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.adapters.ProductAdapter;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;

import java.util.ArrayList;

public class ProductListFragment extends TVDFragment {

	/**
	 * Set from System.nanoTime() when newInstance ran. Arguments outlive the view, so every
	 * onCreateView restarts the timer from this same base rather than from the current time.
	 */
	private long sinceTime;
	private DealTimerManager timerManager;
	private String title;
	private ArrayList<Product> products;
	private boolean flagDeal;

	private static String KEY_TITLE_NAME = "key_title";
	private static String KEY_SINCE_TIME = "key_since_time";
	private static String KEY_PRODUCTS = "key_products";

	public ProductListFragment() {

	}

	public static ProductListFragment newInstance(String title,ArrayList<Product> products) {
		ProductListFragment fragment = new ProductListFragment();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE_NAME, title);
		args.putLong(KEY_SINCE_TIME, System.nanoTime());
		args.putSerializable(KEY_PRODUCTS, products);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Must run before any field is used, which is why onCreateView calls it first. A fragment
	 * built with the empty constructor and never given arguments throws here.
	 */
	public void loadArguments() {
		Bundle args = getArguments();
		if (args == null) {
			throw new RuntimeException("ProductListFragment arguments is null");
		}
		title = args.getString(KEY_TITLE_NAME);
		sinceTime = args.getLong(KEY_SINCE_TIME);
		products = (ArrayList<Product>) args.getSerializable(KEY_PRODUCTS);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_product_list, container, false);
		
		loadArguments();

        TextView productListTitle = rootView.findViewById(R.id.product_list_title);
        productListTitle.setText(title);

		GridView gridView = rootView.findViewById(R.id.product_grid);

        View notFoundPanel = rootView.findViewById(R.id.search_not_found_panel);
        // An empty list hides the grid and shows the not-found panel, but the adapter is still set
        // on the hidden grid below.
        if (products.size() == 0) {
            gridView.setVisibility(View.GONE);
            notFoundPanel.setVisibility(View.VISIBLE);
        }
        else {
            gridView.setVisibility(View.VISIBLE);
            notFoundPanel.setVisibility(View.GONE);
        }

		timerManager = new DealTimerManager();
		timerManager.start(sinceTime);

		ProductAdapter adapter = new ProductAdapter(getActivity(),products,timerManager,getImageLoader());
		gridView.setAdapter(adapter);
		adapter.setOnProductClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes products, which is the same list the adapter was built with.
				Product product = products.get(position);
				Application.getInstance().getWebService().loadProduct(product.getId(), new OnWebServiceResponse() {
					@Override
					public void onResponse(WebServiceResponse response, Object data) {
						ProductResponse productResponse = (ProductResponse) data;
						ProductDetailFragment productDetailFragment = ProductDetailFragment.newInstance(productResponse.getProduct());				
                        Application.getInstance().setOption1(-1);
                        Application.getInstance().setOption2(-1);
						// Add fragment to activity state, unless the user has left this screen.
						if (!isAdded())
							return;
						ProductListFragment.this.getActivity().getSupportFragmentManager().beginTransaction()
								.replace(R.id.home_container, productDetailFragment)
								.addToBackStack(ProductListFragment.this.getClass().getName())
								.commitAllowingStateLoss();
					}
				});
			}
		});


        // The flag defaults to false, so the tutorial shows until something stores true under
        // confirmTutorial.
        boolean tutorialConfirm = Application.getInstance().getActivity().getSharedPreferences("com.dalbero.tvdcommerce", Context.MODE_PRIVATE)
				.getBoolean("confirmTutorial", false);

		// Show the tutorial on the deal list until the user has confirmed it
		if(
				(tutorialConfirm == false)
					&
				("Deal of the Week".equals(title))
        )
		{
			// The popup's view is built with the activity and added inside framePopUp, on top of
			// the grid in this layout.
			ViewGroup wrapper = rootView.findViewById(R.id.framePopUp);
	
			TutorialPopUp tutorialPopUp = TutorialPopUp.newInstance();
	
			wrapper.addView(tutorialPopUp.createView(getActivity()));
		}

		return rootView;
	}

}
