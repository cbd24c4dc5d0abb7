/*
 * Stand-in for com.facebook.react.PackageList, the class React Native's autolinking generates at
 * build time from the native packages of the app's JavaScript dependencies. The app's own modules
 * come in their own package (MdcPackage), and no other native package is linked here, so the list
 * is empty; each call gives a new list that the caller may change.
 */
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {

    /** The host gives linked packages their settings; with none linked it is not needed. */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
