/*
 * Loads images into ImageViews. The loadImage overloads append a file extension and hand the URL
 * to Glide, which fetches the image and shows the placeholder. downloadFromNetwork instead tracks
 * one ImageDownloader per view in downloadHash and cancels the earlier task for the same view;
 * onSuccess then caches the bitmap in ImageCacheManager and applies it. clear cancels every
 * tracked task and empties the memory cache.
 */
package com.dalbero.library.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalbero.library.cache.ImageCacheManager;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageLoader implements ImageDownloadListener, Serializable {
	/**
	 * Maps each view to its most recently started download.
	 */
	private LinkedHashMap<ImageView, ImageDownloader> downloadHash;
	private ImageCacheManager cacheManager;
	
	public ImageLoader(Context context) {
		this.downloadHash = new LinkedHashMap<ImageView, ImageDownloader>();
		this.cacheManager = new ImageCacheManager();
	}
	
	public void loadImage(
			Context context,
			String filename,
			ImageView imageView) {
	    String imgUrl = filename;
		// contains matches anywhere in the string: "photo" becomes "photo.jpg", "photo.jpg?x=1"
		// stays unchanged, and "photo.png" becomes "photo.png.jpg". A null filename throws here.
		if(!imgUrl.contains(".jpg")) imgUrl += ".jpg";
		loadImage(context, imgUrl, imageView, 0, null);
	}
	
	public void loadImage(
			Context context,
			String filename,
			ImageView imageView,
			int resId) {
        String imgUrl = filename;
        if(!imgUrl.contains(".jpg")) imgUrl += ".jpg";
		loadImage(context, imgUrl, imageView, resId, null);
	}
	
	public void loadImage(
			Context context,
			String filename,
			ImageView imageView,
			int resId,
			ImageLoaderListener listener) {
		// With a null context nothing is loaded and the view keeps its current image.
		if(context != null){
			Glide.with(context).load(filename).placeholder(resId).dontAnimate().into(imageView); 
		}
	}
	
	public void loadImagePNG(
			Context context,
			String filename,
			ImageView imageView) {
		// The lock is held only while the Glide request is queued.
		synchronized(downloadHash) {
            String imgUrl = filename;
            if(!imgUrl.contains(".png")) imgUrl += ".png";
			loadImage(context, imgUrl, imageView, 0, null);
		}
	}
	
	private void downloadFromNetwork(
			String url,
			ImageView imageView,
			ImageLoaderListener listener) {
		Log.d("DevApp", "DL: " + url);
		
		ImageDownloader oldDownloader = downloadHash.get(imageView);
		// Cancelling the previous task means only the last URL requested for this view is shown.
		if (oldDownloader != null) {
			Log.d("DevApp", "Cancel: " + oldDownloader.url);
			oldDownloader.cancel(true);
		}
		
		ImageDownloader newDownloader = new ImageDownloader(imageView, this);
		// The view tag lets ImageDownloader see that a newer downloader has replaced it, in which
		// case it returns null without fetching.
		imageView.setTag(newDownloader);
		// The listener rides on the downloader's tag and is read back in onSuccess.
		newDownloader.setTag(listener);
		newDownloader.url = url;
		downloadHash.put(imageView, newDownloader);
		newDownloader.execute(url);
	}

	public void clear() {
		Iterator<Map.Entry<ImageView, ImageDownloader>> iter = downloadHash.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<ImageView, ImageDownloader> entry = iter.next();
			entry.getValue().cancel(true);
		}
		// Cancelled tasks skip their callbacks in onPostExecute, so no late result reaches
		// onSuccess after this.
		downloadHash.clear();
		cacheManager.cleanMemoryCache();
	}
	
	//-------------------------------------------------------------------------------------------------
	// ImageDownloadListener
	//-------------------------------------------------------------------------------------------------
	@Override
	public void onSuccess(Object returnObject, String returnUrl, Bitmap bitmap) {
		synchronized(downloadHash) {
			ImageView imageView = (ImageView) returnObject;
			ImageDownloader downloader = downloadHash.get(imageView);
			// The entry is removed before the checks, so finished downloads never stay in the map,
			// even when the URL doesn't match.
			downloadHash.remove(imageView);

			if (downloader != null) {
				// The bitmap is applied only if this view's downloader still wants the same URL
				// and was not cancelled.
				if (downloader.url.equals(returnUrl) && !downloader.isCancelled()) {
					cacheManager.put(returnUrl, bitmap);
					cacheManager.applyToImageView(returnUrl, imageView);
	
					if (downloader.getTag() != null) {
						ImageLoaderListener listener = (ImageLoaderListener) downloader.getTag();
						listener.onImageChanged(imageView);
					}
				} else {
					Log.d("DevApp", "URL NOT Match");
				}
			}
		}
	}
	
	@Override
	public void onError(Object returnObject, String returnUrl, Exception e) {
		// Errors are only logged; the view keeps whatever it already shows.
		if (returnUrl == null) {
			Log.d("DevApp", "returnUrl null");
		} else if (e == null) {
			Log.d("DevApp", "exception null");
		} else {
			Log.d("DevApp", "download error: " + returnUrl + " " + e.toString());
		}
	}
}
