/*
 * Stand-in for React Native's ReactRootView (com.facebook.react:react-android): the view a
 * JavaScript application renders into. No JavaScript runs here, so once its instance's context is
 * ready the view shows, in place of what the bundle would render, the name of the JavaScript
 * module it runs, as a plain placeholder.
 */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {

    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    /** initialProperties are the JavaScript application's props: with no JavaScript, nobody reads them. */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        reactInstanceManager.attachRootView(this);
    }

    /** The application starts in this view: called on the main thread when the context is ready. */
    void runApplication() {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText(mJSModuleName);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void unmountReactApplication() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.detachRootView(this);
        }
        removeAllViews();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }
}
