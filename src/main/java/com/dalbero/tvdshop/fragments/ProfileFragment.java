/*
 * Builds the profile menu screen and wires five entries to navigation. Personal info and logout
 * swap in a new fragment at once. Wish list, order history and redeem first ask the web service
 * for data and only navigate inside the response callback. Wish list and order history results are
 * stored on the Application singleton before their fragments are created, while the redeem result
 * is handed to RedeemFragment through its arguments. The direct transactions here all replace
 * home_container and add a back-stack entry named after this class, so Back returns to this menu.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceResponse;
import com.dalbero.tvdshop.webservice.data.OrderHistoryResponse;
import com.dalbero.tvdshop.webservice.data.RedeemResponse;
import com.dalbero.tvdshop.webservice.data.WishListResponse;

public class ProfileFragment extends TVDFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);

		View personalInfo = rootView.findViewById(R.id.personal_info);
		View wishList = rootView.findViewById(R.id.wish_list_info);
		View history = rootView.findViewById(R.id.history_info);
		View redeem = rootView.findViewById(R.id.redeem_info);
		View logout = rootView.findViewById(R.id.logout);

		personalInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalInfoFragment fragment = new PersonalInfoFragment();
				// The back-stack entry uses this fragment's class name, so popping it brings the
				// profile menu back in place of PersonalInfoFragment.
				Application.getInstance()
						.getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.home_container, fragment)
						.addToBackStack(ProfileFragment.this.getClass().getName())
						.commit();
			}
		});

		wishList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation waits for the server reply, so nothing changes on screen until
				// loadWishList calls back.
				Application.getInstance().getWebService()
						.loadWishList(new OnWebServiceResponse() {
							@Override
							public void onResponse(WebServiceResponse response,
									Object data) {
								// The untyped data object is cast to the response type that
								// matches this request.
								WishListResponse wishListResponse = (WishListResponse) data;
								// The cart list goes onto the Application singleton before
								// WishListFragment is created, so it is already stored when that
								// fragment is shown.
								Application.getInstance().setWishList(wishListResponse.getShoppingCart());

								WishListFragment wishListFragment = new WishListFragment();
								Application.getInstance()
										.getActivity()
										.getSupportFragmentManager()
										.beginTransaction()
										.replace(R.id.home_container,
												wishListFragment)
										.addToBackStack(
												ProfileFragment.this.getClass()
														.getName()).commit();
							}
						});
			}
		});

		history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.getInstance().getWebService()
				.loadOrderList(new OnWebServiceResponse() {
					@Override
					public void onResponse(WebServiceResponse response,
							Object data) {
						OrderHistoryResponse historyResponse = (OrderHistoryResponse) data;
						// Same pattern as the wish list: the orders are stored globally first,
						// then OrderListFragment is shown through the replaceFragment helper.
						Application.getInstance().setOrderHistory(historyResponse.getOrders());
						
                         OrderListFragment fragment = new OrderListFragment();
						replaceFragment(fragment,R.id.home_container,true);
					}
				});
			}
		});

		redeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.getInstance().getWebService()
				.loadRedeem(new OnWebServiceResponse() {
					@Override
					public void onResponse(WebServiceResponse response,
							Object data) {
						RedeemResponse redeemResponse = (RedeemResponse)data;
						// Unlike the other entries, the redeem data is not stored globally;
						// newInstance puts it into the new fragment's arguments.
						RedeemFragment fragment = RedeemFragment.newInstance(redeemResponse);
						replaceFragment(fragment,R.id.home_container,true);
					}
				});
			}
		});

		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This handler only swaps in LoginSecondFragment with a back-stack entry; it
				// clears no stored user state itself.
				LoginSecondFragment loginFragment = new LoginSecondFragment();
				Application.getInstance().getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.home_container, loginFragment).addToBackStack(ProfileFragment.this.getClass().getName())
						.commit();
			}
		});

		return rootView;
	}
}
