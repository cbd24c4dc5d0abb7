package com.belsaro.mdc.android.sync;

import java.util.ArrayList;
import java.util.Set;

/**
 * Events of InputReader.loadData, in this order: onDbClear (when the payload clears the data),
 * onDbInsertOrUpdate and onProgress per table, onDbDelete per table, then onSuccess; or onFailure
 * when the payload cannot be read or a step throws.
 */
public interface InputReaderCallBack {
    void onProgress(String tableName, int successCnt);
    void onSuccess(int dataVersion, boolean hasData, boolean hasProfile, String redirect, Set<String> preferencesGroup, boolean dataDeleted);
    void onFailure();
    void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> dataValues);
    void onDbClear();
    void onDbDelete(String tableName, ArrayList<DataValues> dataValues);
}
