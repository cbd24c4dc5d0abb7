/*
 * Stand-in for React Native's NativeModule (com.facebook.react:react-android): a Java object that
 * JavaScript reaches under its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
