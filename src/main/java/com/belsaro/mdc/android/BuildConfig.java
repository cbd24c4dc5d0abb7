package com.belsaro.mdc.android;

/**
 * The build's constants that the code reads (a Gradle build generates this class; this build
 * ships it as source). No certificate is pinned: both lists are empty.
 */
public final class BuildConfig {

    /** Host names whose certificate is pinned, each paired with the pin at the same index. */
    public static final String[] CERTIFICATE_PINNING_HOSTNAME = {};

    public static final String[] CERTIFICATE_PINNING_PINS = {};

    private BuildConfig() {
    }
}
