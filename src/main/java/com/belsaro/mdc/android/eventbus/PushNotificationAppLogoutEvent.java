package com.belsaro.mdc.android.eventbus;

/**
 * A push asking to log the user out; kept as pending while the main screen is not listening.
 */
public class PushNotificationAppLogoutEvent {
    private final boolean logout;

    public PushNotificationAppLogoutEvent(boolean logout) {
        this.logout = logout;
    }
}
