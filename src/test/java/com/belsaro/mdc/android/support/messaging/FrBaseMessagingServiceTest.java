/*
 * Robolectric tests feed pushes to FrBaseMessagingService in the shape the host delivers them,
 * then check what follows. The cases cover token registration, MDCX operations acted on at once or
 * kept pending until the app screen resumes, entity data changes, administrator commands with
 * their wake lock and notifications, and topic and chat routing. setUp starts the service after
 * clearing EventBus's default instance and then a fresh TestBackend; tearDown destroys both.
 * Helpers launch FrmMdcApp, wait for its React root view, and read the emitted JavaScript events
 * and entity rows, advancing the main looper while they wait.
 */
package com.belsaro.mdc.android.support.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.eventbus.MessageTopicEvent;
import com.belsaro.mdc.android.gui.FrmAdminAccess;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.view.MdcReactRootView;
import com.belsaro.mdc.android.support.notification.MdcNotificationManager;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FrBaseMessagingServiceTest {

    static final String MARIO = "mario.rossi@example.com";

    TestBackend mBackend;
    FrBaseMessagingService mService;

    /** Runs the main looper, its clock moving on, until the condition holds (15 s at most). */
    static void await(BooleanSupplier condition) {
        // The deadline is wall time, while the looper clock advances 10 ms per round, so
        // conditions tied to delayed main-thread work are reached in far less real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each round, so one that already holds returns at
            // once without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Lets other threads make progress between rounds.
            Thread.yield();
        }
    }

    /** Clears what outlives Robolectric's App: EventBus' bus with the screens earlier tests left resumed. */
    public static FrBaseMessagingService startService() throws ReflectiveOperationException {
        // The default bus is a static field. Setting it to null by reflection drops the
        // subscribers earlier tests registered in the same JVM, and the next EventBus.getDefault
        // builds a new bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        return Robolectric.setupService(FrBaseMessagingService.class);
    }

    /** A push as the host hands it to the app's service: the sender, then data keys and values. */
    public static void push(FrBaseMessagingService service, String from, String... data) {
        Bundle extras = new Bundle();
        extras.putString("from", from);
        extras.putString("google.message_id", "0:" + System.nanoTime());
        // The data is read in key/value pairs, all as strings.
        for (int i = 0; i < data.length; i += 2) {
            extras.putString(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(extras));
        // Work the service posts to the main thread runs before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void mdcx(String op, String params) {
        // Builds an MDCX push: a banner with an empty title and the operation name as body, plus
        // the operation with its params inserted unquoted, so params must already be JSON.
        push(mService, "1234", "mdcx", "{\"banner\":{\"title\":\"\",\"body\":\"" + op + "\"},\"op\":{\"name\":\"" + op + "\",\"params\":" + params + "}}");
    }

    static Notification notification(int id) {
        // Reads a posted notification by its id from the shadow notification manager.
        return shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Before
    public void setUp() throws Exception {
        mService = startService();
        mBackend = new TestBackend();
    }

    @After
    public void tearDown() {
        mService.onDestroy();
        mBackend.stop();
    }

    @Test
    public void aNewTokenIsKeptAndRegisteredAgainForTheSignedInUser() {
        // A signed-in user is needed for the token to be registered on the server under that
        // account.
        mBackend.signIn(MARIO, "Password1");
        // The host's part: Firebase has a new token (the stand-in keeps it in its preferences) and tells the app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
                .edit().putString("token", "new-token").commit();
        mService.onNewToken("new-token");
        // The token is kept locally under cmregisterid at once, but the server registration is
        // asynchronous, hence the wait.
        assertEquals("new-token", AppConfig.getInstance().getStringValue("cmregisterid"));
        await(() -> mBackend.server.data().pushIds(MARIO).containsValue("new-token"));
    }

    static FrmMdcApp shown(ActivityController<FrmMdcApp> controller) {
        ViewGroup main = controller.get().findViewById(R.id.ll_react_native);
        // The React root view is added to the container asynchronously; the screen counts as shown
        // once the container has a child.
        await(() -> main.getChildCount() > 0);
        return controller.get();
    }

    static String events(FrmMdcApp app) {
        // The bundle's root view is the container's first child, or null when none has been added
        // yet.
        MdcReactRootView main = (MdcReactRootView) ((ViewGroup) app.findViewById(R.id.ll_react_native)).getChildAt(0);
        // A bundle view being reloaded has no React context yet
        ReactContext js = main == null ? null : main.getReactInstanceManager().getCurrentReactContext();
        // Gives empty text when there is no context, so awaitEvent keeps waiting instead of
        // failing.
        return js == null ? "" : js.getEmittedEvents().toString();
    }

    static void awaitEvent(FrmMdcApp app, String event) {
        await(() -> events(app).contains(event));
    }

    static ActivityController<FrmMdcApp> launch() {
        // Builds FrmMdcApp with TestBackend's launcher intent and takes it through create, start
        // and resume.
        return Robolectric.buildActivity(FrmMdcApp.class, TestBackend.launcher()).setup();
    }

    static String dialog() {
        // Waits until the latest dialog is showing, then returns its message text.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mdcxPushesWhileTheAppIsAwayAreKeptAndActedOnAtItsNextResume() {
        ActivityController<FrmMdcApp> controller = launch();
        FrmMdcApp app = shown(controller);
        // DID_SHOW marks the bundle as displayed, so pushes sent after it find the screen ready.
        awaitEvent(app, "DID_SHOW");
        // While paused the screen is away, so the push is stored as pending instead of being acted
        // on.
        controller.pause();
        mdcx("APP.OPEN_BUNDLE", "{\"bundleId\":\"main\",\"params\":{\"a\":1}}");
        MdcNotificationManager notifications = MdcNotificationManager.getInstance();
        assertEquals("main", notifications.getPendingNotificationOpenBundle().getBundleId());
        controller.resume();
        // On resume the pending open reaches the bundle as NEW_PARAMS; numbers arrive as doubles,
        // 1 as 1.0.
        awaitEvent(app, "NEW_PARAMS={a=1.0}");
        assertNull(notifications.getPendingNotificationOpenBundle());

        // A sync apart: the reload at a sync's end drops a bundle opened with its params meanwhile
        controller.pause();
        // The row exists only on the server, so its arrival locally shows that the sync ran.
        mBackend.server.data().putRow("dev", "entity", Map.of("entity", "shop", "id", "9", "data", "{}"));
        mdcx("APP.SYNC", "{}");
        // The banner without a title gets the default one.
        Notification banner = notification(85764);
        // The title falls back to the app's default string, and the body is the operation name
        // that mdcx puts there.
        assertEquals(app.getString(R.string.app_default_notification_title), String.valueOf(banner.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("APP.SYNC", String.valueOf(banner.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Params without a send-all setting leave the pending sync with isSendAll false.
        assertFalse(notifications.getPendingNotificationSync().isSendAll());
        controller.resume();
        await(() -> rows().contains("shop/9"));
        // The pending sync is cleared once it has run.
        assertNull(notifications.getPendingNotificationSync());

        controller.pause();
        mdcx("APP.SYNC_OPEN_BUNDLE", "{\"bundleId\":\"main\",\"params\":{\"b\":2}}");
        // The pending sync-and-open keeps its params as JSON text, with 2 read as 2.0.
        assertEquals("{\"b\":2.0}", notifications.getPendingNotificationSyncOpenBundle().getBundleParams());
        controller.resume();
        awaitEvent(app, "NEW_PARAMS={b=2.0}");
        assertNull(notifications.getPendingNotificationSyncOpenBundle());

        controller.pause();
        mdcx("APP.LOGOUT", "{}");
        controller.resume();
        // A logout that is pending at resume shows the session-expired dialog.
        assertEquals(app.getString(R.string.msg_frm_mdc_app_session_expired_need_login), dialog());
        assertNull(notifications.getPendingNotificationLogout());
    }

    @Test
    public void mdcxPushesActAtOnceWhileTheAppIsInFront() {
        FrmMdcApp app = shown(launch());
        awaitEvent(app, "DID_SHOW");
        mdcx("APP.OPEN_BUNDLE", "{\"bundleId\":\"main\",\"params\":{\"a\":1}}");
        awaitEvent(app, "NEW_PARAMS={a=1.0}");
        mBackend.server.data().putRow("dev", "entity", Map.of("entity", "shop", "id", "9", "data", "{}"));
        // blocking false is accepted, and the row still arrives.
        mdcx("APP.SYNC", "{\"blocking\":false}");
        await(() -> rows().contains("shop/9"));
        mBackend.server.data().putRow("dev", "entity", Map.of("entity", "shop", "id", "8", "data", "{}"));
        // A second row, id 8, tells this sync apart from the first one.
        mdcx("APP.SYNC_OPEN_BUNDLE", "{\"bundleId\":\"main\",\"params\":{\"b\":2}}");
        await(() -> rows().contains("shop/8"));
        mdcx("APP.LOGOUT", "{}");
        assertEquals(app.getString(R.string.msg_frm_mdc_app_session_expired_need_login), dialog());
        MdcNotificationManager notifications = MdcNotificationManager.getInstance();
        // Acting at once leaves nothing pending.
        assertNull(notifications.getPendingNotificationOpenBundle());
        assertNull(notifications.getPendingNotificationSync());
        assertNull(notifications.getPendingNotificationSyncOpenBundle());
        assertNull(notifications.getPendingNotificationLogout());

        // An admin reset wipes the data and logs out.
        File kept = new File(app.getFilesDir(), "kept");
        // A directory is made under the files folder so the reset has something to wipe.
        assertTrue(kept.mkdirs());
        mdcx("ADMIN.RESET_DATA", "{}");
        // The reset removes the directory and signs the user out.
        assertFalse(kept.exists());
        assertFalse(AppLogin.getInstance().isLogged());
    }

    static String rows() {
        StringBuilder sb = new StringBuilder();
        // The same listing as in EntityManagerTest but without the data column; the cursor is
        // closed by try-with-resources.
        try (Cursor c = AppDb.getInstance().getDatabase().executeQuerySQL(DAOStatement.prepareStatement("SELECT entity, id FROM entity ORDER BY entity, id"))) {
            while (c.moveToNext()) sb.append(c.getString(0)).append('/').append(c.getString(1)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void appDataPushesUpsertAndDeleteEntityRows() {
        // Operation names match regardless of case, as UPSERT and delete both apply; data may be a
        // JSON array or a string holding one.
        mdcx("APP.DATA", "{\"op\":\"UPSERT\",\"entity\":\"shop\",\"data\":[{\"id\":\"1\"},{\"id\":\"2\"}]}");
        mdcx("APP.DATA", "{\"op\":\"delete\",\"entity\":\"shop\",\"data\":\"[\\\"1\\\"]\"}");
        assertEquals("shop/2;", rows());
        // Data that is no JSON array is logged and changes nothing.
        mdcx("APP.DATA", "{\"op\":\"DELETE\",\"entity\":\"shop\",\"data\":\"2\"}");
        assertEquals("shop/2;", rows());
    }

    @Test
    public void anAdminCommandOpensTheAppForTheAdministratorAndKeepsTheDeviceAwakeUntilExit() {
        // start in lower case is accepted, and show_notification 1 turns the notification on.
        push(mService, "1234", "admincommand", "start", "show_notification", "1");
        // The service starts FrmMdcApp with the admin access extra and takes a wake lock.
        Intent started = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(FrmMdcApp.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("mdcintentextraadminaccess", false));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Without a custom message, the text names the command in upper case.
        assertEquals("Received administrator command: START", String.valueOf(notification(85764).extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Launching with the started intent makes the screen open FrmAdminAccess next.
        FrmMdcApp app = Robolectric.buildActivity(FrmMdcApp.class, started).setup().get();
        assertEquals("com.belsaro.mdc.android.gui.FrmAdminAccess", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // EXIT releases the wake lock; show_notification true works like 1, and
        // customnotificationmessage replaces the default text.
        push(mService, "1234", "admincommand", "EXIT", "show_notification", "true", "customnotificationmessage", "Done");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Done", String.valueOf(notification(85764).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAdminAccessMessageIsInsetByItsPaddingFromBothScreenEdges() {
        FrmAdminAccess screen = Robolectric.buildActivity(FrmAdminAccess.class).setup().get();
        // The message is taken as the second child of the OK button's parent, so this relies on
        // that layout order.
        View message = ((ViewGroup) screen.findViewById(R.id.admin_access_ok_button).getParent()).getChildAt(1);
        int[] xy = new int[2];
        message.getLocationOnScreen(xy);
        // 24dp at xhdpi is 48 px of the screen's 720
        assertTrue(xy[0] + "+" + message.getWidth(), xy[0] >= 48 && xy[0] + message.getWidth() <= 720 - 48);
    }

    @Test
    public void anAdminStartPushToTheAppInFrontOpensTheAdminAccess() {
        ActivityController<FrmMdcApp> controller = launch();
        FrmMdcApp app = shown(controller);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Activities started during launch were drained just before, so the reads below see only
        // what this push causes.
        push(mService, "1234", "admincommand", "start");
        // FrmMdcApp is singleTask: the host hands the service's intent to the running screen
        controller.newIntent(shadowOf(App.getInstance()).getNextStartedActivity());
        assertEquals("com.belsaro.mdc.android.gui.FrmAdminAccess", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNotificationIsShownAndKeptWhenTheCacheFileIsEmpty() throws Exception {
        // An empty, zero-byte cache file must not stop the notification.
        File cache = new File(mService.getCacheDir(), "mdcnotcache.json");
        Files.write(cache.toPath(), new byte[0]);
        push(mService, "1234", "notification_id", "n1", "show_notification", "1", "title", "News", "text", "Hello");
        // The notification id is the hash code of the notification_id value.
        assertEquals("Hello", String.valueOf(notification("n1".hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The cache file is rewritten to hold the new notification.
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("Hello"));
    }

    @Test
    public void flagsThatAProtocol0MessageTurnsOnWithTheNumber1AreOn() {
        Bundle extras = new Bundle();
        // A protocol 0 message carries its fields as JSON text in title, and flags set to the
        // number 1 read as true.
        extras.putString("title", "{\"text\":\"Hi\",\"sync\":1,\"play_notification_sound\":1}");
        MdcNotificationPayload payload = MdcNotificationPayload.fromRemoteMessage(new RemoteMessage(extras));
        assertEquals("Hi", payload.getText());
        assertTrue(payload.isSync());
        assertTrue(payload.isPlayNotificationSound());
    }

    @Test
    public void anMdcxPayloadWithABannerCanBeSerialized() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("mdcx", "{\"banner\":{\"body\":\"B\",\"sound\":{\"name\":\"s\"}},\"op\":{\"name\":\"APP.SYNC\",\"params\":{}},\"tags\":{\"group\":\"g\"}}");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization: the payload, with its banner, sound and tags,
        // must be Serializable throughout.
        new ObjectOutputStream(bytes).writeObject(MdcxNotificationPayload.fromRemoteMessage(new RemoteMessage(extras)));
        MdcxNotificationPayload copy = (MdcxNotificationPayload) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("B", copy.getBanner().getBody());
        assertEquals("APP.SYNC", copy.getOp().getName());
    }

    /**
     * Collects the MessageTopicEvents posted on the default bus; the class and its method are
     * public so EventBus can call them.
     */
    public static class TopicReader {
        final List<MessageTopicEvent> events = new ArrayList<>();

        @Subscribe
        public void onTopic(MessageTopicEvent event) {
            events.add(event);
        }
    }

    @Test
    public void topicAndChatPushesGoToTheirReceiversAndBrokenPushesChangeNothing() {
        TopicReader reader = new TopicReader();
        EventBus.getDefault().register(reader);
        // A sender under /topics/ is posted as a topic event.
        push(mService, "/topics/news", "headline", "Hi");
        assertEquals(1, reader.events.size());
        push(mService, "1234", "uid", "42");
        // A uid key routes the push to chat handling, which shows in the GChat log.
        assertTrue(ShadowLog.getLogsForTag("GChat").stream().anyMatch(log -> log.msg.startsWith("pending messages")));

        // An MDCX push that is no JSON, and an administrator's EXIT without a START: the release fails and is logged.
        push(mService, "1234", "mdcx", "{\"op\":");
        push(mService, "1234", "admincommand", "EXIT");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // None of the pushes in this test posted a notification.
        assertEquals(0, shadowOf(App.getInstance().getSystemService(NotificationManager.class)).size());
    }
}
