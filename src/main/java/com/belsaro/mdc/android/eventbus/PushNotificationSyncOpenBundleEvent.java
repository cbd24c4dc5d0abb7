package com.belsaro.mdc.android.eventbus;

/**
 * A push asking for a sync and then for a bundle to be opened (the fields of
 * PushNotificationSyncEvent and PushNotificationOpenBundleEvent together). Kept as pending (Gson)
 * while the main screen is not listening.
 */
public class PushNotificationSyncOpenBundleEvent {
    private final String from;
    private final boolean blocking;
    private final boolean sendAll;
    private final String bundleId;
    private final String buttonId;
    private final String bundleParams;
    private final boolean userInteraction;

    public PushNotificationSyncOpenBundleEvent(String from, boolean blocking, boolean sendAll, String bundleId,
                                               String buttonId, String bundleParams, boolean userInteraction) {
        this.from = from;
        this.blocking = blocking;
        this.sendAll = sendAll;
        this.bundleId = bundleId;
        this.buttonId = buttonId;
        this.bundleParams = bundleParams;
        this.userInteraction = userInteraction;
    }

    public String getFrom() {
        return from;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public boolean isSendAll() {
        return sendAll;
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
