/*
 * Stand-in for MSAL's multiple-account application (com.microsoft.identity.client:msal): tokens by
 * interactive and silent sign-in, and the accounts signed in. PublicClientApplication says what
 * the stand-in does.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {

    interface GetAccountCallback {
        void onTaskCompleted(IAccount account);

        void onError(MsalException exception);
    }

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    void acquireToken(AcquireTokenParameters parameters);

    /** Null when no signed-in account has this id. */
    IAccount getAccount(String identifier);

    void getAccount(String identifier, GetAccountCallback callback);

    void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback);
}
