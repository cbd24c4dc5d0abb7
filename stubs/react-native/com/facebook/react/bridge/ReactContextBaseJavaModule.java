/*
 * Stand-in for React Native's ReactContextBaseJavaModule (com.facebook.react:react-android): a
 * native module made for one React context.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule extends BaseJavaModule {

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
