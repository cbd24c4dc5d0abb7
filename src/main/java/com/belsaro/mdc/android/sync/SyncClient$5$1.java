package com.belsaro.mdc.android.sync;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.network.util.ServerEndPointUtil;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.response.RespSignup;
import com.belsaro.mdc.android.sync.model.util.RespModelToModel;

import java.util.Map;

/**
 * Second step of SyncClient.signup: the sign-up's answer. A user who must first confirm a
 * verification code is reported without a sign-in; any other new user is signed in at once, and
 * SyncClient$5$1$1 reports that sign-in. A refused sign-up hands on the server's extra data.
 */
class SyncClient$5$1 implements SyncClient.Reply {
    final SyncClient$5 outerTask;
    final RedirectSignup redirectSignup;
    final String serverUrl;

    SyncClient$5$1(SyncClient$5 outerTask, RedirectSignup redirectSignup, String serverUrl) {
        this.outerTask = outerTask;
        this.redirectSignup = redirectSignup;
        this.serverUrl = serverUrl;
    }

    @Override
    public void onReply(int code, String body) {
        final RespSignup respSignup = JSONModel.fromJson(body, RespSignup.class);
        if (code != 200 || respSignup == null) {
            final String[] error = SyncClient.error(code, body);
            outerTask.syncClient.mWorkerCallbackHandler.post(() ->
                    outerTask.callback.onFailure(error[0], error[1], respSignup != null ? respSignup.getSignupExtraData() : null));
            return;
        }
        final Signup signup = RespModelToModel.getSignup(respSignup);
        if (signup.isVerificationCodeSent()) {
            outerTask.syncClient.mWorkerCallbackHandler.post(() -> outerTask.callback.onSuccess(redirectSignup, signup, null));
            return;
        }
        final Map<String, Object> request = outerTask.signupRequest;
        outerTask.syncClient.signin(serverUrl, ServerEndPointUtil.Path.SIGNIN,
                SyncClient.credentials((String) request.get("username"), (String) request.get("password"), (String) request.get("mac"),
                        null, (String) request.get("lastUpdatedTs")),
                new SyncClient$5$1$1(this, signup));
    }
}
