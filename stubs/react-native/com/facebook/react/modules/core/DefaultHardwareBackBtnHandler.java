/*
 * Stand-in for React Native's DefaultHardwareBackBtnHandler (com.facebook.react:react-android):
 * what the host does with a back press that JavaScript leaves alone.
 */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
