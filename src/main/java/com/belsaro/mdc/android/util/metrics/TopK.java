package com.belsaro.mdc.android.util.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Keeps the k keys with the largest values seen (e.g. the slowest requests). Safe to add to from
 * several threads.
 */
public class TopK {

    /** What is kept per key. */
    public enum TopKStoreType {
        /** The smallest and the largest value of the key; keys rank by their largest. */
        MinMax
    }

    private final TopKStoreType mStoreType;
    private final int mK;
    /** key -> {min, max} */
    private final Map<String, long[]> mEntries = new HashMap<>();

    public TopK(TopKStoreType storeType, int k) {
        mStoreType = storeType;
        mK = k;
    }

    /** Records value for key; when more than k keys are held, the one with the smallest max goes. */
    public synchronized void add(String key, long value) {
        long[] minMax = mEntries.get(key);
        if (minMax == null) {
            mEntries.put(key, new long[]{value, value});
        } else {
            minMax[0] = Math.min(minMax[0], value);
            minMax[1] = Math.max(minMax[1], value);
        }
        if (mEntries.size() > mK) {
            mEntries.remove(ranked().get(mEntries.size() - 1));
        }
    }

    private List<String> ranked() {
        List<String> keys = new ArrayList<>(mEntries.keySet());
        keys.sort((a, b) -> Long.compare(mEntries.get(b)[1], mEntries.get(a)[1]));
        return keys;
    }

    /** The kept keys, largest max first, as "MinMax{key=min..max, ...}". */
    @Override
    public synchronized String toString() {
        StringJoiner joiner = new StringJoiner(", ", mStoreType + "{", "}");
        for (String key : ranked()) {
            long[] minMax = mEntries.get(key);
            joiner.add(key + "=" + minMax[0] + ".." + minMax[1]);
        }
        return joiner.toString();
    }
}
