/*
 * Stand-in for the Facebook Android SDK, written for this project: Facebook sign-in can not be had
 * here, so this only lets the app's code run.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Nothing to set up in the stand-in.
     */
    public static void sdkInitialize(Context context) {
    }
}
