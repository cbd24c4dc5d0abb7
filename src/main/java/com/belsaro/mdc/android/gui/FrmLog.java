/*
 * Reads the recent notification list from the notification manager and turns each entry into a
 * two-line row: the formatted date and time, then the message. The rows go into a plain list, and
 * the empty-state view is shown only when there are no rows.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.store.datamodelext.NotificationHistoryExt;
import com.belsaro.mdc.android.support.notification.MdcNotificationManager;

import java.util.ArrayList;

/**
 * The notification log of the developer options: the notifications the app has received (its
 * notification history), newest first, each with the date and time it arrived.
 */
public class FrmLog extends MdcBaseActivity {
    public static final String TAG = "FRM_LOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_log);
        setTitle(R.string.title_frm_log);

        ArrayList<String> rows = new ArrayList<>();
        for (NotificationHistoryExt notification : MdcNotificationManager.getInstance().getRecentNotificationList()) {
            // Rows keep the order in which the manager returns them.
            rows.add(formatDate(notification.getDateYYYYMMDD()) + " " + formatTime(notification.getTimeHHMMSS()) + "\n" + notification.getMessage());
        }
        ListView list = findViewById(R.id.frm_log_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // The empty-state view is shown only when there are no rows.
        findViewById(R.id.frm_log_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // yyyyMMdd as yyyy-MM-dd
    private static String formatDate(String date) {
        // For example, "12345678" becomes "1234-56-78". A null or a value of any other length is
        // shown unchanged, and null shows as "null".
        return date != null && date.length() == 8 ? date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6) : String.valueOf(date);
    }

    // HHmmss as HH:mm:ss
    private static String formatTime(String time) {
        // For example, "123456" becomes "12:34:56". Other lengths are left as they are.
        return time != null && time.length() == 6 ? time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4) : String.valueOf(time);
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }
}
