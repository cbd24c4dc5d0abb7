package com.belsaro.mdc.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared by the account tests: the back-end stand-in, and waiting for callbacks on the main looper. */
public final class BackendTestSupport {

    private BackendTestSupport() {
    }

    /** A fresh stand-in, the app pointed at it, and no session of an earlier test (the cache outlives Robolectric's App). */
    public static BackendServer startServer() throws IOException {
        MdcHttpSessionCache.setSession(null);
        BackendServer server = BackendServer.start(0);
        AppConfig.getInstance().setValue("backendurl", server.getBaseUrl());
        return server;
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
    }

    public static <T> T await(AtomicReference<T> result) {
        await(() -> result.get() != null);
        return result.get();
    }

    /** Signs in through the redirect as the app's sign-in screen does: "OK" or the failure status. */
    public static String signin(String user, String password, AppLogin.LoginMethod method) {
        AtomicReference<String> result = new AtomicReference<>();
        AppSyncProcess.getInstance().loginWithRedirect(user, password, method, true, new AppSyncProcess.SigninCallback() {
            @Override
            public void onSuccess(Signin signin) {
                result.set("OK");
            }

            @Override
            public void onFailure(String status, String message, SigninExtraData extraData) {
                result.set(status);
            }
        });
        return await(result);
    }
}
