/*
 * Stand-in for the Facebook Android SDK, written for this project: Facebook sign-in can not be had
 * here, so this only lets the app's code run.
 */
package com.facebook;

/**
 * A signed-in user's token. There is none until setCurrentAccessToken sets one.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Replaces the current token (null signs out) and tells the live AccessTokenTrackers.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldToken = currentAccessToken;
        currentAccessToken = accessToken;
        AccessTokenTracker.notifyChanged(oldToken, accessToken);
    }
}
