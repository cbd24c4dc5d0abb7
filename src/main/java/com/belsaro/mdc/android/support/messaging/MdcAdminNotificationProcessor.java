package com.belsaro.mdc.android.support.messaging;

import com.belsaro.android.lib.log.Logger;

/**
 * Runs an administrator's command from a push. START: the administrator works on the device, so
 * the caller keeps it awake (its wake lock lapses by itself after a while). EXIT: the
 * administrator is done, and the caller lets the device sleep again.
 */
public class MdcAdminNotificationProcessor {

    public static final String TAG = "MDC_ADMIN_NOTIFICATION_PROCESSOR";

    public static final String COMMAND_START = "START";
    public static final String COMMAND_EXIT = "EXIT";

    public interface MdcAdminNotificationProcessorCallback {
        void onAcquireWakeLock();

        void onReleaseWakeLock();
    }

    public void process(MdcAdminNotificationPayload payload, MdcAdminNotificationProcessorCallback callback) {
        Logger.d(TAG, "process admin command {}", payload.getAdminCommand());
        switch (payload.getAdminCommand()) {
            case COMMAND_START -> callback.onAcquireWakeLock();
            case COMMAND_EXIT -> callback.onReleaseWakeLock();
            default -> Logger.w(TAG, "unknown admin command {}", payload.getAdminCommand());
        }
    }
}
