/*
 * Passes a list of beacons from whoever builds the event to whoever receives it. The same list
 * object is stored and returned, so later changes to it show through the getter.
 */
package com.belsaro.mdc.android.eventbus;

import com.belsaro.mdc.android.store.datamodel.MdcBeacon;

import java.util.ArrayList;

public class BeaconDiscoveredEvent {
    private final ArrayList<MdcBeacon> currentBeacons;

    public BeaconDiscoveredEvent(ArrayList<MdcBeacon> currentVisibleBeacons) {
        this.currentBeacons = currentVisibleBeacons;
    }

    public ArrayList<MdcBeacon> getBeaconsList() {
        return currentBeacons;
    }
}
