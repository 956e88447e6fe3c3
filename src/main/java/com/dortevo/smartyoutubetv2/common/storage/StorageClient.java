/*
 * Wraps the storage server's JSON API over one shared OkHttp client. Every operation builds its
 * body and goes through call(), which adds the authorization header and turns a 401 on a Bearer
 * call into DeviceUnknownException, any other non-2xx status into HttpException, and a body into a
 * JSONObject. info() sends no authorization, pairing polls send a "Pairing" secret, and device,
 * manifest and sync calls send the stored Bearer token. Long polls are kept in mWaitingCall so
 * that cancel() on another thread can abort them. Values travel as JSON text, turned into JSON
 * trees for push and back into text by jsonText.
 */
package com.dortevo.smartyoutubetv2.common.storage;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A minimal HTTP client for the electriceel-storage server.
 * <p>
 * Values are exchanged as raw JSON text.
 */
final class StorageClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by every instance so that connections are reused; the 40-second read timeout is
     * longer than WAIT_SEC, so a long poll held by the server is not cut off by the client first.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            // Always connect directly, bypassing any system proxy
            .proxy(Proxy.NO_PROXY)
            .dns(Dns.SYSTEM)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    static final String API_PATH = "/api/v1";
    /**
     * Server-side wait for long polls, in seconds, kept below the 40-second read timeout.
     */
    static final int WAIT_SEC = 25;
    private final String mBaseUrl;
    private final String mToken;
    /**
     * Volatile because cancel() reads it on a thread other than the one blocked in call(); it
     * holds only the latest long poll.
     */
    private volatile Call mWaitingCall;

    StorageClient(String serverUrl, String token) {
        mBaseUrl = serverUrl + API_PATH;
        mToken = token;
    }

    /**
     * Normalizes a user-entered address into the server root URL. The address
     * may be given with or without scheme, with or without port and <code>/api/v1</code>.
     * <p>
     * When no scheme is given, <code>http://</code> is added, and when there is no
     * port either, port 8181 is used.
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }

        url = url.trim();

        // Trailing slashes go first, so "host/api/v1/" is still seen to end in /api/v1.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        if (url.endsWith(API_PATH)) {
            url = url.substring(0, url.length() - API_PATH.length());
        }

        boolean hasScheme = url.startsWith("http://") || url.startsWith("https://");
        String schemed = hasScheme ? url : "http://" + url;
        HttpUrl parsed = HttpUrl.parse(schemed);

        if (parsed == null) {
            // An address that cannot form a URL gives null, the same as null input.
            return null;
        }

        // Check the original text, not the parsed URL
        boolean hasPort = url.matches(".*:\\d+$") || url.matches("^\\[.*\\]:\\d+$");

        if (!hasScheme && !hasPort) {
            parsed = parsed.newBuilder().port(8181).build();
        }

        String result = parsed.toString();

        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Aborts only the long poll in flight; the blocked call() then fails with an IOException from
     * OkHttp. Other requests run to completion.
     */
    void cancel() {
        Call call = mWaitingCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Calls the API and returns the response as JSON (or <code>{}</code> when the body is empty).
     *
     * @throws DeviceUnknownException the Bearer token is no longer known by the server (401).
     * @throws HttpException          any other non-2xx response.
     */
    private JSONObject call(String method, String path, String authorization, String jsonBody) throws IOException {
        Request.Builder builder = new Request.Builder().url(mBaseUrl + path);
        // GET and DELETE are sent without a body when no JSON is given.
        RequestBody body = jsonBody != null ? RequestBody.create(jsonBody, JSON) : null;

        // OkHttp requires a body for POST and PUT
        if (body == null && ("POST".equals(method) || "PUT".equals(method))) {
            body = RequestBody.create("{}", JSON);
        }

        builder.method(method, body);

        if (authorization != null) {
            builder.header("Authorization", authorization);
        }

        Call call = sClient.newCall(builder.build());

        // Only the long-polling calls can be cancelled
        boolean isWaitCall = path.startsWith("/sync/pull") || path.startsWith("/pairings/");

        // Stored before execute() so that cancel() can reach the call while it blocks; a second
        // long poll at the same time replaces the first in this field.
        if (isWaitCall) {
            mWaitingCall = call;
        }

        // try-with-resources closes the response on every path, including the exceptions thrown
        // below.
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            String text = responseBody != null ? responseBody.string() : "";
            JSONObject json = null;

            // An empty body leaves json null, which becomes an empty object on success.
            if (!text.isEmpty()) {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    // Successful, but not electriceel-storage
                    if (response.isSuccessful()) {
                        throw new IOException("Not electriceel-storage: " + e.getMessage());
                    }
                }
            }

            // Only a Bearer call turns a 401 into DeviceUnknownException; a 401 on a Pairing or
            // unauthenticated call falls through to HttpException(401). A non-JSON error body
            // leaves json null, so the default messages are used.
            if (response.code() == 401 && authorization != null && authorization.startsWith("Bearer ")) {
                throw new DeviceUnknownException(json != null ? json.optString("message") : "unauthorized");
            }

            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), json != null ? json.optString("message", null) : null);
            }

            return json != null ? json : new JSONObject();
        } finally {
            // Cleared in finally, whether the call returned or threw, so that a later cancel()
            // does not target a finished call.
            if (isWaitCall) {
                mWaitingCall = null;
            }
        }
    }

    private String bearer() {
        return "Bearer " + mToken;
    }

    // #region Public server info

    static final class ServerInfo {
        String name;
        String instanceId;
        String version;
        String publicUrl;
    }

    ServerInfo info() throws IOException {
        JSONObject json = call("GET", "/info", null, null);

        // A 2xx JSON answer without this service value is still rejected.
        if (!"electriceel-storage".equals(json.optString("service"))) {
            throw new IOException("Not an electriceel-storage server");
        }

        ServerInfo info = new ServerInfo();
        info.name = json.optString("name");
        info.instanceId = json.optString("instanceId", null);
        info.version = json.optString("version");
        // instanceId and publicUrl are null when absent, while the other fields default to empty strings.
        info.publicUrl = json.optString("publicUrl", null);

        return info;
    }
    // #endregion

    // #region Pairing

    static final class Pairing {
        String id;
        String secret;
        String code;
        long expiresAt;
    }

    static final class PairingStatus {
        String status;
        String deviceId;
        String token;
        String groupId;
        String groupName;
    }

    /**
     * @param body the pairing request JSON built by the caller.
     */
    Pairing createPairing(JSONObject body) throws IOException {
        // Sent without authorization; the returned secret authorizes the later pollPairing calls.
        JSONObject json = call("POST", "/pairings", null, body.toString());
        Pairing pairing = new Pairing();
        pairing.id = json.optString("pairingId");
        pairing.secret = json.optString("pairingSecret");
        pairing.code = json.optString("code");
        // optLong gives 0 when expiresAt is absent.
        pairing.expiresAt = json.optLong("expiresAt");
        return pairing;
    }

    PairingStatus pollPairing(String pairingId, String pairingSecret, int waitSec) throws IOException {
        PairingStatus status = new PairingStatus();

        try {
            // A long poll: the server may hold it for up to waitSec seconds, and the /pairings/
            // prefix makes it cancellable.
            JSONObject json = call("GET", "/pairings/" + pairingId + "?wait=" + waitSec,
                    "Pairing " + pairingSecret, null);
            status.status = json.optString("status");
            status.deviceId = json.optString("deviceId", null);
            status.token = json.optString("token", null);

            JSONObject group = json.optJSONObject("group");
            if (group != null) {
                status.groupId = group.optString("id");
                status.groupName = group.optString("name");
            }
        } catch (HttpException e) {
            // A 404 comes back as status "expired" instead of an exception; every other HTTP error
            // is rethrown.
            if (e.code == 404) {
                status.status = "expired";
            } else {
                throw e;
            }
        }

        return status;
    }
    // #endregion

    // #region Devices

    static final class DeviceResponse {
        String deviceName;
        String groupId;
        String groupName;
        boolean needsManifest;
    }

    DeviceResponse putDevice(JSONObject body) throws IOException {
        return deviceResponse(call("PUT", "/device", bearer(), body.toString()));
    }

    private static DeviceResponse deviceResponse(JSONObject json) {
        DeviceResponse response = new DeviceResponse();
        response.deviceName = json.optString("deviceName");
        // needsManifest is false when the field is absent, and the group fields stay null without
        // a group object.
        response.needsManifest = json.optBoolean("needsManifest");

        JSONObject group = json.optJSONObject("group");
        if (group != null) {
            response.groupId = group.optString("id");
            response.groupName = group.optString("name");
        }

        return response;
    }

    void putManifest(String manifestJson) throws IOException {
        call("PUT", "/manifest", bearer(), manifestJson);
    }

    void deleteDevice() throws IOException {
        call("DELETE", "/device", bearer(), null);
    }
    // #endregion

    // #region Sync

    static final class PushChange {
        final String scope;
        final String key;
        final String json;
        final long baseRevision;
        final long changedAt;
        final boolean ifAbsent; // create only if it doesn't exist

        PushChange(String scope, String key, String json, long baseRevision, long changedAt, boolean ifAbsent) {
            this.scope = scope;
            this.key = key;
            this.json = json;
            this.baseRevision = baseRevision;
            this.changedAt = changedAt;
            this.ifAbsent = ifAbsent;
        }
    }

    static final class PushResult {
        String scope;
        String key;
        String status;
        long revision;
        String json; // null when the result has no value
        String error;
    }

    static final class Change {
        String scope;
        String key;
        long revision;
        String json; // null when deleted
    }

    static final class PullResult {
        final List<Change> changes = new ArrayList<>();
        final Map<String, Long> cursors = new LinkedHashMap<>();
        boolean more;
        String databaseId; // the server's database (null when not given)
    }

    /**
     * Sends the per-scope cursors and the wait, then collects the changes, the new cursors and the
     * more flag. A malformed response becomes an IOException, so callers handle only IOException.
     */
    PullResult pull(Map<String, Long> since, int waitSec) throws IOException {
        try {
            JSONObject body = new JSONObject();
            // The since map is copied into a JSON object; an empty map sends {}.
            body.put("cursors", new JSONObject(since));
            body.put("wait", waitSec);

            JSONObject json = call("POST", "/sync/pull", bearer(), body.toString());
            PullResult result = new PullResult();

            JSONArray changes = json.optJSONArray("changes");
            if (changes != null) {
                for (int i = 0; i < changes.length(); i++) {
                    // getString and getLong throw when scope, key or revision is missing, which
                    // aborts the whole pull.
                    JSONObject item = changes.getJSONObject(i);
                    Change change = new Change();
                    change.scope = item.getString("scope");
                    change.key = item.getString("key");
                    change.revision = item.getLong("revision");
                    // A change is a deletion (json null) when flagged deleted or when it has no
                    // value; a value that is JSON null becomes the text "null", which is not a
                    // deletion.
                    change.json = item.optBoolean("deleted") || !item.has("value") ? null : jsonText(item.get("value"));
                    result.changes.add(change);
                }
            }

            JSONObject cursors = json.optJSONObject("cursors");
            if (cursors != null) {
                Iterator<String> keys = cursors.keys();
                while (keys.hasNext()) {
                    String scope = keys.next();
                    result.cursors.put(scope, cursors.getLong(scope));
                }
            }

            result.more = json.optBoolean("more");
            // A null or empty databaseId both end up as null.
            result.databaseId = json.isNull("databaseId") ? null : json.optString("databaseId");
            if (result.databaseId == null || result.databaseId.isEmpty()) {
                result.databaseId = null;
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    List<PushResult> push(List<PushChange> changes) throws IOException {
        try {
            JSONArray items = new JSONArray();
            for (PushChange change : changes) {
                JSONObject item = new JSONObject();
                item.put("scope", change.scope);
                item.put("key", change.key);
                // Values are JSON text: parsed into a JSON tree; no value (null) is an erase
                if (change.json == null) {
                    item.put("deleted", true);
                } else {
                    item.put("value", new JSONTokener(change.json).nextValue());
                }
                item.put("baseRevision", change.baseRevision);
                item.put("changedAt", change.changedAt);
                if (change.ifAbsent) {
                    // ifAbsent is sent only when true and left out otherwise.
                    item.put("ifAbsent", true);
                }
                items.put(item);
            }

            JSONObject body = new JSONObject();
            // sentAt is taken from the device clock, in epoch milliseconds.
            body.put("sentAt", System.currentTimeMillis());
            body.put("changes", items);

            JSONObject json = call("POST", "/sync/push", bearer(), body.toString());
            List<PushResult> results = new ArrayList<>();
            JSONArray array = json.optJSONArray("results");
            // A response without results gives an empty list, not an error.
            if (array == null) {
                return results;
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                PushResult result = new PushResult();
                result.scope = item.optString("scope");
                result.key = item.optString("key");
                result.status = item.optString("status");
                result.revision = item.optLong("revision");
                // Here any present value, JSON null included, becomes text; json is null only when
                // the value field is missing.
                result.json = item.has("value") ? jsonText(item.get("value")) : null;
                result.error = item.optString("error", null);
                results.add(result);
            }
            return results;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // Turns a parsed JSON value back into JSON text
    private static String jsonText(Object value) throws JSONException {
        // Turns the shapes that JSONTokener.nextValue produces back into text that parses again.
        if (value == JSONObject.NULL) {
            return "null";
        } else if (value instanceof String) {
            // Without quoting, the string abc would come back as bare abc, which is not valid
            // JSON; with it, it becomes "abc".
            return JSONObject.quote((String) value);
        } else if (value instanceof Number) {
            return JSONObject.numberToString((Number) value);
        } else { // JSONObject or JSONArray
            return value.toString();
        }
    }
    // #endregion

    static final class HttpException extends IOException {
        final int code;

        HttpException(int code, String message) {
            // The message reads, for example, "HTTP 409: conflict", or just "HTTP 500" when the
            // server sent no message.
            super("HTTP " + code + (message != null ? ": " + message : ""));
            this.code = code;
        }
    }

    /**
     * Thrown only by call(), for a 401 on a Bearer request: the server no longer knows this
     * device's token.
     */
    static final class DeviceUnknownException extends IOException {
        DeviceUnknownException(String message) {
            super(message);
        }
    }
}
