/*
 * Stand-in for React Native's Callback (com.facebook.react:react-android): a function handed
 * between JavaScript and Java.
 */
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
