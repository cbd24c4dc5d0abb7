/*
 * Tests AppResources uploads and downloads against the blob endpoints of a TestBackend and against
 * a FakeServer whose replies each test scripts in order, and the storage of local resources. Both
 * listeners add one entry per finished call, either its descriptor or "failed", and keep the last
 * progress as "current/total". result() waits for the first entry and removes it, so each call's
 * outcome is consumed in turn and none is left over for the next call. Request counts on the
 * FakeServer show how many attempts each call made.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    /**
     * Thread-safe, because the listeners may run on a worker thread while the test thread polls.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a progress value written on the listener's thread is seen by the test
     * thread.
     */
    private volatile String lastProgress = "";

    private final AppResources.UploadResourceListener upload = new AppResources.UploadResourceListener() {
        @Override public void onProgress(long current, long total) { lastProgress = current + "/" + total; }
        @Override public void onFinish(boolean success, AppResources.UploadBlobFileDescriptor descriptor) { results.add(success ? descriptor : "failed"); }
    };
    private final AppResources.DownloadResourceListener download = new AppResources.DownloadResourceListener() {
        @Override public void onProgress(long current, long total) { lastProgress = current + "/" + total; }
        @Override public void onFinish(boolean success, AppResources.ResourceDescriptor descriptor) { results.add(success ? descriptor : "failed"); }
    };

    /** The one result of the call, once it came. */
    private Object result() {
        TestBackend.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** Whether the process holds the file open: Linux lists the open files in /proc/self/fd. */
    private static boolean open(File file) {
        // Each entry in /proc/self/fd links to a file the process has open; its canonical path is
        // compared with the file's.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (fd.getCanonicalFile().equals(file.getCanonicalFile())) return true;
            } catch (IOException ignored) {
                // closed meanwhile
            }
        }
        return false;
    }

    @Test
    public void uploadsInOneRequestOrInChunksComeBackByDownloadAndADownloadIsCached() throws Exception {
        TestBackend backend = new TestBackend().signIn("guest", "guestguest");
        String blobs = backend.server.getBaseUrl() + "/mdcx-blob/";
        try {
            // The five-character text goes up in one request, reported as progress 1/1, and comes
            // back as a 5-byte blob in bucket docs.
            AppResources.getInstance().load(blobs + "upload?bucket=docs&filename=note.txt", null).storeRemoteResource("hello", false, upload);
            AppResources.UploadBlobFileDescriptor note = (AppResources.UploadBlobFileDescriptor) result();
            assertEquals("1/1", lastProgress);
            assertEquals(5, note.getContentLength());
            assertEquals("docs", note.getBucket());

            // The second argument is the name of the local copy; the download reports its progress
            // in bytes, here 5/5.
            AppResources.getInstance().load(blobs + "download/raw/" + note.getBlobId() + "?bucket=docs", "note.txt").getRemoteResource(download);
            AppResources.ResourceDescriptor local = (AppResources.ResourceDescriptor) result();
            assertEquals("5/5", lastProgress);
            assertEquals("text/plain", local.getContentType());
            assertEquals("hello", FileUtils.readFileToString(new File(local.getLocalUri()), StandardCharsets.UTF_8));
            // A ".descriptor" file is written next to the local copy.
            assertTrue(new File(local.getLocalUri() + ".descriptor").isFile());

            // Downloaded once: the next call answers at once from the local copy.
            AppResources.getInstance().load(blobs + "download/raw/" + note.getBlobId(), "note.txt").getRemoteResource(download);
            // No wait: the cached answer is expected to be in the list already when the call
            // returns.
            assertEquals(local.getLocalUri(), ((AppResources.ResourceDescriptor) results.remove(0)).getLocalUri());

            // Above 1 MiB the file goes up in chunks and is put together in order on the server.
            byte[] bytes = new byte[1024 * 1024 + 100];
            // The fixed seed gives the same bytes on every run.
            new Random(1).nextBytes(bytes);
            File big = new File(App.getInstance().getCacheDir(), "big.bin");
            FileUtils.writeByteArrayToFile(big, bytes);
            AppResources.getInstance().load(blobs + "upload?filename=big.bin", null).storeRemoteResource(big, upload);
            AppResources.UploadBlobFileDescriptor chunked = (AppResources.UploadBlobFileDescriptor) result();
            assertEquals(bytes.length, chunked.getContentLength());
            AppResources.getInstance().load(blobs + "download/raw/" + chunked.getBlobId(), "big.bin").getRemoteResource(download);
            assertArrayEquals(bytes, FileUtils.readFileToByteArray(new File(((AppResources.ResourceDescriptor) result()).getLocalUri())));
            // The file was let go once sent.
            assertFalse(open(big));

            // An empty string uploads as a blob of length 0.
            AppResources.getInstance().load(blobs + "upload?filename=empty.txt", null).storeRemoteResource("", false, upload);
            assertEquals(0, ((AppResources.UploadBlobFileDescriptor) result()).getContentLength());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aFailedDownloadIsTriedOnceMoreAndRefusedUploadsFail() throws Exception {
        TestBackend.FakeServer fake = new TestBackend.FakeServer();
        try {
            // The first request gets a 500 and the one retry gets 200 with "hi", so the download
            // succeeds after two requests.
            fake.reply(500, null).reply(200, "hi".getBytes(StandardCharsets.UTF_8));
            AppResources.getInstance().load(fake.url() + "/r", "retried.txt").getRemoteResource(download);
            assertTrue(result() instanceof AppResources.ResourceDescriptor);
            assertEquals(2, fake.requests.get());

            fake.reply(500, null).reply(500, null);
            // forceDownload(true) skips the copy saved by the previous call; two 500s then fail
            // it, taking the count from 2 to 4.
            AppResources.getInstance().load(fake.url() + "/r", "retried.txt").forceDownload(true).getRemoteResource(download);
            assertEquals("failed", result());
            assertEquals(4, fake.requests.get());

            // A single refused reply fails the one-request upload.
            fake.reply(500, null);
            AppResources.getInstance().load(fake.url() + "/upload", null).storeRemoteResource("x", false, upload);
            assertEquals("failed", result());
            File big = new File(App.getInstance().getCacheDir(), "big.bin");
            // One byte over 1 MiB, so this upload takes the chunked path.
            FileUtils.writeByteArrayToFile(big, new byte[1024 * 1024 + 1]);
            AppResources.getInstance().load(fake.url() + "/upload", null).storeRemoteResource(big, upload);
            assertEquals("failed", result());

            // A download of the wrong size is not kept: the next call asks the server again.
            fake.reply(200, null).reply(200, null);
            AppResources.getInstance().load(fake.url() + "/r", "short.txt").getRemoteResource(download);
            assertEquals("failed", result());
            AppResources.getInstance().load(fake.url() + "/r", "short.txt").getRemoteResource(download);
            assertEquals("failed", result());

            // A refused chunk fails the upload, though the server takes the last one.
            fake.reply(500, null).reply(200, "{\"blobId\":\"b\",\"length\":2}".getBytes(StandardCharsets.UTF_8));
            AppResources.getInstance().load(fake.url() + "/upload", null).storeRemoteResource(big, upload);
            assertEquals("failed", result());
        } finally {
            fake.stop();
        }
    }

    @Test
    public void withNoServerDownloadsAndUploadsFail() throws Exception {
        TestBackend.FakeServer gone = new TestBackend.FakeServer();
        // Stopped before use, so its URL points at a port where nothing answers.
        gone.stop();
        AppResources.getInstance().load(gone.url() + "/r", "offline.txt").getRemoteResource(download);
        assertEquals("failed", result());
        AppResources.getInstance().load(gone.url() + "/upload", null).storeRemoteResource("x", false, upload);
        assertEquals("failed", result());
    }

    @Test
    public void localResourcesAreStoredReadAndDeletedOnlyInTheResourcesFolder() throws Exception {
        AppResources resources = AppResources.getInstance();
        // The asserts expect the Base64 string to be stored as 5 bytes that read back as the text
        // "hello", and the file to sit inside the resources folder.
        AppResources.ResourceDescriptor stored = resources.storeLocalResource("aGVsbG8=", true, "text/plain", "greeting");
        assertTrue(stored.getLocalUri().startsWith(AppResources.getResourcesFolderPath() + "/"));
        assertEquals(5, stored.getContentLength());

        AppResources.ResourceDescriptorContent text = resources.getLocalResource(stored.getLocalUri(), false);
        assertEquals("hello", text.getContent());
        assertEquals("greeting", text.getLabel());
        // Asked with true, the same resource comes back as the Base64 it was stored from.
        assertEquals("aGVsbG8=", resources.getLocalResource(stored.getLocalUri(), true).getBase64());

        // Deleting removes the file and its descriptor, and reading it afterwards gives null.
        resources.deleteLocalResource(stored.getLocalUri());
        assertNull(resources.getLocalResource(stored.getLocalUri(), false));
        assertFalse(new File(stored.getLocalUri() + ".descriptor").exists());

        // A path that climbs out of the resources folder with ".." is refused with an exception.
        Exception refused = assertThrows(Exception.class, () -> resources.getLocalResource(AppResources.getResourcesFolderPath() + "/../mdcx.db", false));
        assertTrue(refused.getMessage().startsWith("Access path violation"));
    }
}
