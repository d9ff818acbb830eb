/*
 * Stand-in for the Facebook Android SDK, written for this project: Facebook sign-in can not be had
 * here, so this only lets the app's code run.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
