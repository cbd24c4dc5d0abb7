/*
 * Stand-in for React Native's ReactPackage (com.facebook.react:react-android): a set of native
 * modules and view managers that a React instance loads. The stand-in's ReactInstanceManager asks
 * each package for its native modules when it builds a React context; it has no UI manager, so
 * nothing asks for view managers.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {

    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
