package com.belsaro.mdc.android.sync.callback;

/**
 * Common base of the sync client's callbacks.
 */
public interface ICallback {
}
