package com.belsaro.mdc.android.util.metrics;

/**
 * Unit of the values a metric records.
 */
public enum MetricsUnit {
    /** Durations in milliseconds. */
    TIME_MS
}
