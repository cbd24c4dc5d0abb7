package com.belsaro.mdc.android.support.msal;

import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.IAuthenticationResult;

/**
 * Result of an MSAL token request made by MsalAuthManager: the token result with the Graph user
 * (null where no Graph call is made), an error, or the user's cancel.
 */
public interface MsalAuthListener {
    void onSuccess(IAuthenticationResult authenticationResult, User user);
    void onError(Exception exception);
    void onCancel();
}
