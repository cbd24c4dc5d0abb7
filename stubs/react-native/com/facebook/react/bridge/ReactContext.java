/*
 * Stand-in for React Native's ReactContext (com.facebook.react:react-android): the Android context
 * of one React instance, which tells its modules of the host's lifecycle and carries their events
 * to JavaScript. No JavaScript runs here: each event emitted through RCTDeviceEventEmitter is kept
 * in the order it was emitted (getEmittedEvents) for a run to read. The JavaScript queue is one
 * worker thread, the UI queue the main thread.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ReactContext extends ContextWrapper {

    /** One event emitted to JavaScript: its name and its payload. */
    public static class EmittedEvent {
        private final String mName;
        private final Object mData;

        EmittedEvent(String name, Object data) {
            mName = name;
            mData = data;
        }

        public String getName() {
            return mName;
        }

        public Object getData() {
            return mData;
        }

        @Override
        public String toString() {
            return mName + "=" + mData;
        }
    }

    private final CopyOnWriteArrayList<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<EmittedEvent> mEmittedEvents = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter = (eventName, data) -> {
        synchronized (mEmittedEvents) {
            mEmittedEvents.add(new EmittedEvent(eventName, data));
        }
    };
    private final ExecutorService mJSQueue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mqt_js");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mUiQueue = new Handler(Looper.getMainLooper());
    private String mSourceURL;

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    /** The bundle file the instance loaded, null before that. */
    public String getSourceURL() {
        return mSourceURL;
    }

    /** Set by the stand-in's ReactInstanceManager when it has checked the bundle. */
    public void setSourceURL(String sourceURL) {
        mSourceURL = sourceURL;
    }

    /** Once the instance is destroyed its queue is stopped, and what is still sent is dropped. */
    public void runOnJSQueueThread(Runnable runnable) {
        try {
            mJSQueue.execute(runnable);
        } catch (RejectedExecutionException ignored) {
        }
    }

    public void runOnUiQueueThread(Runnable runnable) {
        mUiQueue.post(runnable);
    }

    /** Only the device event emitter is reachable: it is the one JavaScript module Java calls. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(mEventEmitter);
    }

    /** The events emitted so far, oldest first. */
    public List<EmittedEvent> getEmittedEvents() {
        synchronized (mEmittedEvents) {
            return new ArrayList<>(mEmittedEvents);
        }
    }

    public void onHostResume(Activity activity) {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }

    /** The instance is gone: its JavaScript queue stops. */
    public void destroy() {
        mJSQueue.shutdown();
    }
}
