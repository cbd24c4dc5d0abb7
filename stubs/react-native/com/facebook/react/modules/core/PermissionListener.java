/*
 * Stand-in for React Native's PermissionListener (com.facebook.react:react-android): gets the
 * result of a permission request; true when it is done with it.
 */
package com.facebook.react.modules.core;

public interface PermissionListener {

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
