/*
 * Stand-in for React Native's LifecycleEventListener (com.facebook.react:react-android): told when
 * the host activity of a React context resumes, pauses or is destroyed.
 */
package com.facebook.react.bridge;

public interface LifecycleEventListener {

    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
