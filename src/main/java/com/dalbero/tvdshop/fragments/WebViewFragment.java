/*
 * Shows a web page inside the app, resolving relative paths against the app's server over https
 * and keeping every followed link in the same WebView. A progress dialog is shown while a link
 * loads and hidden when that load finishes. On pause the page is replaced by a blank one, and on
 * resume the original URL is loaded again.
 */
package com.dalbero.tvdshop.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.R;

public class WebViewFragment extends TVDFragment {
    private String webUrl;
    private WebView webView;

    private static String KEY_WEB_URL = "web_url";

    public static WebViewFragment newInstance(String webUrl) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_WEB_URL, webUrl);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void loadArguments() {
        // Get parameters.
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("WebView arguments is null");
        }
        webUrl = arguments.getString(KEY_WEB_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadArguments();
        View rootView = inflater.inflate(R.layout.fragment_deal_instruction, container, false);
        webView = rootView.findViewById(R.id.instruction_web_view);
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            // Trace: the first page finishes with isRedirected true, so onRedirected becomes true
            // without a dialog having shown. A tapped link sets isRedirected again; its
            // onPageStarted sees onRedirected and shows the dialog, and its onPageFinished hides
            // it, then re-arms for the next link.
            private boolean isRedirected = true;
            private boolean onRedirected = false;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Returning true after loading the link here keeps navigation in this WebView
                // instead of an external browser.
                webView.loadUrl(urlNewString);
                isRedirected = true;
                return true;
            }
            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                if (onRedirected) {
                    Application.getInstance().getActivity().showProgressDialog();
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(onRedirected) {
                    onRedirected = false;
                    Application.getInstance().getActivity().hideProgressDialog();
                }
                if (isRedirected) {
                    onRedirected = true;
                    isRedirected = false;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        if (webUrl.contains("://")) {
            webView.loadUrl(webUrl);
        }
        else {
            webView.loadUrl("https://" + Application.ServerAddress + "/" + webUrl);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        writeLog("Pause?");
        // Loading a blank page halts the current page's scripts and media while paused.
        webView.loadUrl("about:blank");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard skips the reload if no view has been created yet.
        if (webView != null) {
            if (webUrl.contains("://")) {
                webView.loadUrl(webUrl);
            }
            else {
                webView.loadUrl("https://" + Application.ServerAddress + "/" + webUrl);
            }
        }
    }

}
