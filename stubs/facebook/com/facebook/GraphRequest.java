/*
 * Stand-in for the Facebook SDK's Graph request (facebook-core), for /me only: Facebook's Graph
 * server can't be had here, so /me is answered from the claims of the access token the login
 * dialog stand-in (FacebookActivity) issued, with the fields the "fields" parameter names that the
 * account has. As with the SDK, the callback runs on the main thread after executeAsync returns.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        JSONObject me;
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(mAccessToken.getToken().split("\\.")[1], Base64.URL_SAFE),
                    StandardCharsets.UTF_8));
            me = new JSONObject();
            for (String field : mParameters.getString("fields", "name").split(",")) {
                if (claims.has(field.trim())) {
                    me.put(field.trim(), claims.get(field.trim()));
                }
            }
        } catch (Exception e) {
            // Not a token the login issued: Graph refuses it
            me = null;
        }
        final JSONObject answer = me;
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(answer, new GraphResponse(answer)));
    }
}
