/*
 * Reads, inserts and prunes notification history rows on top of DAONotificationHistory. Stored
 * records are rebuilt as NotificationHistoryExt objects and sorted newest first. Old rows are
 * deleted by comparing their dttime text with a day boundary.
 */
package com.belsaro.mdc.android.store.dao.sql;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.store.datamodel.NotificationHistory;
import com.belsaro.mdc.android.store.datamodelext.NotificationHistoryExt;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AExtDAONotificationHistory extends DAONotificationHistory {

	/** constructors */
	protected AExtDAONotificationHistory(SQLiteDatabase sqlDb){
		super(sqlDb);
	}

	/** insertRecord */
	public int insertRecord(NotificationHistoryExt recordExt) throws Exception {
		return super.insertRecord(recordExt, true);
	}

	public ArrayList<NotificationHistoryExt> getNotificationHistoryList() throws Exception {
		// Each row read by getRecord is copied into a NotificationHistoryExt, so that the list can
		// be sorted with that class's compareTo, which orders by dttime descending.
		ArrayList<NotificationHistoryExt> recordExtList = new ArrayList<NotificationHistoryExt>();
		List<NotificationHistory> recordList = super.getRecord();
		for (NotificationHistory rec : recordList) {
			recordExtList.add(createNotificationHistoryExt(rec));
		}
		Collections.sort(recordExtList);
		return recordExtList;
	}

	/** deleteRecordBefore */
	public int deleteRecordBefore(Date date) throws Exception  {
		// Convert Date in Integer yyyyMMddHHmmss
		String integerDate = DateTimeUtil.convertDateToString(date, DateTimeUtil.DATE_YYYYMMDD);
		integerDate += "000000"; //HHmmss
		// The cutoff is midnight of the given day: rows whose dttime text is lexically below the
		// day's "yyyyMMdd000000" are removed, and rows from that day onward stay. Text order
		// matches time order only while dttime is stored as fixed-width digits.
		DAOStatement st = DAOStatement.prepareStatement("DELETE FROM " + AppDb.TABLE_NOTIFICATIONHISTORY.getName() + " WHERE dttime < ? ");
		st.setString(1, integerDate);
		return super.executeUpdateSQL(st);
	}

	// Creo un oggetto NotificationHistoryExt
	private NotificationHistoryExt createNotificationHistoryExt(NotificationHistory rec){
		// custom1 to custom4 become id, raw data, date and time, matching the getters of
		// NotificationHistoryExt.
		return new NotificationHistoryExt(rec.getCustom1(), rec.getCustom2(), rec.getCustom3(), rec.getCustom4(), rec.getDttime(), rec.getMessage());		
	}

}
