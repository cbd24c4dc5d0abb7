/*
 * Stand-in for React Native's PromiseImpl (com.facebook.react:react-android), the promise the
 * bridge hands to a module's method. With no JavaScript to answer, it keeps what it was resolved
 * or rejected with (the first answer only, as a promise settles once) for a run to read.
 */
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {

    private final CountDownLatch mSettled = new CountDownLatch(1);
    private volatile boolean mRejected;
    private volatile Object mValue;
    private volatile String mCode;
    private volatile String mMessage;
    private volatile Throwable mThrowable;

    @Override
    public void resolve(Object value) {
        settle(false, value, null, null, null);
    }

    @Override
    public void reject(String code, String message) {
        settle(true, null, code, message, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        settle(true, null, code, message, throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        settle(true, null, null, throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        settle(true, userInfo, code, message, null);
    }

    /** A rejection's userInfo is kept as its value. */
    private synchronized void settle(boolean rejected, Object value, String code, String message, Throwable throwable) {
        if (mSettled.getCount() == 0) {
            return;
        }
        mRejected = rejected;
        mValue = value;
        mCode = code;
        mMessage = message;
        mThrowable = throwable;
        mSettled.countDown();
    }

    /** Waits up to timeoutMillis for the answer; true once it is there. */
    public boolean await(long timeoutMillis) throws InterruptedException {
        return mSettled.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() {
        return mSettled.getCount() == 0;
    }

    public boolean isRejected() {
        return mRejected;
    }

    public Object getValue() {
        return mValue;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }
}
