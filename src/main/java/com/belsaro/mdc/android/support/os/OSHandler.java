package com.belsaro.mdc.android.support.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * An android.os.Handler bound to the looper of the creating thread, or to the main looper when
 * that thread has none (worker threads), so it can be created anywhere. It adds a "run this
 * Runnable later" mode (OSHandler(Runnable) + postDelayed(long)) and message shortcuts.
 */
public class OSHandler extends Handler {

    private Runnable mRunnable;

    public OSHandler() {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public OSHandler(Looper looper) {
        super(looper);
    }

    /** The runnable is run by postDelayed(long), on this handler's looper. */
    public OSHandler(Runnable runnable) {
        this();
        mRunnable = runnable;
    }

    /** Posts the constructor's runnable after delayMillis. */
    public void postDelayed(long delayMillis) {
        postDelayed(mRunnable, delayMillis);
    }

    /** Sends an empty message with what = 0, for handlers that only need to be woken up. */
    public void sendEmptyMessage() {
        sendEmptyMessage(0);
    }

    /** A message carrying obj, read back as msg.obj in handleMessage. */
    public Message obtainMessage(Object obj) {
        return obtainMessage(0, obj);
    }
}
