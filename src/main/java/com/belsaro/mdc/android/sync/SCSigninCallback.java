package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;

/**
 * Result of SyncClient's own sign-in step, which the account chains (activation, redirect, sign-up)
 * end with. It is called on the HTTP client's thread; each implementation hands the result on to
 * the caller's callback through the client's worker handler.
 */
abstract class SCSigninCallback {
    abstract void onSuccess(Signin signin);
    abstract void onFailure(String status, String error, SigninExtraData signinExtraData);
}
