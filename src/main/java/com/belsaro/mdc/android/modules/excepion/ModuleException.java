package com.belsaro.mdc.android.modules.excepion;

/**
 * An error a module hands to JavaScript when it rejects a promise: the module's error domain, a
 * code JavaScript can match on, and a message.
 */
public class ModuleException extends Exception {

    private final String mDomain;
    private final String mCode;

    public ModuleException(String domain, String code, String message) {
        super(message);
        mDomain = domain;
        mCode = code;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mDomain + " " + mCode + ": " + getMessage();
    }
}
