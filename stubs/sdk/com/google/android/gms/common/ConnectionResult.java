/*
 * Stand-in for Google Play services, written for this project: the services can not be had
 * here, so this gives plain answers that let the push code run.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
