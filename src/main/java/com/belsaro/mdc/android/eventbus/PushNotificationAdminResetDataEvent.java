package com.belsaro.mdc.android.eventbus;

/**
 * An admin push asking to reset the local data; kept as pending while the main screen is not
 * listening, so its fields stay Gson-friendly.
 */
public class PushNotificationAdminResetDataEvent {
    private final boolean reset;

    public PushNotificationAdminResetDataEvent(boolean reset) {
        this.reset = reset;
    }
}
