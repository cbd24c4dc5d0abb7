/*
 * Checks AExtDAOMagicData's send-and-delete cycle over the magicdata table. Committed rows (status
 * 1) are picked up for sending, and deleteSent removes only the rows the last getRecordsToSend
 * picked up. Rows committed in between therefore wait for the next sync.
 */
package com.belsaro.mdc.android.store.dao;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.app.AppDbOpenHelper;
import com.belsaro.mdc.android.sync.DataValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AExtDAOMagicDataTest {

    /**
     * Inserts a row for bundle forms in category answer; only groupId, status and key vary, and
     * they are bound as parameters.
     */
    private static void row(android.database.sqlite.SQLiteDatabase raw, String groupId, int status, String key) {
        raw.execSQL("INSERT INTO magicdata (bundleid, groupid, status, category, key, data) VALUES ('forms', ?, ?, 'answer', ?, 'x')",
                new Object[]{groupId, status, key});
    }

    @Test
    public void onlyCommittedRowsAreSentAndOnlySentRowsAreDeleted() {
        android.database.sqlite.SQLiteDatabase raw = new AppDbOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        AExtDAOMagicData dao = new AExtDAOMagicData(new SQLiteDatabase(raw));
        row(raw, "1", 1, "q1");
        row(raw, "1", 1, "q2");
        // Status 0 is a draft, which is not picked up for sending anywhere in this test.
        row(raw, "2", 0, "draft");

        ArrayList<DataValues> sent = dao.getRecordsToSend();
        assertEquals(2, sent.size());
        assertEquals("q1", sent.get(0).get("key"));
        assertEquals("1", sent.get(0).get("groupid"));
        // Columns the row leaves empty, such as categoryref, come back as null in the values.
        assertEquals(null, sent.get(0).get("categoryref"));

        // Committed while the sync runs: it waits for the next sync.
        row(raw, "3", 1, "late");
        // Only the two rows that were sent are deleted; the late row and the draft stay, leaving
        // two in the table.
        assertEquals(2, dao.deleteSent());
        assertEquals(2, DatabaseUtils.queryNumEntries(raw, "magicdata"));

        // A failed sync leaves its rows marked: the next one sends them again with the new ones.
        assertEquals(1, dao.getRecordsToSend().size());
        row(raw, "4", 1, "after failure");
        ArrayList<DataValues> resent = dao.getRecordsToSend();
        assertEquals(2, resent.size());
        // The row marked earlier comes first, ahead of the one added after the failure.
        assertEquals("late", resent.get(0).get("key"));
        raw.close();
    }
}
