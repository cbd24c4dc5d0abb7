/*
 * Talks to the back-end over HTTP and turns each answer into calls on the caller's callback. A
 * request goes out through post(). Its Reply, a lambda or a step class, reads the status code and
 * body, parses a model and posts the outcome to mWorkerCallbackHandler, so callers never run on
 * the HTTP thread. Multi-step flows chain replies: a redirect on the back-end URL names the user's
 * server, the next request goes there, and an SCSigninCallback subclass ends the chain. Failures
 * share one shape from error(), a status word and a message, and the data sync feeds its answer
 * through InputReader on the worker thread.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.JSonUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequest.RequestHeader;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.util.ServerEndPointUtil;
import com.belsaro.mdc.android.network.util.ServerEndPointUtil.Path;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.sync.callback.SCActivationCallback;
import com.belsaro.mdc.android.sync.callback.SCCallServerScriptFunctionCallback;
import com.belsaro.mdc.android.sync.callback.SCChangePasswordCallback;
import com.belsaro.mdc.android.sync.callback.SCRegisterCmdCallback;
import com.belsaro.mdc.android.sync.callback.SCSigninCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCSigninConfigCallback;
import com.belsaro.mdc.android.sync.callback.SCSignupCompleteCallback;
import com.belsaro.mdc.android.sync.callback.SCSyncDataCallback;
import com.belsaro.mdc.android.sync.callback.SCUpdateUserProfileCallback;
import com.belsaro.mdc.android.sync.callback.SCUserStatusCallback;
import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordReset;
import com.belsaro.mdc.android.sync.model.request.ReqResetPasswordSendOTP;
import com.belsaro.mdc.android.sync.model.response.GOALRespContactMethod;
import com.belsaro.mdc.android.sync.model.response.GOALRespLogin;
import com.belsaro.mdc.android.sync.model.response.GOALRespSigninConfig;
import com.belsaro.mdc.android.sync.model.response.RespRedirectActivation;
import com.belsaro.mdc.android.sync.model.response.RespRedirectLogin;
import com.belsaro.mdc.android.sync.model.response.RespRedirectSignup;
import com.belsaro.mdc.android.sync.model.response.RespSignup;
import com.belsaro.mdc.android.sync.model.response.RespUserStatus;
import com.belsaro.mdc.android.sync.model.util.RespModelToModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Client of the app's back-end: activation, sign-in and sign-up (each after a redirect that finds
 * the user's server), account calls, push-id registration, server scripts and the data sync. Every
 * call runs through MdcHttpClient; every result reaches its callback on mWorkerCallbackHandler,
 * the looper of the thread that created the client. A failure carries the server's status, or
 * CONNECTION when no answer came and GENERAL when the answer could not be read.
 */
public class SyncClient {

    /**
     * Log tag shared by this class and its nested readers.
     */
    public static final String TAG = "SYNC_CLIENT";

    /**
     * Kind of sync asked for. Its name() goes to the server as "syncType", and it decides whether
     * the media or the data endpoint is used and whether local rows are asked for.
     */
    public enum SyncType {
        SYNC_DATA,
        SYNC_DATA_ALL,
        SYNC_DATA_GET_DATA_ONLY,
        SYNC_DATA_SEND_DATA_ONLY,
        SYNC_DATA_SEND_MEDIA_ONLY,
        SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND;

        /**
         * Text of a sync type for logs; a null type gives "null" instead of throwing.
         */
        public static String nameOf(SyncType syncType) {
            return syncType == null ? "null" : syncType.name();
        }
    }

    /**
     * Failure statuses made on this side: CONNECTION when no answer came (reply code 0), GENERAL
     * when an answer came without a readable status. Any other status is the server's own.
     */
    static final String STATUS_CONNECTION = "CONNECTION";
    static final String STATUS_GENERAL    = "GENERAL";

    /** Calls the endpoint table of ServerEndPointUtil does not list. */
    private static final String PATH_REGISTER_CM_ID = "/mdc/v0/syncserver/user/cmid/register";
    private static final String PATH_SERVER_SCRIPT  = "/mdc/v0/syncserver/script/call";

    /**
     * Sync "data" value with no tables. A get-only sync sends it, and it also replaces local data
     * that is not a JSON object.
     */
    private static final String EMPTY_UNLOAD_DATA = "{\"tables\":{}}";

    /**
     * Bound to the looper of the creating thread, or to the main looper when that thread has none.
     * Every result is posted here, so callbacks run on that thread in the order they were posted.
     */
    final OSHandler mWorkerCallbackHandler;
    /**
     * Shared client instance; it also holds the session token that BEARER_AND_MDC requests carry.
     */
    private final MdcHttpClient mHttpClient;

    /**
     * The handler is created here, so the thread that builds the client decides where every
     * callback runs.
     */
    public SyncClient() {
        mWorkerCallbackHandler = new OSHandler();
        mHttpClient = MdcHttpClient.getInstance();
    }

