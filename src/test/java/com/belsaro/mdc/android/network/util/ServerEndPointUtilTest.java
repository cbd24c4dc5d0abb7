/*
 * Pins ServerEndPointUtil's path table, its suffix match and its base-URL normalisation, with
 * plain JUnit and no Android runtime.
 */
package com.belsaro.mdc.android.network.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.network.util.ServerEndPointUtil.Path;

import org.junit.Test;

public class ServerEndPointUtilTest {

    @Test
    public void everyPathHasItsOwnEndpoint() {
        assertEquals("/auth/v0/user/signin", ServerEndPointUtil.getPath(Path.SIGNIN));
        assertEquals("/mdc/v0/syncserver", ServerEndPointUtil.getPath(Path.SYNC));
        assertEquals("/redirect/token", ServerEndPointUtil.getPath(Path.REDIRECT_TOKEN));
        // Every enum constant must map to a non-empty path; the constant's name is the failure
        // message, so a Path without an entry is named in the failure.
        for (Path path : Path.values()) {
            assertNotEquals(path.name(), "", ServerEndPointUtil.getPath(path));
        }
    }

    @Test
    public void endWithPathMatchesOnlyTheTail() {
        assertTrue(ServerEndPointUtil.endWithPath("https://h/auth/v0/user/signin", Path.SIGNIN));
        assertTrue(ServerEndPointUtil.endWithPath("https://h/auth/v0/user/signin/oauth", Path.SIGNIN_OAUTH));
        // SIGNIN's path is a prefix of SIGNIN_OAUTH's, so matching must be on the end of the URL:
        // the longer URL does not count as SIGNIN.
        assertFalse(ServerEndPointUtil.endWithPath("https://h/auth/v0/user/signin/oauth", Path.SIGNIN));
        // A trailing slash breaks the match, because the URL is not normalised first.
        assertFalse(ServerEndPointUtil.endWithPath("https://h/auth/v0/user/signin/", Path.SIGNIN));
    }

    @Test
    public void normalizeGoalBaseUrlCollapsesOnlyTheServicesHost() {
        // A URL on the services host is cut down to scheme and host, dropping /mdc/v0.
        assertEquals("https://services.platform.example",
                ServerEndPointUtil.normalizeGoalBaseUrl("https://services.platform.example/mdc/v0"));
        // Any other host, here a local address with a port and a path, comes back as given.
        assertEquals("http://127.0.0.1:8080/x", ServerEndPointUtil.normalizeGoalBaseUrl("http://127.0.0.1:8080/x"));
    }
}
