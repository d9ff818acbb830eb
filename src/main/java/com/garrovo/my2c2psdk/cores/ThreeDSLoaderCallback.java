/*
 * Handles the loader result of the payment request started from My3DSActivity. A response code of
 * "1000" opens OTPActivity with request code 2, passing the activity's sdkParams. Any other code
 * is returned to the caller as RESULT_OK and the activity finishes. Connection errors and
 * unreadable JSON are reported through sendResponse with code "501".
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.Loader;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.ProgressHelper;
import com.garrovo.my2c2psdk.payment.PaymentCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class ThreeDSLoaderCallback extends PaymentCallback {

	private My3DSActivity parent;

	// passing all params to super ones
	ThreeDSLoaderCallback(My3DSActivity parent, Context context, Map params, String url) {
		super(context, params, url);
		this.parent = parent;
	}

	@Override
	public final void dispatchResponse(Loader<JSONObject> loader, JSONObject data) {
		super.dispatchResponse(loader, data);
		// Once its data has been handled, the loader is destroyed by id and the progress indicator
		// shown for it is dismissed.
		this.parent.getSupportLoaderManager().destroyLoader(loader.getId()); // destroy the loader
		ProgressHelper.dismissProgress(this.parent);
	}

	@Override
	public final void onSuccess(JSONObject data) {
		try {
			My2c2pResponse response = new My2c2pResponse(data);

			if (response.getRespCode().equals("1000")) {
				Intent intent = new Intent(this.parent, OTPActivity.class);
				intent.putExtra(My2c2pSDK.PARAMS, this.parent.sdkParams);
				this.parent.startActivityForResult(intent, 2);
			} else {
				Intent intent = new Intent();
				intent.putExtra(My2c2pResponse.RESPONSE, response);
				this.parent.setResult(Activity.RESULT_OK, intent);
				this.parent.finish();
			}
		} catch (JSONException e) {
			this.parent.sendResponse("501", "Invalid json", null);
			e.printStackTrace();
		}
	}

	@Override
	public final void onError(JSONObject data) {
		this.parent.sendResponse("501", this.parent.getResources().getString(R.string.my2c2pSDK_err_connection), data);
	}
}
