/*
 * Checks how AppSyncProcessDb writes server rows into the local database: which tables accept
 * them, how a repeated key updates a row, how deletes match, and what clearDb keeps. rows() builds
 * a one-row list from alternating column and value strings, and query() returns the first column
 * of the first result row, or null when there is none.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;
import com.belsaro.mdc.android.sync.DataValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSyncProcessDbTest {

    private static ArrayList<DataValues> rows(String... columnValuePairs) {
        DataValues row = new DataValues();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last value.
        for (int i = 0; i < columnValuePairs.length; i += 2) row.put(columnValuePairs[i], columnValuePairs[i + 1]);
        ArrayList<DataValues> list = new ArrayList<>();
        list.add(row);
        return list;
    }

    private static String query(String sql) {
        try (Cursor c = AppDb.getInstance().getDatabase().executeQuerySQL(DAOStatement.prepareStatement(sql))) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void serverRowsLandOnlyInTheSyncedTables() {
        AppSyncProcessDb syncDb = new AppSyncProcessDb();
        syncDb.insertOrUpdateDb("configtable", rows("key", "remoteloglevel", "value", "2"));
        // The same key updates the row to 3, and the unknown column is dropped without failing the
        // row.
        syncDb.insertOrUpdateDb("configtable", rows("key", "remoteloglevel", "value", "3", "unknowncolumn", "x"));
        syncDb.insertOrUpdateDb("bundle", rows("bundleid", "home", "params", "{}", "androidfile", "home.zip", "position", "1", "modified", "0"));
        syncDb.insertOrUpdateDb("entity", rows("entity", "shop", "id", "1", "data", "{\"n\":1}"));
        // appstate is not one of the synced tables: its count below stays 0.
        syncDb.insertOrUpdateDb("appstate", rows("key", "logged", "value", "true"));
        // An unknown table raises no error.
        syncDb.insertOrUpdateDb("nosuchtable", rows("a", "b"));

        assertEquals("3", query("SELECT value FROM configtable WHERE key = 'remoteloglevel'"));
        List<BundleExt> modified = AppDb.getInstance().getDAOFactory().getDAOBundle().getModifiedRecords();
        assertEquals("home.zip", modified.get(0).getAndroidFile());
        assertEquals("0", query("SELECT COUNT(*) FROM appstate"));

        syncDb.deleteDb("entity", rows("entity", "shop", "id", "2"));
        assertEquals("1", query("SELECT COUNT(*) FROM entity"));
        // A row that names none of the table's key columns deletes nothing.
        syncDb.deleteDb("entity", rows("nocolumn", "x"));
        assertEquals("1", query("SELECT COUNT(*) FROM entity"));
        syncDb.deleteDb("entity", rows("entity", "shop", "id", "1"));
        assertEquals("0", query("SELECT COUNT(*) FROM entity"));

        // Set in appsettings so the test can check that clearDb leaves it alone while it empties
        // the synced tables.
        AppConfig.getInstance().setValue("synccount", 4);
        syncDb.clearDb();
        assertEquals("0", query("SELECT COUNT(*) FROM configtable"));
        assertEquals("0", query("SELECT COUNT(*) FROM bundle"));
        assertEquals("4", query("SELECT value FROM appsettings WHERE key = 'synccount'"));
    }
}
