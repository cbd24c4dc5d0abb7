/*
 * Stand-in for React Native's ViewManager (com.facebook.react:react-android): the native side of
 * a JavaScript view type. The stand-in renders no JavaScript views, so it has no members.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
