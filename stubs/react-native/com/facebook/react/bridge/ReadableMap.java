/*
 * Stand-in for React Native's ReadableMap (com.facebook.react:react-android): a JavaScript object
 * handed to Java. A missing key reads as null for objects and arrays, and throws for the others.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
