/*
 * Runs a local BackendServer, signs in for a bearer token, posts sync requests, and feeds each raw
 * answer's bytes to InputReader.loadData, recording every callback as a short string. The first
 * test checks order and contents for a first full sync and for the delta after the server changes
 * one row and deletes another. The second test checks that payloads that are no sync answer yield
 * a single failure event. Each test starts its own server with port 0 in @Before and stops it in
 * @After.
 */
package com.belsaro.mdc.android.sync;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** InputReader on the sync server's real answers: a first full sync, then a delta. */
@RunWith(RobolectricTestRunner.class)
public class InputReaderTest {

    private BackendServer server;
    private String accessToken;
    /**
     * Filled by load with the first row of each table event, in event order, so indexes line up
     * with the events list.
     */
    private final List<DataValues> rows = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = BackendServer.start(0);
        String signin = post("/auth/v0/user/signin", "{\"username\":\"guest\",\"password\":\"guestguest\"}");
        // (?s) lets . cross line breaks, so the whole body is replaced by the captured accessToken
        // value; with no such field the body comes back unchanged.
        accessToken = signin.replaceAll("(?s).*\"accessToken\":\"([^\"]+)\".*", "$1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fullSyncThenDeltaReachTheCallbackInOrder() throws IOException {
        // First sync of the device: everything comes after a clear, and the row sent up is stored.
        List<String> events = load(sync(false, "{\"tables\":{\"magicdata\":[{\"groupid\":\"g1\",\"value\":\"42\"}]}}"), rows);
        // A first sync starts with onDbClear, then one upsert per table with its row count, and
        // ends with success naming the tables touched and dataDeleted true.
        assertEquals(List.of("clear", "upsert configtable 4", "upsert bundle 1", "upsert entity 2",
                "success [configtable, bundle, entity] deleted=true"), events);
        // Index 1 is the first bundle row, because index 0 came from the configtable upsert.
        assertEquals("main", rows.get(1).get("bundleid"));
        assertEquals("1", rows.get(1).get("modified"));
        // The magicdata row sent in the request was stored by the server under area "dev".
        assertEquals("42", server.data().received("dev", "magicdata").get(0).get("value"));

        // The server changes a setting and deletes a customer: the next sync brings only that.
        rows.clear();
        // Changes made on the server between the two syncs; only these should come back in the
        // delta.
        server.data().putRow("dev", "configtable", Map.of("key", "remoteloglevel", "value", "5"));
        server.data().deleteRow("dev", "entity", Map.of("entity", "customer", "id", "1"));
        // This request sends sendFullData true and an empty tables object; the answer has no
        // clear, only the changed configtable row and the deleted entity row.
        events = load(sync(true, "{\"tables\":{}}"), rows);
        assertEquals(List.of("upsert configtable 1", "delete entity 1", "success [configtable, entity] deleted=true"), events);
        // Index 0 is the upserted setting with its new value 5, and index 1 the deleted customer,
        // id 1.
        assertEquals("5", rows.get(0).get("value"));
        assertEquals("1", rows.get(1).get("id"));
    }

    @Test
    public void aPayloadThatIsNoSyncAnswerOnlyFails() {
        // A table mapped to a string instead of a row array, and a body that is not JSON at all,
        // both end in exactly one failure, with no clear and no upserts.
        assertEquals(List.of("failure"), load("{\"upsert\":{\"entity\":\"not rows\"}}", rows));
        assertEquals(List.of("failure"), load("<html>502</html>", rows));
    }

    /**
     * The flag goes into sendFullData as written, and data is spliced in as raw JSON, so it must
     * itself be a valid JSON object.
     */
    private String sync(boolean lastSyncDone, String data) throws IOException {
        return post("/mdc/v0/syncserver", "{\"syncType\":\"SYNC_DATA\",\"sendFullData\":" + lastSyncDone
                + ",\"deviceId\":\"device-1\",\"data\":" + data + "}");
    }

    /** The callback's events in order; the first row of each table inserted or deleted goes to firstRows. */
    private static List<String> load(String payload, List<DataValues> firstRows) {
        List<String> events = new ArrayList<>();
        // The events list is returned right after loadData, so the assertions rely on every
        // callback having run before loadData returns.
        new InputReader().loadData(payload.getBytes(StandardCharsets.UTF_8), 0, true, new InputReaderCallBack() {
            @Override public void onProgress(String tableName, int successCnt) { }
            @Override public void onSuccess(int dataVersion, boolean hasData, boolean hasProfile, String redirect, Set<String> tables, boolean dataDeleted) {
                events.add("success " + tables + " deleted=" + dataDeleted);
            }
            @Override public void onFailure() { events.add("failure"); }
            @Override public void onDbInsertOrUpdate(String tableName, ArrayList<DataValues> dataValues) {
                events.add("upsert " + tableName + " " + dataValues.size());
                firstRows.add(dataValues.get(0));
            }
            @Override public void onDbClear() { events.add("clear"); }
            @Override public void onDbDelete(String tableName, ArrayList<DataValues> dataValues) {
                events.add("delete " + tableName + " " + dataValues.size());
                firstRows.add(dataValues.get(0));
            }
        });
        return events;
    }

    /**
     * The bearer header is added only once accessToken is set, so the sign-in call in startServer
     * goes without it; try-with-resources closes the response after its body is read.
     */
    private String post(String path, String json) throws IOException {
        Request.Builder request = new Request.Builder().url(server.getBaseUrl() + path)
                .post(RequestBody.create(json, MediaType.parse("application/json")));
        if (accessToken != null) request.header("Authorization", "Bearer " + accessToken);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }
}
