/*
 * Stand-in (stubs/) for Firebase's RemoteMessage, read from a Bundle in FCM's keys: "from",
 * "gcm.notification.title" and "gcm.notification.body" make the notification payload, and every
 * other key that is not FCM's own ("gcm."/"google.") is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            // Keys equal to message_type or collapse_key pass through as data here, though
            // Firebase drops them.
            if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                // Every value is turned to text here, while Firebase keeps only string values.
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }
}
