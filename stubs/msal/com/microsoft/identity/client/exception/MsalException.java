/*
 * Stand-in for MSAL's exception (com.microsoft.identity.client:msal): an error code and a message.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    private final String mErrorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
