/*
 * Hands out the DAOs over the app's database. It lives beside AExtDAONotificationHistory, whose
 * constructor is visible to this package only.
 */
package com.belsaro.mdc.android.store.dao.sql;

import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.store.dao.AExtDAOBundle;
import com.belsaro.mdc.android.store.dao.AExtDAOMagicData;

public class DAOFactory {

	private final AExtDAOBundle mDAOBundle;
	private final AExtDAOMagicData mDAOMagicData;
	private final AExtDAONotificationHistory mDAONotificationHistory;

	public DAOFactory(SQLiteDatabase db) {
		mDAOBundle = new AExtDAOBundle(db);
		mDAOMagicData = new AExtDAOMagicData(db);
		mDAONotificationHistory = new AExtDAONotificationHistory(db);
	}

	public AExtDAOBundle getDAOBundle() {
		return mDAOBundle;
	}

	public AExtDAOMagicData getDAOMagicData() {
		return mDAOMagicData;
	}

	public AExtDAONotificationHistory getDAONotificationHistory() {
		return mDAONotificationHistory;
	}
}
