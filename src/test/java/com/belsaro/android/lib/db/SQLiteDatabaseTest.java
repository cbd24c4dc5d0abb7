/*
 * Checks the SQLiteDatabase wrapper over an in-memory Android database. Values set on a
 * DAOStatement are bound as parameters, so quotes and SQL text inside a value are stored as they
 * are, and a null value stays null. The insert, delete and query run in that order on one table.
 * Each step's expected count depends on the rows the step before it left.
 */
package com.belsaro.android.lib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDatabaseTest {

    /**
     * Builds a two-parameter insert into history; each call is expected to report one changed row.
     */
    private static int insert(SQLiteDatabase db, String dttime, String message) {
        DAOStatement st = DAOStatement.prepareStatement("INSERT INTO history (dttime, message) VALUES (?, ?)");
        st.setString(1, dttime);
        st.setString(2, message);
        return db.executeUpdateSQL(st);
    }

    @Test
    public void valuesAreBoundAsParameters() {
        // create(null) opens a database with no file behind it, so every run starts without tables
        // or rows.
        android.database.sqlite.SQLiteDatabase raw = android.database.sqlite.SQLiteDatabase.create(null);
        raw.execSQL("CREATE TABLE history (dttime TEXT, message TEXT)");
        SQLiteDatabase db = new SQLiteDatabase(raw);

        // The message holds a quote and an always-true clause; a count of 1 and the row's later
        // absence after the delete show it went in as a plain value.
        assertEquals(1, insert(db, "20240101120000", "it's ' OR 1=1 --"));
        assertEquals(1, insert(db, "20240102000000", null));
        assertEquals(1, insert(db, "20240103080000", "kept"));

        // The stamps compare as text, and only the first row's stamp sorts before the cutoff, so
        // exactly one row is deleted.
        DAOStatement delete = DAOStatement.prepareStatement("DELETE FROM history WHERE dttime < ? ");
        delete.setString(1, "20240102000000");
        assertEquals(1, db.executeUpdateSQL(delete));

        DAOStatement query = DAOStatement.prepareStatement("SELECT message FROM history WHERE dttime >= ? ORDER BY dttime");
        query.setString(1, "20240102000000");
        // The two rows left come back in stamp order: first the null message, then "kept".
        try (Cursor cursor = db.executeQuerySQL(query)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertNull(cursor.getString(0));
            cursor.moveToNext();
            assertEquals("kept", cursor.getString(0));
        }
        raw.close();
    }
}
