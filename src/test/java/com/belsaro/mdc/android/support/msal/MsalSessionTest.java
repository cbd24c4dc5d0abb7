/*
 * Checks MsalSession's token storage on the Robolectric application context, and checks
 * MsalAuthManager's session check when no account is signed in. The first test starts from empty
 * prefs and expects clearPrefs to remove both the access token and the AAD id. The second waits
 * with TestBackend.await because the check answers asynchronously.
 */
package com.belsaro.mdc.android.support.msal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.belsaro.mdc.android.app.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MsalSessionTest {

    @Test
    public void tokensAreKeptUntilThePrefsAreCleared() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(MsalSession.getAccessToken(context));

        MsalSession.saveToken(context, "access", "id");
        MsalSession.saveAadID(context, "aad");
        assertEquals("access", MsalSession.getAccessToken(context));
        assertEquals("id", MsalSession.getIdToken(context));
        assertEquals("aad", MsalSession.getAadID(context));

        MsalSession.clearPrefs(context);
        assertNull(MsalSession.getAccessToken(context));
        assertNull(MsalSession.getAadID(context));
    }

    @Test
    public void aSessionCheckWithoutASignedInAccountReportsTheSessionInvalid() {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // The callback may run on another thread, hence the copy-on-write list; only its done flag
        // is kept.
        MsalAuthManager.checkSession(RuntimeEnvironment.getApplication(), (done, data) -> results.add(done));
        TestBackend.await(() -> !results.isEmpty());
        assertEquals(List.of(false), results);
    }
}
