/*
 * Stand-in for Facebook's login dialog, which LoginManager opens (Facebook's servers can't be had
 * here). It shows nothing and answers at once with the account that the "facebook" preferences
 * configure (keys "email" and "name"; an account without e-mail leaves "email" out), or with a
 * cancel ("result" = "cancel", or no account configured) or an error ("result" = "error"). Its
 * access token is an unsigned JWT whose claims name the provider and the account, with the e-mail
 * only when the "email" permission was asked for: GraphRequest's /me and the back-end stand-in read it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class FacebookActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("facebook", MODE_PRIVATE);
        String email = settings.getString("email", "");
        String name = settings.getString("name", "");
        String result = settings.getString("result", "");
        if (result.equals("error")) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "The login was refused"));
        } else if (result.equals("cancel") || email.isEmpty() && name.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            JsonObject claims = new JsonObject();
            claims.addProperty("iss", "facebook");
            claims.addProperty("name", name);
            claims.addProperty("jti", UUID.randomUUID().toString());
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            if (!email.isEmpty() && permissions != null && permissions.contains("email")) {
                claims.addProperty("email", email);
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "eyJhbGciOiJub25lIn0." + Base64.encodeToString(
                    claims.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "."));
        }
        finish();
    }
}
