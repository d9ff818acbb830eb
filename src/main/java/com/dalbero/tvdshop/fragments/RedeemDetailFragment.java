package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalbero.tvdshop.R;

/**
 * Shows a reward's detail, HTML sent by the server, opened from the reward's picture. The header's
 * back button returns to the redeem screen.
 */
public class RedeemDetailFragment extends TVDFragment {

    private static String KEY_DETAIL = "detail";

    public static RedeemDetailFragment newInstance(String detail) {
        RedeemDetailFragment fragment = new RedeemDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DETAIL, detail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() == null) {
            throw new RuntimeException(getClass().getName() + " arguments is null");
        }
        View rootView = inflater.inflate(R.layout.fragment_redeem_detail, container, false);

        WebView webView = rootView.findViewById(R.id.redeem_detail_web_view);
        // loadDataWithBaseURL keeps Thai text and '#' or '%' in the HTML as they are.
        webView.loadDataWithBaseURL(null, getArguments().getString(KEY_DETAIL), "text/html", "UTF-8", null);

        return rootView;
    }
}
