/*
 * Checks EntityManager.upsert and delete on the entity table. The rows are listed as
 * entity/id=data, ordered by entity then id, so the expected string is stable.
 */
package com.belsaro.mdc.android.store.entities;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityManagerTest {

    private static String rows() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = AppDb.getInstance().getDatabase().executeQuerySQL(DAOStatement.prepareStatement("SELECT entity, id, data FROM entity ORDER BY entity, id"))) {
            while (c.moveToNext()) sb.append(c.getString(0)).append('/').append(c.getString(1)).append('=').append(c.getString(2)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void pushedRecordsAreUpsertedAndDeletedByEntityAndId() throws Exception {
        // An id may be a string or a number and is read back as text either way; a record without
        // an id is not stored. The data column keeps the JSON object as given.
        EntityManager.upsert("shop", new JSONArray("[{\"id\":\"1\",\"n\":\"a\"},{\"id\":2,\"n\":\"b\"},{\"n\":\"no id\"}]"));
        // The same entity and id replaces the earlier data.
        EntityManager.upsert("shop", new JSONArray("[{\"id\":\"1\",\"n\":\"a2\"}]"));
        // Id 1 under another entity is a separate row.
        EntityManager.upsert("user", new JSONArray("[{\"id\":\"1\"}]"));
        assertEquals("shop/1={\"id\":\"1\",\"n\":\"a2\"};shop/2={\"id\":2,\"n\":\"b\"};user/1={\"id\":\"1\"};", rows());

        // An id to delete may be given as a bare string or as an object with an id; user/1
        // survives because deletion is per entity.
        EntityManager.delete("shop", new JSONArray("[\"1\",{\"id\":2}]"));
        assertEquals("user/1={\"id\":\"1\"};", rows());
    }
}
