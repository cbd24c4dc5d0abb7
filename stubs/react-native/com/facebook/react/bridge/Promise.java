/*
 * Stand-in for React Native's Promise (com.facebook.react:react-android): how a native module
 * answers a JavaScript call, once, with a value or an error.
 */
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);

    void reject(Throwable throwable);

    /** userInfo: what JavaScript finds in the error's userInfo */
    void reject(String code, String message, WritableMap userInfo);
}
