/*
 * The notificationhistory table: insert of a record, read of every record, and the statements of
 * the extension AExtDAONotificationHistory.
 */
package com.belsaro.mdc.android.store.dao.sql;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.store.datamodel.NotificationHistory;

import java.util.ArrayList;
import java.util.List;

public class DAONotificationHistory {

	public static final String TABLE_NAME = "notificationhistory";

	private final SQLiteDatabase mDb;

	protected DAONotificationHistory(SQLiteDatabase sqlDb) {
		mDb = sqlDb;
	}

	/** Inserts the record; with orReplace a row it would collide with is replaced. Returns the rows written. */
	public int insertRecord(NotificationHistory record, boolean orReplace) {
		DAOStatement st = DAOStatement.prepareStatement((orReplace ? "INSERT OR REPLACE" : "INSERT")
				+ " INTO notificationhistory (custom1, custom2, custom3, custom4, custom5, dttime, message) VALUES (?, ?, ?, ?, ?, ?, ?)");
		st.setString(1, record.getCustom1());
		st.setString(2, record.getCustom2());
		st.setString(3, record.getCustom3());
		st.setString(4, record.getCustom4());
		st.setString(5, record.getCustom5());
		st.setString(6, record.getDttime());
		st.setString(7, record.getMessage());
		return mDb.executeUpdateSQL(st);
	}

	/** Every record, in insertion order. */
	public List<NotificationHistory> getRecord() {
		List<NotificationHistory> list = new ArrayList<>();
		try (Cursor cursor = mDb.executeQuerySQL(DAOStatement.prepareStatement(
				"SELECT custom1, custom2, custom3, custom4, custom5, dttime, message FROM notificationhistory ORDER BY rowid"))) {
			while (cursor.moveToNext()) {
				list.add(new NotificationHistory(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5), cursor.getString(6)));
			}
		}
		return list;
	}

	protected int executeUpdateSQL(DAOStatement statement) {
		return mDb.executeUpdateSQL(statement);
	}
}
