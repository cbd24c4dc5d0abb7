/*
 * Stand-in for Auth0's universal login (com.auth0.android:auth0), whose hosted login page can't be
 * had here. It shows nothing and answers on the main thread, as the page's redirect back to the
 * app would, with the account that the "auth0" preferences configure (keys "email" and "name", and
 * "user_metadata" and "app_metadata" as JSON objects where the account has them), or with a cancel
 * ("result" = "cancel", or no account configured) or an error ("result" = "error"). Its tokens are
 * unsigned JWTs whose claims name the provider and the account, as the back-end stand-in checks;
 * they expire after a day.
 */
package com.auth0.android.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

public final class WebAuthProvider {

    private static final long TOKEN_LIFETIME_MILLIS = 24 * 3600 * 1000;

    private WebAuthProvider() {
    }

    public static void login(Context context, Callback<Credentials, AuthenticationException> callback) {
        SharedPreferences settings = context.getSharedPreferences("auth0", Context.MODE_PRIVATE);
        String email = settings.getString("email", "");
        String name = settings.getString("name", "");
        String result = settings.getString("result", "");
        Handler main = new Handler(Looper.getMainLooper());
        if (result.equals("error")) {
            main.post(() -> callback.onFailure(new AuthenticationException("access_denied")));
        } else if (result.equals("cancel") || email.isEmpty() && name.isEmpty()) {
            main.post(() -> callback.onFailure(new AuthenticationException("a0.authentication_canceled")));
        } else {
            JsonObject claims = new JsonObject();
            claims.addProperty("iss", "auth0");
            claims.addProperty("email", email);
            claims.addProperty("name", name);
            for (String metadata : new String[]{"user_metadata", "app_metadata"}) {
                if (settings.contains(metadata)) {
                    claims.add(metadata, JsonParser.parseString(settings.getString(metadata, "{}")));
                }
            }
            Credentials credentials = new Credentials(token(claims), token(claims), new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
            main.post(() -> callback.onSuccess(credentials));
        }
    }

    private static String token(JsonObject claims) {
        claims.addProperty("jti", UUID.randomUUID().toString());
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
    }
}
