/*
 * Drives the beacon module the way the JavaScript bridge does, inside a Robolectric app launched
 * for each test, with Robolectric's shadows playing the Bluetooth radio. The ranging test grants
 * the permissions and feeds two scan results to the shadow LE scanner. It then starts a scan for a
 * region, runs the library's scan job by hand, reads the ON_BEACONS events emitted to JavaScript,
 * and checks that stopping the scan leaves the library with no ranged region or notifier. The
 * refusal test covers the promise codes for a missing region, a missing uuid and denied
 * permissions.
 */
package com.belsaro.mdc.android.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.util.NativeMapUtils;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.ScanJob;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BeaconModuleTest {

    private static final String BEACON = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * The three permissions the module requests, in the order it requests them; the denial test
     * compares the request against this order and answers it with one result per entry.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    private TestBackend mBackend;
    private BeaconModuleMdcReact mBeacons;
    private FrmMdcApp mApp;

    @Before
    public void setUp() throws Exception {
        mBackend = new TestBackend();
        mApp = TestBackend.launchApp();
        // Looked up from the launched app's React view by the module's name, so each test works on
        // the module instance the bridge itself would call.
        mBeacons = TestBackend.module(mApp, R.id.ll_react_native, BeaconModuleMdcReact.NAME);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private interface Method {
        void call(PromiseImpl promise) throws Exception;
    }

    /**
     * Wraps a module method that takes a promise and hands back that promise; it does not wait, so
     * only methods that settle their promise before returning can be asserted on straight away.
     */
    private static PromiseImpl call(Method method) throws Exception {
        PromiseImpl promise = new PromiseImpl();
        method.call(promise);
        return promise;
    }

    private PromiseImpl start(String region) throws Exception {
        // A null region reaches the module as a null map; otherwise the JSON text, with the single
        // quotes and bare keys JSONObject accepts, becomes a ReadableMap.
        return call(p -> mBeacons.startScanBeacon(region == null ? null : NativeMapUtils.convertJsonToMap(new JSONObject(region)), p));
    }

    /** What the radio hears of an iBeacon of the uuid with that major, minor 7 and 1 m power -59 dBm */
    private static ScanResult heard(String address, int major) {
        UUID uuid = UUID.fromString(BEACON);
        // The packet is 30 bytes: a 9-byte header, the 16 bytes of the uuid as two longs, then
        // major and minor at 2 bytes each and the power byte, 9 + 16 + 2 + 2 + 1 = 30, so the
        // buffer's array is exactly the record.
        byte[] packet = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, -1, 0x4c, 0, 2, 0x15}).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).putShort((short) major).putShort((short) 7).put((byte) -59).array();
        // The scan result carries rssi -60, which the ON_BEACONS payload later reports unchanged.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(packet), -60, SystemClock.elapsedRealtimeNanos());
    }

    private static List<Object> beaconEvents(ReactContext js) {
        // Keeps only the ON_BEACONS events, each reduced to its data, which the test reads as a
        // JSON array string.
        return js.getEmittedEvents().stream().filter(e -> e.getName().equals("ON_BEACONS")).map(ReactContext.EmittedEvent::getData).collect(Collectors.toList());
    }

    /** Moves the clock on as the device's time passes (the library's scan cycles) until the condition holds, 20 s at most */
    private static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 100 ms make the 20 s; each round idles the main looper for that much
        // device time, then sleeps 20 ms of real time so work on other threads can proceed before
        // the condition is checked again.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more, so a condition reached in the last round still counts.
        return condition.getAsBoolean();
    }

    @Test
    public void theBeaconsOfTheRegionRangedByTheDeviceReachJavaScriptUntilTheScanStops() throws Exception {
        // No permission has been granted yet, so the check answers false.
        assertEquals(false, call(mBeacons::checkScanBeaconPermission).getValue());
        shadowOf(mApp.getApplication()).grantPermissions(PERMISSIONS);
        assertEquals(true, call(mBeacons::checkScanBeaconPermission).getValue());

        // The device's part: it has Bluetooth LE, its radio hears two beacons of the uuid, and the
        // job scheduler runs the scan job the library schedules
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothLeScanner radio = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        radio.addScanResult(heard("00:11:22:33:44:01", 1));
        radio.addScanResult(heard("00:11:22:33:44:02", 2));
        // The region asks for major 1, so of the two beacons heard only the one at address ending
        // 01 belongs to it.
        PromiseImpl started = start("{uuid:'" + BEACON + "',major:'1'}");
        assertTrue(started.isSettled() && !started.isRejected());
        Constructor<?> constructor = JobParameters.class.getConstructors()[0];
        // Builds JobParameters through its first public constructor, filling each int with 0, each
        // boolean with false and every other parameter with null, so the library's ScanJob can be
        // started directly.
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(t -> t == int.class ? 0 : t == boolean.class ? false : null).toArray();
        Robolectric.setupService(ScanJob.class).onStartJob((JobParameters) constructor.newInstance(args));

        ReactContext js = TestBackend.js(mApp, R.id.ll_react_native);
        // Waits on device time for the first ON_BEACONS event, failing after the 20 s of runUntil.
        assertTrue(runUntil(() -> !beaconEvents(js).isEmpty()));
        JSONArray ranged = new JSONArray((String) beaconEvents(js).get(0));
        // One beacon only: the one with major 2 lies outside the region.
        assertEquals(1, ranged.length());
        JSONObject beacon = ranged.getJSONObject(0);
        // The expected values come from the region and the packet: major 1, minor 7 from heard,
        // rssi -60 from the scan result, and battery 0.
        assertEquals(BEACON + " 1 7 -60 0", beacon.get("uuid") + " " + beacon.get("major") + " " + beacon.get("minor") + " " + beacon.get("rssi") + " " + beacon.get("battery"));
        assertTrue(beacon.getDouble("distance") > 0);

        assertEquals(true, call(mBeacons::stopScanBeacon).getValue());
        BeaconManager library = BeaconManager.getInstanceForApplication(mApp);
        // After the stop, the library keeps neither the ranged region nor the ranging notifier.
        assertTrue(library.getRangedRegions().isEmpty() && library.getRangingNotifiers().isEmpty());

        // A region the library can't range is refused (here, where the library has this test's app)
        assertTrue(rejection(start("{uuid:'not a uuid'}")).startsWith("GENERIC_ERROR"));
    }

    @Test
    public void aScanWithoutARegionOrAUuidOrThePermissionsIsRefused() throws Exception {
        // No permission is granted in this test, yet these two starts are refused on the region
        // alone, with GENERIC_ERROR.
        assertEquals("GENERIC_ERROR invalid beacon region, null or empty", rejection(start(null)));
        assertEquals("GENERIC_ERROR invalid beacon uuid, null or empty", rejection(start("{major:'1'}")));

        // The user denies the permissions the module asks for
        PromiseImpl denied = start("{uuid:'" + BEACON + "'}");
        ShadowActivity.PermissionsRequest request = shadowOf(mApp).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // Each of the three results is -1, PackageManager.PERMISSION_DENIED, and the start's
        // pending promise then rejects.
        mApp.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{-1, -1, -1});
        assertEquals("BEACON_PERMISSION_DENIED Permission denied", rejection(denied));
    }

    private static String rejection(PromiseImpl promise) {
        assertTrue(promise.isRejected());
        return promise.getCode() + " " + promise.getMessage();
    }
}
