package com.dalbero.library.network;

/**
 * Answer of an HttpInterface request, called on the UI thread.
 */
public interface HttpListener {

    void onSuccess(String result);

    void onError(Exception exception);
}
