/*
 * Stand-in for React Native's ReactInstanceManager (com.facebook.react:react-android): one React
 * instance, with its packages, its bundle and its root views. Its bridge and JavaScript engine
 * are native code that does not run here, so this runs no JavaScript: building the context asks
 * each package for its native modules, checks the bundle file (outside developer support, where
 * the packager would serve it) and then, from the main thread's queue as React Native does once
 * its background build ends, starts the attached root views and tells the listeners the context
 * is ready. Host lifecycle calls reach the modules through the context's lifecycle listeners; a
 * back press and a deep link reach JavaScript as the events React Native emits for them.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.JSExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    private final Application mApplication;
    private final boolean mUseDeveloperSupport;
    private final String mJSBundleFile;
    private final List<ReactPackage> mPackages;
    private final JSExceptionHandler mJSExceptionHandler;
    private final CopyOnWriteArrayList<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<ReactRootView> mAttachedRootViews = new ArrayList<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private Activity mCurrentActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonHandler;
    private LifecycleState mLifecycleState;
    private volatile ReactApplicationContext mCurrentReactContext;
    private boolean mContextCreated = false;

    ReactInstanceManager(ReactInstanceManagerBuilder builder) {
        mApplication = builder.mApplication;
        mCurrentActivity = builder.mCurrentActivity;
        mUseDeveloperSupport = builder.mUseDeveloperSupport;
        mJSBundleFile = builder.mJSBundleFile;
        mPackages = new ArrayList<>(builder.mPackages);
        mLifecycleState = builder.mInitialLifecycleState;
        mDefaultBackButtonHandler = builder.mDefaultHardwareBackBtnHandler;
        mJSExceptionHandler = builder.mJSExceptionHandler;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    /** Null until the context is ready, and again once the instance is destroyed. */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** Builds the context once; the root views and listeners learn of it from the main thread. */
    public void createReactContextInBackground() {
        if (mContextCreated) {
            return;
        }
        mContextCreated = true;
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        for (ReactPackage reactPackage : mPackages) {
            reactPackage.createNativeModules(reactContext);
        }
        if (!mUseDeveloperSupport) {
            if (mJSBundleFile == null || !new File(mJSBundleFile).isFile()) {
                if (mJSExceptionHandler != null) {
                    mJSExceptionHandler.handleException(new FileNotFoundException("Unable to load script " + mJSBundleFile));
                }
                return;
            }
            reactContext.setSourceURL(mJSBundleFile);
        }
        mUiHandler.post(() -> setupReactContext(reactContext));
    }

    private void setupReactContext(ReactApplicationContext reactContext) {
        if (!mContextCreated) {
            // destroyed meanwhile
            return;
        }
        mCurrentReactContext = reactContext;
        if (mLifecycleState == LifecycleState.RESUMED) {
            reactContext.onHostResume(mCurrentActivity);
        }
        for (ReactRootView rootView : new ArrayList<>(mAttachedRootViews)) {
            rootView.runApplication();
        }
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    void attachRootView(ReactRootView rootView) {
        mAttachedRootViews.add(rootView);
        if (mCurrentReactContext != null) {
            rootView.runApplication();
        } else {
            createReactContextInBackground();
        }
    }

    void detachRootView(ReactRootView rootView) {
        mAttachedRootViews.remove(rootView);
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonHandler = defaultBackButtonImpl;
        onHostResume(activity);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mLifecycleState != LifecycleState.RESUMED && mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
        mLifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause(Activity activity) {
        if (mLifecycleState == LifecycleState.RESUMED && mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause();
        }
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            moveToBeforeCreate();
            mCurrentActivity = null;
        }
    }

    private void moveToBeforeCreate() {
        if (mCurrentReactContext != null) {
            if (mLifecycleState == LifecycleState.RESUMED) {
                mCurrentReactContext.onHostPause();
            }
            if (mLifecycleState != LifecycleState.BEFORE_CREATE) {
                mCurrentReactContext.onHostDestroy();
            }
        }
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /** Ends the instance: its context is torn down; a later start builds a new one. */
    public void destroy() {
        moveToBeforeCreate();
        ReactApplicationContext reactContext = mCurrentReactContext;
        mCurrentReactContext = null;
        mContextCreated = false;
        if (reactContext != null) {
            reactContext.destroy();
        }
    }

    /**
     * JavaScript gets the back press as "hardwareBackPress" and decides what to do; without a
     * context the host's default handling runs at once.
     */
    public void onBackPressed() {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext == null) {
            mDefaultBackButtonHandler.invokeDefaultOnBackPressed();
        } else {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        }
    }

    /** A view intent's link reaches JavaScript's Linking as the "url" event. */
    public void onNewIntent(Intent intent) {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            WritableNativeMap map = new WritableNativeMap();
            map.putString("url", intent.getData().toString());
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("url", map);
        }
    }

    /**
     * React Native hands results to the context's activity-event listeners; no module of this app
     * registers one, so the stand-in keeps none and the result ends here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** Focus changes go to window-focus listeners, which no module of this app registers. */
    public void onWindowFocusChange(boolean hasFocus) {
    }
}