    /**
     * Answered by the HTTP client, whose session is set by a good sign-in.
     */
    public boolean sessionTokenExists() {
        return mHttpClient.sessionTokenExists();
    }

    // ---------------------------------------------------------------------------------------------
    // Activation
    // ---------------------------------------------------------------------------------------------

    public void activationByToken(String activationToken, String mac, String lastUpdatedTs, SCActivationCallback callback) {
        // Token activation sends no user credentials, only the token, the MAC and the last update
        // time.
        activation(Path.REDIRECT_TOKEN, body("activationToken", activationToken, "mac", mac, "lastUpdatedTs", lastUpdatedTs), callback);
    }

    /** The activation screen hands in the user's e-mail as jsonAuth and the password as isdn. */
    public void activationSmartVodafone(String jsonAuth, String isdn, String mac, String lastUpdatedTs, SCActivationCallback callback) {
        // Only the redirect path and the body keys differ from the other activations; the two-step
        // flow in activation() is shared.
        activation(Path.REDIRECT_SMART_VF, body("auth", jsonAuth, "isdn", isdn, "mac", mac, "lastUpdatedTs", lastUpdatedTs), callback);
    }

    /** The activation screen hands in the user's e-mail as jsonAuth and the password as gToken. */
    public void activationGProducts(String jsonAuth, String gToken, String mac, String lastUpdatedTs, SCActivationCallback callback) {
        activation(Path.REDIRECT_G_PRODUCTS, body("auth", jsonAuth, "gToken", gToken, "mac", mac, "lastUpdatedTs", lastUpdatedTs), callback);
    }

