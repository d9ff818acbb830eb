/*
 * Dismisses the dialog that ShowProgressTask shows. Unless the activity is finishing, it looks up
 * the fragment stored under the shared ProgressHelper tag and dismisses it if it is a
 * DialogFragment; if no such fragment is found, nothing happens.
 */
package com.garrovo.my2c2psdk.common;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

final class DismissProgressTask implements Runnable {
	private final FragmentActivity activity;

	DismissProgressTask(FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (!this.activity.isFinishing()) {
			FragmentManager fm = this.activity.getSupportFragmentManager();

			Fragment progress = fm.findFragmentByTag(ProgressHelper.class.getName() + ":progress");
			if ((progress != null) && (progress instanceof DialogFragment)) {
				((DialogFragment) progress).dismiss();
			}
		}
	}
}
