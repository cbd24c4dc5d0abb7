package com.belsaro.mdc.android.store.entities;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.app.AppDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes entity records pushed by the server into the entity table (entity, id, data): each
 * record is a JSON object whose "id" names it; its whole JSON text is the data. A delete may give
 * the records or just their ids. All records of one call are written in one transaction.
 */
public class EntityManager {

    public static final String TAG = "ENTITY_MANAGER";

    private EntityManager() {
    }

    public static void upsert(String entity, JSONArray records) throws JSONException {
        write("EntityManager.upsert", entity, records, true);
    }

    public static void delete(String entity, JSONArray records) throws JSONException {
        write("EntityManager.delete", entity, records, false);
    }

    private static void write(String tag, String entity, JSONArray records, boolean upsert) throws JSONException {
        AppDb appDb = AppDb.getInstance();
        SQLiteDatabase db = appDb.getDatabase();
        String table = AppDb.TABLE_ENTITY.getName();
        appDb.beginTransaction(tag);
        try {
            for (int i = 0; i < records.length(); i++) {
                Object record = records.get(i);
                String id = record instanceof JSONObject ? ((JSONObject) record).optString("id", "") : String.valueOf(record);
                if (id.isEmpty()) {
                    Logger.w(TAG, "{} {}: record without id skipped", tag, entity);
                    continue;
                }
                DAOStatement st = DAOStatement.prepareStatement(upsert
                        ? "INSERT OR REPLACE INTO " + table + " (entity, id, data) VALUES (?, ?, ?)"
                        : "DELETE FROM " + table + " WHERE entity = ? AND id = ?");
                st.setString(1, entity);
                st.setString(2, id);
                if (upsert) {
                    st.setString(3, record.toString());
                }
                db.executeUpdateSQL(st);
            }
            appDb.commit(tag);
        } catch (JSONException | RuntimeException e) {
            appDb.rollback(tag);
            throw e;
        }
    }
}
