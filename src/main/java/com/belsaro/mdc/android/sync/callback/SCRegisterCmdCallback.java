package com.belsaro.mdc.android.sync.callback;

/**
 * Result of registering the push token for a user.
 */
public abstract class SCRegisterCmdCallback implements ICallback {

    public abstract void onSuccess();
    public abstract void onFailure(String errorCode);
}
