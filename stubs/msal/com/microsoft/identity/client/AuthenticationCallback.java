/*
 * Stand-in for MSAL's callback of an interactive token request (com.microsoft.identity.client:msal),
 * which the user can also cancel.
 */
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
