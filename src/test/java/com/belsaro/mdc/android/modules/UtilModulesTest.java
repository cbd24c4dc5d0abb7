/*
 * Robolectric tests drive the React Native bridge modules of the launched app screen directly.
 * Each test fetches a module by container view id and registry name through TestBackend.module,
 * calls its methods, and checks promise results (read with TestBackend.answer), started
 * activities, dialogs and the events emitted to the bundle's JavaScript. A fresh TestBackend is
 * created before each test and stopped after it. The constants test replaces that backend mid-test
 * with one seeded from a copied server directory, so tearDown stops whichever instance is current.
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

import android.os.Looper;
import android.provider.Settings;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDevSettings;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.sync.model.UserProfile;
import com.facebook.react.bridge.PromiseImpl;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import backend.DataStore;

@RunWith(RobolectricTestRunner.class)
public class UtilModulesTest {

    /**
     * The backend for the current test; a test may reassign it to restart with other data, which
     * is why tearDown reads this field rather than a local.
     */
    private TestBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = new TestBackend();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * Reads the constants of the bundle hosted in the given container: the module is looked up per
     * container, so the main view, the navigation drawer and the app bar each get their own
     * values, such as ASSETS_ROOT_PATH.
     */
    private static Map<String, Object> constants(FrmMdcApp app, int containerId) {
        ConstantsModuleMdcReact constants = module(app, containerId, "ConstantModule");
        return constants.getConstants();
    }

    @Test
    public void utilModuleGivesUuidsSetsTheBrightnessOpensLocationSettingsAndExits() {
        FrmMdcApp app = launchApp();
        UtilModuleMdcReact util = module(app, R.id.ll_react_native, "UtilModule");
        // The id must parse as a UUID of version 4; a malformed string makes UUID.fromString throw
        // instead of returning.
        assertEquals(4, UUID.fromString(util.getUUID()).version());

        PromiseImpl before = new PromiseImpl(), after = new PromiseImpl(), settings = new PromiseImpl();
        util.getBrightnessLevel(before);
        util.setBrightnessLevel(0.25f);
        // The new brightness is only read back after the main looper runs the work the setter
        // posted; without idling, the second read would still give -1.
        shadowOf(Looper.getMainLooper()).idle();
        util.getBrightnessLevel(after);
        // -1 is the reading before any level was set, and the 0.25 set afterwards comes back
        // unchanged.
        assertEquals(List.of(-1f, 0.25f), List.of(answer(before), answer(after)));

        util.openLocationSettings(settings);
        // The promise resolves with null; the user is told through a dialog and sent on to the
        // system location settings.
        assertNull(answer(settings));
        assertEquals(app.getString(R.string.msg_app_location_device_location_off), TestBackend.dialog(true));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        util.exitApp();
        assertTrue(app.isFinishing());
    }

    @Test
    public void constantsOfTheMainSidebarAndBottomBarBundles() throws Exception {
        // A server with sidebar and bottom-bar bundles, a client constant and a colour
        File data = new File(App.getInstance().getCacheDir(), "server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        // The sidebar and bottom-bar bundles reuse the main bundle's files under their own ids.
        for (String id : new String[]{"sidebar", "bottombar"}) FileUtils.copyDirectory(new File(data, "bundles/main"), new File(data, "bundles/" + id));
        // The backend made in setUp is stopped before a new one is started over the copied
        // directory.
        mBackend.stop();
        mBackend = new TestBackend(data);
        DataStore server = mBackend.server.data();
        // A position orders the bundles, and modified 1 marks each row as changed, as
        // AExtDAOBundleTest shows for the bundle table.
        server.putRow("dev", "bundle", Map.of("bundleid", "sidebar", "androidfile", "sidebar.zip", "position", "2", "modified", "1"));
        server.putRow("dev", "bundle", Map.of("bundleid", "bottombar", "params", "{}", "androidfile", "bottombar.zip", "position", "3", "modified", "1"));
        // The test expects the CLIENT_CONSTANT_ prefix to be dropped, giving the key
        // SUPPORT_PHONE, and guicustomaccentcolor to become COLORS.accent while primary stays
        // #1565C0.
        server.putRow("dev", "configtable", Map.of("key", "CLIENT_CONSTANT_SUPPORT_PHONE", "value", "+39 02 1234"));
        server.putRow("dev", "configtable", Map.of("key", "guicustomaccentcolor", "value", "#336699"));
        FrmMdcApp app = launchApp();

        String modules = "file://" + new File(app.getFilesDir(), "modules").getAbsolutePath() + "/";
        Map<String, Object> paths = Map.of("main", modules + "main/assets/", "sidebar", modules + "sidebar/assets/", "bottombar", modules + "bottombar/assets/");
        String[] bundles = {"main", "sidebar", "bottombar"};
        int[] areas = {R.id.ll_react_native, R.id.ll_nav_react_native, R.id.ll_main_app_bar};
        // bundles and areas line up by index: 0 is the main view, 1 the navigation drawer, 2 the
        // app bar.
        for (int i = 0; i < 3; i++) {
            Map<String, Object> constants = constants(app, areas[i]);
            // containsAll on the entry sets lets the constants carry more keys than the ones
            // listed; on failure the message prints the whole map.
            assertTrue(constants.toString(), constants.entrySet().containsAll(Map.of("SUPPORT_PHONE", "+39 02 1234", "INIT_LANG", "en",
                    "COLORS", Map.of("primary", "#1565C0", "accent", "#336699"), "SIDEBAR_ENABLED", true, "BOTTOMBAR_ENABLED", true,
                    "TEMPORARY_PATH", app.getCacheDir().getAbsolutePath(), "MODULE_VERSION", "4", "API_LEVEL", "4", "ASSETS_ROOT_PATH", paths.get(bundles[i])).entrySet()));
            // Only the sidebar and bottom-bar bundles get the map of every bundle's asset root;
            // the main bundle has none. The bridge value is turned into a plain Java map by
            // TestBackend.java before the comparison.
            assertEquals(i == 0 ? null : paths, java(constants.get("BUNDLE_ASSETS_ROOT_PATHS")));
        }
    }

    @Test
    public void inDevModeTheAssetsComeFromTheDevelopmentServer() throws Exception {
        mBackend.signIn("mario.rossi@example.com", "Password1");
        // The user is given the users and debug groups along with the sign-in.
        AppLogin.getInstance().setUserParams("mario.rossi@example.com", new String[]{"users", "debug"}, new UserProfile.Permissions());
        // The bundle's development server (Metro)
        TestBackend.FakeServer metro = new TestBackend.FakeServer();
        // Several replies are queued so that each repeated status check finds the server running.
        for (int i = 0; i < 5; i++) metro.reply(200, "packager-status:running".getBytes(StandardCharsets.UTF_8));
        try {
            String host = metro.url().substring("http://".length());
            // Dev mode for the main bundle is switched on before launch, so the screen starts
            // against this server.
            AppDevSettings.getInstance().put("main", true, host);
            FrmMdcApp app = launchApp();
            assertTrue(TestBackend.shown(app, R.id.ll_react_native).isDevMode());
            assertEquals("http://" + host + "/assets/", constants(app, R.id.ll_react_native).get("ASSETS_ROOT_PATH"));
        } finally {
            // Stopped in finally so a failing assertion does not leave the server running.
            metro.stop();
        }
    }

    @Test
    public void everyModuleHasTheBaseListenersApiLevelEventsAndHelpers() {
        FrmMdcApp app = launchApp();
        CryptoModuleMdcReact crypto = module(app, R.id.ll_react_native, "CryptoModule");
        // The crypto module's only constant is the bridge API level, given as the integer 4.
        assertEquals(Map.of("NATIVE_MODULE_API_LEVEL", 4), crypto.getConstants());
        // addListener and removeListeners are called only to show that they exist and do not
        // throw.
        crypto.addListener("CHANGED");
        crypto.removeListeners(1);

        // Events reach the bundle's JavaScript (with a map: SYNC_END)
        crypto.sendEvent("NONE");
        crypto.sendEvent("NUMBER", 7);
        crypto.sendEvent("TEXT", "t");
        crypto.sendEvent("UI", "u", true);
        // Events are emitted asynchronously, so the test waits for all five: the four sent here
        // plus the one the note above names.
        await(() -> js(app, R.id.ll_react_native).getEmittedEvents().size() == 5);
        List<String> events = js(app, R.id.ll_react_native).getEmittedEvents().stream().map(Object::toString).collect(Collectors.toList());
        // Each event prints as name=value. An event without a value ends in =, and the boolean
        // third argument of the UI call does not appear in the text.
        assertTrue(events.containsAll(List.of("NONE=", "NUMBER=7", "TEXT=t", "UI=u")));

        PromiseImpl json = new PromiseImpl(), refused = new PromiseImpl();
        crypto.stringifyAndReturn(Map.of("a", 1), json);
        // A plain Object cannot be turned into JSON, so answer() gives the STRINGIFY_ERROR code
        // for that promise.
        crypto.stringifyAndReturn(new Object(), refused);
        assertEquals(List.of("{\"a\":1}", "STRINGIFY_ERROR"), List.of(answer(json), answer(refused)));
        // uriToId and idToUri are checked as exact inverses on a URI whose path contains a space.
        assertEquals("ZmlsZTovLy9kYXRhL2EgYi50eHQ=", crypto.uriToId("file:///data/a b.txt"));
        assertEquals("file:///data/a b.txt", crypto.idToUri("ZmlsZTovLy9kYXRhL2EgYi50eHQ="));
    }
}
