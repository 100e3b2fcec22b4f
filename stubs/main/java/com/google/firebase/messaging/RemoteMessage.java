package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's message, read from a push's extras: "from", the notification
 * under "gcm.notification.title" / "body" / "image", and every other key as data.
 */
public class RemoteMessage {

    private static final String NOTIFICATION = "gcm.notification.";

    private final Bundle mExtras;

    public RemoteMessage(Bundle extras) {
        mExtras = extras;
    }

    public String getFrom() {
        return mExtras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mExtras.keySet()) {
            // Keeps message_type and collapse_key as data, unlike Firebase, which also leaves
            // those keys out.
            if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, String.valueOf(mExtras.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return mExtras.containsKey(NOTIFICATION + "title") || mExtras.containsKey(NOTIFICATION + "body") ? new Notification() : null;
    }

    public class Notification {

        public String getTitle() {
            return mExtras.getString(NOTIFICATION + "title");
        }

        public String getBody() {
            return mExtras.getString(NOTIFICATION + "body");
        }

        public Uri getImageUrl() {
            String image = mExtras.getString(NOTIFICATION + "image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
