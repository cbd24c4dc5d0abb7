package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.sync.callback.SCSignupCompleteCallback;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.belsaro.mdc.android.sync.model.Signup;

/**
 * Sign-in step that follows a signup. Both results are forwarded to the signup callback through
 * the client's worker handler, so the caller receives them on that handler's thread.
 */
class SyncClient$5$1$1 extends SCSigninCallback {
    final SyncClient$5$1 outerCallback;
    final Signup signup;

    SyncClient$5$1$1(SyncClient$5$1 parent, Signup signup) {
      this.outerCallback = parent;
      this.signup = signup;
    }

    @Override
    void onFailure(final String status, final String error, SigninExtraData signinExtraData) {
      OSHandler handler = this.outerCallback.outerTask.syncClient.mWorkerCallbackHandler;
      final SCSignupCompleteCallback callback = this.outerCallback.outerTask.callback;
      handler.post(new Runnable() {
            public void run() {
              // The sign-in extra data is not forwarded; the signup callback always gets null
              // here.
              callback.onFailure(status, error, null);
            }
          });
    }

    @Override
    void onSuccess(final Signin signin) {
      OSHandler handler = this.outerCallback.outerTask.syncClient.mWorkerCallbackHandler;
      final SCSignupCompleteCallback callback = this.outerCallback.outerTask.callback;
      final RedirectSignup redirectSignup = this.outerCallback.redirectSignup;
      final Signup signup = this.signup;
      handler.post(new Runnable() {
            public void run() {
              // Success carries the redirect from the outer step, the signup that was sent and the
              // resulting signin.
              callback.onSuccess(redirectSignup, signup, signin);
            }
          });
    }
  }
