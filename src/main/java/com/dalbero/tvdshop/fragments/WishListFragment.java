/*
 * Lists the wish list held by Application in a ListView through WishListAdapter. When the adapter
 * reports a shopping-cart change, the list redraws its visible rows so they reflect the new state.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.OnShoppingCartChange;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.adapters.WishListAdapter;

public class WishListFragment extends TVDFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_wish_list, container, false);
        final ListView wishListLV = rootView.findViewById(R.id.wish_list_lv);
        WishListAdapter adapter = new WishListAdapter(this, Application.getInstance().getWishList(), new OnShoppingCartChange() {
            @Override
            public void onChanged() {
                // invalidateViews redraws existing rows without resetting the adapter or the
                // scroll position.
                wishListLV.invalidateViews();
            }
        }, getImageLoader());
        wishListLV.setAdapter(adapter);
        return rootView;
    }
}
