/*
 * Stand-in for Firebase Messaging's push message (com.google.firebase:firebase-messaging), made,
 * as the library makes it, from the extras the push came with: "from", "google.to",
 * "google.message_id", "message_type", "google.sent_time"; the other keys are the message's data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public String getTo() {
        return mBundle.getString("google.to");
    }

    public String getMessageId() {
        return mBundle.getString("google.message_id");
    }

    public String getMessageType() {
        return mBundle.getString("message_type");
    }

    public long getSentTime() {
        Object sentTime = mBundle.get("google.sent_time");
        return sentTime == null ? 0 : Long.parseLong(sentTime.toString());
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification the push carries for the system to show (its "gcm.n." keys), or null. */
    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith("gcm.n.")) {
                return new Notification();
            }
        }
        return null;
    }

    public static class Notification {
        private Notification() {
        }
    }
}
