/*
 * Stand-in for MSAL's token result (com.microsoft.identity.client:msal).
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
