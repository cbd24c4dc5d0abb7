package com.belsaro.mdc.android.util;

/**
 * Thread helpers.
 */
public class ThreadUtil {

    private ThreadUtil() {
    }

    /** Sleeps without a checked exception; an interrupt ends the sleep early and stays set. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
