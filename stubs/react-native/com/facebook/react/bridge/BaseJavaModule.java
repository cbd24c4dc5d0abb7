/*
 * Stand-in for React Native's BaseJavaModule (com.facebook.react:react-android): the base of the
 * Java native modules, with no constants and no override of a module of the same name by default.
 */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {

    public Map<String, Object> getConstants() {
        return null;
    }

    public boolean canOverrideExistingModule() {
        return false;
    }
}
