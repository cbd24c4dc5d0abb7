/*
 * Runs whole syncs end to end between AppSyncProcess and a TestBackend server through a
 * FrmAdminAccess activity. magicdata rows with status 1 are sent and then removed locally, while
 * rows with status 0 stay. setUp signs in, builds the activity and registers this test on the
 * EventBus so that config-change events are collected into changedConfigKeys. The callback writes
 * each sync as "ok restart=… sent=… CHANGE" or "failed", and the tests wait on that list before
 * they look at the database, the config and the installed bundle files.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.eventbus.ChangedAppConfigEvent;
import com.belsaro.mdc.android.gui.FrmAdminAccess;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppSyncProcessSyncTest {

    private TestBackend backend;
    private FrmAdminAccess activity;
    private final List<String> changedConfigKeys = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend().signIn("guest", "guestguest");
        activity = Robolectric.buildActivity(FrmAdminAccess.class).setup().get();
        // Registered so ChangedAppConfigEvent reaches onConfigChanged; tearDown unregisters it so
        // the bus does not keep this instance after the test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    @Subscribe
    public void onConfigChanged(ChangedAppConfigEvent event) {
        // The event's category holds the config keys that changed.
        changedConfigKeys.addAll(event.getCategory());
    }

    private final AppSyncProcess.SyncDataCallback callback = new AppSyncProcess.SyncDataCallback() {
        @Override public void onSuccess(boolean sentAll, boolean restart, int sentCount, AppSyncProcess.DataChanged changed) {
            results.add("ok restart=" + restart + " sent=" + sentCount + " " + changed);
        }
        @Override public void onStartContest(int type) { }
        @Override public void onFailure() { results.add("failed"); }
    };

    private static void sql(String sql, String... args) {
        DAOStatement st = DAOStatement.prepareStatement(sql);
        // The arguments are bound as strings to the placeholders, starting at index 1.
        for (int i = 0; i < args.length; i++) st.setString(i + 1, args[i]);
        AppDb.getInstance().getDatabase().executeUpdateSQL(st);
    }

    private static String query(String sql) {
        try (Cursor c = AppDb.getInstance().getDatabase().executeQuerySQL(DAOStatement.prepareStatement(sql))) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ";").append(c.getString(0));
            return sb.toString();
        }
    }

    private void addRow(int status, String key) {
        // The status is bound as text; the first test shows that status 1 rows are sent and status
        // 0 rows are kept.
        sql("INSERT INTO magicdata (bundleid, groupid, status, category, key, data) VALUES ('main', 'g1', ?, 'answer', ?, 'yes')", String.valueOf(status), key);
    }

    @Test
    public void fullThenPartialSyncExchangesRowsReloadsConfigAndInstallsChangedBundles() {
        addRow(1, "q1");
        addRow(0, "draft");
        AppSyncProcess sync = AppSyncProcess.getInstance();
        // The full sync reports that it started; a second request while it runs returns false.
        assertTrue(sync.syncDataAll(activity, callback));
        assertFalse(sync.syncData(activity, callback));
        TestBackend.await(() -> !results.isEmpty());

        // Only the status 1 row was sent, and the server's reply changed both kinds of data, so a
        // restart is asked for.
        assertEquals(List.of("ok restart=true sent=1 BOTH"), results);
        assertEquals("q1", backend.server.data().received("dev", "magicdata").get(0).get("key"));
        assertEquals("draft", query("SELECT key FROM magicdata"));
        // Entities 1 and 2 come from the server's own data.
        assertEquals("1;2", query("SELECT id FROM entity ORDER BY id"));
        assertEquals("MDC", AppConfig.getInstance().getStringValue("guicustomactionbartitle"));
        assertTrue(changedConfigKeys.contains("guicustomactionbartitle"));
        assertTrue(new File(activity.getFilesDir(), "modules/main/index.android.jsbundle").isFile());
        // After its bundle is installed under modules/main, the modified flag is reset to 0.
        assertEquals("0", query("SELECT modified FROM bundle"));

        // The server changes a setting and deletes a customer: only that comes in.
        backend.server.data().putRow("dev", "configtable", Map.of("key", "remoteloglevel", "value", "5"));
        backend.server.data().deleteRow("dev", "entity", Map.of("entity", "customer", "id", "1"));
        results.clear();
        changedConfigKeys.clear();
        assertTrue(sync.syncData(activity, callback));
        TestBackend.await(() -> !results.isEmpty());
        // Only entity data changed, so no restart; the config change still raises its event for
        // that one key.
        assertEquals(List.of("ok restart=false sent=0 ENTITY"), results);
        assertEquals(5, AppConfig.getInstance().getIntValue("remoteloglevel"));
        assertEquals(List.of("remoteloglevel"), changedConfigKeys);
        assertEquals("2", query("SELECT id FROM entity"));

        // A get-only sync keeps the answer in memory and writes it at its end.
        backend.server.data().putRow("dev", "entity", Map.of("entity", "customer", "id", "3", "data", "{}"));
        backend.server.data().deleteRow("dev", "entity", Map.of("entity", "customer", "id", "2"));
        results.clear();
        // Runs without an activity; the comment above says its answer is written to the database
        // only at the end.
        assertTrue(sync.syncDataGetDataOnly(callback));
        TestBackend.await(() -> !results.isEmpty());
        assertEquals(List.of("ok restart=false sent=0 ENTITY"), results);
        assertEquals("3", query("SELECT id FROM entity"));
    }

    @Test
    public void aGetDataOnlySyncInstallsARepublishedBundleAndReportsIt() throws Exception {
        File data = new File(activity.getCacheDir(), "server");
        // The server data is copied so that editing the bundle descriptor leaves the default
        // folder untouched.
        FileUtils.copyDirectory(new File(BackendServer.DEFAULT_DATA_FOLDER), data);
        backend.stop();
        backend = new TestBackend(data).signIn("guest", "guestguest");
        AppSyncProcess sync = AppSyncProcess.getInstance();
        assertTrue(sync.syncDataAll(activity, callback));
        TestBackend.await(() -> !results.isEmpty());

        File descriptor = new File(data, "bundles/main/descriptor.json");
        // The version in the descriptor is raised and the bundle row is marked modified, so the
        // server offers the bundle again.
        FileUtils.writeStringToFile(descriptor, FileUtils.readFileToString(descriptor, "UTF-8").replace("1.0.0", "1.1.0"), "UTF-8");
        backend.server.data().putRow("dev", "bundle", Map.of("bundleid", "main", "androidfile", "main.zip", "position", "1", "modified", "1"));
        results.clear();
        assertTrue(sync.syncDataGetDataOnly(callback));
        TestBackend.await(() -> !results.isEmpty());

        // A new bundle version reports a DEFINITION change and asks for a restart.
        assertEquals(List.of("ok restart=true sent=0 DEFINITION"), results);
        AppBundle.BundleVersion version = AppBundle.getInstance().getBundlesVersion(activity).get("main");
        assertEquals("1.1.0", version.getVersion());
        // The actual date is passed as the assert's message so a failure shows it.
        assertTrue(version.getDateTime(), version.getDateTime().startsWith("01/01/2026"));
    }

    @Test
    public void aFailedSyncRollsBackAndKeepsTheRowsToSendAndTooLittleSpaceRefusesIt() {
        // A local write that fails halfway through the server's answer.
        sql("CREATE TEMP TRIGGER refuse BEFORE INSERT ON main.entity WHEN NEW.id = '2' BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        addRow(1, "q1");
        assertTrue(AppSyncProcess.getInstance().syncData(activity, callback));
        TestBackend.await(() -> !results.isEmpty());

        assertEquals(List.of("failed"), results);
        // The configtable rows are rolled back, the config is not reloaded, the row to send is
        // kept, and the sync is no longer marked running.
        assertEquals("", query("SELECT key FROM configtable"));
        assertEquals("", AppConfig.getInstance().getStringValue("guicustomactionbartitle"));
        assertEquals("q1", query("SELECT key FROM magicdata"));
        assertFalse(AppConfig.getInstance().getBooleanValue("lastsyncdone"));
        assertFalse(AppSyncProcess.getInstance().isSyncDataRunning());

        // With the required free space set this high the sync is refused before it starts and a
        // dialog is shown; the callback is not called, so results still holds one entry.
        AppConfig.getInstance().setValue("minfreespacetosync", 1_000_000);
        assertFalse(AppSyncProcess.getInstance().syncData(activity, callback));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(1, results.size());
    }
}
