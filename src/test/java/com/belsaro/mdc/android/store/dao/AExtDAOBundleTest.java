/*
 * Checks AExtDAOBundle against the app's real schema. Rows are inserted with raw SQL through the
 * Android database, then read back through the DAO, which wraps that same connection.
 */
package com.belsaro.mdc.android.store.dao;

import static org.junit.Assert.assertEquals;

import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.app.AppDbOpenHelper;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AExtDAOBundleTest {

    private static List<String> ids(List<BundleExt> bundles) {
        List<String> ids = new ArrayList<>();
        for (BundleExt bundle : bundles) ids.add(bundle.getBundleId());
        return ids;
    }

    @Test
    public void bundlesComeInPositionOrderAndADownloadClearsTheSyncMark() {
        android.database.sqlite.SQLiteDatabase raw = new AppDbOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // sidebar is inserted first but gets position 10 so it sorts last; it has NULL params and
        // modified 0, so it is not pending.
        raw.execSQL("INSERT INTO bundle (bundleid, params, androidfile, position, modified) VALUES ('sidebar', NULL, '', 10, 0)");
        raw.execSQL("INSERT INTO bundle (bundleid, params, androidfile, position, modified) VALUES ('home', '{\"a\":1}', 'home.zip', 2, 1)");
        raw.execSQL("INSERT INTO bundle (bundleid, params, androidfile, position, modified) VALUES ('news', '', 'news.zip', 3, 1)");
        AExtDAOBundle dao = new AExtDAOBundle(new SQLiteDatabase(raw));

        List<BundleExt> ordered = dao.getOrderedBundles();
        // The order follows position (2, 3, 10), not insertion.
        assertEquals(List.of("home", "news", "sidebar"), ids(ordered));
        assertEquals("{\"a\":1}", ordered.get(0).getParams());
        assertEquals("home.zip", ordered.get(0).getAndroidFile());
        // The NULL params column of sidebar comes back as an empty string.
        assertEquals("", ordered.get(2).getParams());

        // Only rows with modified 1 are reported as changed.
        assertEquals(List.of("home", "news"), ids(dao.getModifiedRecords()));
        // Updating home with false clears its mark, so news alone remains.
        dao.updateRecord(ordered.get(0), false);
        assertEquals(List.of("news"), ids(dao.getModifiedRecords()));
        raw.close();
    }
}
