/*
 * Stand-in for React Native's ReactPackage (com.facebook.react:react-android): a set of native
 * modules and view managers that a React instance loads. The stand-in runs no JavaScript, and
 * nothing asks a package for its modules yet.
 */
package com.facebook.react;

public interface ReactPackage {
}
