/*
 * Wraps a NotificationHistory so that its four custom fields read as id, raw data, date and time,
 * and orders instances by dttime so that lists can be sorted.
 */
package com.belsaro.mdc.android.store.datamodelext;

import com.belsaro.mdc.android.store.datamodel.NotificationHistory;

public class NotificationHistoryExt extends NotificationHistory implements Comparable<NotificationHistoryExt>{

    public NotificationHistoryExt(String id, String rawData, String dateyyyymmdd, String timehhmmss, String dttime, String message) {
        super(id, rawData, dateyyyymmdd, timehhmmss, "", dttime, message);
    }

    public String getId() {
        return getCustom1();
    }

    public String getRawData() {
        return getCustom2();
    }

    public String getDateYYYYMMDD() {
        return getCustom3();
    }

    public String getTimeHHMMSS() {
        return getCustom4();
    }


    // Newest first
    @Override
    public int compareTo(NotificationHistoryExt o) {
        // The operands are reversed, which gives descending order of the dttime strings. A null
        // dttime on either side throws NullPointerException.
        return (o.getDttime().compareTo(getDttime()));
    }
}
