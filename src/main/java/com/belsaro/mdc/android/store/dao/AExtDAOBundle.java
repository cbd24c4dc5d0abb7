package com.belsaro.mdc.android.store.dao;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;

import java.util.ArrayList;
import java.util.List;

/**
 * The bundle table, which the sync fills: bundles in display order, the ones a sync changed
 * (modified = 1) and the reset of that mark once a bundle's file has been downloaded.
 */
public class AExtDAOBundle {

    public static final String TABLE_NAME = "bundle";

    private final SQLiteDatabase mDb;

    public AExtDAOBundle(SQLiteDatabase db) {
        mDb = db;
    }

    public List<BundleExt> getOrderedBundles() {
        return query("SELECT bundleid, params, androidfile, position FROM bundle ORDER BY position, bundleid", null);
    }

    public List<BundleExt> getModifiedRecords() {
        return query("SELECT bundleid, params, androidfile, position FROM bundle WHERE modified = ? ORDER BY position, bundleid", "1");
    }

    /** Sets or clears the modified mark of the bundle's row. */
    public void updateRecord(BundleExt bundle, boolean modified) {
        DAOStatement st = DAOStatement.prepareStatement("UPDATE bundle SET modified = ? WHERE bundleid = ?");
        st.setString(1, modified ? "1" : "0");
        st.setString(2, bundle.getBundleId());
        mDb.executeUpdateSQL(st);
    }

    private List<BundleExt> query(String sql, String arg) {
        DAOStatement st = DAOStatement.prepareStatement(sql);
        if (arg != null) {
            st.setString(1, arg);
        }
        List<BundleExt> list = new ArrayList<>();
        try (Cursor cursor = mDb.executeQuerySQL(st)) {
            while (cursor.moveToNext()) {
                // The folder is the caller's business: rows read here carry none.
                list.add(new BundleExt(cursor.getString(0), "", cursor.getInt(3), nonNull(cursor.getString(1)), nonNull(cursor.getString(2))));
            }
        }
        return list;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
