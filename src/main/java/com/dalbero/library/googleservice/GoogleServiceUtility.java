package com.dalbero.library.googleservice;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleServiceUtility {

    /**
     * Whether Google Play services can be used on this device. When they can't and showDialog is
     * set, a dialog tells the user so.
     */
    public static boolean isServiceAvailable(Activity activity, boolean showDialog) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (showDialog) {
            new AlertDialog.Builder(activity)
                    .setMessage("Google Play services are not available (" + result + ")")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        return false;
    }
}
