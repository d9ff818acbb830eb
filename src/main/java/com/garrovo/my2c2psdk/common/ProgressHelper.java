/*
 * Each method posts a task to a Handler on the calling thread's looper, so showing or dismissing
 * happens after the current message finishes.
 */
package com.garrovo.my2c2psdk.common;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

public class ProgressHelper {

	public static void dismissProgress(FragmentActivity activity) {
		new Handler().post(new DismissProgressTask(activity));
	}

	public static void showProgress(FragmentActivity activity) {
		new Handler().post(new ShowProgressTask(activity));
	}

}
