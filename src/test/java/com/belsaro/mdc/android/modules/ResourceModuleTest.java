/*
 * Exercises the resource module against the test backend's server and the app's files folder,
 * calling each method with a promise and waiting until it settles. One test uploads text, base64
 * and local resources (one over 1 MiB, which goes in chunks), downloads them back and reads the
 * DOWNLOAD_PROGRESS and UPLOAD_PROGRESS events emitted to JavaScript. Another keeps, reads, shares
 * and deletes local resources, copies in a file handed over by URI, and checks that each branding
 * image decodes as a PNG. The third answers the pickers the module opens, with the results a host
 * would send, and checks what was copied in and how photos were resized. Native graphics mode
 * makes Bitmap encoding and decoding produce real pixels and sizes.
 */
package com.belsaro.mdc.android.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.util.NativeMapUtils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceModuleTest {

    private TestBackend mBackend;
    private FrmMdcApp mApp;
    private ResourceModuleMdcReact mRes;
    /**
     * The JavaScript side of the app's React view; the progress checks read its emitted events.
     */
    private ReactContext mJs;

    @Before
    public void setUp() throws Exception {
        mBackend = new TestBackend();
        TestBackend.fileProviderRoots(null);
        mApp = TestBackend.launchApp();
        mRes = TestBackend.module(mApp, R.id.ll_react_native, ResourceModuleMdcReact.NAME);
        mJs = TestBackend.js(mApp, R.id.ll_react_native);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** Calls the method as the bridge does and waits for its answer */
    private static PromiseImpl call(Consumer<Promise> method) {
        PromiseImpl promise = new PromiseImpl();
        method.accept(promise);
        TestBackend.await(promise::isSettled);
        return promise;
    }

    /**
     * Numbers in the answer map come back as doubles, which is why lengths are compared as 5.0 and
     * 1572864.0.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> value(PromiseImpl promise) {
        return (Map<String, Object>) TestBackend.answer(promise);
    }

    private static ReadableMap map(String json) {
        try {
            // Turns JSON text, written here with single quotes and bare keys, into the ReadableMap
            // the module takes; a malformed literal fails the test as an AssertionError rather
            // than as a checked exception.
            return NativeMapUtils.convertJsonToMap(new JSONObject(json));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String rejection(PromiseImpl promise) {
        assertTrue(promise.isRejected());
        // The code and the message joined by a space; a rejection without a code reads as "null
        // ...", as several assertions below expect.
        return promise.getCode() + " " + promise.getMessage();
    }

    /** The last event of that name (and key, when given) as count/of, once it came */
    private String event(String name, Object key) {
        // A one-element array lets the lambda store the match; on each poll every matching event
        // overwrites it, so the last one emitted wins.
        ReadableMap[] last = new ReadableMap[1];
        TestBackend.await(() -> {
            // With a key, only events whose data carries that key count; with null, events of any
            // key do.
            mJs.getEmittedEvents().stream().filter(e -> e.getName().equals(name) && (key == null || key.equals(((ReadableMap) e.getData()).getString("key"))))
                    .forEach(e -> last[0] = (ReadableMap) e.getData());
            return last[0] != null;
        });
        // count and of arrive as doubles; cast to long, 5.0 and 5.0 read as "5/5".
        return (long) last[0].getDouble("count") + "/" + (long) last[0].getDouble("of");
    }

    private String content(Object localId) {
        // localId is the id that the save and download answers hand out; getResourceContent
        // answers with the file's content as text.
        return (String) value(call(p -> mRes.getResourceContent((String) localId, p))).get("content");
    }

    @Test
    public void blobsGoUpToTheServerAndComeBackDownWithTheirProgress() throws Exception {
        // Text, public: it comes back by its blob id without a session
        Map<String, Object> text = value(call(p -> mRes.uploadBlobContent("hello", map("{bucket:'docs',fileName:'hello.txt',isPublic:true}"), p)));
        // "hello" is 5 bytes, reported as 5.0 with type text/plain, and the bucket and file name
        // come back as sent.
        assertEquals("text/plain 5.0 docs hello.txt", text.get("contentType") + " " + text.get("contentLength") + " " + text.get("bucket") + " " + text.get("fileName"));
        Object blobId = text.get("blobId");
        Map<String, Object> down = value(call(p -> mRes.getRawBlob((String) blobId, true, p)));
        assertEquals("text/plain 5.0", down.get("contentType") + " " + down.get("contentLength"));
        assertEquals("file://" + new String(Base64.decode((String) down.get("localId"), 0)), down.get("localUri"));
        assertEquals("hello", content(down.get("localId")));
        // Progress events for this download are keyed by the blob id, and the last one reports all
        // 5 bytes.
        assertEquals("5/5", event("DOWNLOAD_PROGRESS", blobId));

        // Base64, private to the signed-in guest: refused without the session, fetched by its relative path with it
        Map<String, Object> secret = value(call(p -> mRes.uploadBlobBase64Content("c2VjcmV0", map("{fileName:'s.txt'}"), p)));
        // The base64 text decodes to 6 bytes, the "secret" read back below.
        assertEquals("6.0", String.valueOf(secret.get("contentLength")));
        assertEquals("DOWNLOAD_ERROR Download error", rejection(call(p -> mRes.getRawBlob((String) secret.get("blobId"), true, p))));
        // The same blob by its path relative to the server; the progress events of this download
        // are keyed by this path.
        String path = "mdcx-blob/download/raw/" + secret.get("blobId");
        assertEquals("secret", content(value(call(p -> mRes.getRawFile(path, false, p))).get("localId")));
        assertEquals("6/6", event("DOWNLOAD_PROGRESS", path));

        // A local resource, in one request and, above 1 MiB, in chunks
        Object small = value(call(p -> mRes.saveResource("note", "small", p))).get("localId");
        assertEquals("5.0", String.valueOf(value(call(p -> mRes.uploadLocalResource((String) small, map("{fileName:'n.txt'}"), p))).get("contentLength")));
        // 1536 × 1024 = 1572864 bytes, 1.5 MiB, so this upload goes in chunks; the 7 in the last
        // byte shows after the round trip that the end of the data arrived in place.
        byte[] bytes = new byte[1536 * 1024];
        bytes[bytes.length - 1] = 7;
        Object big = value(call(p -> mRes.saveBase64Resource("big", Base64.encodeToString(bytes, 0), p))).get("localId");
        Map<String, Object> chunked = value(call(p -> mRes.uploadLocalResource((String) big, map("{fileName:'big.bin'}"), p)));
        assertEquals(1572864.0, chunked.get("contentLength"));
        // An absolute URL works too, built on the server's base URL.
        Map<String, Object> back = value(call(p -> mRes.getRawFile(mBackend.server.getBaseUrl() + "/mdcx-blob/download/raw/" + chunked.get("blobId"), false, p)));
        assertEquals(7, Base64.decode((String) value(call(p -> mRes.getResourceBase64((String) back.get("localId"), p))).get("base64"), 0)[bytes.length - 1]);
        // With no key, the last UPLOAD_PROGRESS of any upload counts; the chunked upload is the
        // last made, and it ends at 2 of 2.
        assertEquals("2/2", event("UPLOAD_PROGRESS", null));
        // Four distinct keys, one for each upload above: the text, the base64, the small and the
        // big resource.
        assertEquals(4, mJs.getEmittedEvents().stream().filter(e -> e.getName().equals("UPLOAD_PROGRESS")).map(e -> ((ReadableMap) e.getData()).getString("key")).distinct().count());

        // Text that is not base64 fails the upload with UPLOAD_ERROR.
        assertEquals("UPLOAD_ERROR Upload error", rejection(call(p -> mRes.uploadBlobBase64Content("not base64!", map("{}"), p))));
    }

    @Test
    public void resourcesAreKeptReadSharedAndDeletedInTheResourcesFolderOnly() throws Exception {
        Map<String, Object> saved = value(call(p -> mRes.saveResource("note.txt", "hello", p)));
        String id = (String) saved.get("localId");
        // The label is the name passed to saveResource, and 5.0 is the length of "hello".
        assertEquals("note.txt 5.0", saved.get("label") + " " + saved.get("contentLength"));
        Map<String, Object> got = value(call(p -> mRes.getResource(id, p)));
        assertEquals(saved.get("localUri") + " note.txt", got.get("localUri") + " " + got.get("label"));
        assertEquals("hello", content(id));
        assertEquals("aGVsbG8=", value(call(p -> mRes.getResourceBase64(id, p))).get("base64"));
        assertEquals("hi", content(value(call(p -> mRes.saveBase64Resource("b", "aGk=", p))).get("localId")));
        assertTrue(rejection(call(p -> mRes.saveBase64Resource("b", "not base64!", p))).contains("base-64"));

        // Shared to the app the user picks, as a link of the app's FileProvider
        mRes.shareFile(id);
        // shareFile starts a chooser; the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading the content URI through the content resolver yields the bytes that were saved.
        assertEquals("hello", new String(mApp.getContentResolver().openInputStream(stream).readAllBytes(), StandardCharsets.UTF_8));

        mRes.deleteLocalResource(id);
        // Once the resource is deleted, reading it is refused with FILE_NOT_FOUND; note the
        // message ends with a space.
        assertEquals("FILE_NOT_FOUND File not found ", rejection(call(p -> mRes.getResourceContent(id, p))));
        String outside = Base64.encodeToString(("file://" + mApp.getFilesDir() + "/resources/../x").getBytes(), Base64.NO_WRAP);
        // Such a path is refused with no code and an "Access path violation" message.
        assertTrue(rejection(call(p -> mRes.getResource(outside, p))).startsWith("null Access path violation"));

        // A file another app hands over is copied in
        File shared = new File(mApp.getCacheDir(), "inbox/report.pdf");
        FileUtils.writeStringToFile(shared, "%PDF", StandardCharsets.UTF_8);
        // The file's URI in the cache folder is copied into the resources, and the answer gives
        // application/pdf and the file's name as label.
        Map<String, Object> copied = value(call(p -> mRes.saveFileResource(Uri.fromFile(shared).toString(), p)));
        assertEquals("application/pdf report.pdf %PDF", copied.get("contentType") + " " + copied.get("label") + " " + content(copied.get("localId")));
        // A URI to a file that doesn't exist is rejected with a message about retrieving it.
        assertTrue(rejection(call(p -> mRes.saveFileResource(Uri.fromFile(new File(mApp.getCacheDir(), "none.pdf")).toString(), p))).contains("retrieving"));

        // These two methods reject with no code and the messages shown.
        assertEquals("null Method unavailable if GOAL enabled", rejection(call(p -> mRes.getRawBlobEx("b", map("{}"), p))));
        assertEquals("null ResourceModule.getRawFileAndUnzip() is not implemented", rejection(call(p -> mRes.getRawFileAndUnzip("u", true, p))));

        // The branding images as PNGs
        List<Consumer<Promise>> images = List.of(mRes::getAppIcon, mRes::getAboutLogo, mRes::getLoginLogo, mRes::getSplashLogo, mRes::getSidebarLogo);
        for (Consumer<Promise> image : images) {
            byte[] png = Base64.decode((String) call(image).getValue(), 0);
            // Bytes 1 to 3 of a PNG's signature spell PNG, and a decoded width above 0 shows the
            // data is an image.
            assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
            assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth() > 0);
        }
    }

    /** The picker the module opened, answered as the host does */
    private Intent pick(int resultCode, Intent data) {
        // Takes the activity the module started for a result and delivers the result to the app,
        // as the host would; the returned intent lets the caller check which picker was asked for.
        ShadowActivity.IntentForResult picker = shadowOf(mApp).getNextStartedActivityForResult();
        shadowOf(mApp).receiveResult(picker.intent, resultCode, data);
        return picker.intent;
    }

    private static JSONObject picked(PromiseImpl promise, int index) throws Exception {
        TestBackend.await(promise::isSettled);
        // The answer is a JSON array string of the picked items, read at the given index.
        return new JSONArray((String) promise.getValue()).getJSONObject(index);
    }

    @Test
    public void pickedDocumentsAndPhotosAreCopiedInAndPhotosResized() throws Exception {
        File folder = new File(mApp.getCacheDir(), "gallery");
        File doc = new File(folder, "doc.pdf");
        FileUtils.writeStringToFile(doc, "%PDF", StandardCharsets.UTF_8);
        File photo = new File(folder, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400 × 200 PNG, wider than tall, so fitting it into 100 × 100 gives 100 × 50.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent both = new Intent();
        // The photo is the first clip item and the document the second, the order in which the
        // answers are checked.
        both.setClipData(ClipData.newRawUri("", Uri.fromFile(photo)));
        both.getClipData().addItem(new ClipData.Item(Uri.fromFile(doc)));

        PromiseImpl promise = new PromiseImpl();
        mRes.getDocument(false, promise);
        Intent picker = pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // getDocument(false) opens ACTION_GET_CONTENT for any type.
        assertEquals(Intent.ACTION_GET_CONTENT + " [*/*]", picker.getAction() + " " + Arrays.toString(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertEquals("%PDF", content(picked(promise, 0).getString("localId")));

        // Several documents of the given types; the photo among them is resized to fit 100 x 100
        PromiseImpl several = new PromiseImpl();
        mRes.getDocumentEx(map("{multiple:true,types:['pdf','PHOTO'],photoProps:{resize:{maxSize:{width:100,height:100}}}}"), several);
        picker = pick(Activity.RESULT_OK, both);
        assertEquals("[application/pdf, image/*] true", Arrays.toString(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)) + " " + picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The photo's copy is 100 wide: 400 × 200 scaled by 1/4 to fit 100 × 100.
        assertEquals(100, BitmapFactory.decodeFile(Uri.parse(picked(several, 0).getString("localUri")).getPath()).getWidth());
        assertEquals("%PDF", content(picked(several, 1).getString("localId")));

        // A photo from the gallery, as it is and resized
        PromiseImpl gallery = new PromiseImpl();
        mRes.getGallery(false, gallery);
        picker = pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Intent.ACTION_PICK + " image/*", picker.getAction() + " " + picker.getType());
        // Without resizing, the copy keeps the photo's 400 width.
        assertEquals(400, BitmapFactory.decodeFile(Uri.parse(picked(gallery, 0).getString("localUri")).getPath()).getWidth());
        PromiseImpl resized = new PromiseImpl();
        mRes.getGalleryEx(map("{types:['PHOTO'],photoProps:{resize:{maxSize:{width:100,height:100}}}}"), resized);
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Bitmap small = BitmapFactory.decodeFile(Uri.parse(picked(resized, 0).getString("localUri")).getPath());
        // Both sides scale by 100 / 400 = 0.25, so the 200 height becomes 50.
        assertEquals("100x50", small.getWidth() + "x" + small.getHeight());

        // Photos and videos, several, from the documents picker (the user cancels): nothing picked
        PromiseImpl cancelled = new PromiseImpl();
        mRes.getGalleryEx(map("{multiple:true,types:['PHOTO','VIDEO']}"), cancelled);
        picker = pick(Activity.RESULT_CANCELED, null);
        // Several photos and videos go through ACTION_GET_CONTENT with both types, not through
        // ACTION_PICK as the single gallery pick above does.
        assertEquals(Intent.ACTION_GET_CONTENT + " [image/*, video/*]", picker.getAction() + " " + Arrays.toString(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        // A cancel resolves with an empty array rather than rejecting.
        assertEquals("[]", TestBackend.answer(cancelled));
        mRes.getDocument(true, cancelled = new PromiseImpl());
        pick(Activity.RESULT_CANCELED, null);
        assertEquals("[]", TestBackend.answer(cancelled));

        // A maxSize lacking height or width is refused, with the message naming the missing side.
        assertTrue(rejection(call(p -> mRes.getDocumentEx(map("{photoProps:{resize:{maxSize:{width:100}}}}"), p))).contains("height"));
        assertTrue(rejection(call(p -> mRes.getGalleryEx(map("{photoProps:{resize:{maxSize:{}}}}"), p))).contains("width"));
    }
}
