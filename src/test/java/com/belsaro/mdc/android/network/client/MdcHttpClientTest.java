/*
 * Checks how the HTTP client's session survives expired access tokens, against a local backend
 * server. Sign-ins use a 1 ms token lifetime so that the next call meets an expired token; the
 * lifetime is then raised so the refresh hands out a lasting one. Calls go through
 * AppSyncProcess.getUserStatus, whose callback outcome is captured as a string and waited for with
 * TestBackend.await.
 */
package com.belsaro.mdc.android.network.client;

import static com.belsaro.mdc.android.app.TestBackend.await;
import static com.belsaro.mdc.android.app.TestBackend.signin;
import static com.belsaro.mdc.android.app.TestBackend.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.sync.model.UserStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MdcHttpClientTest {

    private static final String MARIO = "mario.rossi@example.com";

    /** A call with the session: "OK" or the failure status and message. */
    private static String userStatus() {
        // Blocks until one of the callbacks has set the result.
        return await(userStatusCall());
    }

    private static AtomicReference<String> userStatusCall() {
        // Set from the callback, possibly on another thread, hence the atomic reference; it holds
        // null until either callback runs.
        AtomicReference<String> result = new AtomicReference<>();
        AppSyncProcess.getInstance().getUserStatus(new AppSyncProcess.UserStatusCallback() {
            @Override public void onSuccess(UserStatus status) { result.set("OK"); }
            // A failure becomes "<status> <message>", for example "CONNECTION Unable to refresh
            // token".
            @Override public void onFailure(String status, String message) { result.set(status + " " + message); }
        });
        return result;
    }

    @Test
    public void anExpiredSessionIsRefreshedAndTheCallRetriedOrTheFailureReported() throws Exception {
        BackendServer server = startServer();
        try {
            MdcHttpClient client = MdcHttpClient.getInstance();
            // A 1 ms lifetime makes the token expire before the next request is made.
            server.accounts().setAccessTokenLifetimeMillis(1);
            assertEquals("OK", signin(MARIO, "Password1", AppLogin.LoginMethod.B2C_CUSTOM));
            MdcHttpSession signedIn = client.getCurrentSession();
            assertEquals(MARIO, signedIn.getUsername());
            // The sign-in's tokens stay out of the log.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(signedIn.getRefreshToken())));

            // The access token has expired: the server says SESSION_EXPIRED, the refresh gives a new session.
            server.accounts().setAccessTokenLifetimeMillis(3600 * 1000);
            // The old token fails, the client refreshes and retries, and the callback sees only
            // the retried success.
            assertEquals("OK", userStatus());
            // Comparing with the captured signedIn session shows that the client replaced its
            // current session rather than reusing it.
            assertNotEquals(signedIn.getAccessToken(), client.getCurrentSession().getAccessToken());
            assertEquals(MARIO, client.getCurrentSession().getUsername());

            // Two calls at once with an expired token both refresh and go on with the one new session.
            server.accounts().setAccessTokenLifetimeMillis(1);
            assertEquals("OK", signin(MARIO, "Password1", AppLogin.LoginMethod.B2C_CUSTOM));
            server.accounts().setAccessTokenLifetimeMillis(3600 * 1000);
            // Both calls are started before either is awaited, so their refreshes overlap.
            AtomicReference<String> first = userStatusCall(), second = userStatusCall();
            assertEquals("OK OK", await(first) + " " + await(second));

            // A refresh the server refuses ends the call.
            server.accounts().setAccessTokenLifetimeMillis(1);
            assertEquals("OK", signin(MARIO, "Password1", AppLogin.LoginMethod.B2C_CUSTOM));
            // Deleting the account makes the server refuse the refresh, so the call ends with a
            // failure instead of a retry.
            server.accounts().deleteUser(MARIO);
            assertEquals("CONNECTION Unable to refresh token", userStatus());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
