package com.belsaro.mdc.android.eventbus;

/**
 * Posted when a data sync starts (1) and when it ends, well or not (2).
 */
public class SyncEvent {
    private final int status;

    public SyncEvent(int status) {
        this.status = status;
    }
}
