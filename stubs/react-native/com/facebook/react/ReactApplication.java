/*
 * Stand-in for React Native's ReactApplication (com.facebook.react:react-android). React Native's
 * bridge, JavaScript engine and views are native code that does not run here, so the runtime is a
 * stand-in that runs no JavaScript. The application hands out its React Native host.
 */
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
