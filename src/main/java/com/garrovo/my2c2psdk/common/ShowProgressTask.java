/*
 * Shows the processing dialog unless the activity is finishing. It tags the dialog with the
 * ProgressHelper class name plus ":progress", the tag DismissProgressTask looks up.
 */
package com.garrovo.my2c2psdk.common;

import android.support.v4.app.FragmentActivity;

import com.garrovo.my2c2psdk.R;

final class ShowProgressTask implements Runnable {
	private final FragmentActivity activity;

	ShowProgressTask(FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (!this.activity.isFinishing()) {
			String msg = this.activity.getResources().getString(
					R.string.my2c2pSDK_processing);
			ProgressDialogFragment.newInstance(msg).show(
					this.activity.getSupportFragmentManager(),
					ProgressHelper.class.getName() + ":progress");
		}
	}
}
