/*
 * Runs AppGChat against a local TestBackend to check where its chat token and its session token
 * come from. A shared callback puts each answer into results: a success as the bare token, a
 * failure as "error " plus the exception message, so every check compares one string. The token()
 * and refresh() helpers clear that list, start the asynchronous call and wait until an answer
 * lands. Each test first sets the device id through Settings.Secure, because the first test shows
 * that a chat token cached under one device id is not handed out under another.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppGChatTest {

    /**
     * A thread-safe list, because answers may be added from whatever thread the call completes on
     * while the test thread polls it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final AppGChat.Callback callback = new AppGChat.Callback() {
        @Override public void onSuccess(String token) { results.add(token); }
        @Override public void onError(Exception ex) { results.add("error " + ex.getMessage()); }
    };

    /**
     * Writes ANDROID_ID into Robolectric's settings store, so switching it changes the device the
     * app reports.
     */
    private static void setDeviceId(String id) {
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private String token() {
        // Cleared first so that get(0) is this call's answer and not one left from an earlier
        // call.
        results.clear();
        AppGChat.getInstance().getMesiboUserToken(callback);
        TestBackend.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void theChatTokenComesFromTheServerOnceAndThenFromTheCacheOfThisDevice() throws Exception {
        setDeviceId("device-1");
        TestBackend backend = new TestBackend().signIn("guest", "guestguest");
        String token = token();
        assertFalse(token.startsWith("error"));
        // The server is stopped here, so the next call can only succeed from the local cache.
        backend.stop();

        // Same device: answered at once, without the server.
        results.clear();
        AppGChat.getInstance().getMesiboUserToken(callback);
        // There is no await here: the list holds the token right after the call only if the cached
        // answer is given before getMesiboUserToken returns.
        assertEquals(List.of(token), results);

        // Another device asks the server, which is gone.
        setDeviceId("device-2");
        assertTrue(token().startsWith("error"));
    }

    @Test
    public void withoutASessionTheServerRefusesTheToken() throws Exception {
        setDeviceId("device-1");
        TestBackend backend = new TestBackend();
        try {
            // With no session the request carries no credentials, and the server's 401 reaches the
            // callback as the exception message.
            MdcHttpSessionCache.setSession(null);
            assertEquals("error HttpResponse code: 401", token());
        } finally {
            backend.stop();
        }
    }

    private String refresh() {
        results.clear();
        // Only the first argument is recorded, as "valid true" or "valid false"; the data argument
        // is ignored.
        AppGChat.getInstance().forceRefreshTokenIfNearExpiration((done, data) -> results.add("valid " + done));
        TestBackend.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void aSessionTokenNearItsExpiryIsRefreshedThroughTheServer() throws Exception {
        setDeviceId("device-1");
        TestBackend backend = new TestBackend();
        try {
            // The test relies on a 20-second token counting as near expiry and an hour-long one as
            // far from it.
            backend.server.accounts().setAccessTokenLifetimeMillis(20000);
            backend.signIn("guest", "guestguest");
            String nearExpiry = AppGChat.getInstance().getSessionToken();
            // Raised before the refresh so that the new token is long-lived and the second refresh
            // below leaves it alone.
            backend.server.accounts().setAccessTokenLifetimeMillis(3600 * 1000);
            assertEquals("valid true", refresh());
            String refreshed = AppGChat.getInstance().getSessionToken();
            assertNotEquals(nearExpiry, refreshed);
            // The chat-token service takes the new token; one far from expiry is kept.
            assertFalse(token().startsWith("error"));
            assertEquals("valid true", refresh());
            assertEquals(refreshed, AppGChat.getInstance().getSessionToken());

            // A refresh the server refuses, and no session at all.
            backend.server.accounts().setAccessTokenLifetimeMillis(20000);
            backend.signIn("guest", "guestguest");
            // With the user deleted the server refuses the refresh, so done comes back false.
            backend.server.accounts().deleteUser("guest");
            assertEquals("valid false", refresh());
            MdcHttpSessionCache.setSession(null);
            assertEquals("valid false", refresh());
        } finally {
            backend.stop();
        }
    }
}
