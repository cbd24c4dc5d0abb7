/*
 * Every statement goes through AppDb's shared database and binds its values as text, and each row
 * read becomes a MagicData; any runtime failure while reading is rethrown as a generic error in
 * this class's domain. Each write or delete first runs checkOpen, which reads only the group's
 * first row. Upsert therefore accepts a group with no rows, such as a fresh id from
 * createDataGroup, while the delete and commit calls need a group that already has rows. Creating,
 * writing, deleting and committing are all synchronized on the class, so a check and the write
 * after it never interleave with another of these calls.
 */
package com.belsaro.mdc.android.modules.support.magicdata;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.modules.excepion.ModuleErrors;
import com.belsaro.mdc.android.modules.excepion.ModuleException;
import com.belsaro.mdc.android.store.datamodel.MagicData;

import java.util.ArrayList;
import java.util.List;

/**
 * A bundle's data groups, kept in the magicdata table: rows of category, key and data under a
 * group id and the bundle's id. A group is open while the bundle edits it; committing it hands it
 * to the next sync, and a committed group can no longer be changed or deleted.
 */
public class MagicDataManager {

    /**
     * Every error raised here carries this domain, including wrapped query failures.
     */
    public static final String DOMAIN_ERROR = "com.belsaro.SyncModule";

    private static final String ERROR_DATA_GROUP_NOT_FOUND_CODE = "DATA_GROUP_NOT_FOUND";
    private static final String ERROR_DATA_GROUP_NOT_FOUND_MESSAGE = "Data group %d not found";
    private static final String ERROR_DATA_GROUP_COMMITTED_CODE = "DATA_GROUP_COMMITTED";
    private static final String ERROR_DATA_GROUP_COMMITTED_MESSAGE = "Data group %d is committed";
    private static final String ERROR_DATA_NOT_FOUND_CODE = "DATA_NOT_FOUND";
    private static final String ERROR_DATA_NOT_FOUND_MESSAGE = "No data %s/%s in data group %d";

    /**
     * Order matters: query reads columns by these positions, and the insert in
     * upsertDataToDataGroup fills its first six placeholders in this order.
     */
    private static final String COLUMNS = "bundleid, groupid, status, category, key, data";

    // The last id given out; a new group takes the next one above every id stored
    private static int sLastDataGroupId = 0;

    private static SQLiteDatabase db() {
        return AppDb.getInstance().getDatabase();
    }

    /** A new, empty group: its id is above every group id stored or given out before */
    public static synchronized int createDataGroup() {
        // The counter and the stored maximum are combined, so an id is not handed out twice in
        // this process, even for groups with no rows yet, and stays above groups kept from earlier
        // runs. With 7 the highest stored id and 9 the last given out, the result is 10; with 15
        // stored, it is 16.
        int maxStored = 0;
        // groupid is compared as a number here, so a stored "10" counts as higher than "9".
        try (Cursor cursor = db().executeQuerySQL(DAOStatement.prepareStatement("SELECT MAX(CAST(groupid AS INTEGER)) FROM magicdata"))) {
            if (cursor.moveToFirst()) {
                maxStored = cursor.getInt(0);
            }
        }
        sLastDataGroupId = Math.max(sLastDataGroupId, maxStored) + 1;
        return sLastDataGroupId;
    }

