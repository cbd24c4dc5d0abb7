/*
 * Callback for a server script function call: a response code and message on success, an error
 * status on failure.
 */
package com.belsaro.mdc.android.sync.callback;

public abstract class SCCallServerScriptFunctionCallback implements ICallback {

    public abstract void onSuccess(int responseCode, String message);
    public abstract void onFailure(String errorStatus);
}
