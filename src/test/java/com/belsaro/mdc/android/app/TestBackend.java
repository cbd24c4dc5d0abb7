package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.view.MdcReactRootView;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * Test helper: the back-end stand-in on loopback with the app's back-end URL pointed at it, a
 * sign-in through AppSyncProcess, a wait that runs the main looper while OkHttp threads work, and
 * a one-path fake server for answers the stand-in never gives (a wrong length, a crafted zip).
 */
public final class TestBackend {

    public final BackendServer server;

    public TestBackend() throws IOException {
        this(new File(BackendServer.DEFAULT_DATA_FOLDER));
    }

    /** The stand-in over another data folder (a copy a test changes as the server's operators would). */
    public TestBackend(File dataFolder) throws IOException {
        MdcHttpSessionCache.setSession(null);
        server = BackendServer.start(0, dataFolder);
        AppConfig.getInstance().setValue("backendurl", server.getBaseUrl());
    }

    /** Signs in with redirect (as the sign-in screen does); the session is then cached. */
    public TestBackend signIn(String user, String password) {
        assertEquals("OK", signin(user, password, AppLogin.LoginMethod.B2B));
        return this;
    }

    /**
     * Lets the calls and the sync the test started end first: the HTTP client and the sync's running
     * flag are static, so what a test leaves running would act in, or refuse, the next test's.
     */
    public void stop() {
        Dispatcher calls;
        try {
            Field client = MdcHttpClient.class.getDeclaredField("mOkHttpClient");
            client.setAccessible(true);
            calls = ((OkHttpClient) client.get(MdcHttpClient.getInstance())).dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A call's answer is posted before it stops counting, so the idle between the two reads runs it.
        await(() -> {
            boolean quiet = calls.runningCallsCount() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            return quiet && calls.runningCallsCount() == 0 && !AppSyncProcess.getInstance().isSyncDataRunning();
        });
        server.stop();
    }

    /** A fresh stand-in, the app pointed at it, and no session of an earlier test (the cache outlives Robolectric's App). */
    public static BackendServer startServer() throws IOException {
        return new TestBackend().server;
    }

    /** Signs in through the redirect as the app's sign-in screen does: "OK" or the failure status. */
    public static String signin(String user, String password, AppLogin.LoginMethod method) {
        AtomicReference<String> result = new AtomicReference<>();
        AppSyncProcess.getInstance().loginWithRedirect(user, password, method, true, new AppSyncProcess.SigninCallback() {
            @Override public void onSuccess(Signin signin) { result.set("OK"); }
            @Override public void onFailure(String status, String message, SigninExtraData extraData) { result.set(status); }
        });
        return await(result);
    }

    /** Idles the main looper (where the callbacks arrive) until the condition holds; HTTP runs on OkHttp's threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric gives each test new folders, while AppResources keeps those of the first test of
     * its sandbox (a device has one set) and the FileProvider the roots of the first test that asked
     * it: this gives the FileProvider the roots under filesDir (AppResources' folders: null).
     */
    public static void fileProviderRoots(File filesDir) throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File files = filesDir != null ? filesDir : new File(AppResources.getResourcesFolderPath()).getParentFile();
        FileProvider.getUriForFile(new ContextWrapper(App.getInstance()) {
            @Override
            public File getFilesDir() {
                return files;
            }
        }, "com.belsaro.mdc.android.gui.tignale.provider", new File(files, "resources/x"));
    }

    /** Clears what screens keep in static state across tests: the double-click clocks, the store check's last time. */
    public static void resetScreenGuards() throws ReflectiveOperationException {
        Field clicks = PreventDblClick.class.getDeclaredField("sLastClick");
        clicks.setAccessible(true);
        ((Map<?, ?>) clicks.get(null)).clear();
        Field updater = AppUpdater.class.getDeclaredField("INSTANCE");
        updater.setAccessible(true);
        updater.set(null, null);
    }

    /** Creates and resumes the screen that the activity started last, from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the dialog shown last, after pressing its OK button when ok. */
    public static String dialog(boolean ok) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        if (ok) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text;
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The intent Android starts the app with from the launcher. */
    public static Intent launcher() {
        return App.getInstance().getPackageManager().getLaunchIntentForPackage(App.getInstance().getPackageName());
    }

    /** FrmMdcApp as Android starts it, once it shows the main bundle. */
    public static FrmMdcApp launchApp() {
        FrmMdcApp app = Robolectric.buildActivity(FrmMdcApp.class, launcher()).setup().get();
        shown(app, R.id.ll_react_native);
        return app;
    }

    /** The container's bundle view once its React context is ready (the clock runs on meanwhile). */
    public static MdcReactRootView shown(FrmMdcApp app, int containerId) {
        ViewGroup container = app.findViewById(containerId);
        long end = System.currentTimeMillis() + 15000;
        while (container.getChildCount() == 0 || ((MdcReactRootView) container.getChildAt(0)).getReactInstanceManager().getCurrentReactContext() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no bundle shown");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return (MdcReactRootView) container.getChildAt(0);
    }

    /** The module MdcPackage made for the container's bundle, as the bridge reaches it. */
    @SuppressWarnings("unchecked")
    public static <T> T module(FrmMdcApp app, int containerId, String name) {
        return (T) shown(app, containerId).getMdcPackage().getMdcNativeModule(name);
    }

    /** The container's bundle's React context: the events emitted to its JavaScript. */
    public static ReactContext js(FrmMdcApp app, int containerId) {
        return shown(app, containerId).getReactInstanceManager().getCurrentReactContext();
    }

    /** The settled promise's code when rejected, else its value (bridge maps and arrays as Java's). */
    public static Object answer(PromiseImpl promise) {
        await(promise::isSettled);
        return promise.isRejected() ? promise.getCode() : java(promise.getValue());
    }

    public static Object java(Object value) {
        return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
    }

    public static <T> T await(AtomicReference<T> result) {
        await(() -> result.get() != null);
        return result.get();
    }

    /** Answers every request with the next queued (code, body); a null body is sent chunked and empty. */
    public static final class FakeServer {
        public final Queue<Object[]> replies = new ArrayDeque<>();
        public final AtomicInteger requests = new AtomicInteger();
        private final HttpServer mServer;

        public FakeServer() throws IOException {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            mServer.createContext("/", exchange -> {
                requests.incrementAndGet();
                Object[] reply = replies.poll();
                byte[] body = reply == null ? new byte[0] : (byte[]) reply[1];
                exchange.sendResponseHeaders(reply == null ? 404 : (int) reply[0], body == null ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            mServer.start();
        }

        public FakeServer reply(int code, byte[] body) {
            replies.add(new Object[]{code, body});
            return this;
        }

        public String url() {
            return "http://127.0.0.1:" + mServer.getAddress().getPort();
        }

        public void stop() {
            mServer.stop(0);
        }
    }
}
