package com.belsaro.mdc.android.support.callback;

/**
 * Outcome of a job started on the caller's behalf (e.g. a sync): onSuccess, or onError with a
 * message that may be empty.
 */
public interface SuccessErrorCallback {

    void onSuccess();

    void onError(String error);
}
