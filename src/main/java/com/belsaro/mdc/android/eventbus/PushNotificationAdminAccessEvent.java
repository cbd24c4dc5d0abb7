package com.belsaro.mdc.android.eventbus;

/**
 * Tells whether an admin command holds the device awake (true) or has released it (false).
 */
public class PushNotificationAdminAccessEvent {
    private final boolean required;

    public PushNotificationAdminAccessEvent(boolean required) {
        this.required = required;
    }
}
