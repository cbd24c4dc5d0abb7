/*
 * Stand-in for React Native's DeviceEventManagerModule (com.facebook.react:react-android): its
 * RCTDeviceEventEmitter is the JavaScript module that native events are emitted through. The
 * stand-in's React context keeps each emitted event (ReactContext.getEmittedEvents).
 */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, Object data);
    }
}
