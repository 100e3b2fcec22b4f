/*
 * Handles Firebase Cloud Messaging events for the app. New tokens are logged and handed to
 * sendRegistrationToServer. Incoming messages are logged, and a notification payload becomes a
 * system notification that opens the app's launch activity. Building and posting that notification
 * is wrapped in one try block, so any failure is logged rather than thrown.
 */
package com.melleria.sdk.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melleria.base.utils.ApkUtil;
import com.melleria.base.utils.ResUtil;
import com.mtl.framework.log.MLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        MLog.d("Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MLog.d("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            MLog.d("Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            MLog.d("Message Notification Title: " + remoteMessage.getNotification().getTitle());
            /*发送消息通知*/
            MLog.d("Message Notification Body: " + remoteMessage.getNotification().getBody());
            MLog.d("Message Notification ImageUrl: " + remoteMessage.getNotification().getImageUrl());
            // Only a message with a notification payload reaches this call. A message with only
            // data is logged and goes to scheduleJob.
            sendNotification(remoteMessage.getNotification());
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        MLog.d("Short lived task is done.");
    }

    @SuppressLint("WrongConstant")
    private void sendNotification(RemoteMessage.Notification messageBody) {

        try {
            // This returns null if the package has no launch activity. The next line then throws,
            // and the catch below logs it without showing anything.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // CLEAR_TOP with SINGLE_TOP brings an existing launch activity to the front instead of
            // stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_ONE_SHOT means this pending intent can be fired only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            // The channel id and the small icon are looked up by resource name at runtime through
            // ResUtil, not through generated R fields.
            String channelId = getString(ResUtil.getResId(getApplicationContext(), "string", "default_notification_channel_id"));
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setLargeIcon(ApkUtil.getBitmap(getApplicationContext()))
                            .setSmallIcon(ResUtil.getResId(getApplicationContext(), "drawable", "lt_ic_stat_notification"))
                            .setContentTitle(messageBody.getTitle())
                            .setContentText(messageBody.getBody())
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // A fixed notification id means each new message replaces the notification still shown
            // from the previous one.
            notificationManager.notify(291 /* ID of notification */, notificationBuilder.build());
        } catch (Exception e) {
            MLog.e(e);
            MLog.e("Show notification failed: " + e.getMessage());
        }
    }

    private void sendRegistrationToServer(String token) {
    }
}
