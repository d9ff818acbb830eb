package com.dalbero.library.cache;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Memory cache of downloaded bitmaps by URL, holding at most an eighth of the heap; the least
 * recently used are dropped first.
 */
public class ImageCacheManager {

    private final LruCache<String, Bitmap> memoryCache;

    public ImageCacheManager() {
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKilobytes) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void put(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }

    /**
     * Shows the cached bitmap; a URL not in the cache leaves the view as it is.
     */
    public void applyToImageView(String url, ImageView imageView) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void cleanMemoryCache() {
        memoryCache.evictAll();
    }
}
