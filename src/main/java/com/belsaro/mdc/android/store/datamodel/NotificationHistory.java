package com.belsaro.mdc.android.store.datamodel;

import com.belsaro.android.lib.model.JSONModel;

/**
 * One row of the notificationhistory table: four general text columns (NotificationHistoryExt
 * keeps id, raw data, date and time in them), a fifth one, the local received date-time
 * (yyyyMMddHHmmss) and the message.
 */
public class NotificationHistory extends JSONModel {

    private final String custom1;
    private final String custom2;
    private final String custom3;
    private final String custom4;
    private final String custom5;
    private final String dttime;
    private final String message;

    public NotificationHistory(String custom1, String custom2, String custom3, String custom4, String custom5, String dttime, String message) {
        this.custom1 = custom1;
        this.custom2 = custom2;
        this.custom3 = custom3;
        this.custom4 = custom4;
        this.custom5 = custom5;
        this.dttime = dttime;
        this.message = message;
    }

    public String getCustom1() {
        return custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public String getCustom5() {
        return custom5;
    }

    public String getDttime() {
        return dttime;
    }

    public String getMessage() {
        return message;
    }
}
