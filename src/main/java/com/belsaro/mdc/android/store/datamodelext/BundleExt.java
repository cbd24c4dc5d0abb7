package com.belsaro.mdc.android.store.datamodelext;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A JS bundle as the bundle table lists it: id, its position in the list, the parameters it is
 * started with and the name of its Android file on the server (empty: nothing to download).
 */
public class BundleExt extends JSONModel {

    private final String bundleId;
    // The folder the caller loads the bundle from; the table does not hold it.
    private final String folder;
    private final int position;
    private final String params;
    private final String androidFile;

    public BundleExt(String bundleId, String folder, int position, String params, String androidFile) {
        this.bundleId = bundleId;
        this.folder = folder;
        this.position = position;
        this.params = params;
        this.androidFile = androidFile;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getParams() {
        return params;
    }

    public String getAndroidFile() {
        return androidFile;
    }

    @Override
    public String toString() {
        return "BundleExt{bundleId='" + bundleId + "', folder='" + folder + "', position=" + position
                + ", params='" + params + "', androidFile='" + androidFile + "'}";
    }
}
