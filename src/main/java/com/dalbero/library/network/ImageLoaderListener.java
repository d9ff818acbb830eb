package com.dalbero.library.network;

import android.widget.ImageView;

/**
 * Told when ImageLoader has put a downloaded image into a view.
 */
public interface ImageLoaderListener {

    void onImageChanged(ImageView imageView);
}
