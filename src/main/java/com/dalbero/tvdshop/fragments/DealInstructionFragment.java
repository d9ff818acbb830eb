package com.dalbero.tvdshop.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;

/**
 * Explains the deal of the week with the server's instruction page. The header's back button
 * returns to the previous screen.
 */
public class DealInstructionFragment extends TVDFragment {

    public DealInstructionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_deal_instruction, container, false);

        WebView webView = rootView.findViewById(R.id.instruction_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay inside this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://" + Application.ServerAddress + "/Web/Instruction.aspx?os=2" +
                "&token=" + Application.getInstance().getToken() +
                "&uid=" + Application.getInstance().getWebService().getUID() +
                "&device-screen=" + getResources().getInteger(R.integer.screen_level));

        return rootView;
    }
}
