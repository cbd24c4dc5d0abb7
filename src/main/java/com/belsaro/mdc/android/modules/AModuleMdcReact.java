package com.belsaro.mdc.android.modules;

import android.content.Context;
import android.util.Base64;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.excepion.ModuleErrors;
import com.belsaro.mdc.android.modules.excepion.ModuleException;

import java.util.HashMap;
import java.util.Map;

/* package */ abstract class AModuleMdcReact extends ReactContextBaseJavaModule {

    public static final String TAG = "MDC_REACT_MODULE";//LOG-Name
    private static final boolean DEBUG = false;

    // Member Variables
    private final FrmMdcApp mFrmMdcApp;
    private final String mModuleName;
    private ReactContext mReactContext;

    /**
     * The listener is registered once per instance and only forwards lifecycle events to the
     * overridable hooks below, which do nothing unless a subclass overrides them.
     */
    AModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext);
        mReactContext	= reactContext;
        mFrmMdcApp 		= frmMdcApp;
        mModuleName 	= moduleName;

        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override public void onHostResume() 	{ AModuleMdcReact.this.onHostResume(); };
            @Override public void onHostPause() 	{ AModuleMdcReact.this.onHostPause();  };
            @Override public void onHostDestroy() 	{ AModuleMdcReact.this.onHostDestroy(); };
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace an already registered native module with the
        // same name instead of failing registration.
        return true;
    }

    /**
     * Changes only the context used for sending events and for addListener logging. The superclass
     * keeps the context it was constructed with.
     */
    public void setReactContext(ReactContext reactContext) {
        this.mReactContext = reactContext;
    }

    protected void onHostDestroy() {}

    protected void onHostPause() {}

    protected void onHostResume() {}

    protected FrmMdcApp getFrmMdcApp() {
        return mFrmMdcApp;
    }

    protected Context getContext() {
        return mFrmMdcApp.getBaseContext();
    }

    protected Context getApplicationContext() {
        return mFrmMdcApp.getApplicationContext();
    }

    protected String getModuleName() {
        return mModuleName;
    }


    @ReactMethod
    public void addListener(String eventName) {
        // Only logs the call. Events are emitted whether or not JS has registered a listener.
        Logger.d(TAG, "addListener: {}, bundleId: {}, context: {}", eventName, mModuleName, mReactContext.getSourceURL());
    }

    /**
     * Required by RN built in Event Emitter Calls.
     */
    @ReactMethod
    public void removeListeners(Integer count) {
    }

    /**
     * Native modules can expose constants that can be accessed at the start of a cross-platform app.
     * This can be used to share type information between JavaScript and the native side while
     * maintaining a single source of truth. These constants are exported at initialization time,
     * so will already be present immediately in the first frame that the JS runtime gets.
     * There is currently no way to set these constants at runtime
     * (though you could always plumb these constants through properties and native methods
     * to your hearts content).
     */
    @Override
    public Map<String, Object> getConstants() {

        /**
         * NATIVE MODULE API LEVEL
         *
         * Store information about API implemented. This information can be used by RN layer to manage different version.
         * Constant used by RN Layer
         */
        // Subclasses that override getConstants without calling super drop this key, as
        // ConstantsModuleMdcReact does.
        Map<String, Object> constants = new HashMap<>();
        constants.put("NATIVE_MODULE_API_LEVEL", 	AppGlobalConstant.NATIVE_MODULE_API_LEVEL);
        return constants;
    }

    // [START] METHOD ---------------------------------------------------------------------------------------------------------------
    protected void printTimeSpent(String method, long start) {
        // The start value must come from System.currentTimeMillis. For example, start 1000 and end
        // 1250 logs 250 ms.
        long end = System.currentTimeMillis(); // end
        Logger.d(TAG, getName() + "." + method + " time spent: " + (end - start) + " ms");
    }

    protected void sendEvent(String eventName, WritableMap params) {
        _sendEvent(eventName, params, false);
    }

    protected void sendEvent(String eventName, int message) {
        _sendEvent(eventName, message, false);
    }

    protected void sendEvent(String eventName, String message) {
        _sendEvent(eventName, message, false);
    }

    protected void sendEvent(String eventName, String message, boolean onUiThread) {
        _sendEvent(eventName, message, onUiThread);
    }

    protected void sendEvent(String eventName) {
        _sendEvent(eventName, "", false);
    }

    /**
     * Both paths only queue the emit, so the caller returns before JS receives the event. The
     * single-argument sendEvent sends an empty string as the payload.
     */
    private void _sendEvent(String eventName, Object message, boolean onUiThread) {
        if (onUiThread) {
            Logger.d(TAG, "{}.sendEvent({}, {}) on UI Thread ", mModuleName, eventName, message);
            mReactContext.runOnUiQueueThread(() -> {
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, message);
            });
        } else {
            Logger.d(TAG, "{}.sendEvent({}, {}) on JS Queue Thread ", mModuleName, eventName, message);
            mReactContext.runOnJSQueueThread(() -> {
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, message);
            });
        }
    }

    protected void stringifyAndReturn(Object objectToSerialize, Promise promise) {
        String json;
        ObjectMapper mapper = new ObjectMapper();
        // Field visibility ANY serializes private fields even when there are no getters.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        ObjectWriter writer= mapper.writer().forType(objectToSerialize.getClass());
        try {
            json = writer.writeValueAsString(objectToSerialize);
            // A null or empty JSON string is rejected with the same error as a serialization
            // failure, so the promise is always settled exactly once.
            if (json != null && !json.isEmpty()) {
                promise.resolve(json);
            } else {
                ModuleException exception = ModuleErrors.stringifyException(getModuleName());
                promise.reject(exception.getCode(), exception.getMessage(), exception);
            }
        } catch (Throwable e) {
            ModuleException exception = ModuleErrors.stringifyException(getModuleName());
            promise.reject(exception.getCode(), exception.getMessage(), exception);
            Logger.e(TAG, e, "stringifyAndReturn()");
        }
    }

    protected String idToUri(String id) {
        // This is the inverse of uriToId, and both use the platform default charset. For example,
        // "ab" encodes to "YWI=" and decodes back to "ab".
        byte[] data = Base64.decode(id, Base64.DEFAULT);
        return new String(data);
    }

    protected String uriToId(String uri) {
        // NO_WRAP keeps the id on one line, so it can be used as a single token.
        return Base64.encodeToString(uri.getBytes(), Base64.NO_WRAP);
    }



    // [END] METHOD ---------------------------------------------------------------------------------------------------------------
}
