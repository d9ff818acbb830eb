/*
 * Bridge exposed to a WebView's JavaScript that logs page content under the News tag and forwards
 * it to TransferWebViewFragment.onPageFinish on the UI thread.
 */
package com.dalbero.tvdshop.fragments;

import android.util.Log;
import android.webkit.JavascriptInterface;

class JavaScriptTransfer {
    TransferWebViewFragment fragment;

    public JavaScriptTransfer(TransferWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void onJavascriptContent(final String text) {
        Log.i("News", text);
        fragment.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        fragment.onPageFinish(text);
                    }
                });
    }

    @JavascriptInterface
    public void onError(String error) {
        // Any error string the page reports is thrown as a java.lang.Error on the bridge thread.
        throw new Error(error);
    }
}
