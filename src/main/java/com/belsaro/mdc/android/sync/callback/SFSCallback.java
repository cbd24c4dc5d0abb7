package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.DataValues;

import java.util.ArrayList;

/**
 * Events of SyncFetchAndStore.fetchAndStore: loading started, rows stored, then success with the
 * operation id or failure with a status and message.
 */
public abstract class SFSCallback implements ICallback {

    public abstract void onStartLoadingData();
    public abstract void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> dbValues);
    public abstract void onSuccess(String operationId);
    public abstract void onFailure(String errorStatus, String errorMessage);
}
