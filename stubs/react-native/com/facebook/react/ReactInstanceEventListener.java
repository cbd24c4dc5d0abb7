/*
 * Stand-in for React Native's ReactInstanceEventListener (com.facebook.react:react-android): told
 * when the React context of an instance is ready.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactInstanceEventListener {

    void onReactContextInitialized(ReactContext context);
}
