/*
 * WebChromeClient for the OTP WebView whose progress callback does nothing, so page progress is
 * not reported.
 */
package com.garrovo.my2c2psdk.cores;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * <p>Overide the Web Chrome Client</p>  
 *
 */

final class ProgressChromeClient extends WebChromeClient {

	@Override
	public final void onProgressChanged(WebView view, int progress) {
	    
	}
}
