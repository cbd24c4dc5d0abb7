package com.belsaro.mdc.android.sync;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.network.client.MdcHttpRequest.RequestHeader;
import com.belsaro.mdc.android.network.util.ServerEndPointUtil;
import com.belsaro.mdc.android.sync.callback.SCSignupCompleteCallback;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.response.RespRedirectSignup;
import com.belsaro.mdc.android.sync.model.util.RespModelToModel;

import java.util.Map;

/**
 * First step of SyncClient.signup: the redirect's answer names the server where the user is
 * created; the sign-up request goes there, and SyncClient$5$1 takes its answer.
 */
class SyncClient$5 implements SyncClient.Reply {
    final SyncClient syncClient;
    final SCSignupCompleteCallback callback;
    /** The sign-up request; its user name and password also sign the new user in. */
    final Map<String, Object> signupRequest;

    SyncClient$5(SyncClient syncClient, SCSignupCompleteCallback callback, Map<String, Object> signupRequest) {
        this.syncClient = syncClient;
        this.callback = callback;
        this.signupRequest = signupRequest;
    }

    @Override
    public void onReply(int code, String body) {
        final RespRedirectSignup redirect = code == 200 ? JSONModel.fromJson(body, RespRedirectSignup.class) : null;
        if (redirect == null) {
            final String[] error = SyncClient.error(code, body);
            syncClient.mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1], null));
            return;
        }
        final RedirectSignup redirectSignup = RespModelToModel.getRedirectSignup(redirect);
        final String serverUrl = redirect.getSyncUrl();
        syncClient.post(serverUrl, serverUrl + ServerEndPointUtil.getPath(ServerEndPointUtil.Path.SIGNUP), signupRequest,
                RequestHeader.APIKEY_AND_MDC, new SyncClient$5$1(this, redirectSignup, serverUrl));
    }
}
