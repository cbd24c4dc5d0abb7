package com.belsaro.mdc.android.eventbus;

import java.util.Map;

/**
 * The raw data of every push received, posted before it is dispatched.
 */
public class PushNotificationRootEvent {
    private final Map<String, String> data;

    public PushNotificationRootEvent(Map<String, String> data) {
        this.data = data;
    }
}
