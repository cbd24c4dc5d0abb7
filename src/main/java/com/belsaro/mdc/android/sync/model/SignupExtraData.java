package com.belsaro.mdc.android.sync.model;

/**
 * The server's note on a sign-up, read as it comes in its answer.
 */
public class SignupExtraData {

    private String infoMessage;

    @Override
    public String toString() {
        return "SignupExtraData{infoMessage='" + infoMessage + "'}";
    }
}
