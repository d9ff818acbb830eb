/*
 * Shows the order history as a ListView backed by an OrderListAdapter, built from this fragment
 * and the history list held by Application.
 */
package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.adapters.OrderListAdapter;

public class OrderListFragment extends TVDFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_history_list, container, false);

        ListView list = root.findViewById(R.id.order_list);

        // The adapter receives this fragment along with the history list, so its rows can work
        // through the fragment.
        OrderListAdapter adapter = new OrderListAdapter(this, Application.getInstance().getOrderHistory());
        list.setAdapter(adapter);
        return root;
    }

}
