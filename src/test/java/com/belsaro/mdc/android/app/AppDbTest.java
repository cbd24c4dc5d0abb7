/*
 * Checks two features backed by the app database. The notification history DAO must list rows
 * newest first and delete rows older than a cutoff. AppDevSettings.checkDebugServer reads each
 * bundle's dev settings, stored as JSON, and asks the host at its /status path. A local HttpServer
 * answers as a running packager. With false the callback gets done and an empty name at once; with
 * true the bundle whose server answered is reported later, and once the server is stopped the
 * result is false.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;

import com.belsaro.mdc.android.store.dao.sql.AExtDAONotificationHistory;
import com.belsaro.mdc.android.store.datamodelext.NotificationHistoryExt;
import com.belsaro.mdc.android.support.callback.FinishCallback;
import com.belsaro.mdc.android.store.dao.DAOKeyValue;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDbTest {

    @Test
    public void notificationHistoryListsNewestFirstAndPrunesOlderDays() throws Exception {
        AExtDAONotificationHistory dao = AppDb.getInstance().getDAOFactory().getDAONotificationHistory();
        // The rows are inserted oldest first, so the newest-first order has to come from the
        // query, not from insertion order.
        dao.insertRecord(new NotificationHistoryExt("1", "{}", "20240110", "080000", "20240110080000", "old"));
        dao.insertRecord(new NotificationHistoryExt("2", "{}", "20240115", "090000", "20240115090000", "mid"));
        dao.insertRecord(new NotificationHistoryExt("3", "{}", "20240120", "100000", "20240120100000", "new"));
        ArrayList<NotificationHistoryExt> list = dao.getNotificationHistoryList();
        assertEquals("new", list.get(0).getMessage());
        assertEquals("3", list.get(0).getId());
        // The cutoff falls after the oldest row but before the middle row's time, so exactly one
        // row goes and two are left.
        assertEquals(1, dao.deleteRecordBefore(new SimpleDateFormat("yyyyMMddHHmm").parse("202401151700")));
        assertEquals(2, dao.getNotificationHistoryList().size());
    }

    @Test
    public void theDebugServerCheckNamesTheBundleWhoseServerRuns() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers /status with the text a running packager returns.
        server.createContext("/status", ex -> { byte[] b = "packager-status:running".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        server.start();
        try {
            // The dev settings row for bundle "home" turns debugging on and points its host at
            // this server's port.
            new DAOKeyValue(AppDb.getInstance().getDatabase(), AppDb.TABLE_DEVSETTINGS.getName())
                    .put("home", "{\"enabled\":true,\"host\":\"127.0.0.1:" + server.getAddress().getPort() + "\"}");
            List<Object> result = new ArrayList<>();
            FinishCallback cb = (done, data) -> { result.add(done); result.add(data.length > 0 ? data[0] : null); };
            // With false the callback has already run by the time the call returns, with true and
            // an empty name.
            AppDevSettings.getInstance().checkDebugServer(false, cb);
            assertEquals(List.of(true, ""), result);
            result.clear();
            AppDevSettings.getInstance().checkDebugServer(true, cb);
            // Idling the main looper lets a result posted there reach the callback; the loop gives
            // up after about five seconds.
            for (int i = 0; i < 50 && result.isEmpty(); i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
            assertEquals(List.of(true, "home"), result);
            // The stored host stays as it was written.
            assertEquals("127.0.0.1:" + server.getAddress().getPort(), AppDevSettings.getInstance().get("home").getHost());
        } finally {
            server.stop(0);
        }
        List<Object> result = new ArrayList<>();
        // The server is stopped, so no host answers and the callback reports false.
        AppDevSettings.getInstance().checkDebugServer(true, (done, data) -> result.add(done));
        for (int i = 0; i < 50 && result.isEmpty(); i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        assertEquals(List.of(false), result);
    }
}
