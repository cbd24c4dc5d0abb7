package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Test helper: the back-end stand-in on loopback with the app's back-end URL pointed at it, a
 * sign-in through AppSyncProcess, a wait that runs the main looper while OkHttp threads work, and
 * a one-path fake server for answers the stand-in never gives (a wrong length, a crafted zip).
 */
public final class TestBackend {

    public final BackendServer server;

    public TestBackend() throws IOException {
        server = BackendServer.start(0);
        AppConfig.getInstance().setValue("backendurl", server.getBaseUrl());
    }

    /** Signs in with redirect (as the sign-in screen does); the session is then cached. */
    public TestBackend signIn(String user, String password) {
        final boolean[] done = new boolean[1];
        AppSyncProcess.getInstance().loginWithRedirect(user, password, AppLogin.LoginMethod.B2B, false, new AppSyncProcess.SigninCallback() {
            @Override public void onSuccess(Signin oSignin) { done[0] = true; }
            @Override public void onFailure(String status, String message, SigninExtraData extra) { throw new AssertionError(status + " " + message); }
        });
        await(() -> done[0]);
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until done holds (at most about 10 s). */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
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
