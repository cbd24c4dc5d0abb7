package com.belsaro.mdc.android.eventbus;

/**
 * A push asking for a sync: from is the tag of who asked, blocking shows the waiting dialog and
 * sendAll asks for a full sync. Kept as pending (Gson) while the main screen is not listening.
 */
public class PushNotificationSyncEvent {
    private final String from;
    private final boolean blocking;
    private final boolean sendAll;

    public PushNotificationSyncEvent(String from, boolean blocking, boolean sendAll) {
        this.from = from;
        this.blocking = blocking;
        this.sendAll = sendAll;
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
}
