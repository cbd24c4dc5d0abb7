/*
 * Exposes Bluetooth beacon ranging to the React Native layer. JS calls startScanBeacon with a
 * region map, and after the uuid is validated, the module checks or requests runtime permissions,
 * whose set depends on the API level. It then configures the AltBeacon BeaconManager and registers
 * a range notifier. The notifier turns each batch of beacons into ResultBeacon records and emits
 * them as JSON in an ON_BEACONS event through the base class sendEvent. mBeaconManager and mRegion
 * are shared by startScanBeacon and stopScanBeacon, so a new start or a stop first removes the
 * notifiers and stops ranging the region set up by the previous start.
 */
package com.belsaro.mdc.android.modules;

import android.Manifest;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.modules.excepion.BeaconModuleErrors;
import com.belsaro.mdc.android.modules.excepion.ModuleException;
import com.belsaro.mdc.android.modules.util.NativeMapUtils;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class BeaconModuleMdcReact extends AModuleMdcReact {

    /**
     * Reports the permission outcome to the caller: onGranted runs at once when everything is
     * already granted, or later from the activity's permission result.
     */
    private interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    // Constants
    public static final String NAME = "BeaconModule";// Class-Name
    /**
     * Hides the base class TAG, so logs written from this class use this tag.
     */
    public static final String TAG  = "BEACON_MODULE";// LOG-Name
    private static final String EVENT_NAME_ON_BEACONS = "ON_BEACONS";

    // Variable
    private BeaconManager mBeaconManager = null;
    /**
     * Region passed to the last startRangingBeacons call, kept so that a later start or stop can
     * stop ranging it; it stays null until a start reaches that point.
     */
    private Region mRegion = null;

    /**
     * Snapshot of one ranged beacon; Gson serializes these private fields by name, so uuid, major,
     * minor, battery, rssi and distance are the JSON keys the JS side reads.
     */
    private static class ResultBeacon {
        private final String uuid;
        private final String major;
        private final String minor;
        private final int battery;
        private final int rssi;
        private final double distance;

        public ResultBeacon(String uuid, String major, String minor, int battery, int rssi, double distance) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.battery = battery;
            this.rssi = rssi;
            this.distance = distance;
        }

        public String getUuid() {
            return uuid;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }

        public int getBattery() {
            return battery;
        }

        public int getRssi() {
            return rssi;
        }

        public double getDistance() {
            return distance;
        }

    }

    public BeaconModuleMdcReact(ReactApplicationContext context, FrmMdcApp frmMdcApp, String moduleName) {
        super(context, frmMdcApp, moduleName);
    }

    /**
     * Read-only check that never prompts: on API 31 and above it needs scan, connect and fine
     * location all granted, and below that only fine location.
     */
    private boolean checkPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            boolean hasScanPermission = getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean hasConnectPermission = getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            boolean hasLocationPermission = getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // True only when all three flags are true, since any missing permission makes the
            // negated OR true.
            return !(!hasScanPermission || !hasConnectPermission || !hasLocationPermission);
        } else {
            return getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void checkAndRequestPermissions(PermissionCallback callback) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            requestBluetoothPermissionsForAndroid12AndAbove(callback);
        } else {
            requestBluetoothPermissionsForAndroid7To11(callback);
        }
    }

    /**
     * Skips the prompt when all three are held; otherwise it asks for all three in one request,
     * including any already granted.
     */
    private void requestBluetoothPermissionsForAndroid12AndAbove(PermissionCallback callback) {
        boolean hasScanPermission = getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        boolean hasConnectPermission = getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        boolean hasLocationPermission = getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasScanPermission && hasConnectPermission && hasLocationPermission) {
            callback.onGranted();
        } else {
            getFrmMdcApp().requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, new MdcBaseActivity.RequestPermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode) {
                    callback.onGranted();
                }

                @Override
                public void onPermissionDenied(int requestCode) {
                    callback.onDenied();
                }
            });
        }
    }

    /**
     * Below API 31 only fine location is checked before scanning, with no Bluetooth runtime
     * permissions.
     */
    private void requestBluetoothPermissionsForAndroid7To11(PermissionCallback callback) {
        boolean hasLocationPermission = getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasLocationPermission) {
            getFrmMdcApp().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new MdcBaseActivity.RequestPermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode) {
                    callback.onGranted();
                }

                @Override
                public void onPermissionDenied(int requestCode) {
                    callback.onDenied();
                }
            });
        } else {
            callback.onGranted();
        }
    }

    /**
     * Starts from "[]", so if Gson throws, the event is still emitted with an empty JSON array;
     * failures while sending are only logged.
     */
    private void sendEventOnBeacons(ArrayList<ResultBeacon> beaconList) {
        try {
            String json = "[]";
            try {
                Gson gson = new Gson();
                json = gson.toJson(beaconList);
            } catch (Exception e) {
            }
            super.sendEvent(EVENT_NAME_ON_BEACONS, json);
        } catch (Exception e) {
            Logger.e(TAG, e, "sendEventOnBeacons()");
        }
    }

    @ReactMethod
    public void startAlarmBeacon(ReadableMap beaconRegion, Promise promise) {
        // TODO
        promise.resolve(null);
    }

    @ReactMethod
    public void checkScanBeaconPermission(Promise promise){
        // Resolves with a boolean from checkPermissions and never requests permissions.
        promise.resolve(checkPermissions());
    }

    @ReactMethod
    public void startScanBeacon(ReadableMap beaconRegion, Promise promise) {
        // A null or empty map is rejected before any permission prompt or scanner setup takes
        // place.
        if (NativeMapUtils.nullOrEmpty(beaconRegion)) {
            ModuleException e = BeaconModuleErrors.genericException("invalid beacon region, null or empty");
            promise.reject(e.getCode(), e.getMessage());
            return;
        }
        String beaconUuid = NativeMapUtils.getString(beaconRegion, "uuid", "");
        if (beaconUuid.isEmpty()) {
            ModuleException e = BeaconModuleErrors.genericException("invalid beacon uuid, null or empty");
            promise.reject(e.getCode(), e.getMessage());
            return;
        }
        // Major is optional and trimmed; an empty value later becomes a null identifier, so the
        // region matches any major.
        String beaconMajor = StringUtils.trim(NativeMapUtils.getString(beaconRegion, "major", ""));
        Logger.d(TAG, "startScanBeacon, params uid:{}, major:{}", beaconUuid, beaconMajor);

        checkAndRequestPermissions(new PermissionCallback() {
            @Override
            public void onGranted() {
                try {
                    // AltBeacon layout: bytes 2-3 must equal 0215, three identifiers sit at bytes
                    // 4-19, 20-21 and 22-23 (16, 2 and 2 bytes), and the power byte is at 24.
                    BeaconParser beaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215," + "i:4-19,i:20-21,i:22-23,p:24-24");
                    // Clears the previous scan's notifiers and region before a new one starts, so
                    // a repeated start does not leave the old callback emitting events.
                    if (mBeaconManager != null) {
                        mBeaconManager.removeAllRangeNotifiers();
                        if (mRegion != null) mBeaconManager.stopRangingBeacons(mRegion);
                    }
                    // getInstanceForApplication returns the application-wide manager, so parsers
                    // and notifiers added here live on that shared instance.
                    mBeaconManager = BeaconManager.getInstanceForApplication(getContext());
                    mBeaconManager.getBeaconParsers().add(beaconParser);
                    mBeaconManager.addRangeNotifier((beacons, region) -> {
                        Logger.d(TAG, "startScanBeacon didRangeBeaconsInRegion size: {}", beacons.size());
                        // Empty batches produce no event, so JS only hears about ranges in which
                        // at least one beacon was seen.
                        if (!beacons.isEmpty()) {
                            ArrayList<ResultBeacon> beaconList = new ArrayList<>();
                            for (Beacon beacon : beacons) {

                                // Battery level is read from byte 38 of the raw packet, when present
                                int battery = 0;
                                if (beacon.getLastPacketRawBytes().length > 38) {
                                    battery = beacon.getLastPacketRawBytes()[38];
                                }

                                // Id1, Id2 and Id3 become the uuid, major and minor strings, in
                                // the order of the identifiers in the parser layout.
                                ResultBeacon resultBeacon = new ResultBeacon(
                                        beacon.getId1().toString(),
                                        beacon.getId2().toString(),
                                        beacon.getId3().toString(),
                                        battery,
                                        beacon.getRssi(),
                                        beacon.getDistance()
                                );
                                beaconList.add(resultBeacon);
                                Logger.d(TAG, "startScanBeacon didRangeBeaconsInRegion, uuid:{}, major:{}, minor:{}, rssi:{}, distance:{}, battery:{}",
                                        beacon.getId1(), beacon.getId2(), beacon.getId3(), beacon.getRssi(), beacon.getDistance(), battery);
                            }
                            sendEventOnBeacons(beaconList);
                        }
                    });

                    // A null identifier in a Region matches any value; minor is always null, so
                    // every minor under the uuid (and the major, if given) is ranged.
                    Identifier beaconMajorIdentifier = null;
                    if(!beaconMajor.isEmpty()) {
                        beaconMajorIdentifier = Identifier.parse(beaconMajor);
                    }

                    // Identifier.parse can throw on a malformed uuid or major; the catch below
                    // then turns that into a promise rejection.
                    mRegion = new Region("uuid-regions",Identifier.parse(beaconUuid),beaconMajorIdentifier,null);
                    mBeaconManager.startRangingBeacons(mRegion);
                    // Resolves once ranging has started; beacon data arrives later and separately
                    // through ON_BEACONS events.
                    promise.resolve(null);
                } catch (Exception e) {
                    // Any failure during setup rejects with the exception's message wrapped in the
                    // module's generic error code.
                    ModuleException exception = BeaconModuleErrors.genericException(e.getMessage());
                    promise.reject(exception.getCode(), exception.getMessage());
                }
            }

            @Override
            public void onDenied() {
                // Reached when the user denies the activity's permission request; the scanner is
                // not touched.
                ModuleException exception = BeaconModuleErrors.permissionDeniedException();
                promise.reject(exception.getCode(), exception.getMessage());
                Logger.d(TAG, "Permission denied");
            }
        });
    }

    @ReactMethod
    public void stopScanBeacon(Promise promise) {
        // Resolves true whether or not a scan was running, and before the notifiers are removed.
        promise.resolve(true);
        if (mBeaconManager != null) {
            mBeaconManager.removeAllRangeNotifiers();
            if (mRegion != null) mBeaconManager.stopRangingBeacons(mRegion);
        }
    }

    @Override
    public String getName() {
        // NAME is the module name JS uses to look up this native module.
        return NAME;
    }
}
