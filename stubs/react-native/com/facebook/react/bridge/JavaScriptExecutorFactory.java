/*
 * Stand-in for React Native's JavaScriptExecutorFactory (com.facebook.react:react-android): makes
 * the JavaScript engine of a React instance. The stand-in runs no JavaScript, so it makes none.
 */
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {
}
