package com.belsaro.mdc.android.support.callback;

/**
 * Completion callback with a success flag. Implementations are written as (done, data) lambdas,
 * while most callers only report the flag, so the data travels as varargs: onFinish(true) and
 * onFinish(true, value) both reach the same method.
 */
public interface FinishCallback {

    void onFinish(boolean done, Object... data);
}
