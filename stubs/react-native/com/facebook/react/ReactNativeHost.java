/*
 * Stand-in for React Native's ReactNativeHost (com.facebook.react:react-android): the
 * application's description of its React Native setup, which an app subclasses: the packages to
 * load, the name of the main JavaScript module, whether developer support is on. The stand-in runs
 * no JavaScript.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application mApplication;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public final Application getApplication() {
        return mApplication;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
