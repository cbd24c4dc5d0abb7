/*
 * Stand-in for the app's back-end server (the redirect service, the auth service, the MDC sync
 * server, the bundle and blob stores, the chat-token service and the SMS gateway), which cannot be
 * had. Written from the app's client side: the requests SyncClient, MdcHttpClient, MdcHttpRequest,
 * AppBundle, AppResources, AppGChat and GoalServiceSendSms build, and the answer models in
 * sync/model. It keeps real state in memory, loaded at start from a data folder (seed.json with
 * users, activation codes and synced tables; bundles/<id>/ with each bundle's files).
 * Loopback only. Start it in-process with BackendServer.start(port or 0), or from the command
 * line: java backend.BackendServer [port (8490)] [data folder (stubs/server/data)].
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    public static final int DEFAULT_PORT = 8490;
    public static final String DEFAULT_DATA_FOLDER = "stubs/server/data";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final Accounts mAccounts;
    private final DataStore mData;
    private final BlobStore mBlobs;

    private BackendServer(int port, File dataFolder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        final Seed seed;
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "seed.json").toPath(), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(reader, Seed.class);
        }
        mAccounts = new Accounts(mBaseUrl, seed);
        mData = new DataStore(seed);
        mBlobs = new BlobStore(new File(dataFolder, "bundles"), mData);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts on port (0: any free one) with the data folder shipped beside this source. */
    public static BackendServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA_FOLDER));
    }

    public static BackendServer start(int port, File dataFolder) throws IOException {
        return new BackendServer(port, dataFolder);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataFolder = new File(args.length > 1 ? args[1] : DEFAULT_DATA_FOLDER);
        System.out.println("Back-end stand-in listening on " + start(port, dataFolder).getBaseUrl());
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Users, sessions, activation codes and the messages the server sent (e-mail, SMS). */
    public Accounts accounts() {
        return mAccounts;
    }

    /** Synced tables, received rows, devices and registered push ids. */
    public DataStore data() {
        return mData;
    }

    // ---------------------------------------------------------------------------------------------
    // Routing
    // ---------------------------------------------------------------------------------------------

    private Reply route(Call call) {
        switch (call.method + " " + call.path) {
            // Redirect service: finds the server and area of a user, activation or sign-up.
            case "POST /redirect/login":          return json(mAccounts.redirectLogin(call.json()));
            case "POST /redirect/token":          return json(mAccounts.redirectActivation(call.json(), "activationToken", null, call.deviceId()));
            case "POST /redirect/smart-vodafone": return json(mAccounts.redirectActivation(call.json(), "auth", "isdn", call.deviceId()));
            case "POST /redirect/g-products":     return json(mAccounts.redirectActivation(call.json(), "auth", "gToken", call.deviceId()));
            case "POST /redirect/signup":         return json(mAccounts.redirectSignup(call.json()));
            // Auth service.
            case "GET /auth/v0/user/signin/config":      return json(mAccounts.signinConfig());
            case "POST /auth/v0/user/signin":            return json(mAccounts.signin(call.json(), call.deviceId()));
            case "POST /auth/v0/user/signin/oauth":      return json(mAccounts.signinOauth(call.json(), call.deviceId()));
            case "POST /auth/v0/user/session/refresh":   return json(mAccounts.refresh(call.json(), call.headers.getFirst("X-Api-Key")));
            case "POST /auth/v0/user/signup":            return json(mAccounts.signup(call.json()));
            case "POST /auth/v0/user/password/change":   return json(mAccounts.changePassword(call.json()));
            case "POST /auth/v0/user/password/reset/methods": return json(mAccounts.resetMethods(call.json()));
            case "POST /auth/v0/user/password/send-reset":    return json(mAccounts.sendReset(call.json()));
            case "POST /auth/v0/user/password/reset":         return json(mAccounts.resetPassword(call.json()));
            // MDC sync server.
            case "POST /mdc/v0/syncserver":             return json(mData.sync(mAccounts.authenticate(call.bearer()), call.json(), false));
            case "POST /mdc/v0/syncservermediamps":     return json(mData.sync(mAccounts.authenticate(call.bearer()), call.json(), true));
            case "POST /mdc/v0/syncserver/user/status": return json(mAccounts.userStatus(mAccounts.authenticate(call.bearer())));
            case "POST /mdc/v0/syncserver/user/profile/update": return json(mAccounts.updateProfile(mAccounts.authenticate(call.bearer()), call.json()));
            case "POST /mdc/v0/syncserver/user/cmid/register":  return json(mData.registerPushId(mAccounts.authenticate(call.bearer()), call.json()));
            case "POST /mdc/v0/syncserver/script/call":         return json(mData.callScript(mAccounts.authenticate(call.bearer()), call.json()));
            case "POST /mdc/v0/bundle/download":
                return new Reply(200, "application/zip", mBlobs.bundleZip(mAccounts.authenticate(call.bearer()), call.json()));
            // Blob store: a request with a session stores a private blob of its user, one without a public blob.
            case "POST /mdcx-blob/upload":       return json(mBlobs.upload(owner(call), call.query, call.body));
            case "POST /mdcx-blob/upload/chunk": return json(mBlobs.uploadChunk(owner(call), call.query, call.body));
            // Chat-token service and SMS gateway.
            case "POST /api/v0/session/getUserDeviceToken": return json(mAccounts.chatToken(call.bearer(), call.json()));
            case "POST /goal/v0/sms/send":                  return json(mAccounts.sendSms(call.json()));
            default:
                break;
        }
        for (String prefix : new String[]{"/mdcx-blob/download/raw/", "/data/v0/blob/raw/"}) {
            if (call.method.equals("GET") && call.path.startsWith(prefix)) {
                BlobStore.Blob blob = mBlobs.download(owner(call), call.path.substring(prefix.length()), call.query.get("bucket"));
                return new Reply(200, blob.mediaType, blob.bytes);
            }
        }
        throw new ApiError(404, "NOT_FOUND", "No endpoint " + call.method + " " + call.path);
    }

    /** The user of the request's session, or null for a request without one. */
    private Accounts.User owner(Call call) {
        return call.bearer() == null ? null : mAccounts.authenticate(call.bearer());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        final long start = System.currentTimeMillis();
        Reply reply;
        try {
            Call call = new Call(exchange);
            // One request at a time changes the state, so every answer sees a consistent store.
            synchronized (this) {
                reply = route(call);
            }
        } catch (ApiError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", e.status);
            body.put("message", e.getMessage());
            body.put("traceId", UUID.randomUUID().toString());
            body.putAll(e.extra);
            reply = json(e.httpCode, body);
        } catch (Exception e) {
            reply = json(500, Map.of("status", "GENERAL", "message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("X-QueueAndExecTime", String.valueOf(System.currentTimeMillis() - start));
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Reply json(Object body) {
        return json(200, body);
    }

    static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A refused request: HTTP code, the status the app compares, a message and optional extra fields. */
    static final class ApiError extends RuntimeException {
        final int httpCode;
        final String status;
        final Map<String, Object> extra = new LinkedHashMap<>();

        ApiError(int httpCode, String status, String message) {
            super(message);
            this.httpCode = httpCode;
            this.status = status;
        }

        ApiError with(String key, Object value) {
            extra.put(key, value);
            return this;
        }
    }

    /** One request, read whole. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Headers headers;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        JsonObject json() {
            try {
                return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "GENERAL", "The body is no JSON object");
            }
        }

        /** The token of an "Authorization: Bearer ..." header, or null. */
        String bearer() {
            String authorization = headers.getFirst("Authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        }

        /**
         * The device id field of the MDC header
         * (command-appversion-SYV:protocol-area-debugsync-deviceId-lang), or "" without one.
         */
        String deviceId() {
            String header = headers.getFirst("X-Mdc-Header");
            String[] fields = header == null ? new String[0] : header.split("-", -1);
            return fields.length == 7 ? fields[5] : "";
        }
    }

    /** The data a fresh server starts with. */
    static final class Seed {
        String area;
        Accounts.SigninConfig signinConfig;
        String[] signupBlockedDomains;
        Accounts.User[] users;
        Accounts.ActivationCode[] activationCodes;
        Map<String, java.util.List<Map<String, String>>> tables;
    }
}
