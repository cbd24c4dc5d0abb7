/*
 * Stand-in for the Auth0 SDK's authentication error (com.auth0.android:auth0).
 */
package com.auth0.android.authentication;

public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
