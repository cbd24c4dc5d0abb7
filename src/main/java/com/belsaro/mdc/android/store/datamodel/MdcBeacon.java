package com.belsaro.mdc.android.store.datamodel;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A discovered beacon, as carried by BeaconDiscoveredEvent. No member of it is read yet, so it
 * holds no field.
 */
public class MdcBeacon extends JSONModel {
}
