/*
 * Checks that Histogram counts values into inclusive upper-bound buckets plus one overflow bucket,
 * and that a registered TopK in MinMax mode keeps the min and max for its slowest keys and prints
 * them slowest first.
 */
package com.belsaro.mdc.android.util.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MetricsTest {

    @Test
    public void histogramBoundsAreInclusiveWithAnOverflowBucket() {
        Histogram histogram = new Histogram(new long[]{10, 50});
        // With bounds 10 and 50, the values 0 and 10 land in <=10, 11 and 50 in <=50, and 51 and
        // 9999 in >50, two each.
        for (long v : new long[]{0, 10, 11, 50, 51, 9999}) {
            histogram.add(v);
        }
        assertEquals("<=10:2 <=50:2 >50:2", histogram.toString());
    }

    @Test
    public void topKKeepsMinMaxOfTheSlowestKeys() {
        // The builder's register call hands back the TopK it was given, which is then fed
        // directly.
        TopK topK = new MetricsCollector.Builder().setName("t").setLabel("T").setUnit(MetricsUnit.TIME_MS)
                .register(new TopK(TopK.TopKStoreType.MinMax, 2));
        topK.add("GET /a - 200", 300);
        topK.add("GET /b - 200", 100);
        topK.add("GET /a - 200", 120);
        topK.add("GET /c - 500", 900);
        // Key a gets min 120 and max 300; when c arrives at 900 only two keys can stay, so b,
        // whose single value 100 is the lowest, drops out and c is listed first.
        assertEquals("MinMax{GET /c - 500=900..900, GET /a - 200=120..300}", topK.toString());
    }
}
