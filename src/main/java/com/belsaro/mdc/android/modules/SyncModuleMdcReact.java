/*
 * Bridges React Native to the data sync process and to a grouped key-value store. The three sync
 * entry points all funnel into _sync, which checks the network, prepares a result JSON and hands a
 * callback to the AppSyncProcess singleton; that callback settles the promise, manages progress
 * dialogs and calls FrmMdcApp.onSyncEnd on the UI thread. The data-group methods pass this
 * module's name and a group id to MagicDataManager and convert the returned MagicData rows into
 * bridge maps with the private helpers, rejecting with the ModuleException code when the manager
 * throws. sendEventSyncEnd emits a SYNC_END event with the same fields as the sync result.
 */
package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.excepion.ModuleException;
import com.belsaro.mdc.android.modules.support.magicdata.MagicDataManager;
import com.belsaro.mdc.android.modules.util.NativeMapUtils;
import com.belsaro.mdc.android.store.datamodel.MagicData;
import com.belsaro.mdc.android.support.os.OSUiThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SyncModuleMdcReact extends AModuleMdcReact {
    public static final String NAME = "SyncModule";
    public static final String TAG = "SYNC_MODULE";

    /**
     * Exported through getConstants so JavaScript can read which module version it is talking to.
     */
    private static final String SYNC_MODULE_VERSION = "4";

    // Event name
    private static final String EVENT_NAME_SYNC_END = "SYNC_END";

    // Error
    private static final String ERROR_SYNC_CODE = "SYNC_ERROR";
    /**
     * Code and message used when AppSyncProcess reports a sync failure through onFailure.
     */
    private static final String ERROR_SYNC_MESSAGE = "Sync error";

    private static final String ERROR_SYNC_IN_PROGRESS_CODE = "SYNC_ERROR_IN_PROGRESS";
    /**
     * Used when AppSyncProcess refuses to start because another sync is running.
     */
    private static final String ERROR_SYNC_IN_PROGRESS_MESSAGE = "Sync error, another sync in progress";

    private static final String ERROR_NETWORK_UNAVAILABLE_CODE = "NETWORK_UNAVAILABLE";
    /**
     * Used when _sync finds no network, before any sync is attempted.
     */
    private static final String ERROR_NETWORK_UNAVAILABLE_MESSAGE = "Network unavailable";


    public SyncModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        constants.put("SYNC_MODULE_VERSION", SYNC_MODULE_VERSION);

        return constants;
    }

    // ------------------------------------------------------------------------


    @Override
    public String getName() {
        return SyncModuleMdcReact.NAME;
    }


    @ReactMethod
    public void sync(boolean showWaitingDialog, Promise promise) {
        // A normal sync with an empty tag; syncAllData below differs only in passing true for the
        // full-data flag.
        _sync(showWaitingDialog, false, "", promise);
    }

    @ReactMethod
    public void syncAllData(boolean showWaitingDialog, Promise promise) {
        _sync(showWaitingDialog, true, "", promise);
    }

    @ReactMethod
    public void syncWithOptions(ReadableMap options, Promise promise) {
        // Missing option keys fall back to false, false and the empty tag, so an empty options map
        // behaves like sync(false).
        boolean showWaitingDialog = NativeMapUtils.getBoolean(options, "showWaitingDialog", false);
        boolean syncAllData       = NativeMapUtils.getBoolean(options, "syncAllData",       false);
        String  tag               = NativeMapUtils.getString(options, "tag",                "");

        _sync(showWaitingDialog, syncAllData, tag, promise);
    }

    @ReactMethod
    public void getInfo(final Promise promise) {
        AppConfig appConfig = AppConfig.getInstance();
        long lastSyncDateDone = appConfig.getLongValue("lastsyncdatedone");

        WritableMap map = new WritableNativeMap();
        // The stored long is sent as a double because bridge maps have no long type; timestamps
        // stay exact since doubles hold integers exactly up to 2^53.
        map.putDouble("lastSyncDone", lastSyncDateDone);

        promise.resolve(map);
    }

    @ReactMethod
    public void createDataGroup(final Promise promise) {
        // Group creation is not scoped by module name and has no catch, unlike the other
        // data-group methods.
        promise.resolve( MagicDataManager.createDataGroup() );
    }

    @ReactMethod
    public void getDataGroup(final int dataGroupId, final Promise promise) {
        try {
            // A group is described by its first row, which supplies the group id and status; a
            // group with no row resolves null.
            MagicData magicData = MagicDataManager.getFirstRowOfDataGroup(getModuleName(), dataGroupId);
            if (magicData != null) {
                promise.resolve(getMapDataGroup(magicData));
            } else {
                promise.resolve(null);
            }
        }
        catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }

    @ReactMethod
    public void getDataGroupList(final int dataGroupId, final Promise promise) {
        try {
            // Returns one entry per group of this module, each built from that group's first row.
            List<MagicData> list = MagicDataManager.getFirstRowOfEveryDataGroup(getModuleName());
            if (list != null) {
                promise.resolve( getMapDataGroups(list) );
            } else {
                promise.resolve(null);
            }
        }
        catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }

    @ReactMethod
    public void deleteDataGroup(final int dataGroupId, final Promise promise) {
        try {
            MagicDataManager.deleteDataGroup(getModuleName(), dataGroupId);
            promise.resolve(null);

        } catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }

    @ReactMethod
    public void upsertDataGroupRow(final int dataGroupId, String category, String key, String data,
                                   String categoryRef, String keyRef, String dataRef, final Promise promise) {
        Logger.d(TAG, "upsertDataGroupRow {},{},{},{},{},{},{}", dataGroupId, category, key, data, categoryRef, keyRef, dataRef);

        try {
            // Category, key and categoryRef are trimmed, while data, keyRef and dataRef are stored
            // exactly as given, so " a " is stored as "a" only in the trimmed fields.
            MagicData magicData = MagicDataManager.upsertDataToDataGroup(getModuleName(), dataGroupId,
                                                                         StringUtils.trim(category), StringUtils.trim(key), data,
                                                                         StringUtils.trim(categoryRef), keyRef, dataRef);
            // The promise resolves with the stored row's category, key and data as the manager
            // returned it.
            promise.resolve(getMapDataGroupRow(magicData));

        } catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }

    @ReactMethod
    public void getDataGroupRowList(final int dataGroupId, final Promise promise) {

        try {
            List<MagicData> list = MagicDataManager.getRowsOfDataGroup(getModuleName(), dataGroupId);
            if (list != null) {
                promise.resolve(getMapDataGroupRows(list));
            } else {
                promise.resolve(null);
            }
        }
        catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }

    @ReactMethod
    public void getDataGroupRow(final int dataGroupId, String category, String key, final Promise promise) {
        try {
            // Category and key are trimmed here as on upsert, so lookups match rows written with
            // padded values.
            MagicData magicData  =  MagicDataManager.getDataFromDataGroup(getModuleName(), dataGroupId, StringUtils.trim(category), StringUtils.trim(key));
            promise.resolve( getMapDataGroupRow(magicData) );
        }
        catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }

    @ReactMethod
    public void deleteDataGroupRow(final int dataGroupId, String category, String key, final Promise promise) {
        try {
            // Uses the same trimming as upsert, so it deletes the row that upsert stored for the
            // same padded key.
            MagicDataManager.deleteDataFromDataGroup(getModuleName(), dataGroupId, StringUtils.trim(category), StringUtils.trim(key));
            promise.resolve(null);

        } catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }


    // ------------------------------------------------------------------------


    @ReactMethod
    public void commitDataGroup(final int dataGroupId, final Promise promise) {
        try {
            // Errors raised by the commit come back as the ModuleException's code, message and
            // cause.
            MagicDataManager.commitDataGroup(getModuleName(), dataGroupId);
            promise.resolve(null);

        } catch (ModuleException me) {
            promise.reject(me.getCode(), me.getMessage(), me.getCause());
        }
    }


    // ------------------------------------------------------------------------


    public void sendEventSyncEnd(boolean showWaitingDialog, boolean syncAllData, String tag, boolean success) {
        // The outer try keeps conversion or sending errors from reaching the caller; they are only
        // logged.
        try {
            JSONObject jsonSyncEnd = new JSONObject();

            try {
                // A failure to put a field is ignored, so the event may be sent with some fields
                // missing.
                jsonSyncEnd.put("tag",               tag);
                jsonSyncEnd.put("syncAllData",       syncAllData);
                jsonSyncEnd.put("showWaitingDialog", showWaitingDialog);
                jsonSyncEnd.put("success",           success);

            } catch (Exception e) {}

            super.sendEvent(EVENT_NAME_SYNC_END, NativeMapUtils.convertJsonToMap(jsonSyncEnd));

        } catch (Exception e) {
            Logger.e(TAG, e, "sidebarSendEventSyncEnd()");
        }
    }


    // --- MAP UTILS -----------------------------------------------------------

    private WritableNativeMap getMapDataGroup(MagicData magicData) {
        WritableNativeMap map = new WritableNativeMap();
        // The stored group id is converted to an int for the bridge map.
        map.putInt("dataGroupId", NumberUtils.toInt(magicData.getGroupid()));
        map.putInt("status", magicData.getStatus());

        return map;
    }

    private WritableNativeArray getMapDataGroups(List<MagicData> list) {
        WritableNativeArray array = new WritableNativeArray();
        for (MagicData magicData : list) {
            array.pushMap( getMapDataGroup(magicData) );
        }
        return array;
    }


    private WritableNativeMap getMapDataGroupRow(MagicData magicData) {
        WritableNativeMap map = new WritableNativeMap();
        // Only category, key and data are exposed; the reference fields given on upsert are not
        // returned.
        map.putString("category", magicData.getCategory());
        map.putString("key", magicData.getKey());
        map.putString("data", magicData.getData());

        return map;
    }

    private WritableNativeArray getMapDataGroupRows(List<MagicData> list) {
        WritableNativeArray array = new WritableNativeArray();
        for (MagicData magicData : list) {
            array.pushMap( getMapDataGroupRow(magicData) );
        }
        return array;
    }

    // -------------------------------------------------------------------------

    private void _sync(final boolean showWaitingDialog, final boolean syncAllData, final String tag, final Promise promise) {
        // Recupero l'oggetto per verificare lo stato della connessione
        App app = App.getInstance();

        // Controllo se ho una connessione di rete
        if ( !app.isNetworkAvailable()) {
            // Without a network the promise is rejected at once and no callback, dialog or
            // onSyncEnd call follows.
            promise.reject(ERROR_NETWORK_UNAVAILABLE_CODE, ERROR_NETWORK_UNAVAILABLE_MESSAGE);
            return;
        }

        Logger.d(TAG, "_sync({},{},{})", showWaitingDialog, syncAllData, tag);


        // Shared by both callbacks, which add "success" later; the fields set here echo the
        // caller's options back in the result.
        final JSONObject jsonOSyncResult = new JSONObject();
        try {
            jsonOSyncResult.put("tag",               tag);
            jsonOSyncResult.put("syncAllData",       syncAllData);
            jsonOSyncResult.put("showWaitingDialog", showWaitingDialog);
        } catch (Exception e) {}


                final FrmMdcApp mdcApp = getFrmMdcApp();

                // The callback is invoked by AppSyncProcess and captures the promise, the options
                // and the result JSON, so it alone settles the promise once a sync has started.
                AppSyncProcess.SyncDataCallback syncDataCallback = new AppSyncProcess.SyncDataCallback() {

                    // Called at the begin of every step (1: data sync, 2: bundle download)
                    public void onStartContest(int step) {
                        // Se viene eseguito il download bundle, avviso l'utente scaricando...
                        if (step == CONTEST_TYPE_SYNC) {
                            // A sync step shows the progress dialog only when asked; a
                            // bundle-download step shows either a dialog or, without the dialog
                            // option, a toast.
                            if (showWaitingDialog) mdcApp.showProgressSyncDialog();
                        }
                        else if (step == CONTEST_TYPE_BUNDLE_DOWNLOAD) {
                            if (showWaitingDialog) mdcApp.showProgressSyncBundleDialog();
                            else mdcApp.showSyncBundleToast();
                        }
                    }
                    public void onSuccess(final boolean didUpload, final boolean didDownload, int didDownloadBundle, AppSyncProcess.DataChanged dataChanged) {
                        // Dialogs are closed only when showWaitingDialog was set, matching the
                        // case in which onStartContest opened them.
                        if (showWaitingDialog) mdcApp.closeProgressDialogs(); // Chiudo i dialog eventualmente aperti (ad es. sync)
                        mdcApp.getMdcReactRootViewManager();

                        // Promise
                        WritableMap map = null;
                        try {
                            jsonOSyncResult.put("success", true);
                            map = NativeMapUtils.convertJsonToMap(jsonOSyncResult);
                        } catch (Exception e) {}
                        // If conversion fails the map stays null, so the promise resolves null
                        // while the sync still counts as successful.
                        promise.resolve(map);

                        // onSyncEnd is posted to the UI thread with the upload and download flags
                        // reported by the sync.
                        OSUiThread.run(new Runnable() {
                            public void run() {
                                mdcApp.onSyncEnd(showWaitingDialog, didUpload, didDownload, tag,true);
                            }
                        });
                    }
                    public void onFailure() {
                        if (showWaitingDialog) mdcApp.closeProgressDialogs();
                        // Starts as an empty map so the rejection still carries a map if
                        // conversion fails.
                        WritableMap map = new WritableNativeMap();
                        try {
                            jsonOSyncResult.put("success", false);
                         	map = NativeMapUtils.convertJsonToMap(jsonOSyncResult);
                        } catch (Exception e) {}
                        // The result map is passed to reject as its extra data, so JavaScript
                        // receives the options and success false with the error.
                        promise.reject(ERROR_SYNC_CODE, ERROR_SYNC_MESSAGE, map);

                        OSUiThread.run(new Runnable() {
                            public void run() {
                                // Runs on the UI thread with success false.
                                mdcApp.onSyncEnd(showWaitingDialog, syncAllData, false, tag,false);
                            }
                        });

                    }
                };

                // Eseguo il sync ( se necessario mostro anche la progress download / progress sync activity )
                AppSyncProcess appSyncProcess = AppSyncProcess.getInstance(); // viene utilizzato per evitare che vengano eseguiti più sync contemporaneamente
                // A false return from AppSyncProcess is treated as another sync already running,
                // and the promise is rejected with the in-progress code.
                if (syncAllData == true) {
                    // Check if another sync data process is already in progress, in this case reject
                    if (!appSyncProcess.syncDataAll(mdcApp,syncDataCallback))
                        promise.reject(ERROR_SYNC_IN_PROGRESS_CODE, ERROR_SYNC_IN_PROGRESS_MESSAGE);
                }
                else {
                    // Check if another sync data process is already in progress, in this case reject
                    if (!appSyncProcess.syncData(mdcApp,syncDataCallback))
                        promise.reject(ERROR_SYNC_IN_PROGRESS_CODE, ERROR_SYNC_IN_PROGRESS_MESSAGE);
                }
    }
}
