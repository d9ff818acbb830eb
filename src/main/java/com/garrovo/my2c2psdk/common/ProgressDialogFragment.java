/*
 * Spinner dialog that stays on screen while work runs. The message is kept in a field rather than
 * in fragment arguments, and setRetainInstance keeps this same instance across activity recreation
 * so the field survives. Both the fragment and its dialog are non-cancelable, so only a dismiss
 * call closes it.
 */
package com.garrovo.my2c2psdk.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Simple progress dialog fragment
 */
public final class ProgressDialogFragment extends DialogFragment {
	private CharSequence message;

	public static ProgressDialogFragment newInstance(
			String message) {
		ProgressDialogFragment frag = new ProgressDialogFragment();
		frag.setCancelable(false);
		frag.message = message;
		return frag;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(this.message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
	}
}
