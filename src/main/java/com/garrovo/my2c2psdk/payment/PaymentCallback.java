/*
 * Bridges a `PaymentLoader` to the caller through `LoaderManager`. The loader is built from the
 * URL and parameters given to the constructor, and its JSON result is passed to `onSuccess`, or to
 * `onError` when the result is null or marked with "HTTP_error".
 */
package com.garrovo.my2c2psdk.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.Map;

import org.json.JSONObject;

public abstract class PaymentCallback implements LoaderManager.LoaderCallbacks<JSONObject> {
	private final String url;
	private Map<String, Object> params;
	private Context context;

	public abstract void onSuccess(JSONObject response);

	public abstract void onError(JSONObject response);

	public PaymentCallback(Context context, Map<String, Object> params, String url) {

		this.context = context;
		this.url = url;
		this.params = params;
	}

	public void dispatchResponse(Loader<JSONObject> loader, JSONObject response) {

		// `onError` can receive null, which happens when the loader finishes without ever setting
		// a result.
		if (response != null && !response.has("HTTP_error")) {
			onSuccess(response);
		} else {
			onError(response);
		}

	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		return new PaymentLoader(context, url, params);
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> jsonObjectLoader, JSONObject jsonObject) {
		dispatchResponse(jsonObjectLoader, jsonObject);
	}

}
