/*
 * Stand-in for MSAL (com.microsoft.identity.client:msal): Microsoft's identity platform can't be
 * had here. The interactive sign-in shows nothing and answers at once, as its browser page would,
 * with the account that the "msal" preferences configure (keys "email" and "name"), or with a cancel
 * ("result" = "cancel", or no account configured) or an error ("result" = "error"). The signed-in
 * account is the configured one: it is found and given silent tokens while it stays configured,
 * for the scopes it consented to ("scopes", space-separated; all when unset): others need the
 * interactive prompt.
 * Tokens are unsigned JWTs whose claims name the provider and the account's e-mail, which the
 * Graph stand-in's /me and the back-end stand-in read.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {

    private static final String AUTHORITY = "https://login.microsoftonline.com/common";

    private final Context mContext;

    private PublicClientApplication(Context context) {
        mContext = context;
    }

    /** The configuration file must ask for the multiple-account mode, as MSAL requires here. */
    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                    IMultipleAccountApplicationCreatedListener listener) {
        String accountMode;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JsonObject config = JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8)).getAsJsonObject();
            accountMode = config.has("account_mode") ? config.get("account_mode").getAsString() : "";
        } catch (Exception e) {
            accountMode = "";
        }
        if (accountMode.equals("MULTIPLE")) {
            listener.onCreated(new PublicClientApplication(context.getApplicationContext()));
        } else {
            listener.onError(new MsalException("invalid_configuration", "The configuration does not ask for multiple accounts"));
        }
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        signIn(null, callback);
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        signIn(parameters.mAccount, parameters.mCallback);
    }

    @Override
    public IAccount getAccount(String identifier) {
        Account account = configuredAccount();
        return account != null && account.mId.equals(identifier) ? account : null;
    }

    @Override
    public void getAccount(String identifier, GetAccountCallback callback) {
        callback.onTaskCompleted(getAccount(identifier));
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback) {
        Account current = (Account) getAccount(account.getId());
        if (current == null) {
            callback.onError(new MsalUiRequiredException("no_account_found", "The account is no longer signed in"));
        } else if (settings().contains("scopes") && !Arrays.asList(settings().getString("scopes", "").split(" ")).containsAll(Arrays.asList(scopes))) {
            callback.onError(new MsalUiRequiredException("invalid_grant", "The account has not consented to these scopes"));
        } else {
            callback.onSuccess(new Result(current));
        }
    }

    /** An interactive sign-in; one for a given account refuses any other. */
    private void signIn(IAccount forAccount, AuthenticationCallback callback) {
        String result = settings().getString("result", "");
        Account account = configuredAccount();
        if (result.equals("error")) {
            callback.onError(new MsalException("access_denied", "The sign-in was refused"));
        } else if (result.equals("cancel") || account == null) {
            callback.onCancel();
        } else if (forAccount != null && !forAccount.getId().equals(account.mId)) {
            callback.onError(new MsalException("user_mismatch", "Another account signed in"));
        } else {
            callback.onSuccess(new Result(account));
        }
    }

    private SharedPreferences settings() {
        return mContext.getSharedPreferences("msal", Context.MODE_PRIVATE);
    }

    private Account configuredAccount() {
        String email = settings().getString("email", "");
        String name = settings().getString("name", "");
        return email.isEmpty() && name.isEmpty() ? null : new Account(email, name);
    }

    private static String token(Account account) {
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "microsoft");
        claims.addProperty("oid", account.mId);
        claims.addProperty("email", account.mUsername);
        claims.addProperty("name", account.mName);
        claims.addProperty("jti", UUID.randomUUID().toString());
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
    }

    private static final class Account implements IAccount {
        final String mId;
        final String mUsername;
        final String mName;
        final String mIdToken;

        Account(String username, String name) {
            mId = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString();
            mUsername = username;
            mName = name;
            mIdToken = token(this);
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getUsername() {
            return mUsername;
        }

        @Override
        public String getIdToken() {
            return mIdToken;
        }

        @Override
        public String getAuthority() {
            return AUTHORITY;
        }
    }

    private static final class Result implements IAuthenticationResult {
        private final Account mAccount;
        private final String mAccessToken;

        Result(Account account) {
            mAccount = account;
            mAccessToken = token(account);
        }

        @Override
        public String getAccessToken() {
            return mAccessToken;
        }

        @Override
        public IAccount getAccount() {
            return mAccount;
        }
    }
}
