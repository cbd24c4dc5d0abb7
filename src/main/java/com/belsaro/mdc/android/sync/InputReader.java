package com.belsaro.mdc.android.sync;

import com.belsaro.android.lib.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads a sync payload, the JSON object the sync server answers:
 * {"dataVersion":n,"clear":b,"upsert":{"table":[row,...]},"delete":{"table":[row,...]},
 * "changedTables":["table",...],...}, each row a JSON object of column to string or null. It
 * writes nothing: the rows go to the callback, whose owner stores them.
 */
public class InputReader {

    public static final String TAG = "INPUT_READER";

    /**
     * Parses data from offset on. With notifyDbChanges false the payload is only checked and
     * counted, and no clear, insert or delete reaches the callback.
     */
    public void loadData(byte[] data, int offset, boolean notifyDbChanges, InputReaderCallBack callBack) {
        final boolean dataDeleted;
        final boolean hasData;
        final Set<String> changedTables = new LinkedHashSet<>();
        final int dataVersion;
        try {
            JsonObject payload = JsonParser.parseString(new String(data, offset, data.length - offset, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean clear = payload.has("clear") && payload.get("clear").getAsBoolean();
            dataVersion = payload.has("dataVersion") ? payload.get("dataVersion").getAsInt() : 0;
            if (payload.has("changedTables")) {
                for (JsonElement table : payload.getAsJsonArray("changedTables")) {
                    changedTables.add(table.getAsString());
                }
            }

            if (clear && notifyDbChanges) {
                callBack.onDbClear();
            }
            int upserted = 0;
            for (Map.Entry<String, ArrayList<DataValues>> table : readTables(payload, "upsert")) {
                if (notifyDbChanges) {
                    callBack.onDbInsertOrUpdate(table.getKey(), table.getValue());
                }
                upserted += table.getValue().size();
                callBack.onProgress(table.getKey(), table.getValue().size());
            }
            int deleted = 0;
            for (Map.Entry<String, ArrayList<DataValues>> table : readTables(payload, "delete")) {
                if (notifyDbChanges) {
                    callBack.onDbDelete(table.getKey(), table.getValue());
                }
                deleted += table.getValue().size();
            }
            hasData = upserted > 0;
            dataDeleted = clear || deleted > 0;
        } catch (Exception e) {
            // A malformed payload and a failing callback step end the same way: nothing more is
            // reported but the failure, so the owner can roll its writes back.
            Logger.e(TAG, e, "loadData()");
            callBack.onFailure();
            return;
        }
        // This payload carries neither a profile nor a redirect to another server.
        callBack.onSuccess(dataVersion, hasData, false, null, changedTables, dataDeleted);
    }

    /** The tables under key in payload order, each with its rows. */
    private static ArrayList<Map.Entry<String, ArrayList<DataValues>>> readTables(JsonObject payload, String key) {
        ArrayList<Map.Entry<String, ArrayList<DataValues>>> tables = new ArrayList<>();
        if (!payload.has(key) || payload.get(key).isJsonNull()) {
            return tables;
        }
        for (Map.Entry<String, JsonElement> table : payload.getAsJsonObject(key).entrySet()) {
            ArrayList<DataValues> rows = new ArrayList<>();
            JsonArray jsonRows = table.getValue().getAsJsonArray();
            for (JsonElement jsonRow : jsonRows) {
                DataValues row = new DataValues();
                for (Map.Entry<String, JsonElement> column : jsonRow.getAsJsonObject().entrySet()) {
                    JsonElement value = column.getValue();
                    row.put(column.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
                rows.add(row);
            }
            tables.add(new AbstractMap.SimpleEntry<>(table.getKey(), rows));
        }
        return tables;
    }
}
