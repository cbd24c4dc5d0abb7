/*
 * Stand-in for MSAL's account (com.microsoft.identity.client:msal).
 */
package com.microsoft.identity.client;

public interface IAccount {
    String getId();

    String getUsername();

    String getIdToken();

    String getAuthority();
}
