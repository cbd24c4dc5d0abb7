/*
 * Robolectric tests for the app's main activity. Each test runs against a TestBackend created
 * before it and stopped after it. The static helpers build on await, which pumps the main looper
 * in step with real time until a condition holds. On top of it, other helpers read the React view
 * in a container, wait for an event sent to a bundle's JavaScript, take the next started activity,
 * answer a dialog found by its text, or pick a developer option. Most tests prepare sign-in state,
 * stored files or config, launch the activity, then assert on the events, dialogs and started
 * activities that follow.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.gchat.GChat;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppGChat;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.eventbus.PushNotificationAdminResetDataEvent;
import com.belsaro.mdc.android.eventbus.PushNotificationOpenBundleEvent;
import com.belsaro.mdc.android.gui.view.MdcReactRootView;
import com.belsaro.mdc.android.modules.SyncModuleMdcReact;
import com.belsaro.mdc.android.support.notification.MdcNotificationManager;
import com.belsaro.mdc.android.sync.model.UserProfile;
import com.belsaro.android.materialdialogs.dialog.CustomDialog;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FrmMdcAppTest {

    private static final String MARIO = "mario.rossi@example.com";

    /**
     * Holds the backend for one test; tearDown stops it even in tests that already stopped it.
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

    /** Runs the main looper, its clock following real time, until the condition holds (30 s at most). */
    static void await(BooleanSupplier condition) {
        // Each pass sleeps 10 ms and idles the looper by 10 ms, so timers on the main looper fire
        // at about the pace of background work running on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** FrmMdcApp as Android starts it, from the launcher intent */
    static FrmMdcApp launch() {
        // setup() takes the activity through create, start and resume and returns without waiting
        // for anything that follows.
        return Robolectric.buildActivity(FrmMdcApp.class, TestBackend.launcher()).setup().get();
    }

    /** The React view shown in the container, null for none */
    static MdcReactRootView shown(FrmMdcApp app, int containerId) {
        ViewGroup container = app.findViewById(containerId);
        // Only the first child is read, and the cast expects a filled container to hold a React
        // root view there.
        return container.getChildCount() == 0 ? null : (MdcReactRootView) container.getChildAt(0);
    }

    /** Where the bundle's JavaScript gets its events */
    static ReactContext js(MdcReactRootView view) {
        // The events this context records are what awaitEvent matches.
        return view.getReactInstanceManager().getCurrentReactContext();
    }

    /** Waits for the event, as name=data (a start of it is enough) */
    static void awaitEvent(ReactContext js, String event) {
        // Events are matched on the start of their string form, so "DID_SHOW" matches any data and
        // "DID_SHOW={title=Main}" matches one value. An event emitted before the call also counts,
        // so the wait can pass at once.
        await(() -> js.getEmittedEvents().stream().anyMatch(e -> e.toString().startsWith(event)));
    }

    /** The activity the app started next (by its class name) */
    static String started(FrmMdcApp app) {
        // peek waits without taking the intent, and getNext then removes it, so the next call sees
        // the following start. The short class name is relative to the package, hence the leading
        // dot in ".gui.FrmSingIn".
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getShortClassName();
    }

    static String texts(View view) {
        // A TextView ends the walk down its branch, and each text ends in a newline, so whole
        // views compare as, for example, "main\n".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Waits for a dialog with the text, then clicks its button (android.R.id.button1 is OK/yes) */
    static void answer(String text, int buttonId) {
        // The dialog must be showing and hold the text, so a dismissed or unrelated dialog does
        // not end the wait.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        // Idling after the click runs what the button posted, such as the dismissal and its
        // follow-up action, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFreshStartSignsInAsGuestAndShowsTheMainBundleAndAGuestLogsOutWithoutConfirmation() {
        FrmMdcApp app = TestBackend.launchApp();
        MdcReactRootView main = shown(app, R.id.ll_react_native);
        ReactContext mainJs = js(main);
        assertEquals("main", main.getJSModuleName());
        // The main container holds the bundle named main, and that bundle's only text is "main".
        assertEquals("main\n", texts(main));
        assertTrue(AppLogin.getInstance().isGuest());
        assertEquals(4, AppConfig.getInstance().getIntValue("apilevel"));
        awaitEvent(mainJs, "DID_SHOW={title=Main}");
        // The launcher intent carries no chat parameters, so no chat conversation is launched or
        // refused.
        assertTrue(chat().stream().noneMatch(m -> m.endsWith("launched") || m.endsWith("refused")));

        // The toolbar's left button (no sidebar) and the back button go to the bundle in front.
        app.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        app.onBackPressed();
        // Both events are awaited after both calls because each reaches JavaScript asynchronously;
        // the back press arrives with null data.
        awaitEvent(mainJs, "LEFT_BUTTON_CLICK=0");
        awaitEvent(mainJs, "hardwareBackPress=null");

        // A guest gets no confirmation dialog, so the sign-in screen starts at once.
        app.logout();
        assertEquals(".gui.FrmSingIn", started(app));
        assertFalse(AppLogin.getInstance().isLogged());
    }

    @Test
    public void aSignedInUserGetsTheApiLevelSyncAndConfirmsTheLogout() {
        mBackend.signIn(MARIO, "Password1");
        assertEquals(0, AppConfig.getInstance().getIntValue("apilevel"));
        FrmMdcApp app = TestBackend.launchApp();
        // The api level goes from 0 before launch to 4 after it, which shows that the start-up
        // sync ran during launch.
        assertEquals(4, AppConfig.getInstance().getIntValue("apilevel"));
        assertFalse(AppLogin.getInstance().isGuest());
        await(() -> chat().contains("init for " + FrmMdcApp.class.getName()));
        assertTrue(chat().stream().noneMatch(m -> m.endsWith("launched") || m.endsWith("refused")));

        app.logout();
        // Answering with button2 keeps the session, as the next assertion shows; the second logout
        // is then confirmed with button1.
        answer(app.getString(R.string.msg_frm_mdc_app_logout_confirm), android.R.id.button2);
        assertTrue(AppLogin.getInstance().isLogged());
        app.logout();
        answer(app.getString(R.string.msg_frm_mdc_app_logout_confirm), android.R.id.button1);
        assertEquals(".gui.FrmSingIn", started(app));
        assertFalse(AppLogin.getInstance().isLogged());
        // A confirmed logout also empties the main React container.
        assertEquals(0, app.<ViewGroup>findViewById(R.id.ll_react_native).getChildCount());
    }

    @Test
    public void anEndedSessionAndADeletedUserGoBackToSignIn() throws Exception {
        mBackend.signIn(MARIO, "Password1");
        // The sleep lasts longer than the one-unit timeout set here, so the session has ended when
        // the activity starts.
        AppLogin.getInstance().setLoginSessionTimeout(1);
        Thread.sleep(1100);
        FrmMdcApp app = launch();
        answer(app.getString(R.string.msg_frm_mdc_app_session_expired_need_login), android.R.id.button1);
        assertEquals(".gui.FrmSingIn", started(app));

        mBackend.signIn(MARIO, "Password1");
        // Deleting the user on the server after sign-in makes the next start report a deleted user
        // instead of an ended session.
        mBackend.server.accounts().deleteUser(MARIO);
        app = launch();
        answer(app.getString(R.string.msg_frm_mdc_app_session_expired_user_deleted_need_login), android.R.id.button1);
        assertEquals(".gui.FrmSingIn", started(app));
        assertFalse(AppLogin.getInstance().isLogged());
    }

    @Test
    public void anAdminResetWipesTheDataAndLogsOut() throws Exception {
        mBackend.signIn(MARIO, "Password1");
        File kept = new File(App.getInstance().getFilesDir(), "kept.txt");
        assertTrue(kept.createNewFile());
        // The pending reset is stored before launch, as a push received while the app was away
        // would leave it, and the start consumes it.
        MdcNotificationManager.getInstance().writePendingNotificationResetData(new PushNotificationAdminResetDataEvent(true));
        FrmMdcApp app = launch();
        // No user and no activation are left: the activation screen opens.
        assertEquals(".gui.FrmActivation", started(app));
        // The extra file is gone, so the wipe covers the files directory, and the pending reset is
        // cleared so it does not run again.
        assertFalse(kept.exists());
        assertFalse(AppLogin.getInstance().isLogged());
        assertEquals(null, MdcNotificationManager.getInstance().getPendingNotificationResetData());
    }

    @Test
    public void anOutdatedBundleIsUpdatedAndTheAppRestarts() throws Exception {
        mBackend.signIn(MARIO, "Password1");
        TestBackend.launchApp();
        // Next start: the installed main bundle is of an older api level.
        File descriptor = new File(App.getInstance().getFilesDir(), "modules/main/descriptor.json");
        // Rewriting the installed descriptor with api level 3 and timestamp 0 makes the bundle
        // older than the server's level 4.
        FileUtils.write(descriptor, "{\"mdcx-api-level\":\"3\",\"timestamp\":0}", StandardCharsets.UTF_8);
        FrmMdcApp app = launch();
        answer(app.getString(R.string.msg_frm_mdc_app_update_bundle_restart), android.R.id.button1);
        // After the restart answer the descriptor holds level 4, written with a space after the
        // colon, and the check expects that exact form.
        assertTrue(FileUtils.readFileToString(descriptor, StandardCharsets.UTF_8).contains("\"mdcx-api-level\": \"4\""));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The update starts a new FrmMdcApp and finishes the current one.
        assertEquals(FrmMdcApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isFinishing());
    }

    @Test
    public void withoutTheServerTheStartUpSyncFailsAndTheAppCloses() {
        // Stopping the backend before launch makes the start-up sync fail.
        mBackend.stop();
        FrmMdcApp app = launch();
        // Confirming the sync error closes the app instead of retrying.
        answer(app.getString(R.string.msg_startup_err_sync), android.R.id.button1);
        assertTrue(app.isFinishing());
    }

    @Test
    public void theBundlesOfTheThreeAreasGetTheirEvents() throws Exception {
        // A server whose bundle list also names a sidebar and a bottom bar
        File data = new File(App.getInstance().getCacheDir(), "server");
        // The server data is copied into the cache directory, so the test can add bundles without
        // changing the stubs.
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        // The sidebar and the bottom bar reuse the main bundle's files under their own ids.
        for (String id : new String[]{"sidebar", "bottombar"}) FileUtils.copyDirectory(new File(data, "bundles/main"), new File(data, "bundles/" + id));
        // Port 0 lets the system pick a free port, and setting backendurl makes the app talk to
        // this server.
        BackendServer server = BackendServer.start(0, data);
        try {
            AppConfig.getInstance().setValue("backendurl", server.getBaseUrl());
            // The test expects the row with position 2 in the navigation container and the row
            // with position 3 in the app bar; the bottom bar's params list one button, b1.
            server.data().putRow("dev", "bundle", Map.of("bundleid", "sidebar", "androidfile", "sidebar.zip", "position", "2", "modified", "1"));
            server.data().putRow("dev", "bundle", Map.of("bundleid", "bottombar", "params", "{\"buttons\":[\"b1\"]}", "androidfile", "bottombar.zip", "position", "3", "modified", "1"));
            ActivityController<FrmMdcApp> controller = Robolectric.buildActivity(FrmMdcApp.class, TestBackend.launcher()).setup();
            FrmMdcApp app = controller.get();
            // The three containers fill asynchronously, so the test waits until all of them hold a
            // view.
            await(() -> shown(app, R.id.ll_nav_react_native) != null && shown(app, R.id.ll_main_app_bar) != null && shown(app, R.id.ll_react_native) != null);
            MdcReactRootView mainView = shown(app, R.id.ll_react_native);
            ReactContext main = js(mainView), side = js(shown(app, R.id.ll_nav_react_native)), bottom = js(shown(app, R.id.ll_main_app_bar));
            assertEquals("sidebar bottombar", shown(app, R.id.ll_nav_react_native).getJSModuleName() + " " + shown(app, R.id.ll_main_app_bar).getJSModuleName());
            assertEquals(View.VISIBLE, app.findViewById(R.id.ll_main_app_bar).getVisibility());

            // A push to open main with params and a button, kept while the app was away
            MdcNotificationManager.getInstance().writePendingNotificationOpenBundle(new PushNotificationOpenBundleEvent("main", "b1", "{\"a\":1}", false));
            // Pausing and resuming makes the activity read the pending open-bundle notification,
            // as it would on return from the background.
            controller.pause().resume();
            // The number in the JSON params reaches JavaScript as a double, hence a=1.0.
            awaitEvent(main, "NEW_PARAMS={a=1.0}");
            // The selected button id reaches both the sidebar and the bottom bar.
            awaitEvent(side, "BUTTON_ID_SELECT=b1");
            awaitEvent(bottom, "BUTTON_ID_SELECT=b1");

            // The sidebar opens and closes from the toolbar; another toolbar button is the bundle's
            app.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            // With a sidebar, the home item toggles it: the first press shows it and the second
            // asks it to hide. Any other id, here 7, goes to the main bundle as a right-button
            // click.
            app.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            app.onOptionsItemSelected(new RoboMenuItem(7));
            awaitEvent(side, "DID_SHOW");
            awaitEvent(side, "SHOULD_HIDE");
            awaitEvent(main, "RIGHT_BUTTON_CLICK=7");

            // A sync the main bundle asks for ends in all three
            PromiseImpl promise = new PromiseImpl();
            ((SyncModuleMdcReact) mainView.getMdcPackage().getMdcNativeModule("SyncModule")).sync(false, promise);
            // The sync is started through the main bundle's native module, and its end must reach
            // every bundle without rejecting the promise.
            awaitEvent(main, "SYNC_END");
            awaitEvent(side, "SYNC_END");
            awaitEvent(bottom, "SYNC_END");
            assertFalse(promise.isRejected());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }

    static ListView listIn(View view) {
        // The search is depth-first and returns the first ListView found, or null when the tree
        // has none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Picks the developer option shown with the text (the notification's tap opens the list) */
    static void devOption(ActivityController<FrmMdcApp> controller, Intent debugTap, String text) {
        // Delivering the saved tap intent as a new intent opens the developer list, as a tap on
        // the notification would.
        controller.newIntent(debugTap);
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter to read its text; a row matches only on its
            // whole text plus the newline.
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).equals(text + "\n")) {
                // performItemClick runs the list's listener for that row; a text that matches no
                // row fails with the text as the message.
                list.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void aDebugUserGetsTheDebugNotificationAndTheDeveloperOptions() throws Exception {
        mBackend.signIn(MARIO, "Password1");
        // Adding the debug group to the user's groups turns on the debug notification and the
        // developer options.
        AppLogin.getInstance().setUserParams(MARIO, new String[]{"users", "debug"}, new UserProfile.Permissions());
        // Posting notifications needs this permission on newer Android versions, so the test
        // grants it before launch.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<FrmMdcApp> controller = Robolectric.buildActivity(FrmMdcApp.class, TestBackend.launcher()).setup();
        FrmMdcApp app = controller.get();
        await(() -> shown(app, R.id.ll_react_native) != null);
        Notification debug = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7465);
        assertEquals("Mdc-x Debug", debug.extras.getString(Notification.EXTRA_TITLE));
        // This is the intent a tap on the notification would send, and devOption reuses it for
        // every option.
        Intent tap = shadowOf(debug.contentIntent).getSavedIntent();

        devOption(controller, tap, app.getString(R.string.item_frm_debug_notification_log));
        // The log option starts FrmLog; built from that intent, the screen shows its empty-state
        // view.
        FrmLog log = Robolectric.buildActivity(FrmLog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, log.findViewById(R.id.frm_log_empty).getVisibility());

        // Settings: main is set to load from a development server that does not answer.
        devOption(controller, tap, app.getString(R.string.item_frm_debug_settings));
        Intent settingsIntent = shadowOf(app).getNextStartedActivity();
        FrmDevSettings settings = Robolectric.buildActivity(FrmDevSettings.class, settingsIntent).setup().get();
        ViewGroup rows = settings.findViewById(R.id.frm_dev_settings_bundles);
        ((CheckBox) rows.getChildAt(0)).setChecked(true);
        ((EditText) rows.getChildAt(1)).setText("127.0.0.1:1");
        settings.findViewById(R.id.frm_dev_settings_save).performClick();
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("devsettingschanged", false));
        // The result is handed back to FrmMdcApp by hand, because these activities are built
        // separately and nothing delivers it between them.
        shadowOf(app).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // main then tries that address and reports it unreachable in a toast.
        await(() -> "React native metro server is unreachable".equals(ShadowToast.getTextOfLatestToast()));

        File resource = new File(AppResources.getResourcesFolderPath(), "r.txt");
        FileUtils.write(resource, "r", StandardCharsets.UTF_8);
        // Clearing resources removes the file the test put in the resources folder.
        devOption(controller, tap, app.getString(R.string.item_frm_debug_clear_resources));
        assertFalse(resource.exists());

        // The reload shows main again, now from its development server's place.
        await(() -> shown(app, R.id.ll_react_native) != null && shown(app, R.id.ll_react_native).isDevMode());
        ReactContext main = js(shown(app, R.id.ll_react_native));
        devOption(controller, tap, app.getString(R.string.item_frm_debug_sync));
        awaitEvent(main, "SYNC_END");

        // Clearing data asks for a restart, and after it is confirmed the user is signed out.
        devOption(controller, tap, app.getString(R.string.item_frm_debug_clear_data));
        answer(app.getString(R.string.msg_activation_dialog_restart_app_required), android.R.id.button1);
        assertFalse(AppLogin.getInstance().isLogged());

        controller.pause();
        // Pausing the activity removes the debug notification.
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7465));
    }

    @Test
    public void theAboutDialogAndTheActivationItOffers() {
        FrmMdcApp app = TestBackend.launchApp();
        app.about();
        // The about dialog is found by the version string formatted with these two values.
        answer(app.getString(R.string.lbl_about_version, "4.0.0", 10353L), android.R.id.button1);

        app.activation();
        Intent activation = shadowOf(app).getNextStartedActivity();
        assertEquals(FrmActivation.class.getName(), activation.getComponent().getClassName());
        // An OK result with the activated flag makes the app show the main bundle again.
        shadowOf(app).receiveResult(activation, Activity.RESULT_OK, new Intent().putExtra("ACTIVATION_RETURN_STATUS_ACTIVATED", true));
        await(() -> shown(app, R.id.ll_react_native) != null);
        app.activation();
        // A canceled activation closes the app.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(app.isFinishing());
    }

    @Test
    public void theIntegratedBarcodeReadersStartWhenTheConfigTurnsThemOn() throws Exception {
        try (ServerSocket reader = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // If the app never connects, the 15 s timeout makes accept fail instead of hanging the
            // test.
            reader.setSoTimeout(15000);
            AppConfig.getInstance().setValue("barcodeip", "127.0.0.1:" + reader.getLocalPort());
            AppConfig.getInstance().setValue("barcodeintent", "{\"action\":\"test.SCAN\",\"extra\":\"code\"}");
            TestBackend.launchApp();
            // An accepted connection shows that the network reader started, and the registered
            // receiver for test.SCAN shows that the intent reader started.
            reader.accept().close();
            assertTrue(shadowOf(App.getInstance()).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction("test.SCAN")));
        }
    }

    /** What the GChat stand-in logged: its inits, and each launch, launched or refused */
    static List<String> chat() {
        // Returns the messages logged under the GChat tag, in the order they were logged.
        return ShadowLog.getLogsForTag("GChat").stream().map(l -> l.msg).toList();
    }

    @Test
    public void aChatIntentOpensItsConversationAtStartAndWhenItComesAgain() {
        mBackend.signIn(MARIO, "Password1");
        // Logging out of chat first makes the test start without an initialised chat, and the
        // finally block does the same afterwards.
        AppGChat.getInstance().logout(App.getInstance());
        try {
            // The app initialises the chat at each resume: a chat intent that reaches it opens its conversation
            ActivityController<FrmMdcApp> controller = Robolectric.buildActivity(FrmMdcApp.class, TestBackend.launcher()).setup();
            await(() -> chat().contains("init for " + FrmMdcApp.class.getName()));
            // A chat intent that reaches the running activity opens the conversation with anna.
            controller.newIntent(new Intent(controller.get(), FrmMdcApp.class).putExtra(GChat.EXTRA_MESSAGE_PARAMS, "anna"));
            // Started by a chat intent, the app opens its conversation once it has initialised the chat
            AppGChat.getInstance().logout(App.getInstance());
            // After the chat logout, the launch carrying luigi is refused first and launched once
            // the chat has initialised.
            Robolectric.buildActivity(FrmMdcApp.class, TestBackend.launcher().putExtra(GChat.EXTRA_MESSAGE_PARAMS, "luigi")).setup();
            await(() -> chat().contains("messenger luigi launched"));
            // The order shows exactly one refusal for luigi, and it comes before his launch.
            assertEquals(List.of("messenger anna launched", "messenger luigi refused", "messenger luigi launched"),
                    chat().stream().filter(m -> m.startsWith("messenger")).toList());
        } finally {
            AppGChat.getInstance().logout(App.getInstance());
        }
    }
}
