package com.dalbero.tvdshop;

import android.content.Context;

/**
 * The process's Application (named in the manifest). It gives code without an activity, such as
 * WebServiceConnector, the application context.
 */
public class TVDShopApplication extends android.app.Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
