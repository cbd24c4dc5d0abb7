/*
 * Stand-in for React Native's DefaultReactNativeHost (com.facebook.react:react-android): a host
 * that also says whether the new architecture and the Hermes engine are used. The stand-in runs no
 * JavaScript on either.
 */
package com.facebook.react.defaults;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class DefaultReactNativeHost extends ReactNativeHost {

    protected DefaultReactNativeHost(Application application) {
        super(application);
    }

    protected boolean isNewArchEnabled() {
        return false;
    }

    protected Boolean isHermesEnabled() {
        return true;
    }
}
