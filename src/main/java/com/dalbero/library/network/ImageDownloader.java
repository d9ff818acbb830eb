package com.dalbero.library.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an image from the specified URL. This asynchronous task does not check the
 * local cache for images, so should only be used when you are sure the image is not
 * in the cache. 
 */
public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
	public String url;
	private Exception exception;
	private ImageDownloadListener listener;
	private Object returnObject;
	private Object tag;

	public ImageDownloader(Object returnObject, ImageDownloadListener listener) {
		this.listener = listener;
		this.returnObject = returnObject;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap bmp = null;

		if (isCancelled()) {
			return null;
		}

		this.url = urls[0];

		// If the view's tag is a different downloader, a newer request owns the view, and this one
		// stops before touching the network.
		if (returnObject instanceof View) {
			Object viewTag = ((View) returnObject).getTag();
			if (viewTag != this && viewTag instanceof ImageDownloader) {
				Log.d("DevApp", "Cancelled URL: " + this.url);
				return null;
			}
		}

		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// The whole body is buffered in memory so it can be read twice: once for bounds, once
			// to decode.
			InputStream is = new ByteArrayInputStream(out.toByteArray());

			try {
				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);

				int width = 0;
				int height = 0;
				if (returnObject instanceof ImageView) {
					ImageView imageView = (ImageView) returnObject;
					// The target is the view's size, so a large image is decoded at a smaller sample.
					width = imageView.getWidth();
					height = imageView.getHeight();
				}
				// Targets that are not an ImageView, and views not yet laid out, fall back to
				// 100x100.
				if (width == 0) {
					width = 100;
					height = 100;
				}

				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, width, height);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				// A ByteArrayInputStream with no mark resets to its start, ready for the real
				// decode.
				is.reset();
				bmp = BitmapFactory.decodeStream(is, null, options);

				if (!isCancelled()) {
					return bmp;
				} else {
					bmp.recycle();
					return null;
				}
			} catch (OutOfMemoryError e) {
				Log.d("DevApp", "OUT OF MEMORY");
				System.gc();
				Log.d("DevApp", "Canceled(OUT OF MEMORY): " + this.url);
				// Marks the task cancelled so onPostExecute skips the listener.
				cancel(true);
				return null;
			} finally {
				in.close();
				is.close();
				out.close();
			}
		} catch (Exception e) {
			this.exception = e;
			bmp = null;
		}

		return bmp;
	}

	/**
	 * Copies everything in 256-byte chunks and returns the byte count as an int, which wraps past
	 * Integer.MAX_VALUE.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[256];
		int count = 0;
		int n = 0;

		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Worked example: a 2000x1500 image with a 100x100 target has halves 1000x750. The size
		// doubles 1, 2, 4, 8, then stops because 750 / 8 = 93, giving a 250x187 decode.
		if (height > reqHeight || width > reqWidth) {

			// Half of the raw height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A cancelled task notifies no one, but its references are cleared either way.
		if (!isCancelled()) {
			// A superseded or failed download arrives here as null, possibly with no exception.
			if (result == null) {
				if (listener != null) {
					listener.onError(returnObject, url, exception);
				}
			} else {
				if (listener != null) {
					listener.onSuccess(returnObject, url, result);
				}
			}
		}

		returnObject = null;
		listener = null;
		exception = null;
	}

	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
}
