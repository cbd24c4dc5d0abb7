package com.belsaro.mdc.android.eventbus;

/**
 * A push asking to open a bundle, optionally on a button and with params for it. Kept as pending
 * (Gson) while the main screen is not listening.
 */
public class PushNotificationOpenBundleEvent {
    private final String bundleId;
    private final String buttonId;
    private final String bundleParams;
    private final boolean userInteraction;

    public PushNotificationOpenBundleEvent(String bundleId, String buttonId, String bundleParams, boolean userInteraction) {
        this.bundleId = bundleId;
        this.buttonId = buttonId;
        this.bundleParams = bundleParams;
        this.userInteraction = userInteraction;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getBundleParams() {
        return bundleParams;
    }

    public boolean isUserInteraction() {
        return userInteraction;
    }
}
