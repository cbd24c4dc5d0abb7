package com.belsaro.android.lib.util;

/** Closing in finally blocks, where a close failure must not hide the real outcome. */
public class ClosableUtils {

    private ClosableUtils() {
    }

    /** Closes closeable if it is not null, ignoring any error. */
    public static void closeSilently(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
