/*
 * Stand-in for the Facebook Android SDK, written for this project: Facebook sign-in can not be had
 * here, so this only lets the app's code run.
 */
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks from its creation on, until stopTracking or for as long as it is referenced elsewhere.
 */
public abstract class AccessTokenTracker {

    private static final List<WeakReference<AccessTokenTracker>> trackers =
            new ArrayList<WeakReference<AccessTokenTracker>>();

    public AccessTokenTracker() {
        synchronized (trackers) {
            trackers.add(new WeakReference<AccessTokenTracker>(this));
        }
    }

    public void stopTracking() {
        synchronized (trackers) {
            for (int i = trackers.size() - 1; i >= 0; i--) {
                if (trackers.get(i).get() == this) {
                    trackers.remove(i);
                }
            }
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> live = new ArrayList<AccessTokenTracker>();
        synchronized (trackers) {
            for (int i = trackers.size() - 1; i >= 0; i--) {
                AccessTokenTracker tracker = trackers.get(i).get();
                if (tracker == null) {
                    trackers.remove(i);
                } else {
                    live.add(tracker);
                }
            }
        }
        for (AccessTokenTracker tracker : live) {
            tracker.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }
}
