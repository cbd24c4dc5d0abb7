/*
 * Stand-in for Google's account picker, which the sign-in intent opens (Google's account service
 * can't be had here). It shows nothing and answers at once with the account that the
 * "google-signin" preferences configure (keys "email" and "name"), or with a cancel ("result" =
 * "cancel", or no account configured) or a failure ("result" = "error"). Its ID token is an
 * unsigned JWT whose claims name the provider and the account's e-mail, as the back-end stand-in checks.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInHubActivity extends Activity {

    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("google-signin", MODE_PRIVATE);
        String email = settings.getString("email", "");
        String name = settings.getString("name", "");
        String result = settings.getString("result", "");
        if (result.equals("error")) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, GoogleSignIn.SIGN_IN_FAILED));
        } else if (result.equals("cancel") || email.isEmpty() && name.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent().putExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS).putExtra(EXTRA_DISPLAY_NAME, name);
            JsonObject claims = new JsonObject();
            claims.addProperty("iss", "google");
            claims.addProperty("name", name);
            claims.addProperty("jti", UUID.randomUUID().toString());
            if (getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false)) {
                data.putExtra(EXTRA_EMAIL, email);
                claims.addProperty("email", email);
            }
            String clientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
            if (clientId != null) {
                claims.addProperty("aud", clientId);
                data.putExtra(EXTRA_ID_TOKEN, "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".");
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