    public static MagicData getFirstRowOfDataGroup(String moduleName, int dataGroupId) throws ModuleException {
        List<MagicData> rows = getRowsOfDataGroup(moduleName, dataGroupId);
        // Rows come ordered by id, so this is the group's earliest inserted row; null, not an
        // error, marks a group with no rows.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first row of each of the bundle's groups, by group */
    public static List<MagicData> getFirstRowOfEveryDataGroup(String moduleName) throws ModuleException {
        // The inner query picks the lowest row id in each of this bundle's groups; the cast sorts
        // group "10" after "9" instead of before it.
        DAOStatement st = DAOStatement.prepareStatement("SELECT " + COLUMNS + " FROM magicdata WHERE id IN "
                + "(SELECT MIN(id) FROM magicdata WHERE bundleid = ? GROUP BY groupid) ORDER BY CAST(groupid AS INTEGER)");
        st.setString(1, moduleName);
        return query(st);
    }

    public static List<MagicData> getRowsOfDataGroup(String moduleName, int dataGroupId) throws ModuleException {
        // Rows come back in insertion order; a group with no rows gives an empty list.
        return query(groupStatement("SELECT " + COLUMNS + " FROM magicdata WHERE bundleid = ? AND groupid = ? ORDER BY id", moduleName, dataGroupId));
    }

    public static MagicData getDataFromDataGroup(String moduleName, int dataGroupId, String category, String key) throws ModuleException {
        // If the same category and key occur more than once, the first row returned wins; no match
        // throws DATA_NOT_FOUND, e.g. "No data form/name in data group 4".
        List<MagicData> rows = query(rowStatement("SELECT " + COLUMNS + " FROM magicdata WHERE bundleid = ? AND groupid = ? AND category = ? AND key = ?",
                moduleName, dataGroupId, category, key));
        if (rows.isEmpty()) {
            throw new ModuleException(DOMAIN_ERROR, ERROR_DATA_NOT_FOUND_CODE, String.format(ERROR_DATA_NOT_FOUND_MESSAGE, category, key, dataGroupId));
        }
        return rows.get(0);
    }

    /** Writes data under category and key in an open group (a new group's first row opens it) */
    public static synchronized MagicData upsertDataToDataGroup(String moduleName, int dataGroupId, String category, String key, String data,
                                                               String categoryRef, String keyRef, String dataRef) throws ModuleException {
        // mustExist is false, so the first write into a new group id passes; a committed group
        // still throws.
        checkOpen(moduleName, dataGroupId, false);
        DAOStatement update = rowStatement("UPDATE magicdata SET data = ?, categoryref = ?, keyref = ?, dataref = ? "
                + "WHERE bundleid = ? AND groupid = ? AND category = ? AND key = ?",
                data, categoryRef, keyRef, dataRef, moduleName, dataGroupId, category, key);
        // When no row changes, the category and key are new in this group, so a row is inserted
        // with the open status; an existing row keeps its status and only its data and reference
        // fields change.
        if (db().executeUpdateSQL(update) == 0) {
            db().executeUpdateSQL(rowStatement("INSERT INTO magicdata (" + COLUMNS + ", categoryref, keyref, dataref) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    moduleName, dataGroupId, MagicData.STATUS_OPEN, category, key, data, categoryRef, keyRef, dataRef));
        }
        // Read back so the caller gets the row as it is now stored.
        return getDataFromDataGroup(moduleName, dataGroupId, category, key);
    }

    public static synchronized void deleteDataFromDataGroup(String moduleName, int dataGroupId, String category, String key) throws ModuleException {
        // The group must have rows, but deleting a category and key it lacks passes without error.
        checkOpen(moduleName, dataGroupId, true);
        db().executeUpdateSQL(rowStatement("DELETE FROM magicdata WHERE bundleid = ? AND groupid = ? AND category = ? AND key = ?",
                moduleName, dataGroupId, category, key));
    }

    public static synchronized void deleteDataGroup(String moduleName, int dataGroupId) throws ModuleException {
        checkOpen(moduleName, dataGroupId, true);
        db().executeUpdateSQL(groupStatement("DELETE FROM magicdata WHERE bundleid = ? AND groupid = ?", moduleName, dataGroupId));
    }

    /** The group's rows go out with the next sync */
    public static synchronized void commitDataGroup(String moduleName, int dataGroupId) throws ModuleException {
        checkOpen(moduleName, dataGroupId, true);
        DAOStatement st = DAOStatement.prepareStatement("UPDATE magicdata SET status = ? WHERE bundleid = ? AND groupid = ?");
        // The status is bound as text, like every other value here.
        st.setString(1, String.valueOf(MagicData.STATUS_COMMITTED));
        st.setString(2, moduleName);
        st.setString(3, String.valueOf(dataGroupId));
        db().executeUpdateSQL(st);
    }

    /** Refuses a committed group, and a group without rows when mustExist */
    private static void checkOpen(String moduleName, int dataGroupId, boolean mustExist) throws ModuleException {
        // Only the first row's status decides; commitDataGroup sets the status on every row of the
        // group at once.
        MagicData first = getFirstRowOfDataGroup(moduleName, dataGroupId);
        if (first == null) {
            if (mustExist) {
                throw new ModuleException(DOMAIN_ERROR, ERROR_DATA_GROUP_NOT_FOUND_CODE, String.format(ERROR_DATA_GROUP_NOT_FOUND_MESSAGE, dataGroupId));
            }
        } else if (first.getStatus() != MagicData.STATUS_OPEN) {
            throw new ModuleException(DOMAIN_ERROR, ERROR_DATA_GROUP_COMMITTED_CODE, String.format(ERROR_DATA_GROUP_COMMITTED_MESSAGE, dataGroupId));
        }
    }

    private static DAOStatement groupStatement(String sql, String moduleName, int dataGroupId) {
        DAOStatement st = DAOStatement.prepareStatement(sql);
        st.setString(1, moduleName);
        // The group id is bound as text, as rowStatement binds it in the other queries.
        st.setString(2, String.valueOf(dataGroupId));
        return st;
    }

    /** The values bound in order, as text (null as SQL NULL) */
    private static DAOStatement rowStatement(String sql, Object... values) {
        DAOStatement st = DAOStatement.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // Positions start at 1; an int group id of 5 is bound as "5".
            st.setString(i + 1, values[i] == null ? null : String.valueOf(values[i]));
        }
        return st;
    }

    private static List<MagicData> query(DAOStatement st) throws ModuleException {
        ArrayList<MagicData> rows = new ArrayList<>();
        try (Cursor cursor = db().executeQuerySQL(st)) {
            while (cursor.moveToNext()) {
                // Column positions follow COLUMNS; status is the only column read as a number.
                rows.add(new MagicData(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5)));
            }
        } catch (RuntimeException e) {
            // Any runtime failure of the query or cursor becomes a GENERIC_ERROR in this domain,
            // keeping the original message.
            throw ModuleErrors.genericException(DOMAIN_ERROR, e.getMessage());
        }
        return rows;
    }
}