    /**
     * The redirect checks the activation and answers with the device's server and a one-time token;
     * the device then signs in there with that token.
     */
    private void activation(Path redirectPath, Map<String, Object> request, SCActivationCallback callback) {
        // Redirects are always asked at the back-end URL, which also serves as the base URL of the
        // request.
        final String backendUrl = getBackendUrl();
        post(backendUrl, backendUrl + ServerEndPointUtil.getPath(redirectPath), request, RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            // Only a 200 with a readable redirect counts. Any other code, or a body that does not
            // parse, is reported through error(); for example a 200 with an unreadable body gives
            // GENERAL and "HTTP 200".
            final RespRedirectActivation redirect = code == 200 ? JSONModel.fromJson(body, RespRedirectActivation.class) : null;
            if (redirect == null) {
                final String[] error = error(code, body);
                mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1]));
                return;
            }
            // Posted before the sign-in request is even sent. The sign-in result is posted later
            // on the same handler, so the caller sees onRedirectSuccess first.
            mWorkerCallbackHandler.post(() -> callback.onRedirectSuccess(RespModelToModel.getRedirectActivationToken(redirect)));
            // The sign-in goes to the server the redirect named, with the auth provider, id token
            // and app token the redirect handed back; ActivationSignin posts its result.
            signin(redirect.getSyncUrl(), Path.SIGNIN_OAUTH,
                    body("authProvider", redirect.getAuthProvider(), "authIdToken", redirect.getAuthIdToken(), "appToken", redirect.getAppToken()),
                    new ActivationSignin(this, callback));
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in
    // ---------------------------------------------------------------------------------------------

    public void signinConfig(String serverUrl, SCSigninConfigCallback callback) {
        // A null request makes post() send a GET, so the sign-in configuration is fetched, not
        // posted.
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(Path.SIGNIN_CONFIG), null, RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            // A 200 whose body does not parse falls into the failure branch like any error code.
            final GOALRespSigninConfig config = code == 200 ? JSONModel.fromJson(body, GOALRespSigninConfig.class) : null;
            if (config != null) {
                mWorkerCallbackHandler.post(() -> callback.onSuccess(RespModelToModel.getSigninConfig(config)));
            } else {
                final String[] error = error(code, body);
                mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1]));
            }
        });
    }

    public void signin(String serverUrl, String userName, String password, String mac, String activationToken, String lastUpdatedTs, SCSigninCompleteCallback callback) {
        // No redirect came first, so CompleteSignin gets a null RedirectLogin, and the caller's
        // onSuccess sees null there.
        signin(serverUrl, Path.SIGNIN, credentials(userName, password, mac, activationToken, lastUpdatedTs), new CompleteSignin(this, callback, null));
    }

    public void signinWithRedirect(String userName, String password, String serverArea, String mac, String activationToken, String lastUpdatedTs, SCSigninCompleteCallback callback) {
        // Two requests in a row: the redirect on the back-end URL, then, in the RedirectStep, the
        // password sign-in on the server the redirect named. The RedirectLogin is kept so the
        // caller receives it together with the sign-in.
        redirectLogin(body("username", userName, "area", serverArea, "authProvider", AppSyncProcess.AUTH_PROVIDER_MDC), callback,
                (redirectLogin, serverUrl) -> signin(serverUrl, Path.SIGNIN, credentials(userName, password, mac, activationToken, lastUpdatedTs),
                        new CompleteSignin(this, callback, redirectLogin)));
    }

    /**
     * The user's server is found by name and provider, then the provider's token signs the user in
     * there; the additional properties (name, e-mail, ... from the provider) go along.
     */
    public void signinOauthWithRedirect(String userName, String serverArea, String authProvider, String authToken, String mac, String activationToken,
                                        String lastUpdatedTs, HashMap<String, String> additionalProperties, SCSigninCompleteCallback callback) {
        redirectLogin(body("username", userName, "area", serverArea, "authProvider", authProvider), callback, (redirectLogin, serverUrl) -> {
            // The map from credentials() is a LinkedHashMap that can still be changed, so the
            // provider fields are added after the credentials. The password slot is null because
            // the provider token takes its place.
            final Map<String, Object> request = credentials(userName, null, mac, activationToken, lastUpdatedTs);
            request.put("authProvider", authProvider);
            request.put("authIdToken", authToken);
            request.put("additionalProperties", additionalProperties);
            signin(serverUrl, Path.SIGNIN_OAUTH, request, new CompleteSignin(this, callback, redirectLogin));
        });
    }

    /** The product redirect checks the credentials and finds the user's server; the user then signs in there. */
    public void signinGProductWithRedirect(String userName, String password, String mac, String activationToken, SCSigninCompleteCallback callback) {
        // Unlike activationGProducts, this redirect sends no last update time, and its answer is
        // also read as login redirect data.
        final String backendUrl = getBackendUrl();
        post(backendUrl, backendUrl + ServerEndPointUtil.getPath(Path.REDIRECT_G_PRODUCTS), body("auth", userName, "gToken", password, "mac", mac), RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            // Same rule as in activation(); here the failure carries no sign-in extra data.
            final RespRedirectActivation redirect = code == 200 ? JSONModel.fromJson(body, RespRedirectActivation.class) : null;
            if (redirect == null) {
                final String[] error = error(code, body);
                mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1], null));
                return;
            }
            mWorkerCallbackHandler.post(() -> callback.onRedirectSuccess(RespModelToModel.getRedirectActivationToken(redirect)));
            // The same answer body is read a second time, as a login redirect, so the caller's
            // onSuccess gets both the activation token and the RedirectLogin.
            final RedirectLogin redirectLogin = RespModelToModel.getRedirectLogin(JSONModel.fromJson(body, RespRedirectLogin.class));
            // The activation token goes with the sign-in, not with the redirect, and the last
            // update time is sent as null.
            signin(redirect.getSyncUrl(), Path.SIGNIN, credentials(userName, password, mac, activationToken, null), new CompleteSignin(this, callback, redirectLogin));
        });
    }

    /** Next step of a sign-in redirect, with its answer and the server it names. */
    private interface RedirectStep {
        void onRedirect(RedirectLogin redirectLogin, String serverUrl);
    }

    /**
     * First step shared by the redirected sign-ins. A failure ends the chain on the caller's
     * callback; a good answer hands control to next.
     */
    private void redirectLogin(Map<String, Object> request, SCSigninCompleteCallback callback, RedirectStep next) {
        final String backendUrl = getBackendUrl();
        post(backendUrl, backendUrl + ServerEndPointUtil.getPath(Path.REDIRECT_LOGIN), request, RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            final RespRedirectLogin redirect = code == 200 ? JSONModel.fromJson(body, RespRedirectLogin.class) : null;
            if (redirect == null) {
                final String[] error = error(code, body);
                mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1], null));
            } else {
                // Called on the reply's thread, not posted: next only sends the following request,
                // and the callback of that request posts the final result.
                next.onRedirect(RespModelToModel.getRedirectLogin(redirect), redirect.getSyncUrl());
            }
        });
    }

    /**
     * Signs in on serverUrl (MdcHttpClient caches the session of a good answer before this
     * reports it). A refused sign-in hands on the extra data the server sent with it.
     */
    void signin(String serverUrl, Path path, Map<String, Object> request, SCSigninCallback callback) {
        // Runs the callback directly on the reply's thread; each SCSigninCallback subclass posts
        // to the worker handler itself.
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(path), request, RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            // Parsed before the code is checked, so a refused sign-in can still pass on the extra
            // data in its body.
            final GOALRespLogin login = JSONModel.fromJson(body, GOALRespLogin.class);
            // A 200 without a session counts as a failure.
            if (code == 200 && login != null && login.getSession() != null) {
                callback.onSuccess(RespModelToModel.getLogin(serverUrl, login));
            } else {
                final String[] error = error(code, body);
                // The refused answer is converted the same way as a good one, and only its extra
                // data is kept. With no parsed body, or no extra data in it, null goes on.
                final SigninExtraData extraData = login != null && login.getLoginExtraData() != null
                        ? RespModelToModel.getLogin(serverUrl, login).getLoginExtraData() : null;
                callback.onFailure(error[0], error[1], extraData);
            }
        });
    }

    /**
     * Shared by the password sign-ins and the sign-in after a sign-up, so each sends the same five
     * keys in the same order.
     */
    static Map<String, Object> credentials(String userName, String password, String mac, String activationToken, String lastUpdatedTs) {
        return body("username", userName, "password", password, "mac", mac, "activationToken", activationToken, "lastUpdatedTs", lastUpdatedTs);
    }

    /** Ends a sign-in chain on the caller's complete callback. */
    private static final class CompleteSignin extends SCSigninCallback {
        /**
         * The client whose worker handler receives the result.
         */
        private final SyncClient mClient;
        private final SCSigninCompleteCallback mCallback;
        /**
         * The redirect answer that led here, or null for a direct sign-in; it is passed to the
         * caller's onSuccess unchanged.
         */
        private final RedirectLogin mRedirectLogin;

        CompleteSignin(SyncClient client, SCSigninCompleteCallback callback, RedirectLogin redirectLogin) {
            mClient = client;
            mCallback = callback;
            mRedirectLogin = redirectLogin;
        }

        @Override
        void onSuccess(Signin signin) {
            // Posted because SyncClient.signin calls this on the reply's thread.
            mClient.mWorkerCallbackHandler.post(() -> mCallback.onSuccess(mRedirectLogin, signin));
        }

        @Override
        void onFailure(String status, String error, SigninExtraData signinExtraData) {
            mClient.mWorkerCallbackHandler.post(() -> mCallback.onFailure(status, error, signinExtraData));
        }
    }

    /** Ends an activation on the caller's activation callback. */
    private static final class ActivationSignin extends SCSigninCallback {
        private final SyncClient mClient;
        private final SCActivationCallback mCallback;

        ActivationSignin(SyncClient client, SCActivationCallback callback) {
            mClient = client;
            mCallback = callback;
        }

        @Override
        void onSuccess(Signin signin) {
            // The redirect step was already reported through onRedirectSuccess, so this success
            // carries only the sign-in.
            mClient.mWorkerCallbackHandler.post(() -> mCallback.onSigninSuccess(signin));
        }

        @Override
        void onFailure(String status, String error, SigninExtraData signinExtraData) {
            // The activation callback's failure takes no extra data, so the extra data of a
            // refused sign-in goes no further.
            mClient.mWorkerCallbackHandler.post(() -> mCallback.onFailure(status, error));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-up: redirect (SignupRedirectReply), sign-up (SignupReply), then sign-in (SignupSignin)
    // ---------------------------------------------------------------------------------------------

    public void signup(String email, String name, String surname, String password, String serverArea, String mac,
                       String extra1, String extra2, String lastUpdatedTs, SCSignupCompleteCallback callback) {
        // The redirect request carries only the user name and area. The full sign-up request is
        // built now and held by SignupRedirectReply until the redirect names the server.
        final String backendUrl = getBackendUrl();
        post(backendUrl, backendUrl + ServerEndPointUtil.getPath(Path.REDIRECT_SIGNUP), body("username", email, "area", serverArea),
                RequestHeader.APIKEY_AND_MDC,
                new SignupRedirectReply(this, callback, body("username", email, "password", password, "name", name, "surname", surname,
                        "extra1", extra1, "extra2", extra2, "mac", mac, "lastUpdatedTs", lastUpdatedTs)));
    }

    /**
     * First step of SyncClient.signup: the redirect's answer names the server where the user is
     * created; the sign-up request goes there, and SignupReply takes its answer.
     */
    private static final class SignupRedirectReply implements Reply {
        /**
         * Held so the later steps can reach the worker handler and the caller's callback.
         */
        final SyncClient syncClient;
        final SCSignupCompleteCallback callback;
        /** The sign-up request; its user name and password also sign the new user in. */
        final Map<String, Object> signupRequest;

        SignupRedirectReply(SyncClient syncClient, SCSignupCompleteCallback callback, Map<String, Object> signupRequest) {
            this.syncClient = syncClient;
            this.callback = callback;
            this.signupRequest = signupRequest;
        }

        @Override
        public void onReply(int code, String body) {
            // Same rule as the other redirects: a non-200 code or an unreadable body ends the
            // sign-up here, without extra data.
            final RespRedirectSignup redirect = code == 200 ? JSONModel.fromJson(body, RespRedirectSignup.class) : null;
            if (redirect == null) {
                final String[] error = SyncClient.error(code, body);
                syncClient.mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1], null));
                return;
            }
            final RedirectSignup redirectSignup = RespModelToModel.getRedirectSignup(redirect);
            final String serverUrl = redirect.getSyncUrl();
            // The sign-up goes to the server the redirect named. SignupReply keeps this step in
            // order to reach the client, the callback and the request.
            syncClient.post(serverUrl, serverUrl + ServerEndPointUtil.getPath(ServerEndPointUtil.Path.SIGNUP), signupRequest,
                    RequestHeader.APIKEY_AND_MDC, new SignupReply(this, redirectSignup, serverUrl));
        }
    }

    /**
     * Second step of SyncClient.signup: the sign-up's answer. A user who must first confirm a
     * verification code is reported without a sign-in; any other new user is signed in at once, and
     * SignupSignin reports that sign-in. A refused sign-up hands on the server's extra data.
     */
    private static final class SignupReply implements Reply {
        final SignupRedirectReply outerTask;
        final RedirectSignup redirectSignup;
        final String serverUrl;

        SignupReply(SignupRedirectReply outerTask, RedirectSignup redirectSignup, String serverUrl) {
            this.outerTask = outerTask;
            this.redirectSignup = redirectSignup;
            this.serverUrl = serverUrl;
        }

        @Override
        public void onReply(int code, String body) {
            // Parsed before the code is checked, so a refused sign-up can still hand its extra
            // data to onFailure.
            final RespSignup respSignup = JSONModel.fromJson(body, RespSignup.class);
            if (code != 200 || respSignup == null) {
                final String[] error = SyncClient.error(code, body);
                outerTask.syncClient.mWorkerCallbackHandler.post(() ->
                        outerTask.callback.onFailure(error[0], error[1], respSignup != null ? respSignup.getSignupExtraData() : null));
                return;
            }
            final Signup signup = RespModelToModel.getSignup(respSignup);
            // A user who must confirm a code cannot sign in yet, so success is reported with a
            // null Signin and the chain ends here.
            if (signup.isVerificationCodeSent()) {
                outerTask.syncClient.mWorkerCallbackHandler.post(() -> outerTask.callback.onSuccess(redirectSignup, signup, null));
                return;
            }
            // The sign-in reuses the user name, password, MAC and last update time of the sign-up
            // request. The e-mail was sent as "username", so it is the sign-in name too, and no
            // activation token is sent.
            final Map<String, Object> request = outerTask.signupRequest;
            outerTask.syncClient.signin(serverUrl, ServerEndPointUtil.Path.SIGNIN,
                    SyncClient.credentials((String) request.get("username"), (String) request.get("password"), (String) request.get("mac"),
                            null, (String) request.get("lastUpdatedTs")),
                    new SignupSignin(this, signup));
        }
    }

    /**
     * Last step of SyncClient.signup: posts the sign-in's outcome to the sign-up callback,
     * together with the redirect and sign-up results kept by SignupReply.
     */
    private static final class SignupSignin extends SCSigninCallback {
        final SignupReply outerCallback;
        final Signup signup;

        SignupSignin(SignupReply parent, Signup signup) {
          this.outerCallback = parent;
          this.signup = signup;
        }

        @Override
        void onFailure(final String status, final String error, SigninExtraData signinExtraData) {
          // Reached through the chain of steps: this sign-in's SignupReply, then its
          // SignupRedirectReply, which holds the client and the caller's callback.
          OSHandler handler = this.outerCallback.outerTask.syncClient.mWorkerCallbackHandler;
          final SCSignupCompleteCallback callback = this.outerCallback.outerTask.callback;
          handler.post(new Runnable() {
                public void run() {
                  // The sign-up callback's failure is given no extra data, so the extra data of a
                  // refused sign-in is not passed on.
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
                  // The caller receives the three results of the chain together: the redirect, the
                  // created user and the sign-in.
                  callback.onSuccess(redirectSignup, signup, signin);
                }
              });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Account
    // ---------------------------------------------------------------------------------------------

    public void changePassword(String serverUrl, String userName, String currentPassword, String newPassword, SCChangePasswordCallback callback) {
        // A password that expired at the device's first sign-in has no server stored yet: the
        // auth service at the back-end URL takes it, as it takes the password reset.
        if (StringUtils.trim(serverUrl).isEmpty()) {
            // The trimmed check means a URL of only spaces also counts as not yet stored.
            serverUrl = getBackendUrl();
        }
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(Path.CHANGE_PWD),
                body("username", userName, "oldPassword", currentPassword, "newPassword", newPassword), RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            // error() is worked out for every answer but read only when the code is not 200.
            final String[] error = error(code, body);
            mWorkerCallbackHandler.post(() -> {
                if (code == 200) callback.onSuccess(); else callback.onFailure(error[0], error[1]);
            });
        });
    }

    public void getUserStatus(String serverUrl, SCUserStatusCallback callback) {
        // body() with no pairs gives an empty map, so this is a POST of an empty map, not a GET;
        // it uses the bearer header because the user is signed in.
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(Path.USER_STATUS), body(), RequestHeader.BEARER_AND_MDC, (code, body) -> {
            final RespUserStatus status = code == 200 ? JSONModel.fromJson(body, RespUserStatus.class) : null;
            if (status != null) {
                mWorkerCallbackHandler.post(() -> callback.onSuccess(RespModelToModel.getUserStatus(status)));
            } else {
                final String[] error = error(code, body);
                mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1]));
            }
        });
    }

    public void updateUserProfile(String serverUrl, String name, String surname, String b64ProfilePhoto, String profileExtra, SCUpdateUserProfileCallback callback) {
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(Path.UPDATE_PROFILE),
                body("name", name, "surname", surname, "b64profilePhoto", b64ProfilePhoto, "profileExtra", profileExtra), RequestHeader.BEARER_AND_MDC, (code, body) -> {
            // Only the status word reaches onFailure; the message from error() is not passed on.
            final String status = error(code, body)[0];
            mWorkerCallbackHandler.post(() -> {
                if (code == 200) callback.onSuccess(); else callback.onFailure(status);
            });
        });
    }

    /** Registers the device's push id (cmId) for the user, so the server can reach this device. */
    public void registerCmId(String serverUrl, String serverArea, String serverUser, String cmId, SCRegisterCmdCallback callback) {
        // The path is a constant of this class, added to serverUrl as it is. The device id comes
        // from App, and the OS value is always "Android".
        post(serverUrl, serverUrl + PATH_REGISTER_CM_ID,
                body("area", serverArea, "user", serverUser, "cmId", cmId, "deviceId", App.getInstance().getAndroidDeviceId(), "os", "Android"),
                RequestHeader.BEARER_AND_MDC, (code, body) -> {
            final String status = error(code, body)[0];
            mWorkerCallbackHandler.post(() -> {
                if (code == 200) callback.onSuccess(); else callback.onFailure(status);
            });
        });
    }

    /**
     * Runs a function of the server's script for the user. A good answer reports its status code
     * and body; the parameters go as JSON when they are JSON, else as text.
     */
    public void callServerScriptFunction(String serverUrl, String serverArea, String serverUser, String functionName, String jsonParams,
                                         SCCallServerScriptFunctionCallback callback) {
        // The params are parsed here: text that parses goes as a JSON value inside the request,
        // and text that fails to parse goes as a plain string.
        post(serverUrl, serverUrl + PATH_SERVER_SCRIPT,
                body("area", serverArea, "user", serverUser, "function", functionName, "params", parseJson(jsonParams)), RequestHeader.BEARER_AND_MDC, (code, body) -> {
            final String status = error(code, body)[0];
            mWorkerCallbackHandler.post(() -> {
                // code is 200 whenever this branch runs, and the body is the raw text the server
                // sent.
                if (code == 200) callback.onSuccess(code, body); else callback.onFailure(status);
            });
        });
    }

    // Password reset: the user is not signed in, so no session goes with these calls.

    public void resetPasswordContactMethods(String serverUrl, String userName, AppSyncProcess.ResetPasswordMethodsCallback callback) {
        // Sent with APIKEY_AND_MDC, like the sign-in calls, because there is no session to carry.
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(Path.RESET_PASSWORD_METHODS), body("username", userName), RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            GOALRespContactMethod[] methods = null;
            try {
                // Read with Gson directly because the answer is a JSON array. A malformed body
                // throws, is logged and leaves methods null, so the failure branch runs; a 200
                // with "[]" gives an empty list and still counts as success.
                methods = code == 200 ? new Gson().fromJson(body, GOALRespContactMethod[].class) : null;
            } catch (Exception e) {
                Logger.e(TAG, e, "resetPasswordContactMethods()");
            }
            if (methods != null) {
                // Copied into an ArrayList because Arrays.asList gives a fixed-size list and the
                // callback takes an ArrayList.
                final ArrayList<GOALRespContactMethod> list = new ArrayList<>(Arrays.asList(methods));
                mWorkerCallbackHandler.post(() -> callback.onSuccess(list));
            } else {
                final String[] error = error(code, body);
                mWorkerCallbackHandler.post(() -> callback.onFailure(error[0], error[1]));
            }
        });
    }

    public void resetPasswordSendOTP(String serverUrl, ReqResetPasswordSendOTP request, AppSyncProcess.ResetPasswordSendOPTCallback callback) {
        // The request model itself is posted; post() turns it into JSON through JSonUtils, as it
        // does a map.
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(Path.RESET_PASSWORD_SEND), request, RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            final String[] error = error(code, body);
            mWorkerCallbackHandler.post(() -> {
                if (code == 200) callback.onSuccess(); else callback.onFailure(error[0], error[1]);
            });
        });
    }

    public void resetPasswordReset(String serverUrl, ReqResetPasswordReset request, AppSyncProcess.ResetPasswordResetCallback callback) {
        post(serverUrl, serverUrl + ServerEndPointUtil.getPath(Path.RESET_PASSWORD_RESET), request, RequestHeader.APIKEY_AND_MDC, (code, body) -> {
            final String[] error = error(code, body);
            mWorkerCallbackHandler.post(() -> {
                if (code == 200) callback.onSuccess(); else callback.onFailure(error[0], error[1]);
            });
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Data sync
    // ---------------------------------------------------------------------------------------------

    /**
     * Sends the local rows and applies the server's answer. Every callback step runs on the worker
     * handler's thread, one after the other, because the caller keeps one database transaction
     * open from onGetData to onSuccess or onFailure, and a transaction belongs to its thread. A
     * get-only sync sends no rows, so it does not ask for them.
     */
    public void syncData(String serverUrl, String serverArea, String serverUser, String deviceId, SyncType syncType, boolean sendFullData, SCSyncDataCallback callback) {
        // The whole sync starts on the worker thread, whichever thread calls it, so onGetData runs
        // where the caller's transaction lives.
        mWorkerCallbackHandler.post(() -> {
            final Object data;
            try {
                // onGetData is skipped for a get-only sync. If onGetData throws, the sync ends
                // here with GENERAL and the exception's message, before any request is sent.
                data = parseJson(syncType == SyncType.SYNC_DATA_GET_DATA_ONLY ? EMPTY_UNLOAD_DATA : callback.onGetData());
            } catch (Exception e) {
                Logger.e(TAG, e, "syncData() onGetData");
                callback.onFailure(STATUS_GENERAL, e.getMessage());
                return;
            }
            // Media-only syncs, in the foreground or the background, use the media endpoint; every
            // other type uses the data endpoint.
            final boolean mediaOnly = syncType == SyncType.SYNC_DATA_SEND_MEDIA_ONLY || syncType == SyncType.SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND;
            final String url = serverUrl + ServerEndPointUtil.getPath(mediaOnly ? Path.SYNC_MEDIA : Path.SYNC);
            // Local data that parsed to anything but a JSON object, such as a JSON array or text
            // that failed to parse, is replaced by the empty table set.
            final Map<String, Object> request = body("syncType", syncType.name(), "sendFullData", sendFullData, "deviceId", deviceId,
                    "area", serverArea, "user", serverUser, "data", data instanceof JsonObject ? data : parseJson(EMPTY_UNLOAD_DATA));
            // The reply arrives on the HTTP client's thread, so it is posted back to the worker
            // thread before the answer is applied.
            post(serverUrl, url, request, RequestHeader.BEARER_AND_MDC,
                    (code, body) -> mWorkerCallbackHandler.post(() -> applySyncAnswer(code, body, callback)));
        });
    }

    /**
     * Two passes over one body: SyncAnswer reads the outcome fields, and InputReader reads the
     * rows and changed tables and drives the callback's database steps.
     */
    private void applySyncAnswer(int code, String body, SCSyncDataCallback callback) {
        // A non-200 code or an unreadable body fails before any row reaches the callback, so
        // nothing is stored.
        final SyncAnswer answer = code == 200 ? JSONModel.fromJson(body, SyncAnswer.class) : null;
        if (answer == null) {
            final String[] error = error(code, body);
            callback.onFailure(error[0], error[1]);
            return;
        }
        final SyncAnswerReader reader = new SyncAnswerReader(callback);
        // Offset 0 because the whole body is the payload; with notify set to true, clear, insert
        // and delete reach the callback through SyncAnswerReader.
        new InputReader().loadData(body.getBytes(StandardCharsets.UTF_8), 0, true, reader);
        // Null here means InputReader reported onFailure. Rows it passed on before failing may
        // already have reached the callback; the caller's transaction, open since onGetData, ends
        // on this onFailure.
        if (reader.mChangedTables == null) {
            callback.onFailure(STATUS_GENERAL, "Sync data not applied");
        } else {
            // For example, an answer with "changedTables":["orders","items"] and
            // "sentRecordCount":12 reports the set {orders, items} in that order, and 12.
            callback.onSuccess(answer.restartAppRequired, answer.sentAllData, answer.logSeverity, reader.mChangedTables, answer.sentRecordCount);
        }
    }

    /** The outcome fields of a sync answer; its rows are read by InputReader. */
    private static final class SyncAnswer extends JSONModel {
        /**
         * Field names match the keys of the sync answer's JSON.
         */
        private boolean restartAppRequired;
        private boolean sentAllData;
        private int sentRecordCount;
        private String logSeverity = "";
    }

    /** Passes the rows InputReader reads to the sync callback; mChangedTables stays null on failure. */
    private static final class SyncAnswerReader implements InputReaderCallBack {
        private final SCSyncDataCallback mCallback;
        /**
         * Set by onSuccess and read by applySyncAnswer once loadData returns. loadData runs on the
         * same thread before returning, so no locking is needed.
         */
        private Set<String> mChangedTables;

        SyncAnswerReader(SCSyncDataCallback callback) {
            mCallback = callback;
        }

        @Override public void onProgress(String tableName, int successCnt) {
            Logger.d(TAG, "syncData() {} rows stored in {}", successCnt, tableName);
        }
        @Override public void onSuccess(int dataVersion, boolean hasData, boolean hasProfile, String redirect, Set<String> preferencesGroup, boolean dataDeleted) {
            Logger.d(TAG, "syncData() data version {}", dataVersion);
            // Copied into a new LinkedHashSet, so the set handed on is separate from InputReader's
            // and keeps the payload's order.
            mChangedTables = new LinkedHashSet<>(preferencesGroup);
        }
        @Override public void onFailure() {
            // Keeps the null that applySyncAnswer reads as failure.
            mChangedTables = null;
        }
        @Override public void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> dataValues) {
            mCallback.onDbInsertOrUpdate(tableName, dataValues);
        }
        @Override public void onDbClear() {
            mCallback.onDbClear();
        }
        @Override public void onDbDelete(String tableName, ArrayList<DataValues> dataValues) {
            mCallback.onDbDelete(tableName, dataValues);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    /** One server answer: its status code and body, or code 0 and the failure's text when none came. */
    interface Reply {
        /**
         * Implemented by lambdas for one-step calls and by the sign-up step classes. Code 0 means
         * no answer came, and error() maps it to CONNECTION.
         */
        void onReply(int code, String body);
    }

    /** Turns MdcHttpClient's outcome into a Reply; the response is read whole and closed. */
    private static final class ReplyCallback implements MdcHttpRequestCallback {
        /**
         * The reply this callback feeds.
         */
        private final Reply mReply;

        ReplyCallback(Reply reply) {
            mReply = reply;
        }

        @Override
        public void onFailure(IOException e) {
            Logger.e(TAG, e, "request failed");
            // Code 0 marks that no HTTP answer came; the trimmed exception message becomes the
            // failure text.
            mReply.onReply(0, StringUtils.trim(e.getMessage()));
        }

        @Override
        public void onResponse(MdcHttpResponse response) {
            final String body;
            // The body is read in full before the response is closed, and the close is in finally
            // so it happens even when reading throws.
            try {
                body = response.getBodyAsString();
            } finally {
                response.close();
            }
            // Called after the close, with the status code and the text that was read.
            mReply.onReply(response.code(), body);
        }
    }

    /**
     * POSTs the request as JSON (a Map or a JSONModel), or GETs when it is null. The base URL is
     * where the session is refreshed if the server answers SESSION_EXPIRED.
     */
    void post(String baseUrl, String url, Object request, RequestHeader requestHeader, Reply reply) {
        final Request httpRequest;
        try {
            final Request.Builder builder = new Request.Builder().url(url);
            // signinConfig passes null here, so it is sent as a GET.
            if (request == null) {
                builder.get();
            } else {
                // Maps and JSONModel objects both go through JSonUtils.objectToJson.
                final String json = JSonUtils.objectToJson(request);
                builder.post(RequestBody.create(json, MdcHttpClient.MEDIA_TYPE_JSON));
            }
            httpRequest = builder.build();
        } catch (Exception e) {
            // A server URL that is missing or malformed gets no request, as if it could not be reached.
            Logger.e(TAG, e, "post() {}", url);
            // Reported at once on the calling thread, not the HTTP client's thread. Every reply
            // posts to the worker handler, so the result still arrives there.
            reply.onReply(0, "Invalid URL " + url);
            return;
        }
        // MdcHttpRequest bundles the base URL, the request and the header kind; ReplyCallback
        // turns the client's outcome into the Reply.
        mHttpClient.asyncExecute(new MdcHttpRequest(baseUrl, httpRequest, requestHeader), new ReplyCallback(reply));
    }

    /** [status, message] of a failed call, from the server's {"status","message"} error body. */
    static String[] error(int code, String body) {
        // Code 0 comes from ReplyCallback.onFailure or from an invalid URL, with the failure text
        // as the body; for example (0, "timeout") gives ["CONNECTION", "timeout"].
        if (code == 0) {
            return new String[]{STATUS_CONNECTION, body};
        }
        final ErrorAnswer answer = JSONModel.fromJson(body, ErrorAnswer.class);
        // A body with no status, or with only spaces as its status, gives GENERAL with the code;
        // for example code 502 with such a body gives ["GENERAL", "HTTP 502"].
        if (answer == null || StringUtils.trim(answer.status).isEmpty()) {
            return new String[]{STATUS_GENERAL, "HTTP " + code};
        }
        // The status is returned as sent, and only the message is trimmed:
        // {"status":"SESSION_EXPIRED","message":" Log in "} gives ["SESSION_EXPIRED", "Log in"].
        return new String[]{answer.status, StringUtils.trim(answer.message)};
    }

    /**
     * Holds only the two fields of the server's error body.
     */
    private static final class ErrorAnswer extends JSONModel {
        private String status;
        private String message;
    }

    /** The back-end's own address (AppConfig "backendurl"), where every redirect is asked. */
    private static String getBackendUrl() {
        // Trimmed so that spaces around the configured value do not end up in request URLs.
        return StringUtils.trim(AppConfig.getInstance().getStringValue("backendurl"));
    }

    /** A JSON request body from key, value pairs; null values are left out. */
    static Map<String, Object> body(Object... keysAndValues) {
        final Map<String, Object> map = new LinkedHashMap<>();
        // Keys sit at even indexes, each followed by its value. A last argument without a value is
        // skipped, so body("a", 1, "b") gives {a=1}, and the map keeps the argument order.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The text as JSON, or the text itself when it is no JSON. */
    private static Object parseJson(String text) {
        try {
            // Parsed text is returned as a Gson JsonElement.
            return JsonParser.parseString(text);
        } catch (Exception e) {
            // Text that fails to parse is passed on unchanged; syncData then treats anything that
            // is not a JSON object as no local data.
            return text;
        }
    }
}
