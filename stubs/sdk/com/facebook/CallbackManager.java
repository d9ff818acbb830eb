/*
 * Stand-in for the Facebook Android SDK, written for this project: Facebook sign-in can not be had
 * here, so this only lets the app's code run.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns whether the result belonged to a sign-in.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        /**
         * The stand-in's sign-in answers at once and starts no activity, so no activity result
         * is ever its own.
         */
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
