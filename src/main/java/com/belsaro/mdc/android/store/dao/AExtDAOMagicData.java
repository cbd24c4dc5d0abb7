package com.belsaro.mdc.android.store.dao;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.store.datamodel.MagicData;
import com.belsaro.mdc.android.sync.DataValues;

import java.util.ArrayList;

/**
 * The magicdata table's side of a sync: the committed rows are handed to the sync marked as sent,
 * and deleted once the sync has succeeded.
 */
public class AExtDAOMagicData {

    public static final String TABLE_NAME = "magicdata";

    private final SQLiteDatabase mDb;

    public AExtDAOMagicData(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Marks the committed rows as sent and returns every row marked so, with all its columns.
     * Rows a failed sync left marked are therefore sent again, and rows committed while a sync
     * runs wait for the next one.
     */
    public ArrayList<DataValues> getRecordsToSend() {
        DAOStatement mark = DAOStatement.prepareStatement("UPDATE magicdata SET status = ? WHERE status = ?");
        mark.setString(1, String.valueOf(MagicData.STATUS_SENT));
        mark.setString(2, String.valueOf(MagicData.STATUS_COMMITTED));
        mDb.executeUpdateSQL(mark);

        DAOStatement select = DAOStatement.prepareStatement("SELECT * FROM magicdata WHERE status = ? ORDER BY id");
        select.setString(1, String.valueOf(MagicData.STATUS_SENT));
        ArrayList<DataValues> rows = new ArrayList<>();
        try (Cursor cursor = mDb.executeQuerySQL(select)) {
            while (cursor.moveToNext()) {
                DataValues row = new DataValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Deletes the rows marked as sent; returns how many. */
    public int deleteSent() {
        DAOStatement st = DAOStatement.prepareStatement("DELETE FROM magicdata WHERE status = ?");
        st.setString(1, String.valueOf(MagicData.STATUS_SENT));
        return mDb.executeUpdateSQL(st);
    }
}
