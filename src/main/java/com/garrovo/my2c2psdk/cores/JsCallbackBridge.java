/*
 * Object exposed to the OTP page's JavaScript as HTMLOUT; each my2c2pCallback result is moved onto
 * the UI thread and handled by JsResultHandler.
 */
package com.garrovo.my2c2psdk.cores;

import android.webkit.JavascriptInterface;

final class JsCallbackBridge {
	final OTPActivity activity;

	JsCallbackBridge(OTPActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public final void my2c2pCallback(final String jsResult) {
		this.activity.runOnUiThread(new JsResultHandler(this, jsResult));
	}
}
