/*
 * Cancel button handler for OTPActivity: it hands back a My2c2pResponse with status "C", code
 * "301" and a cancel reason as RESULT_CANCELED under My2c2pResponse.RESPONSE, then closes the
 * activity.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	private OTPActivity activity;

	CancelClickListener(OTPActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent();
		My2c2pResponse response = new My2c2pResponse();
		response.setStatus("C");
		response.setRespCode("301");
		response.setFailReason("The transaction is canceled");
		intent.putExtra(My2c2pResponse.RESPONSE, response);
		this.activity.setResult(Activity.RESULT_CANCELED, intent);
		this.activity.finish();
	}
}
