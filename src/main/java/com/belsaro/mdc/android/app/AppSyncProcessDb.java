package com.belsaro.mdc.android.app;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.sync.DataValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database side of a sync: the local rows to send (committed magicdata rows), and the
 * server's rows written into the synced tables (configtable, bundle, entity). Rows of other
 * tables are skipped, and so are columns a table does not have, so a newer server cannot write
 * into the app's own tables.
 */
public class AppSyncProcessDb {

    public static final String TAG = "APP_SYNC_PROCESS_DB";

    /** The local data a sync sends: {"tables":{"<table>":[{"<column>":"<value>"|null,...},...]}}. */
    public static class UnloadData {
        private final String data;

        UnloadData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final SQLiteDatabase mDb;
    private final Map<String, Set<String>> mColumns = new HashMap<>();

    public AppSyncProcessDb() {
        AppDb appDb = AppDb.getInstance();
        mDb = appDb.getDatabase();
        for (AppDb.Table table : AppDb.SYNCED_TABLES) {
            mColumns.put(table.getName(), readColumns(table.getName()));
        }
    }

    private Set<String> readColumns(String table) {
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = mDb.executeQuerySQL(DAOStatement.prepareStatement("PRAGMA table_info(" + table + ")"))) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return columns;
    }

    /** Marks the committed rows as sent and returns them; they are deleted when the sync succeeds. */
    public UnloadData unloadData() {
        ArrayList<DataValues> rows = AppDb.getInstance().getDAOFactory().getDAOMagicData().getRecordsToSend();
        try {
            JSONObject tables = new JSONObject();
            if (!rows.isEmpty()) {
                JSONArray array = new JSONArray();
                for (DataValues row : rows) {
                    JSONObject json = new JSONObject();
                    for (Map.Entry<String, String> entry : row.getValues().entrySet()) {
                        json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
                    }
                    array.put(json);
                }
                tables.put(AppDb.TABLE_MAGICDATA.getName(), array);
            }
            Logger.d(TAG, "unloadData() {} rows", rows.size());
            return new UnloadData(new JSONObject().put("tables", tables).toString());
        } catch (JSONException e) {
            // Only strings and nulls go in, which org.json always takes.
            throw new IllegalStateException(e);
        }
    }

    /** INSERT OR REPLACE of each row's columns; a bundle row is marked modified, so its file is downloaded. */
    public void insertOrUpdateDb(String tableName, ArrayList<DataValues> rows) {
        Set<String> known = mColumns.get(tableName);
        if (known == null) {
            Logger.w(TAG, "insertOrUpdateDb: {} is not a synced table, {} rows skipped", tableName, rows.size());
            return;
        }
        boolean bundle = AppDb.TABLE_BUNDLE.getName().equals(tableName);
        for (DataValues row : rows) {
            List<String> columns = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (Map.Entry<String, String> entry : row.getValues().entrySet()) {
                if (known.contains(entry.getKey()) && !(bundle && entry.getKey().equals("modified"))) {
                    columns.add(entry.getKey());
                    values.add(entry.getValue());
                }
            }
            if (bundle) {
                columns.add("modified");
                values.add("1");
            }
            if (columns.isEmpty()) {
                continue;
            }
            StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(tableName).append(" (")
                    .append(String.join(", ", columns)).append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            DAOStatement st = DAOStatement.prepareStatement(sql.append(')').toString());
            for (int i = 0; i < values.size(); i++) {
                st.setString(i + 1, values.get(i));
            }
            mDb.executeUpdateSQL(st);
        }
    }

    /** Deletes the rows matching all the columns each row gives (its key columns). */
    public void deleteDb(String tableName, ArrayList<DataValues> rows) {
        Set<String> known = mColumns.get(tableName);
        if (known == null) {
            Logger.w(TAG, "deleteDb: {} is not a synced table, {} rows skipped", tableName, rows.size());
            return;
        }
        for (DataValues row : rows) {
            StringBuilder where = new StringBuilder();
            List<String> values = new ArrayList<>();
            for (Map.Entry<String, String> entry : row.getValues().entrySet()) {
                if (!known.contains(entry.getKey())) {
                    continue;
                }
                where.append(where.length() == 0 ? "" : " AND ").append(entry.getKey());
                if (entry.getValue() == null) {
                    where.append(" IS NULL");
                } else {
                    where.append(" = ?");
                    values.add(entry.getValue());
                }
            }
            // A row without a known column would match every row: it deletes nothing.
            if (where.length() == 0) {
                continue;
            }
            DAOStatement st = DAOStatement.prepareStatement("DELETE FROM " + tableName + " WHERE " + where);
            for (int i = 0; i < values.size(); i++) {
                st.setString(i + 1, values.get(i));
            }
            mDb.executeUpdateSQL(st);
        }
    }

    /** Empties the synced tables before the server sends all its rows again; local tables stay. */
    public void clearDb() {
        for (AppDb.Table table : AppDb.SYNCED_TABLES) {
            mDb.executeUpdateSQL(DAOStatement.prepareStatement("DELETE FROM " + table.getName()));
        }
    }
}
