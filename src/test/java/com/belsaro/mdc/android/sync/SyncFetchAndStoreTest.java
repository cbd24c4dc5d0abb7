/*
 * Publishes a body to TestBackend's blob service, points SyncFetchAndStore.fetchAndStore at the
 * blob's raw download URL, and records each callback as a string. fetch waits until the events
 * show success for op-1 or any status ending in _ERROR. The tests check four outcomes: rows of a
 * JSON upsert body reach onDbInsertOrUpdate, an empty body succeeds with no rows, a missing blob
 * fails at the HTTP step, and a body that is not JSON fails while loading.
 */
package com.belsaro.mdc.android.sync;

import static org.junit.Assert.assertEquals;

import com.belsaro.mdc.android.app.TestBackend;
import com.belsaro.mdc.android.sync.callback.SFSCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SyncFetchAndStoreTest {

    private TestBackend backend;
    /**
     * Shared by every fetch and cleared at its start; fetch returns this same list, so each result
     * must be asserted before the next fetch.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The raw URL of a public blob holding text. */
    private String publish(String text) throws Exception {
        // Uploads the text as raw bytes; the blobId in the JSON answer is then appended to the raw
        // download path.
        Request request = new Request.Builder().url(backend.server.getBaseUrl() + "/mdcx-blob/upload?filename=rows.json")
                .post(RequestBody.create(text.getBytes())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return backend.server.getBaseUrl() + "/mdcx-blob/download/raw/" + new JSONObject(response.body().string()).getString("blobId");
        }
    }

    private List<String> fetch(String url) {
        events.clear();
        // Each row event records its table and the first row's id, and a failure records only its
        // status.
        int started = new SyncFetchAndStore() { }.fetchAndStore(url, "op-1", new SFSCallback() {
            @Override public void onStartLoadingData() { events.add("start"); }
            @Override public void onDbInsertOrUpdate(String table, ArrayList<DataValues> rows) { events.add(table + " " + rows.get(0).get("id")); }
            @Override public void onSuccess(String operationId) { events.add("success " + operationId); }
            @Override public void onFailure(String status, String message) { events.add(status); }
        });
        // RET_OK only says the fetch was started; its outcome arrives through the callback
        // afterwards, which is why the await follows.
        assertEquals(SyncFetchAndStore.RET_OK, started);
        TestBackend.await(() -> events.contains("success op-1") || events.stream().anyMatch(e -> e.endsWith("_ERROR")));
        return events;
    }

    @Test
    public void theRowsOfAFetchedBodyReachTheCallback() throws Exception {
        String url = publish("{\"upsert\":{\"entity\":[{\"entity\":\"customer\",\"id\":\"9\",\"data\":\"{}\"}]}}");
        assertEquals(List.of("start", "entity 9", "success op-1"), fetch(url));
        // An empty body has no rows to store.
        assertEquals(List.of("start", "success op-1"), fetch(publish("")));
    }

    @Test
    public void aMissingOrUnreadableBodyFails() throws Exception {
        // No "start" comes before the error: when the download fails, loading never begins.
        assertEquals(List.of("HTTP_REQUEST_ERROR"), fetch(backend.server.getBaseUrl() + "/mdcx-blob/download/raw/none"));
        // Here the download succeeds and loading starts, then the HTML body fails to parse as
        // rows.
        assertEquals(List.of("start", "LOADING_DATA_ERROR"), fetch(publish("<html>not rows</html>")));
    }
}
