/*
 * Stand-in for React Native's ReadableArray (com.facebook.react:react-android): a JavaScript array
 * handed to Java.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {

    int size();

    String getString(int index);

    ArrayList<Object> toArrayList();
}
