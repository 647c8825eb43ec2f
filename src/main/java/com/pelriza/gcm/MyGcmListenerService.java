/*
 * Receives GCM messages and turns each accepted one into a notification that opens
 * WebViewActivity. A message is accepted only when its practice_id matches
 * BuildConfig.PRACTICE_ID; the optional email and pin, plus the practice id, are copied into the
 * activity intent under the PushTokenServiceManager extra keys, and the message text becomes the
 * content. Every notification uses the same NOTIFICATION_ID, so a new one replaces the previous
 * one, and cancelNotification lets other code, such as the unregister service, remove it.
 */
package com.pelriza.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.pelriza.BuildConfig;
import com.pelriza.R;
import com.pelriza.Utils;
import com.pelriza.WebViewActivity;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    public static final int NOTIFICATION_ID = 100;

    @Override
    public void onMessageReceived(String from, Bundle messageData) {

        // Read here only for logging; sendNotification reads the text again itself.
        String message = messageData.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        sendNotification(messageData);
    }

    /**
     * Create and show a notification containing the received GCM message.
     */
    private void sendNotification(Bundle messageData) {
        long practiceId;
        if (messageData.containsKey("practice_id")) {
            // The id arrives as a string and is parsed; the "-1" fallback applies only when the
            // key is mapped to null.
            practiceId = Long.parseLong(messageData.getString("practice_id", "-1"));

            // Only the app's practice id produces a notification; any other is logged and dropped.
            if (BuildConfig.PRACTICE_ID == practiceId) {
                Intent intent = new Intent(this , WebViewActivity.class);
                // If WebViewActivity is already in the task, activities above it are cleared and
                // that instance receives the intent through onNewIntent instead of a new instance
                // being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Stays empty when the message has no "message" key, giving a notification with
                // only the title.
                String notificationMessage = "";

                if (messageData.containsKey("email")) {
                    intent.putExtra(PushTokenServiceManager.EXTRA_EMAIL,
                            messageData.getString("email"));
                }

                if (messageData.containsKey("pin")) {
                    intent.putExtra(PushTokenServiceManager.EXTRA_PIN,
                            messageData.getString("pin"));
                }

                intent.putExtra(PushTokenServiceManager.EXTRA_PRACTICE, practiceId);

                if (messageData.containsKey("message")) {
                    notificationMessage = messageData.getString("message");
                }

                // With a fixed request code and FLAG_UPDATE_CURRENT, the pending intent is reused
                // and always carries the extras of the latest message.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_n_logo_white)
                        .setLargeIcon(Utils.drawableToBitmap(getResources().getDrawable(R.mipmap.ic_launcher)))
                        .setContentTitle("You have new message")
                        .setContentText(notificationMessage)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            } else {
                Log.e(TAG, "Can form notification for practice " + practiceId);
            }
        } else {
            Log.e(TAG, "practice id is null");
        }
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }
}
