/*
 * Posts a JSON body holding the phone number and message to the back-end's SMS path and runs the
 * request asynchronously through the shared HTTP client. The outcome goes to the callback through
 * a handler created when sendSms is called. Transport failures, responses that are not OK, and
 * exceptions thrown while the request is being built or submitted all end in onError. Success
 * comes only from a response whose isOk() is true.
 */
package com.belsaro.mdc.android.goalservices;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.support.os.OSHandler;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends a text message to a phone number through the back-end's SMS service. The outcome reaches
 * the callback on the caller's thread.
 */
public class GoalServiceSendSms {

    public static final String TAG = "GOAL_SERVICE_SEND_SMS";

    private static final String PATH_SEND_SMS = "/goal/v0/sms/send";

    public interface Callback {
        void onSuccess();
        void onError();
    }

    /**
     * The handler is created before the try so that the catch block can also post onError through
     * it.
     */
    public void sendSms(String phoneNumber, String message, final Callback callback) {
        final OSHandler handler = new OSHandler();
        try {
            // The base URL is read from the "backendurl" config value and trimmed, then the fixed
            // path is appended to it as it stands.
            final String baseUrl = StringUtils.trim(AppConfig.getInstance().getStringValue("backendurl"));
            final Request request = new Request.Builder()
                    .url(baseUrl + PATH_SEND_SMS)
                    .post(RequestBody.create(new ReqSendSms(phoneNumber, message).toJson(), MdcHttpClient.MEDIA_TYPE_JSON))
                    .build();
            // The base URL is passed on its own as well as inside the built request; the header
            // option chooses which headers the client adds.
            MdcHttpClient.getInstance().asyncExecute(new MdcHttpRequest(baseUrl, request, MdcHttpRequest.RequestHeader.APIKEY_AND_MDC), new MdcHttpRequestCallback() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e(TAG, e, "sendSms()");
                    // Reached when no response arrived at all, so there is no status or body to
                    // log.
                    handler.post(callback::onError);
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    Logger.d(TAG, "sendSms() response {} {}", response.code(), response.getBodyAsString());
                    // The status and body are logged before the outcome is chosen; any response
                    // that isOk() rejects ends in onError.
                    handler.post(response.isOk() ? callback::onSuccess : callback::onError);
                }
            });
        } catch (Exception e) {
            // Catches anything thrown before or while the request is handed to the client, such as
            // a failure reading the config or building the body.
            Logger.e(TAG, e, "sendSms()");
            handler.post(callback::onError);
        }
    }

    /**
     * The request body. Its two fields are what toJson() serializes into the POST.
     */
    private static class ReqSendSms extends JSONModel {
        private final String phoneNumber;
        private final String message;

        ReqSendSms(String phoneNumber, String message) {
            this.phoneNumber = phoneNumber;
            this.message = message;
        }
    }
}
