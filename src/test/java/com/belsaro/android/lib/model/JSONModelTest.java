/*
 * Checks MdcHttpSession's JSON round trip: parsing, writing back with toJson and parsing again
 * keeps the tokens, the expiry, the groups and the permission map. Input that is not a matching
 * JSON object gives null instead of throwing.
 */
package com.belsaro.android.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsaro.mdc.android.network.client.MdcHttpSession;

import org.junit.Test;

public class JSONModelTest {

    @Test
    public void sessionSurvivesARoundTripAndBadJsonGivesNull() {
        String json = "{\"accessToken\":\"a1\",\"refreshToken\":\"r1\",\"expireTs\":500,"
                + "\"groups\":[\"admin\"],\"permissions\":{\"sync\":[\"read\",\"write\"]}}";
        MdcHttpSession session = MdcHttpSession.fromJson(json, MdcHttpSession.class);
        // The checks read the copy, not session, which shows toJson writes every field these
        // getters read; expireTs comes back through getExpireTimeUtc.
        MdcHttpSession copy = MdcHttpSession.fromJson(session.toJson(), MdcHttpSession.class);
        assertEquals("a1", copy.getAccessToken());
        assertEquals("r1", copy.getRefreshToken());
        assertEquals(500, copy.getExpireTimeUtc());
        assertEquals("admin", copy.getGroups()[0]);
        assertEquals("write", copy.getPermissions().get("sync")[1]);

        assertNull(MdcHttpSession.fromJson("<html>502 Bad Gateway</html>", MdcHttpSession.class));
        // Valid JSON with a wrongly typed field also gives null.
        assertNull(MdcHttpSession.fromJson("{\"expireTs\":\"soon\"}", MdcHttpSession.class));
        assertNull(MdcHttpSession.fromJson("", MdcHttpSession.class));
    }
}
