/*
 * Shows a grid of search sub-categories taken from Application through ProductGroupAdapter.
 * Tapping an item loads that product from the web service, resets both options to -1 and opens its
 * detail screen on the back stack.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.adapters.ProductGroupAdapter;
import com.dalbero.tvdshop.data.Product;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.ProductResponse;

public class ProductGroupListFragment extends TVDFragment {
	
	public ProductGroupListFragment(){};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_product_group_list, container, false);
		GridView gridView = rootView.findViewById(R.id.product_group_list);
		
		ProductGroupAdapter adapter = new ProductGroupAdapter(this.getActivity(),Application.getInstance().getSearchSubCategories(),getImageLoader());
		adapter.setOnProductClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The product comes from the tapped view's tag rather than the position, so the
				// adapter must tag each item view with its Product.
				Product product = (Product) view.getTag();
				
				Application.getInstance().getWebService().loadProduct(product.getId(), new OnWebServiceResponse() {
					@Override
					public void onResponse(WebServiceResponse response, Object data) {
						ProductResponse productResponse = (ProductResponse) data;
						ProductDetailFragment productDetailFragment = ProductDetailFragment.newInstance(productResponse.getProduct());
                        // These resets run as soon as the response arrives, even when the fragment
                        // is no longer attached and no detail screen opens.
                        Application.getInstance().setOption1(-1);
                        Application.getInstance().setOption2(-1);
						// Add fragment to activity state, unless the user has left this screen.
						if (!isAdded())
							return;
						// commitAllowingStateLoss is used because the response can arrive after
						// the activity has saved its state, where a plain commit throws
						// IllegalStateException.
						ProductGroupListFragment.this.getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.home_container, productDetailFragment)
						.addToBackStack(ProductGroupListFragment.this.getClass().getName())
						.commitAllowingStateLoss();
					}
				});
			}
		});
		
		gridView.setAdapter(adapter);
		
		return rootView;
	}	
}
