/*
 * Checks AppBundle.download end to end through its listener, which reports start and then either
 * done or an error code. One test runs against a signed-in test backend. It checks the install
 * into the modules folder, that progress reaches the total, that the temporary zip is removed, and
 * the error codes for an unlisted bundle and for a bundle with no Android file. The other test
 * feeds replies from a fake server: an API-level-3 bundle reports done without replacing the
 * shipped one, an empty chunked reply is a size error, a blocked extraction is an unzip error and
 * a stopped server is a general error.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.store.datamodelext.BundleExt;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppBundleTest {

    /**
     * Written by the listener and polled by TestBackend.await until both events of a download are
     * in.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the last progress as "size/total" so that the two parts can be compared after the
     * download.
     */
    private String lastProgress = "";
    private final File modules = new File(App.getInstance().getFilesDir(), "modules");

    /** Downloads the bundle and waits for its outcome: "start" then "done" or the error code. */
    private String download(String bundleId) {
        // Cleared so that await counts only this download's events.
        events.clear();
        // The bundle descriptor carries only the id and the zip name built from it; its other
        // fields are blank or 1.
        AppBundle.getInstance().download(App.getInstance(), new BundleExt(bundleId, "", 1, "", bundleId + ".zip"), new AppBundle.BundleDownloadLister() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onProgress(long size, long total) { lastProgress = size + "/" + total; }
            @Override public void onDone() { events.add("done"); }
            @Override public void onError(String code, String message) { events.add(code); }
        });
        // Each download here ends with exactly two events, start and an outcome; the outcome is
        // returned.
        TestBackend.await(() -> events.size() == 2);
        assertEquals("start", events.get(0));
        return events.get(1);
    }

    /**
     * Arguments alternate entry name and text, e.g. zip("a/x", "1") holds a single entry a/x whose
     * content is 1.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void aBundleOfTheUsersAreaIsDownloadedAndInstalledAndTheServersRefusalsAreReported() throws Exception {
        TestBackend backend = new TestBackend().signIn("guest", "guestguest");
        try {
            assertEquals("done", download("main"));
            assertTrue(new File(modules, "main/index.android.jsbundle").isFile());
            assertTrue(new File(modules, "main/descriptor.json").isFile());
            // Once the bundle is installed, the downloaded zip is gone from tmp/modules.
            assertFalse(new File(App.getInstance().getFilesDir(), "tmp/modules/main.zip").exists());
            String[] progress = lastProgress.split("/");
            // The last progress call reports the full size, so both parts are equal.
            assertEquals(progress[1], progress[0]);

            // Listed, but with no Android build on the server.
            backend.server.data().putRow("dev", "bundle", Map.of("bundleid", "web", "androidfile", "web.zip"));
            // A listed bundle whose file the server cannot deliver gives the version error, while
            // an id missing from the list gives the general error.
            assertEquals(AppBundle.BundleDownloadLister.STATUS_CODE_ERROR_BUNDLE_VERSION, download("web"));
            assertEquals(AppBundle.BundleDownloadLister.STATUS_CODE_ERROR_GENERAL, download("unlisted"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void onlyApiLevel4IsInstalledAndAShortOrUnextractableDownloadFails() throws Exception {
        TestBackend.FakeServer fake = new TestBackend.FakeServer();
        // Points the app at the fake server, so each later download gets the reply set just before
        // it.
        AppLogin.getInstance().setConnectionParams(fake.url(), "dev");
        try {
            // The descriptor declares API level 3, so the download reports done but installs
            // nothing.
            fake.reply(200, zip("main/descriptor.json", "{\"mdcx-api-level\":\"3\"}", "main/index.android.jsbundle", "old"));
            assertEquals("done", download("main"));
            // The main bundle the app ships stays.
            assertNotEquals("old", FileUtils.readFileToString(new File(modules, "main/index.android.jsbundle"), StandardCharsets.UTF_8));
            // The extraction folder in tmp is removed even when nothing is installed.
            assertFalse(new File(App.getInstance().getFilesDir(), "tmp/modules/main").exists());

            // Sent chunked without a byte: the size cannot be right.
            fake.reply(200, null);
            // A chunked reply with no bytes is reported as the file-size error.
            assertEquals(AppBundle.BundleDownloadLister.STATUS_CODE_ERROR_FILE_SIZE, download("main"));

            // A file stands where the bundle needs a folder in the modules folder only.
            assertTrue(new File(modules, "blocker").createNewFile());
            // The entry blocker/x needs a folder where a plain file stands in modules, so the
            // unzip error comes even though the descriptor is at level 4.
            fake.reply(200, zip("main/descriptor.json", "{\"mdcx-api-level\":\"4\"}", "blocker/x", "x"));
            assertEquals(AppBundle.BundleDownloadLister.STATUS_CODE_ERROR_UNZIP, download("main"));

            // With the server gone the download fails too.
            fake.stop();
            assertEquals(AppBundle.BundleDownloadLister.STATUS_CODE_ERROR_GENERAL, download("main"));
        } finally {
            // Also runs when an assertion fails before the stop above, so the fake server never
            // outlives the test.
            fake.stop();
        }
    }
}
