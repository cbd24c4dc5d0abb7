/*
 * Stand-in for MSAL's exception that asks for an interactive sign-in (com.microsoft.identity.client:msal).
 */
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {

    public MsalUiRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
