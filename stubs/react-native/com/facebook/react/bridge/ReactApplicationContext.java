/*
 * Stand-in for React Native's ReactApplicationContext (com.facebook.react:react-android): the
 * React context built on the application's context.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
