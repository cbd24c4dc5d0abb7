/*
 * Feeds push messages into a started FrBaseMessagingService and checks what MdcNotificationManager
 * does with them. It covers the posted notification, its channel, duplicate suppression, the
 * history that FrmLog lists, and cancelAll. The shadow NotificationManager records posted
 * notifications by id, so a null lookup means nothing was posted under that id.
 */
package com.belsaro.mdc.android.support.notification;

import static com.belsaro.mdc.android.support.messaging.FrBaseMessagingServiceTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.FrmLog;
import com.belsaro.mdc.android.store.datamodelext.NotificationHistoryExt;
import com.belsaro.mdc.android.support.messaging.FrBaseMessagingService;
import com.belsaro.mdc.android.support.messaging.FrBaseMessagingServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MdcNotificationManagerTest {

    /**
     * String.valueOf turns a missing extra into the text "null", so a failed assertion shows a
     * value instead of throwing.
     */
    static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void mdcNotificationsAreShownOnceKeptInTheHistoryAndListedInTheLog() throws Exception {
        FrBaseMessagingService service = FrBaseMessagingServiceTest.startService();
        App app = App.getInstance();
        NotificationManager system = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(system);
        // A history row with a timestamp far in the past, which the log check at the end expects
        // to have been dropped.
        AppDb.getInstance().getDAOFactory().getDAONotificationHistory()
                .insertRecord(new NotificationHistoryExt("1", "", "20200101", "101010", "20200101101010", "Old"));

        // Key/value pairs for push; with skip_duplicate_id set, a second push with the same
        // notification_id is expected to be dropped.
        String[] news = {"notification_id", "n-42", "title", "News", "text", "Line up at 9", "show_notification", "1", "skip_duplicate_id", "1"};
        push(service, "1234", news);
        // The notification is posted under the hash code of its notification_id text, so the id
        // can be computed here.
        int id = "n-42".hashCode();
        Notification shown = notifications.getNotification(id);
        assertEquals("News", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Line up at 9", text(shown, Notification.EXTRA_TEXT));
        // The channel is looked up from the posted notification and must be the server channel
        // with high importance.
        NotificationChannel channel = system.getNotificationChannel(shown.getChannelId());
        assertEquals(app.getString(R.string.msg_notification_channel_server), channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // The same id again within the window: neither shown nor kept again.
        MdcNotificationManager.getInstance().cancelNotification(app, id);
        // Cancelling first makes the null check meaningful, since a repeated post would reappear
        // under the same id.
        push(service, "1234", news);
        assertNull(notifications.getNotification(id));

        // Protocol 0: a JSON title; the app's title and the last-update text stand in.
        push(service, "1234", "title", "{\"sync\":1}");
        // Posted under a fixed id, since this push carries no notification_id.
        Notification update = notifications.getNotification(85764);
        assertEquals(app.getString(R.string.app_name), text(update, Notification.EXTRA_TITLE));
        // Only the prefix and its trailing space are compared; the rest of the text is not
        // checked.
        assertTrue(text(update, Notification.EXTRA_TEXT).startsWith(app.getString(R.string.msg_last_update_notification) + " "));

        // The history holds both; the one older than a month is gone.
        ListView log = Robolectric.buildActivity(FrmLog.class).setup().get().findViewById(R.id.frm_log_list);
        assertEquals(2, log.getAdapter().getCount());
        // Row order is not asserted: both rows are joined, and each text is only expected to
        // follow a newline within its row.
        String rows = log.getAdapter().getItem(0) + "|" + log.getAdapter().getItem(1);
        assertTrue(rows, rows.contains("\nLine up at 9") && rows.contains("\n" + app.getString(R.string.msg_last_update_notification)));

        MdcNotificationManager.getInstance().cancelAll(app);
        assertEquals(0, notifications.size());
        service.onDestroy();
    }
}
