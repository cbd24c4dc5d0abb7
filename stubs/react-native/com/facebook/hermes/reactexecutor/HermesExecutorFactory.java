/*
 * Stand-in for React Native's HermesExecutorFactory (com.facebook.react:react-android): the Hermes
 * JavaScript engine is native code that does not run here, and the stand-in runs no JavaScript.
 */
package com.facebook.hermes.reactexecutor;

import com.facebook.react.bridge.JavaScriptExecutorFactory;

public class HermesExecutorFactory implements JavaScriptExecutorFactory {
}
