/*
 * Handles incoming push intents on the IntentService worker thread. When a regular message carries
 * a pushId, it stores that id on the application object, reports the push status to the web
 * service with the device Wi-Fi MAC address as UID, and then shows a notification.
 * sendNotification builds a notification whose tap opens MainActivity with extras chosen by
 * messageType, then wakes the screen, dismisses the keyguard and starts TransparentActivity with
 * the same message data. isAppOnForeground decides whether that activity start also clears its
 * task. The status report's callback ignores the response.
 */
package com.dalbero.tvdshop.services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalbero.tvdshop.Application;
import com.dalbero.tvdshop.MainActivity;
import com.dalbero.tvdshop.R;
import com.dalbero.tvdshop.TransparentActivity;
import com.dalbero.tvdshop.webservice.OnWebServiceResponse;
import com.dalbero.tvdshop.webservice.WebServiceConnector;
import com.dalbero.tvdshop.webservice.WebServiceResponse;

import java.util.List;
import java.util.Set;

public class GCMIntentService extends IntentService {
    private static Dialog dialog;

    /**
     * Every notification is posted under this one id, so a newer push replaces the one still
     * showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "TVDSHOP";

    /**
     * IntentService needs a name for its worker thread; onHandleIntent runs on that thread, one
     * intent at a time.
     */
    public GCMIntentService(){
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d("DevApp", "onHandleIntent");

        // Assumes the intent carries extras; messages without a pushId are dropped with no status
        // report and no notification.
        Bundle extras = intent.getExtras();
        String pushId = extras.getString("pushId");
        if(pushId != null){
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            if (!extras.isEmpty()) {
                // Send-error and deleted events take no action; only regular messages go on to the
                // status report and notification.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)){
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // pushId is parsed here as a long and again below as an int, so it must fit in
                    // an int or the second parse throws NumberFormatException.
                    Application.getInstance().setPushId(Long.parseLong(pushId));
                    WebServiceConnector connector = new WebServiceConnector(null);
                    WifiManager wifiManager = (WifiManager) this.getSystemService(
                            Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String macAddress = wifiInfo.getMacAddress();
                    // The Wi-Fi MAC address identifies this device to the web service for the
                    // status update.
                    connector.setUID(macAddress);
                    // Status 3: push received on the device
                    connector.updatePushStatus(Integer.parseInt(pushId), 3, new OnWebServiceResponse() {
                        @Override
                        public void onResponse(WebServiceResponse response, Object result) {
                        }
                    });
                    sendNotification(extras);
                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
        }
    }

    /**
     * Returns before any notification or wake-up when messageType is missing; otherwise posts the
     * notification, wakes the device and starts TransparentActivity with msg, type, header and
     * productId.
     */
    private void sendNotification(Bundle extras) {
        final String msg = extras.getString("message");

        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String header = extras.getString("header");
        String msgType = extras.getString("messageType");
        if(msgType == null){
            return;
        }
        // A null or empty header falls back to a fixed title for the notification only; the
        // wake-up activity below still gets the raw header extra.
        if(header == null || header.length() == 0){
            header = "TVD momo Deal";
        }
        int productId = 0;
        // productId stays 0 when the extra is missing or not a number: "42" gives 42, while null
        // or "abc" makes parseInt throw and the exception is swallowed.
        try{
            productId = Integer.parseInt(extras.getString("productId"));
        } catch (Exception ex){
            ;
        }

        Set<String> set = extras.keySet();
        for (String key : set){
            Log.d("DevApp", "Bundle: " + key + ", " + extras.get(key));
        }

        Log.d("DevApp", "ProductIdX: " + productId);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.dialog_icon)
                .setContentTitle(header)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);
        // Tapping opens MainActivity with IsNotification set; messageType "2" adds ViewProduct
        // with productId, "3" adds Command -1, and "1" or any other value adds nothing more.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("IsNotification", true);
        if(!msgType.equals("1")){
            if(msgType.equals("2")){
                notificationIntent.putExtra("ViewProduct", productId);
            } else if(msgType.equals("3")){
                notificationIntent.putExtra("Command", -1);
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so the latest push decides where a tap leads.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |=Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(NOTIFICATION_ID, notification);

        KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
        // Dismisses the keyguard so TransparentActivity can appear over the lock screen.
        kl.disableKeyguard();


        PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as it is
        // acquired, before the activity is started.
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                "MyWakeLock");

        wl.acquire();

        Intent wakeupIntent = new Intent(getApplicationContext(), TransparentActivity.class);

        // NEW_TASK is needed to start an activity from a service context; when the app is not in
        // the foreground, CLEAR_TASK also clears the existing task first.
        if(!this.isAppOnForeground(this)){
            wakeupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            wakeupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        wakeupIntent.putExtra("msg", msg);
        wakeupIntent.putExtra("type", extras.getString("messageType"));
        wakeupIntent.putExtra("header", extras.getString("header"));
        wakeupIntent.putExtra("productId", productId);
        startActivities(new Intent[]{wakeupIntent});
        // The screen is on by now; ON_AFTER_RELEASE keeps it lit a little longer.
        wl.release();
    }

    /**
     * True only when a running process named exactly as the package has foreground importance; a
     * null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
