package com.dalbero.library.googleservice;

/**
 * Receives the push registration id on the UI thread; "" when none could be had.
 */
public interface CloudMessageListener {

    void onRegisterIdLoaded(String registerId);
}
