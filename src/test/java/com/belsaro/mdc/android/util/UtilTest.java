/*
 * Checks the small helpers with fixed inputs and exact expected outputs: date and time formatting
 * codes, human-readable durations, typed reads from a map of parsed values, null-returning JSON
 * reads, MD5 hex, e-mail validation and numeric PIN generation.
 */
package com.belsaro.mdc.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.util.crypto.MD5;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules of the small helpers the jobs rest on. Robolectric for org.json and android.util.Patterns. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void dateAndTimeCodesGiveSortableDigits() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 31, 9, 30, 5);
        // Code 7 gives the date as 8 digits and code 22 the time as 6; giving the date formatter a
        // time code throws IllegalArgumentException.
        assertEquals("20240131", DateTimeUtil.convertDateToString(c.getTime(), 7));
        assertEquals("093005", DateTimeUtil.convertTimeToString(c.getTime(), 22));
        // Calendar.set leaves the milliseconds at their current value, which is harmless here
        // because both sides are read from the same Date.
        assertEquals(c.getTimeInMillis(), DateTimeUtil.getTimeStampFromDate(c.getTime()));
        assertThrows(IllegalArgumentException.class, () -> DateTimeUtil.convertDateToString(c.getTime(), 22));
    }

    @Test
    public void humanTimeLeavesOutLeadingZeroUnits() {
        // Zero units above the largest nonzero one are dropped and lower zeros are kept: 120005 ms
        // is 2 m, 0 s, 5 ms, and 3723450 ms is 1 h 2 m 3 s 450 ms.
        assertEquals("450ms", HumansUtil.humanTimeMillis(450));
        assertEquals("2m 0s 5ms", HumansUtil.humanTimeMillis(120_005));
        assertEquals("1h 2m 3s 450ms", HumansUtil.humanTimeMillis(3_723_450));
        assertEquals("-1s 0ms", HumansUtil.humanTimeMillis(-1000));
    }

    @Test
    public void hashmapReadsTypedValuesWithDefaults() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("bundleId", "main");
        params.put("params", Map.of("tab", "news"));
        params.put("data", List.of(Map.of("id", 1.0)));
        params.put("blocking", "true");
        params.put("sendAll", 1.0);
        assertEquals("main", HashmapUtil.getString(params, "bundleId", ""));
        assertEquals("", HashmapUtil.getString(params, "buttonId", ""));
        // A nested map is returned as compact JSON, and a list read through getString is
        // serialized the same way, keeping the double 1.0 as "1.0".
        assertEquals("{\"tab\":\"news\"}", HashmapUtil.getHashMapAsString(params, "params", ""));
        assertEquals("[{\"id\":1.0}]", HashmapUtil.getString(params, "data", ""));
        // The string "true" reads as true, and an absent key gives the default.
        assertTrue(HashmapUtil.getBool(params, "blocking", false));
        assertTrue(HashmapUtil.getBool(params, "sendAll", true));
        assertFalse(HashmapUtil.getBool(params, "userInteractionRequired", false));
    }

    @Test
    public void jsonReadsAreNullWhenAbsentOrInvalid() throws Exception {
        JSONObject json = JSONUtil.objectFromString("{\"mdcx-api-level\": 4, \"timestamp\": 1700000000000, \"status\": null}");
        // A numeric value reads back as its text; an explicit JSON null and a missing key both
        // give null, and input that is not JSON gives null instead of throwing.
        assertEquals("4", JSONUtil.getString(json, "mdcx-api-level"));
        assertEquals(1700000000000L, JSONUtil.getLong(json, "timestamp"));
        assertNull(JSONUtil.getString(json, "status"));
        assertNull(JSONUtil.getString(json, "message"));
        assertNull(JSONUtil.objectFromString("<html>Bad gateway</html>"));
        assertEquals("[\"admin\",\"user\"]", JSONUtil.toJson(List.of("admin", "user")));
    }

    @Test
    public void md5EmailAndPin() {
        // This is the MD5 of "abc" in lowercase hex, 32 characters long.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.toMD5("abc"));
        assertTrue(ValidationUtil.isEmail("anna.rossi@mail.test"));
        assertFalse(ValidationUtil.isEmail("anna.rossi"));
        assertFalse(ValidationUtil.isEmail(null));
        String pin = PinGeneratorUtil.numericPIN(6);
        // The PIN is passed as the failure message, so a bad value is shown when the digit check
        // fails.
        assertTrue(pin, pin.matches("[0-9]{6}"));
    }
}
