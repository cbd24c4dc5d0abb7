package com.belsaro.mdc.android.util.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the app's metrics, each kept under its name with a label and a unit. A metric is
 * registered with new MetricsCollector.Builder().setName(..).setLabel(..).setUnit(..).register(m);
 * registering a name again replaces the earlier entry.
 */
public class MetricsCollector {

    private static final Map<String, MetricsCollector> REGISTRY = new ConcurrentHashMap<>();

    private final String mLabel;
    private final MetricsUnit mUnit;
    private final Object mMetric;

    private MetricsCollector(String label, MetricsUnit unit, Object metric) {
        mLabel = label;
        mUnit = unit;
        mMetric = metric;
    }

    /** "label [unit]: metric", the metric as its toString shows it. */
    @Override
    public String toString() {
        return mLabel + " [" + mUnit + "]: " + mMetric;
    }

    public static class Builder {

        private String mName;
        private String mLabel;
        private MetricsUnit mUnit;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setLabel(String label) {
            mLabel = label;
            return this;
        }

        public Builder setUnit(MetricsUnit unit) {
            mUnit = unit;
            return this;
        }

        /** Registers metric under the name and hands it back, so the caller keeps recording into it. */
        public <T> T register(T metric) {
            REGISTRY.put(mName, new MetricsCollector(mLabel, mUnit, metric));
            return metric;
        }
    }
}
