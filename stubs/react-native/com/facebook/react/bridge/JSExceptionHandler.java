/*
 * Stand-in for React Native's JSExceptionHandler (com.facebook.react:react-android): told of an
 * error of the JavaScript side; here, a bundle file that can't be loaded.
 */
package com.facebook.react.bridge;

public interface JSExceptionHandler {

    void handleException(Exception e);
}
