/*
 * Stand-in for React Native's JavaScriptModule (com.facebook.react:react-android): a JavaScript
 * module that Java calls through a React context.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
