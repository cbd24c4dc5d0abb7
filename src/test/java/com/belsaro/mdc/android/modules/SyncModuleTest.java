package com.belsaro.mdc.android.modules;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.js;
import static com.belsaro.mdc.android.app.TestBackend.launchApp;
import static com.belsaro.mdc.android.app.TestBackend.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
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

    private static final String MARIO = "mario.rossi@example.com";

    private TestBackend mBackend;
    private FrmMdcApp mApp;

    @Before
    public void setUp() throws Exception {
        mBackend = new TestBackend().signIn(MARIO, "Password1");
        mApp = launchApp(R.id.ll_react_native);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** Calls the main bundle's SyncModule as the bridge does and waits for the promise */
    private PromiseImpl call(BiConsumer<SyncModuleMdcReact, PromiseImpl> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(module(mApp, R.id.ll_react_native, "SyncModule"), promise);
        await(promise::isSettled);
        return promise;
    }

    private static Object value(PromiseImpl promise) {
        Object value = promise.getValue();
        return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
                : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
    }

    private static Map<String, Object> end(String tag, boolean syncAllData, boolean dialog, boolean success) {
        return Map.of("tag", tag, "syncAllData", syncAllData, "showWaitingDialog", dialog, "success", success);
    }

    /** Waits for the bundle's SYNC_END with this payload */
    private static void awaitSyncEnd(ReactContext js, Map<String, Object> payload) {
        await(() -> js.getEmittedEvents().stream().anyMatch(e -> e.getName().equals("SYNC_END")
                && ((ReadableMap) e.getData()).toHashMap().equals(payload)));
    }

    @Test
    public void syncsResolveEndInTheMainBundleAndRefuseASecondSyncMeanwhile() {
        ReactContext main = js(mApp, R.id.ll_react_native);
        SyncModuleMdcReact sync = module(mApp, R.id.ll_react_native, "SyncModule");
        PromiseImpl first = new PromiseImpl(), second = new PromiseImpl();
        sync.sync(false, first);
        sync.sync(false, second);
        assertEquals("SYNC_ERROR_IN_PROGRESS", second.getCode());
        await(first::isSettled);
        assertEquals(end("", false, false, true), value(first));
        // The event carries whether all data went out (the sync's isSentAllData), then the data changed: the bundle reloads
        awaitSyncEnd(main, end("", true, false, true));

        assertEquals(end("", true, true, true), value(call((m, p) -> m.syncAllData(true, p))));
        WritableNativeMap options = new WritableNativeMap();
        options.putString("tag", "orders");
        options.putBoolean("syncAllData", true);
        assertEquals(end("orders", true, false, true), value(call((m, p) -> m.syncWithOptions(options, p))));

        double lastSyncDone = (Double) ((Map<?, ?>) value(call(SyncModuleMdcReact::getInfo))).get("lastSyncDone");
        assertEquals(AppConfig.getInstance().getLongValue("lastsyncdatedone"), (long) lastSyncDone);
        assertTrue(System.currentTimeMillis() - lastSyncDone < 60000);
    }

    @Test
    public void aSyncIsRejectedWithoutNetworkAndWhenTheServerRefusesIt() {
        mBackend.server.accounts().deleteUser(MARIO);
        ReactContext main = js(mApp, R.id.ll_react_native);
        PromiseImpl refused = call((m, p) -> m.syncAllData(false, p));
        assertEquals("SYNC_ERROR", refused.getCode());
        assertEquals(end("", true, false, false), value(refused));
        awaitSyncEnd(main, end("", true, false, false));

        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NETWORK_UNAVAILABLE", call((m, p) -> m.sync(false, p)).getCode());
    }

    @Test
    public void dataGroupsAreEditedCommittedAndSentWithTheNextSync() {
        int group = ((Number) call(SyncModuleMdcReact::createDataGroup).getValue()).intValue();
        assertNull(call((m, p) -> m.getDataGroup(group, p)).getValue());
        call((m, p) -> m.upsertDataGroupRow(group, " order ", "k1", "first", null, null, null, p));
        call((m, p) -> m.upsertDataGroupRow(group, "order", "k1", "{\"qty\":2}", null, null, null, p));
        call((m, p) -> m.upsertDataGroupRow(group, "order", "k2", "second", null, null, null, p));
        assertEquals(Map.of("dataGroupId", (double) group, "status", 0.0), value(call((m, p) -> m.getDataGroup(group, p))));
        assertEquals(List.of(Map.of("category", "order", "key", "k1", "data", "{\"qty\":2}"), Map.of("category", "order", "key", "k2", "data", "second")),
                value(call((m, p) -> m.getDataGroupRowList(group, p))));
        assertEquals(Map.of("category", "order", "key", "k2", "data", "second"), value(call((m, p) -> m.getDataGroupRow(group, "order", " k2", p))));
        call((m, p) -> m.deleteDataGroupRow(group, "order", "k2", p));
        assertEquals("DATA_NOT_FOUND", call((m, p) -> m.getDataGroupRow(group, "order", "k2", p)).getCode());

        int other = ((Number) call(SyncModuleMdcReact::createDataGroup).getValue()).intValue();
        assertTrue(other > group);
        call((m, p) -> m.upsertDataGroupRow(other, "note", "n", "x", null, null, null, p));
        assertEquals(2, ((List<?>) value(call((m, p) -> m.getDataGroupList(0, p)))).size());
        call((m, p) -> m.deleteDataGroup(other, p));
        assertEquals("DATA_GROUP_NOT_FOUND", call((m, p) -> m.deleteDataGroup(other, p)).getCode());
        assertEquals(List.of(Map.of("dataGroupId", (double) group, "status", 0.0)), value(call((m, p) -> m.getDataGroupList(0, p))));

        call((m, p) -> m.commitDataGroup(group, p));
        assertEquals("DATA_GROUP_COMMITTED", call((m, p) -> m.upsertDataGroupRow(group, "order", "k3", "late", null, null, null, p)).getCode());
        assertTrue(mBackend.server.data().received("dev", "magicdata").isEmpty());
        assertTrue(((Map<?, ?>) value(call((m, p) -> m.sync(false, p)))).get("success").equals(true));
        List<Map<String, String>> received = mBackend.server.data().received("dev", "magicdata");
        assertEquals(1, received.size());
        assertEquals(List.of("main", String.valueOf(group), "order", "k1", "{\"qty\":2}"), List.of(received.get(0).get("bundleid"),
                received.get(0).get("groupid"), received.get(0).get("category"), received.get(0).get("key"), received.get(0).get("data")));
        // Sent rows are gone from the device
        assertTrue(((List<?>) value(call((m, p) -> m.getDataGroupList(0, p)))).isEmpty());
    }
}
