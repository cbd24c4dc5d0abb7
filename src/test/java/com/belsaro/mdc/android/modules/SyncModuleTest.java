/*
 * Checks the sync module as the main bundle calls it, with a user signed in on the test backend
 * before each test. The first test runs syncs through the three entry points and checks the
 * answers and the SYNC_END events emitted to JavaScript, each a map of tag, syncAllData,
 * showWaitingDialog and success. The second covers a refused sync and a missing network. The third
 * edits data groups, commits one and sees its rows reach the server with the next sync. call
 * fetches the module anew each time and returns the promise's answer, which is the code when the
 * promise is rejected.
 */
package com.belsaro.mdc.android.modules;

import static com.belsaro.mdc.android.app.TestBackend.answer;
import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.java;
import static com.belsaro.mdc.android.app.TestBackend.js;
import static com.belsaro.mdc.android.app.TestBackend.launchApp;
import static com.belsaro.mdc.android.app.TestBackend.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class SyncModuleTest {

    private TestBackend mBackend;
    private FrmMdcApp mApp;

    @Before
    public void setUp() throws Exception {
        mBackend = new TestBackend().signIn("mario.rossi@example.com", "Password1");
        mApp = launchApp();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The main bundle's SyncModule called as the bridge does: the promise's answer */
    private Object call(BiConsumer<SyncModuleMdcReact, PromiseImpl> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(module(mApp, R.id.ll_react_native, "SyncModule"), promise);
        return answer(promise);
    }

    /**
     * Builds the shape that both the answers and the SYNC_END events take.
     */
    private static Map<String, Object> end(String tag, boolean syncAllData, boolean dialog, boolean success) {
        return Map.of("tag", tag, "syncAllData", syncAllData, "showWaitingDialog", dialog, "success", success);
    }

    private static void awaitSyncEnd(ReactContext js, Map<String, Object> payload) {
        // java turns the event's bridge data into Java maps for the comparison; this waits until
        // one matching event appears.
        await(() -> js.getEmittedEvents().stream().anyMatch(e -> e.getName().equals("SYNC_END") && java(e.getData()).equals(payload)));
    }

    @Test
    public void syncsResolveEndInTheMainBundleAndRefuseASecondSyncMeanwhile() {
        ReactContext main = js(mApp, R.id.ll_react_native);
        SyncModuleMdcReact sync = module(mApp, R.id.ll_react_native, "SyncModule");
        PromiseImpl first = new PromiseImpl(), second = new PromiseImpl();
        sync.sync(false, first);
        sync.sync(false, second);
        // The second call is refused at once while the first still runs, so its code is read
        // without waiting.
        assertEquals("SYNC_ERROR_IN_PROGRESS", second.getCode());
        // The first sync answers with syncAllData false, as asked, and success true.
        assertEquals(end("", false, false, true), answer(first));
        // syncAllData here is whether all data went out
        awaitSyncEnd(main, end("", true, false, true));

        // Called with true, syncAllData answers with showWaitingDialog true.
        assertEquals(end("", true, true, true), call((m, p) -> m.syncAllData(true, p)));
        WritableNativeMap options = new WritableNativeMap();
        options.putString("tag", "orders");
        options.putBoolean("syncAllData", true);
        // The tag from the options comes back in the answer.
        assertEquals(end("orders", true, false, true), call((m, p) -> m.syncWithOptions(options, p)));

        double lastSyncDone = (Double) ((Map<?, ?>) call(SyncModuleMdcReact::getInfo)).get("lastSyncDone");
        // lastSyncDone is epoch milliseconds as a double, within a minute of now.
        assertTrue(System.currentTimeMillis() - lastSyncDone < 60000);
    }

    @Test
    public void aSyncIsRejectedWhenTheServerRefusesItAndWithoutNetwork() {
        // With the user deleted on the server, the sync is refused.
        mBackend.server.accounts().deleteUser("mario.rossi@example.com");
        ReactContext main = js(mApp, R.id.ll_react_native);
        PromiseImpl refused = new PromiseImpl();
        SyncModuleMdcReact sync = module(mApp, R.id.ll_react_native, "SyncModule");
        sync.syncAllData(false, refused);
        assertEquals("SYNC_ERROR", answer(refused));
        // The rejected promise still carries the end payload, with success false.
        assertEquals(end("", true, false, false), java(refused.getValue()));
        awaitSyncEnd(main, end("", true, false, false));

        // With no active network, the sync is rejected with NETWORK_UNAVAILABLE.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("NETWORK_UNAVAILABLE", call((m, p) -> m.sync(false, p)));
    }

    @Test
    public void dataGroupsAreEditedCommittedAndSentWithTheNextSync() {
        int group = (Integer) call(SyncModuleMdcReact::createDataGroup);
        // A fresh group with no rows answers null.
        assertNull(call((m, p) -> m.getDataGroup(group, p)));
        // The spaces around the category are trimmed.
        assertEquals(Map.of("category", "order", "key", "k1", "data", "first"), call((m, p) -> m.upsertDataGroupRow(group, " order ", "k1", "first", null, null, null, p)));
        // The same category and key replace the row's data rather than adding a row.
        call((m, p) -> m.upsertDataGroupRow(group, "order", "k1", "{\"qty\":2}", null, null, null, p));
        call((m, p) -> m.upsertDataGroupRow(group, "order", "k2", "second", null, null, null, p));
        Map<String, Double> open = Map.of("dataGroupId", (double) group, "status", 0.0);
        assertEquals(open, call((m, p) -> m.getDataGroup(group, p)));
        Map<String, String> k1 = Map.of("category", "order", "key", "k1", "data", "{\"qty\":2}"), k2 = Map.of("category", "order", "key", "k2", "data", "second");
        assertEquals(List.of(k1, k2), call((m, p) -> m.getDataGroupRowList(group, p)));
        // The key is trimmed too, so " k2" finds k2.
        assertEquals(k2, call((m, p) -> m.getDataGroupRow(group, "order", " k2", p)));
        call((m, p) -> m.deleteDataGroupRow(group, "order", "k2", p));
        assertEquals("DATA_NOT_FOUND", call((m, p) -> m.getDataGroupRow(group, "order", "k2", p)));

        int other = (Integer) call(SyncModuleMdcReact::createDataGroup);
        call((m, p) -> m.upsertDataGroupRow(other, "note", "n", "x", null, null, null, p));
        // getDataGroupList(0) lists both groups.
        assertEquals(2, ((List<?>) call((m, p) -> m.getDataGroupList(0, p))).size());
        call((m, p) -> m.deleteDataGroup(other, p));
        // A second delete of the same group gives DATA_GROUP_NOT_FOUND.
        assertEquals("DATA_GROUP_NOT_FOUND", call((m, p) -> m.deleteDataGroup(other, p)));
        assertEquals(List.of(open), call((m, p) -> m.getDataGroupList(0, p)));

        call((m, p) -> m.commitDataGroup(group, p));
        // A committed group takes no more rows.
        assertEquals("DATA_GROUP_COMMITTED", call((m, p) -> m.upsertDataGroupRow(group, "order", "k3", "late", null, null, null, p)));
        assertEquals(true, ((Map<?, ?>) call((m, p) -> m.sync(false, p))).get("success"));
        List<Map<String, String>> received = mBackend.server.data().received("dev", "magicdata");
        // Only k1 arrives: k2 was deleted and k3 was refused.
        assertEquals(1, received.size());
        assertTrue(received.get(0).entrySet().containsAll(Map.of("bundleid", "main", "groupid", String.valueOf(group),
                "category", "order", "key", "k1", "data", "{\"qty\":2}").entrySet()));
        // Sent rows are gone from the device
        assertEquals(List.of(), call((m, p) -> m.getDataGroupList(0, p)));
    }
}
