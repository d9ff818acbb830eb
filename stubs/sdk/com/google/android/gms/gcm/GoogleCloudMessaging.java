/*
 * Stand-in for Google Play services, written for this project: the services can not be had
 * here, so this gives plain answers that let the push code run.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    /** A message from the sender; also the type of an intent that names none. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** Extra of a received intent that names its message type. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns a registration id made from this app's package and the sender id, so the same app
     * and sender always get the same id.
     */
    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.length() == 0) {
            throw new IOException("No sender id");
        }
        return context.getPackageName() + ":" + senderId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return (type == null) ? MESSAGE_TYPE_MESSAGE : type;
    }
}
