/*
 * Gets a chat user token for this device and caches it in app configuration as JSON, together with
 * the device id it belongs to. When no token is cached for the current device, it fetches one from
 * the backend. The class also passes the HTTP session id token to GChat. On a background thread it
 * checks whether the session expires within 30 seconds, refreshes it when needed and reports the
 * outcome on the main looper. Logout clears the cached token and then logs GChat out.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.os.Looper;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.StringFormatUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.gchat.GChat;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.client.MdcHttpSession;
import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.support.callback.FinishCallback;
import com.belsaro.mdc.android.support.os.OSHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;

public class AppGChat {

    public static final String TAG = "APP_GCHAT";


    private final static String GET_TOKEN_PATH = "/api/v0/session/getUserDeviceToken";

    private static AppGChat instance = null;


    private AppGChat() {

    }


    public static AppGChat getInstance() {
        // Created lazily on the first call.
        if (instance == null) instance = new AppGChat();
        return instance;
    }



    /**
     * On a cache hit, onSuccess runs before this method returns; otherwise the result arrives
     * later through the asynchronous request callback.
     */
    public void getMesiboUserToken(Callback callback) {

        String deviceId = App.getInstance().getAndroidDeviceId();

        String token;
        // An empty result (nothing stored, unparsable data, or a token saved for a different
        // device id) falls through to a network fetch.
        if (!StringUtils.isEmpty(token = getStoredUserToken(deviceId))) {
            callback.onSuccess(token);

        } else {
            try {

                String jsonString = new ReqDeviceId(deviceId).toJson();

                RequestBody requestBody = RequestBody.create(jsonString, MdcHttpClient.MEDIA_TYPE_JSON);
                Request httpRequest = new Request.Builder()
                        .url(AppConfig.getInstance().getStringValue("backendurl") + GET_TOKEN_PATH)
                        .post(requestBody).build();

                MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(httpRequest, MdcHttpRequest.RequestHeader.IDTOKEN_AND_MDC);

                MdcHttpClient.getInstance().asyncExecute(mdcHttpRequest, new MdcHttpRequestCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onResponse(MdcHttpResponse response) {
                        if (response.isSuccessful()) {
                            String bodyJsonString = response.getBodyAsString();
                            RespUserTokenData dataObj = RespUserTokenData.fromJson(bodyJsonString, RespUserTokenData.class);
                            // Success needs a parsed body, a response object and a non-empty
                            // token. For example, a successful response whose body has no response
                            // field reports an error with the status code and the raw body.
                            if (dataObj != null && dataObj.response != null && !StringUtils.isEmpty(dataObj.response.token)) {
                                // Stored before onSuccess so that later calls on the same device
                                // are served from the cache.
                                storeUserToken(deviceId, dataObj.response.token);
                                callback.onSuccess(dataObj.response.token);

                            } else {
                                callback.onError(new Exception(StringFormatUtils.format("HttpResponse code: {}, data: {}", response.code(), bodyJsonString)));
                            }
                        } else {
                            // An unsuccessful response reports only its status code, not its body.
                            callback.onError(new Exception(StringFormatUtils.format("HttpResponse code: {}", response.code())));
                        }
                    }
                });
            } catch (Exception ex) {
                // Failures while building the JSON or the request are reported through onError
                // synchronously, before any request is sent.
                callback.onError(ex);
            }
        }
    }



    public void storeUserToken(String deviceId, String token) {
        StoredUserToken obj = new StoredUserToken(deviceId, token);
        // Overwrites the previous entry, so only one device and token pair is kept at a time.
        AppConfig.getInstance().setValue("gchatusertoken", obj.toJson());
    }


    public void resetUserToken() {
        // After clearing, the lookup finds no matching token, so the next getMesiboUserToken call
        // fetches a token from the backend.
        AppConfig.getInstance().setValue("gchatusertoken", "");
    }


    private String getStoredUserToken(String deviceId) {
        try {
            StoredUserToken obj = StoredUserToken.fromJson(AppConfig.getInstance().getStringValue("gchatusertoken"), StoredUserToken.class);
            // Any exception, including one from a stored object with a null deviceId, is swallowed
            // and treated as no token.
            if (obj != null && obj.deviceId.equals(deviceId)) return obj.token;
        } catch (Exception ex) {

        }
        return "";
    }




    public String getSessionToken() {
        MdcHttpSession session = MdcHttpSessionCache.getSession();
        if (session != null) {
            return session.getIdToken();
        } else {
            Logger.w(TAG, "getSessionToken is null");
            // Callers get an empty string rather than null when no session is cached.
            return "";
        }
    }


    public void setSession(MdcHttpSession session) {
        // The session must be non-null, because its id token is read directly.
        GChat.getInstance().refreshToken(App.getInstance(), session.getIdToken());
    }


    public void forceRefreshTokenIfNearExpiration(FinishCallback callback) {
        // The handler is bound to the main looper, so the callback always runs on the main thread
        // even though the check runs on a worker thread.
        OSHandler handler = new OSHandler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Logger.d(TAG, "forceRefreshToken check");
                MdcHttpSession session = MdcHttpSessionCache.getSession();
                if (session != null) {
                    //Verifico che il token abbia una durata di almeno 30 secondi, altrimenti lo rigenero
                    long timeValidityUtc = session.getExpireTimeUtc() - System.currentTimeMillis();
                    Logger.d(TAG, "forceRefreshToken exp: {}, now: {}", session.getExpireTimeUtc(), System.currentTimeMillis());
                    // Example: an expiry 20000 ms from now gives 20000 < 30000, so the token is
                    // refreshed; an expiry 60000 ms away skips the refresh and reports true.
                    if (timeValidityUtc < TimeUnit.SECONDS.toMillis(30)) {
                        // The refresh runs on this worker thread, and its boolean result becomes
                        // the value passed to the callback.
                        if (MdcHttpClient.getInstance().refreshToken(AppConfig.getInstance().getStringValue("backendurl"))) {
                            handler.post(() -> callback.onFinish(true));
                            Logger.d(TAG, "forceRefreshToken refreshed");
                        } else {
                            handler.post(() -> callback.onFinish(false));
                        }
                    } else {
                        handler.post(() -> callback.onFinish(true));
                        Logger.d(TAG, "forceRefreshToken long expiring");
                    }
                } else {
                    // Without a cached session, false is reported and no refresh is attempted.
                    handler.post(() -> callback.onFinish(false));
                    Logger.d(TAG, "forceRefreshToken long expiring");
                }
            }
        }.start();
    }




    public void logout(Context context) {
        // The token is cleared before the GChat logout, so the next login fetches a fresh token.
        AppGChat.getInstance().resetUserToken();
        GChat.getInstance().logout(context);
    }





    public interface Callback {
        void onSuccess(String token);
        void onError(Exception ex);
    }



    /**
     * Serialized as the JSON request body that carries the device id.
     */
    private static class ReqDeviceId extends JSONModel {
        private String deviceId;
        public ReqDeviceId(String id) {
            this.deviceId = id;
        }
    }

    /**
     * Parsed from the token response; only response.token is read here.
     */
    private static class RespUserTokenData extends JSONModel {
        private String ok;
        private long errorCode;
        private String errorMessage;
        private RespUserToken response;
    }

    private static class RespUserToken extends JSONModel {
        private String token;
    }


    /**
     * Persisted as JSON under the "gchatusertoken" configuration key, pairing the token with the
     * device id it was issued for.
     */
    private static class StoredUserToken extends JSONModel {

        private final String deviceId;
        private final String token;

        public StoredUserToken(String id, String token) {
            this.deviceId = id;
            this.token = token;
        }
    }

}
