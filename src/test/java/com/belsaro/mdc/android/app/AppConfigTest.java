/*
 * Checks AppConfig's three layers: values the app sets override the server config in the config
 * table, and that config overrides the shipped defaults. Missing keys give "", 0, false or the
 * passed default. The test also checks that notifyChange posts one ChangedAppConfigEvent naming
 * the changed keys, that reload keeps values the app set, and that clear drops them. Finally it
 * checks that set values survive a database close but not a database clear.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.eventbus.ChangedAppConfigEvent;
import com.belsaro.mdc.android.store.dao.DAOKeyValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * Filled by onEvent while this test object is registered on the default EventBus.
     */
    private final List<ChangedAppConfigEvent> mEvents = new ArrayList<>();

    @Subscribe
    public void onEvent(ChangedAppConfigEvent event) {
        mEvents.add(event);
    }

    /**
     * Writes straight into the config table, as a sync does; AppConfig does not see the value
     * until reload.
     */
    private static void serverConfig(String key, String value) {
        new DAOKeyValue(AppDb.getInstance().getDatabase(), AppDb.TABLE_CONFIGTABLE.getName()).put(key, value);
    }

    @Test
    public void appValuesWinOverServerConfigWhichWinsOverShippedDefaults() {
        AppConfig config = AppConfig.getInstance();
        // Neither a server value nor an app value exists yet, so this is the shipped default.
        assertEquals(60000L, config.getLongValue("serverconnectiontimeoutms"));
        assertEquals("", config.getStringValue("nokey"));
        assertEquals(7, config.getIntValue("nokey", 7));
        assertFalse(config.getBooleanValue("nokey"));

        // What a sync does once it has written the server's config.
        serverConfig("serverconnectiontimeoutms", "5000");
        serverConfig("guicustomactionbarcolor", "#112233");
        serverConfig("CLIENT_CONSTANT_API", "v2");
        // Registered only around reload and notifyChange, so the only event caught is the one for
        // this change.
        EventBus.getDefault().register(this);
        config.reload();
        config.notifyChange();
        EventBus.getDefault().unregister(this);
        assertEquals(5000L, config.getLongValue("serverconnectiontimeoutms"));
        // One event lists every changed key, not one event per key.
        assertEquals(1, mEvents.size());
        assertTrue(mEvents.get(0).getCategory().containsAll(List.of("serverconnectiontimeoutms", "guicustomactionbarcolor", "CLIENT_CONSTANT_API")));
        // readValues returns the keys that start with the prefix, with the prefix stripped:
        // CLIENT_CONSTANT_API becomes API.
        assertEquals(Map.of("API", "v2"), config.readValues("CLIENT_CONSTANT_"));

        // A String, a boolean and an int are set, and each is read back below with the matching
        // getter.
        config.setValue("guicustomactionbarcolor", "#abcdef");
        config.setValue("lastsyncdone", true);
        config.setValue("synccount", 3);
        // A sync's reload keeps what the app set.
        config.reload();
        assertEquals("#abcdef", config.getStringValue("guicustomactionbarcolor"));
        assertTrue(config.getBooleanValue("lastsyncdone"));
        assertEquals(3, config.getIntValue("synccount"));

        // clear drops only what the app set: the colour falls back to the server's value and the
        // count to 0.
        config.clear();
        assertEquals("#112233", config.getStringValue("guicustomactionbarcolor"));
        assertEquals(0, config.getIntValue("synccount"));
    }

    @Test
    public void setValuesSurviveARestartAndADatabaseClearDropsThem() {
        AppConfig.getInstance().setValue("backendurl", "http://127.0.0.1:1234");
        // The close makes the reload below read the value from a reopened database.
        AppDb.getInstance().close();
        // Read back from the database, not from the cached values.
        AppConfig.getInstance().reload();
        assertEquals("http://127.0.0.1:1234", AppConfig.getInstance().getStringValue("backendurl"));

        AppDb.getInstance().clear();
        // After the clear neither the app value nor any server row is left, so the shipped default
        // shows.
        assertEquals("http://127.0.0.1:8490", AppConfig.getInstance().getStringValue("backendurl"));
    }
}
