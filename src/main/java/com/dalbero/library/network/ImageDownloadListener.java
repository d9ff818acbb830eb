package com.dalbero.library.network;

import android.graphics.Bitmap;

/**
 * Answer of an ImageDownloader; returnObject is the object given to the downloader (the view).
 */
public interface ImageDownloadListener {

    void onSuccess(Object returnObject, String url, Bitmap bitmap);

    void onError(Object returnObject, String url, Exception exception);
}
