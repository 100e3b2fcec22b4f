/*
 * Starts MyFirebaseMessagingService under Robolectric with a messaging intent, then checks what
 * the NotificationManager holds. A push with a notification title and body is posted on the
 * default channel; a data-only push posts nothing.
 */
package com.melleria.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melleria.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyFirebaseMessagingServiceTest extends SdkTestBase {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Puts the extras under the messaging event action and runs the service's create and start
     * command; gcm.notification.* extras form the notification part, and other extras are data.
     */
    private static void push(Intent message) {
        Robolectric.buildService(MyFirebaseMessagingService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
    }

    @Test
    public void notificationPayloadPostsANotificationOnTheChannel() {
        push(new Intent().putExtra("from", "sender-1").putExtra("gcm.notification.title", "Event")
                .putExtra("gcm.notification.body", "Double gold today").putExtra("bonus", "2"));
        // The notification is read back by the id 291 it is posted under.
        Notification notification = shadowOf(notifications()).getNotification(291);
        assertEquals("shining_default_channel", notification.getChannelId());
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double gold today", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the game's AppActivity.
        assertEquals("org.cocos2dx.javascript.AppActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataOnlyPushPostsNothing() {
        // Only a data extra, with no notification title or body.
        push(new Intent().putExtra("from", "sender-1").putExtra("bonus", "2"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
