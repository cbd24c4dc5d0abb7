/*
 * Part of the back-end stand-in (see BackendServer): the synced tables of each area with a version
 * per change, the rows devices send up, what each device was last sent, the devices' push ids and
 * the server script functions.
 */
package backend;

import backend.BackendServer.ApiError;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataStore {

    /** The tables devices keep a copy of, with the columns that identify a row. */
    private static final Map<String, List<String>> SYNCED_TABLES = new LinkedHashMap<>();
    static {
        SYNCED_TABLES.put("configtable", Arrays.asList("key"));
        SYNCED_TABLES.put("bundle", Arrays.asList("bundleid"));
        SYNCED_TABLES.put("entity", Arrays.asList("entity", "id"));
    }

    private static final class Row {
        Map<String, String> values;
        long version;
        boolean deleted;
    }

    /** area -> table -> row key -> row. */
    private final Map<String, Map<String, Map<String, Row>>> mTables = new HashMap<>();
    /** area -> table -> rows received for tables the server does not sync back. */
    private final Map<String, Map<String, List<Map<String, String>>>> mReceived = new HashMap<>();
    /** device id -> version of the data it was last sent. */
    private final Map<String, Long> mDeviceVersions = new HashMap<>();
    /** user name -> device id -> push id. */
    private final Map<String, Map<String, String>> mPushIds = new HashMap<>();
    private long mVersion;

    DataStore(BackendServer.Seed seed) {
        for (Map.Entry<String, List<Map<String, String>>> table : seed.tables.entrySet()) {
            for (Map<String, String> row : table.getValue()) {
                putRow(seed.area, table.getKey(), row);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // State hooks (tests and the start example change the data as the server's operators would)
    // ---------------------------------------------------------------------------------------------

    /** Adds or replaces a row of a synced table; devices get it on their next sync. */
    public synchronized void putRow(String area, String table, Map<String, String> values) {
        Row row = new Row();
        row.values = new LinkedHashMap<>(values);
        row.version = ++mVersion;
        table(area, table).put(key(table, values), row);
    }

    /** Deletes a row of a synced table by its key columns; devices delete it on their next sync. */
    public synchronized void deleteRow(String area, String table, Map<String, String> keyValues) {
        Row row = table(area, table).get(key(table, keyValues));
        if (row != null) {
            row.deleted = true;
            row.version = ++mVersion;
        }
    }

    /** The live rows of a synced table. */
    public synchronized List<Map<String, String>> rows(String area, String table) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Row row : table(area, table).values()) {
            if (!row.deleted) {
                rows.add(new LinkedHashMap<>(row.values));
            }
        }
        return rows;
    }

    /** The rows devices sent for a table the server does not sync back (e.g. magicdata). */
    public synchronized List<Map<String, String>> received(String area, String table) {
        return new ArrayList<>(mReceived.getOrDefault(area, new HashMap<>()).getOrDefault(table, new ArrayList<>()));
    }

    /** The push id each device registered for the user. */
    public synchronized Map<String, String> pushIds(String username) {
        return new HashMap<>(mPushIds.getOrDefault(username, new HashMap<>()));
    }

    // ---------------------------------------------------------------------------------------------
    // Sync
    // ---------------------------------------------------------------------------------------------

    /**
     * Stores the rows the device sent, then answers with what changed since the device's last
     * sync. The device gets everything again (with "clear") on its first sync, on SYNC_DATA_ALL,
     * and when it says its last sync was not completed (sendFullData false), since it may not have
     * stored what it was sent then. Send-only syncs and the media path get no data back.
     */
    synchronized Map<String, Object> sync(Accounts.User user, JsonObject request, boolean mediaPath) {
        if (user.deleted) {
            throw new ApiError(410, "USER_DELETED", "The user was deleted");
        }
        String area = user.area;
        String syncType = Accounts.text(request, "syncType");
        // A device that sends no id shares its user's record of what was last sent.
        String deviceId = Accounts.text(request, "deviceId").isEmpty() ? "user:" + user.username : Accounts.text(request, "deviceId");

        int received = 0;
        JsonObject data = request.has("data") && request.get("data").isJsonObject() ? request.getAsJsonObject("data") : new JsonObject();
        JsonObject tables = data.has("tables") && data.get("tables").isJsonObject() ? data.getAsJsonObject("tables") : new JsonObject();
        for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
            for (JsonElement jsonRow : table.getValue().getAsJsonArray()) {
                JsonObject columns = jsonRow.getAsJsonObject();
                Map<String, String> values = new LinkedHashMap<>();
                for (String column : columns.keySet()) {
                    values.put(column, columns.get(column).isJsonNull() ? null : Accounts.text(columns, column));
                }
                if (SYNCED_TABLES.containsKey(table.getKey())) {
                    putRow(area, table.getKey(), values);
                } else {
                    mReceived.computeIfAbsent(area, a -> new HashMap<>()).computeIfAbsent(table.getKey(), t -> new ArrayList<>()).add(values);
                }
                received++;
            }
        }

        boolean sendOnly = mediaPath || syncType.startsWith("SYNC_DATA_SEND_");
        Long lastVersion = mDeviceVersions.get(deviceId);
        boolean full = !sendOnly && (lastVersion == null || syncType.equals("SYNC_DATA_ALL")
                || !(request.has("sendFullData") && request.get("sendFullData").getAsBoolean()));
        long from = full || lastVersion == null ? 0 : lastVersion;

        Map<String, List<Map<String, String>>> upsert = new LinkedHashMap<>();
        Map<String, List<Map<String, String>>> delete = new LinkedHashMap<>();
        Set<String> changed = new LinkedHashSet<>();
        if (!sendOnly) {
            for (String table : SYNCED_TABLES.keySet()) {
                for (Row row : table(area, table).values()) {
                    if (row.version <= from || (row.deleted && full)) {
                        continue;
                    }
                    if (row.deleted) {
                        Map<String, String> keys = new LinkedHashMap<>();
                        for (String column : SYNCED_TABLES.get(table)) {
                            keys.put(column, row.values.get(column));
                        }
                        delete.computeIfAbsent(table, t -> new ArrayList<>()).add(keys);
                    } else {
                        upsert.computeIfAbsent(table, t -> new ArrayList<>()).add(row.values);
                    }
                    changed.add(table);
                }
            }
            if (full) {
                changed.addAll(SYNCED_TABLES.keySet());
            }
            mDeviceVersions.put(deviceId, mVersion);
        }

        Row logSeverity = table(area, "configtable").get("logseverity");
        return Accounts.map("dataVersion", mDeviceVersions.getOrDefault(deviceId, 0L), "clear", full, "upsert", upsert, "delete", delete,
                "changedTables", changed, "restartAppRequired", changed.contains("bundle") && !full,
                "sentAllData", true, "sentRecordCount", received,
                "logSeverity", logSeverity != null && !logSeverity.deleted ? logSeverity.values.get("value") : "INFO");
    }

    Map<String, Object> registerPushId(Accounts.User user, JsonObject request) {
        String cmId = Accounts.text(request, "cmId");
        if (cmId.isEmpty()) {
            throw new ApiError(400, "INVALID_CM_ID", "No push id");
        }
        if (!Accounts.text(request, "user").isEmpty() && !Accounts.text(request, "user").equals(user.username)) {
            throw new ApiError(403, "INVALID_AUTH", "The push id is for another user");
        }
        mPushIds.computeIfAbsent(user.username, u -> new HashMap<>()).put(Accounts.text(request, "deviceId"), cmId);
        return Accounts.map();
    }

    /**
     * The server script's functions: echo (its parameters back), serverTime, and tableCount
     * ({"table": name}: rows of a synced table or rows received for another table in the user's area).
     */
    Object callScript(Accounts.User user, JsonObject request) {
        JsonElement params = request.get("params");
        switch (Accounts.text(request, "function")) {
            case "echo":
                return params == null ? new JsonObject() : params;
            case "serverTime":
                return Accounts.map("time", System.currentTimeMillis());
            case "tableCount": {
                String table = params != null && params.isJsonObject() ? Accounts.text(params.getAsJsonObject(), "table") : "";
                int count = SYNCED_TABLES.containsKey(table) ? rows(user.area, table).size() : received(user.area, table).size();
                return Accounts.map("table", table, "count", count);
            }
            default:
                throw new ApiError(404, "FUNCTION_NOT_FOUND", "No function " + Accounts.text(request, "function"));
        }
    }

    /** True when the area's bundle table holds the bundle. */
    synchronized boolean hasBundle(String area, String bundleId) {
        Row row = table(area, "bundle").get(bundleId);
        return row != null && !row.deleted;
    }

    private Map<String, Row> table(String area, String table) {
        if (!SYNCED_TABLES.containsKey(table)) {
            throw new IllegalArgumentException("Not a synced table: " + table);
        }
        return mTables.computeIfAbsent(area, a -> new HashMap<>()).computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    private static String key(String table, Map<String, String> values) {
        StringBuilder key = new StringBuilder();
        for (String column : SYNCED_TABLES.get(table)) {
            key.append(key.length() == 0 ? "" : "\n").append(values.get(column));
        }
        return key.toString();
    }
}
