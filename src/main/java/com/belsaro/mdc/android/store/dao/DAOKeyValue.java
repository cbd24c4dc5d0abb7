package com.belsaro.mdc.android.store.dao;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;

import java.util.LinkedHashMap;

/**
 * Access to a (key TEXT PRIMARY KEY, value TEXT) table: the server config (configtable) and the
 * app's own settings and state tables.
 */
public class DAOKeyValue {

    private final SQLiteDatabase mDb;
    private final String mTable;

    /** table is one of the schema's key/value tables, never a text from outside. */
    public DAOKeyValue(SQLiteDatabase db, String table) {
        mDb = db;
        mTable = table;
    }

    /** Every key with its value (null for an SQL NULL), in key order. */
    public LinkedHashMap<String, String> getAll() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        try (Cursor cursor = mDb.executeQuerySQL(DAOStatement.prepareStatement("SELECT key, value FROM " + mTable + " ORDER BY key"))) {
            while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return values;
    }

    public void put(String key, String value) {
        DAOStatement st = DAOStatement.prepareStatement("INSERT OR REPLACE INTO " + mTable + " (key, value) VALUES (?, ?)");
        st.setString(1, key);
        st.setString(2, value);
        mDb.executeUpdateSQL(st);
    }

    public void clear() {
        mDb.executeUpdateSQL(DAOStatement.prepareStatement("DELETE FROM " + mTable));
    }
}
