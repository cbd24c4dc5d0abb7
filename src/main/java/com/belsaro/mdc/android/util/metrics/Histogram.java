package com.belsaro.mdc.android.util.metrics;

/**
 * Counts values into buckets given by ascending upper bounds; a value goes to the first bucket
 * whose bound is at least the value, and values above the last bound to one overflow bucket.
 * Safe to add to from several threads (HTTP callbacks).
 */
public class Histogram {

    /** Bucket bounds in milliseconds for durations, from quick local answers to timeouts. */
    public static final long[] DEFAULT_DURATION_BOUNDS = {10, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 30000};

    private final long[] mBounds;
    private final long[] mCounts;

    public Histogram(long[] bounds) {
        mBounds = bounds.clone();
        mCounts = new long[bounds.length + 1];
    }

    public synchronized void add(long value) {
        int i = 0;
        while (i < mBounds.length && value > mBounds[i]) {
            i++;
        }
        mCounts[i]++;
    }

    /** The counts in bucket order, e.g. "<=10:2 <=50:0 >50:1" for bounds {10, 50}. */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mBounds.length; i++) {
            sb.append("<=").append(mBounds[i]).append(':').append(mCounts[i]).append(' ');
        }
        return sb.append('>').append(mBounds[mBounds.length - 1]).append(':').append(mCounts[mBounds.length]).toString();
    }
}
