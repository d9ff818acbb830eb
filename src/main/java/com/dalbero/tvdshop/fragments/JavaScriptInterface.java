/*
 * Bridge object exposed to a WebView's JavaScript. Pushed text is logged and then, on the UI
 * thread, the news view is hidden and the text is handed to HomeFragment.javaScriptResponse.
 * Errors reported by the page are only logged.
 */
package com.dalbero.tvdshop.fragments;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

class JavaScriptInterface {
    ViewGroup newsView;
    HomeFragment home;

    public JavaScriptInterface(HomeFragment home, ViewGroup newsView) {
        this.home = home;
        this.newsView = newsView;
    }

    @JavascriptInterface
    public void onJavascriptPush(final String text) {
        Log.i("News", text);
        // Bridge methods run on a WebView background thread, so view changes are posted to the UI
        // thread; home must still be attached to an activity.
        home.getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    newsView.setVisibility(View.INVISIBLE);
                    home.javaScriptResponse(text);
                }
        });
    }

    @JavascriptInterface
    public void onError(String error) {
        Log.e("News", error);
    }
}
