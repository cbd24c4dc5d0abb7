package com.belsaro.mdc.android.support.os;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the Android UI (main) thread from any thread.
 */
public class OSUiThread {

    private OSUiThread() {
    }

    /** Runs at once when already on the UI thread, else posts to it (like Activity.runOnUiThread). */
    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** Runs on the UI thread after delayMillis. */
    public static void run(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
