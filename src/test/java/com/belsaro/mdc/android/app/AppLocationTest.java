/*
 * Checks that the GPS location tracker follows the location settings the server sends in its
 * config table. setUp signs in, builds a FrmAdminAccess activity, grants the tracker's permissions
 * and takes Robolectric's shadow of the LocationManager. syncConfig writes four config rows on the
 * server and runs a real sync, and the tests then read the GPS provider's pending requests from
 * the shadow. One request means the tracker is running, and an empty list means it is stopped.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.FrmAdminAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppLocationTest {

    private TestBackend backend;
    private FrmAdminAccess activity;
    private ShadowLocationManager location;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend().signIn("guest", "guestguest");
        activity = Robolectric.buildActivity(FrmAdminAccess.class).setup().get();
        // Granted up front, so the tests only vary the config and the device's location setting.
        shadowOf(App.getInstance()).grantPermissions(AppLocation.LOCATION_TRACKER_PERMISSIONS);
        location = shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The server's location settings, then a sync that brings them */
    private void syncConfig(String enabled, String background) {
        // The interval and distance rows are fixed at 30 seconds and 5 metres; the first test
        // expects them as a 30000 ms interval and a 5 m minimum distance.
        for (String[] row : new String[][]{{"locationtrackerenabled", enabled}, {"locationtrackerbackground", background},
                {"locationtrackerintervalsec", "30"}, {"locationtrackermindistancem", "5"}}) {
            backend.server.data().putRow("dev", "configtable", Map.of("key", row[0], "value", row[1]));
        }
        AtomicReference<String> result = new AtomicReference<>();
        AppSyncProcess.getInstance().syncData(activity, new AppSyncProcess.SyncDataCallback() {
            @Override public void onSuccess(boolean sentAll, boolean restart, int sentCount, AppSyncProcess.DataChanged changed) { result.set("ok"); }
            @Override public void onStartContest(int type) { }
            @Override public void onFailure() { result.set("failed"); }
        });
        // await returns what the callback stored: "ok" from onSuccess, "failed" from onFailure.
        assertEquals("ok", TestBackend.await(result));
    }

    /**
     * Read from the shadow each time, so every call shows the current set of requests.
     */
    private List<LocationRequest> gps() {
        return location.getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void theServersConfigStartsAndStopsTheTrackerAndOnlyBackgroundTrackingOutlivesShutDown() {
        syncConfig("1", "0");
        assertEquals(1, gps().size());
        assertEquals(30000, gps().get(0).getIntervalMillis());
        assertEquals(5f, gps().get(0).getMinUpdateDistanceMeters(), 0);

        // Enabled without background tracking, so shutting the app down removes the request.
        App.getInstance().shutDown();
        assertTrue(gps().isEmpty());

        // With background set to 1 the request survives shutDown.
        syncConfig("1", "1");
        App.getInstance().shutDown();
        assertEquals(1, gps().size());

        // Turning the tracker off through a sync stops it, even though background tracking is on.
        syncConfig("0", "1");
        assertTrue(gps().isEmpty());
    }

    @Test
    public void theAppsFirstResumeStartsTheConfiguredTracker() {
        // Set locally, with no server rows, so the first launch's sync (per the comment below)
        // starts the tracker from this value.
        AppConfig.getInstance().setValue("locationtrackerenabled", true);
        TestBackend.launchApp();
        // Started by the first start's sync; the next start has no sync, only its first resume
        App.getInstance().shutDown();
        assertTrue(gps().isEmpty());
        TestBackend.launchApp();
        assertEquals(1, gps().size());
    }

    @Test
    public void withTheDevicesLocationOffTheTrackerWaitsAndTheUserIsLedToTheSettings() {
        // With device location off, a config that enables the tracker must leave the GPS requests
        // empty and show a dialog.
        location.setLocationEnabled(false);
        syncConfig("1", "0");
        assertTrue(gps().isEmpty());

        // Runs the main looper's pending tasks, so the dialog that was posted is actually shown
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_app_location_device_location_off),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is expected to open the system's location source settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
