package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.DataValues;

import java.util.ArrayList;
import java.util.Set;

/**
 * Data sync steps: the local data to send is asked for first, then the server's changes arrive as
 * clear, insert-or-update and delete instructions, then the outcome.
 */
public abstract class SCSyncDataCallback implements ICallback {

    public abstract String onGetData();
    public abstract void onDbClear();
    public abstract void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> dbValues);
    public abstract void onDbDelete(String tableName, ArrayList<DataValues> dbValues);
    public abstract void onFailure(String errorStatus, String errorMessage);
    public abstract void onSuccess(boolean restartAppRequired, boolean isSentAllData, String logSeverity, Set<String> tablesChanged, int sentRecordCount);
}
