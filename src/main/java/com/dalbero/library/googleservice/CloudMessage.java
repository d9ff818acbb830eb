package com.dalbero.library.googleservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalbero.library.BaseActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Gets the push registration id for one sender. The id is kept in shared preferences with the app
 * version it was obtained under; a new version registers again.
 */
public class CloudMessage {

    private static final String PREFERENCES = "com.dalbero.library.googleservice";
    private static final String KEY_REGISTER_ID = "register_id";
    private static final String KEY_APP_VERSION = "app_version";

    private final Activity activity;
    private final String sender;
    private final int versionCode;

    public CloudMessage(Activity activity, String sender, int versionCode) {
        this.activity = activity;
        this.sender = sender;
        this.versionCode = versionCode;
    }

    /**
     * Hands the stored id at once when it belongs to this version, else registers on a background
     * thread and hands the new id, or "" when registration failed, on the UI thread.
     */
    public void loadRegisterID(final CloudMessageListener listener) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        String storedId = preferences.getString(KEY_REGISTER_ID, "");
        if (storedId.length() > 0
                && preferences.getInt(KEY_APP_VERSION, Integer.MIN_VALUE) == versionCode) {
            listener.onRegisterIdLoaded(storedId);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String registerId = "";
                try {
                    registerId = GoogleCloudMessaging.getInstance(activity).register(sender);
                    preferences.edit()
                            .putString(KEY_REGISTER_ID, registerId)
                            .putInt(KEY_APP_VERSION, versionCode)
                            .apply();
                } catch (Exception e) {
                    BaseActivity.writeLog("Cloud message register failed: " + e.getMessage());
                }
                final String result = registerId;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRegisterIdLoaded(result);
                    }
                });
            }
        }).start();
    }
}
