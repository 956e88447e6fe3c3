package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the self-hosted settings-sync server ("electriceel-storage"), not the real one: its /api/v1
 * protocol as the app's storage client speaks it (info, pairings, device, manifest, sync pull and push), one
 * device group, and a revision log per scope kept in memory. Long polls are held at most {@link #MAX_WAIT_MS}.
 * The person at the server is played by the /admin routes: approve or deny a pairing code, read and change the
 * values of a scope.
 */
public class StorageRoutes implements StubServer.Routes {
    static final long MAX_WAIT_MS = 1500;
    private static final long PAIRING_TTL_MS = 10 * 60_000;
    private static final int PAGE = 100;
    private final String mInstanceId = UUID.randomUUID().toString();
    private final String mDatabaseId = UUID.randomUUID().toString();
    private final Map<String, Pairing> mPairings = new HashMap<>();
    private final Map<String, Device> mDevices = new HashMap<>(); // by token
    /** scope -> revision log, oldest first; revisions count per scope from 1. */
    private final Map<String, List<Entry>> mLogs = new HashMap<>();
    private int mNextCode = 4821;

    private static final class Pairing {
        String id, secret, code, deviceName, status = "pending";
        long expiresAt;
        Device device;
    }

    private static final class Device {
        String id, token, name;
        JsonObject manifest;
    }

    private static final class Entry {
        long revision, changedAt;
        String key;
        JsonElement value; // null: erased
    }

    @Override
    public void register(StubServer server) {
        server.route("/api/v1/", this::api);
        server.route("/admin/", this::admin);
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/v1".length());
        String method = ex.getRequestMethod();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/info")) {
            JsonObject info = new JsonObject();
            info.addProperty("service", "electriceel-storage");
            info.addProperty("name", "Stand-in storage");
            info.addProperty("instanceId", mInstanceId);
            info.addProperty("version", "1");
            reply(ex, 200, info);
        } else if (path.equals("/pairings") && method.equals("POST")) {
            reply(ex, 200, createPairing(body(ex)));
        } else if (path.startsWith("/pairings/")) {
            pollPairing(ex, path.substring("/pairings/".length()), auth);
        } else {
            Device device;
            synchronized (this) {
                device = auth != null && auth.startsWith("Bearer ") ? mDevices.get(auth.substring(7)) : null;
            }
            if (device == null) {
                error(ex, 401, "unknown device");
            } else if (path.equals("/device") && method.equals("PUT")) {
                reply(ex, 200, putDevice(device, body(ex)));
            } else if (path.equals("/device") && method.equals("DELETE")) {
                synchronized (this) {
                    mDevices.remove(device.token);
                }
                reply(ex, 200, new JsonObject());
            } else if (path.equals("/manifest") && method.equals("PUT")) {
                synchronized (this) {
                    device.manifest = body(ex);
                }
                reply(ex, 200, new JsonObject());
            } else if (path.equals("/sync/pull") && method.equals("POST")) {
                reply(ex, 200, pull(body(ex)));
            } else if (path.equals("/sync/push") && method.equals("POST")) {
                reply(ex, 200, push(body(ex)));
            } else {
                error(ex, 404, "no such call");
            }
        }
    }

    private synchronized JsonObject createPairing(JsonObject request) {
        Pairing pairing = new Pairing();
        pairing.id = UUID.randomUUID().toString();
        pairing.secret = UUID.randomUUID().toString();
        pairing.code = String.valueOf(mNextCode++);
        pairing.deviceName = string(request, "deviceName", "TV");
        pairing.expiresAt = System.currentTimeMillis() + PAIRING_TTL_MS;
        mPairings.put(pairing.id, pairing);
        JsonObject json = new JsonObject();
        json.addProperty("pairingId", pairing.id);
        json.addProperty("pairingSecret", pairing.secret);
        json.addProperty("code", pairing.code);
        json.addProperty("expiresAt", pairing.expiresAt);
        return json;
    }

    private void pollPairing(HttpExchange ex, String id, String auth) throws IOException {
        long deadline = System.currentTimeMillis() + waitMs(ex.getRequestURI().getQuery());
        JsonObject json = new JsonObject();
        synchronized (this) {
            Pairing pairing = mPairings.get(id);
            if (pairing == null || pairing.expiresAt <= System.currentTimeMillis()) {
                mPairings.remove(id);
                error(ex, 404, "no such pairing");
                return;
            }
            if (!("Pairing " + pairing.secret).equals(auth)) {
                error(ex, 403, "wrong pairing secret");
                return;
            }
            waitUntil(deadline, () -> !pairing.status.equals("pending"));
            json.addProperty("status", pairing.status);
            if (pairing.device != null) {
                json.addProperty("deviceId", pairing.device.id);
                json.addProperty("token", pairing.device.token);
                json.add("group", group());
            }
        }
        reply(ex, 200, json);
    }

    private synchronized JsonObject putDevice(Device device, JsonObject request) {
        device.name = string(request, "deviceName", device.name);
        JsonObject json = new JsonObject();
        json.addProperty("deviceName", device.name);
        json.addProperty("needsManifest", device.manifest == null
                || device.manifest.get("schema") == null || !device.manifest.get("schema").equals(request.get("schema")));
        json.add("group", group());
        return json;
    }

    private synchronized JsonObject pull(JsonObject request) {
        JsonObject cursors = request.has("cursors") ? request.getAsJsonObject("cursors") : new JsonObject();
        long wait = Math.min(MAX_WAIT_MS, request.has("wait") ? request.get("wait").getAsLong() * 1000 : 0);
        waitUntil(System.currentTimeMillis() + wait, () -> hasNews(cursors));
        JsonArray changes = new JsonArray();
        JsonObject next = new JsonObject();
        boolean more = false;
        for (String scope : cursors.keySet()) {
            long cursor = cursors.get(scope).getAsLong();
            for (Entry entry : mLogs.getOrDefault(scope, List.of())) {
                if (entry.revision <= cursor) {
                    continue;
                }
                if (changes.size() >= PAGE) {
                    more = true;
                    break;
                }
                JsonObject change = new JsonObject();
                change.addProperty("scope", scope);
                change.addProperty("key", entry.key);
                change.addProperty("revision", entry.revision);
                if (entry.value == null) {
                    change.addProperty("deleted", true);
                } else {
                    change.add("value", entry.value);
                }
                changes.add(change);
                cursor = entry.revision;
            }
            next.addProperty(scope, cursor);
        }
        JsonObject json = new JsonObject();
        json.add("changes", changes);
        json.add("cursors", next);
        json.addProperty("more", more);
        json.addProperty("databaseId", mDatabaseId);
        return json;
    }

    private boolean hasNews(JsonObject cursors) {
        for (String scope : cursors.keySet()) {
            if (revision(scope) > cursors.get(scope).getAsLong()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A change is taken when its base revision is the key's current one; otherwise the later edit wins, its
     * time moved by the sender's clock offset (sentAt against now). ifAbsent creates only a key not present.
     */
    private synchronized JsonObject push(JsonObject request) {
        long skew = System.currentTimeMillis() - (request.has("sentAt") ? request.get("sentAt").getAsLong() : System.currentTimeMillis());
        JsonArray results = new JsonArray();
        for (JsonElement item : request.getAsJsonArray("changes")) {
            JsonObject change = item.getAsJsonObject();
            String scope = change.get("scope").getAsString();
            String key = change.get("key").getAsString();
            boolean deleted = change.has("deleted") && change.get("deleted").getAsBoolean();
            Entry current = current(scope, key);
            long base = change.has("baseRevision") ? change.get("baseRevision").getAsLong() : 0;
            long changedAt = change.has("changedAt") ? change.get("changedAt").getAsLong() + skew : System.currentTimeMillis();
            boolean ifAbsent = change.has("ifAbsent") && change.get("ifAbsent").getAsBoolean();
            JsonObject result = new JsonObject();
            result.addProperty("scope", scope);
            result.addProperty("key", key);
            if (!deleted && !change.has("value")) {
                result.addProperty("status", "rejected");
                result.addProperty("error", "no value");
            } else if (ifAbsent ? current == null || current.value == null
                    : current == null || current.revision == base || changedAt > current.changedAt) {
                result.addProperty("status", "ok");
                result.addProperty("revision", append(scope, key, deleted ? null : change.get("value"), changedAt));
            } else {
                result.addProperty("status", "conflict");
                result.addProperty("revision", current.revision);
                if (current.value != null) {
                    result.add("value", current.value);
                }
            }
            results.add(result);
        }
        JsonObject json = new JsonObject();
        json.add("results", results);
        return json;
    }

    private synchronized long append(String scope, String key, JsonElement value, long changedAt) {
        Entry entry = new Entry();
        entry.revision = revision(scope) + 1;
        entry.key = key;
        entry.value = value;
        entry.changedAt = changedAt;
        mLogs.computeIfAbsent(scope, s -> new ArrayList<>()).add(entry);
        notifyAll();
        return entry.revision;
    }

    private long revision(String scope) {
        List<Entry> log = mLogs.get(scope);
        return log == null || log.isEmpty() ? 0 : log.get(log.size() - 1).revision;
    }

    private Entry current(String scope, String key) {
        List<Entry> log = mLogs.getOrDefault(scope, List.of());
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).key.equals(key)) {
                return log.get(i);
            }
        }
        return null;
    }

    /** The server's own page: POST /admin/approve/CODE, /admin/deny/CODE; GET or PUT /admin/values/SCOPE[/KEY]. */
    private void admin(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String action = parts.length > 2 ? parts[2] : "";
        if ((action.equals("approve") || action.equals("deny")) && parts.length == 4) {
            synchronized (this) {
                for (Pairing pairing : mPairings.values()) {
                    if (pairing.code.equals(parts[3]) && pairing.status.equals("pending")) {
                        pairing.status = action.equals("approve") ? "approved" : "denied";
                        if (pairing.status.equals("approved")) {
                            Device device = new Device();
                            device.id = UUID.randomUUID().toString();
                            device.token = UUID.randomUUID().toString();
                            device.name = pairing.deviceName;
                            mDevices.put(device.token, device);
                            pairing.device = device;
                        }
                        notifyAll();
                        reply(ex, 200, new JsonObject());
                        return;
                    }
                }
            }
            error(ex, 404, "no pending pairing with this code");
        } else if (action.equals("values") && parts.length == 4 && ex.getRequestMethod().equals("GET")) {
            JsonObject values = new JsonObject();
            synchronized (this) {
                for (Entry entry : mLogs.getOrDefault(parts[3], List.of())) {
                    values.add(entry.key, entry.value != null ? entry.value : JsonNull.INSTANCE);
                }
            }
            reply(ex, 200, values);
        } else if (action.equals("values") && parts.length == 5 && ex.getRequestMethod().equals("PUT")) {
            JsonElement value = JsonParser.parseString(new String(StubServer.readBody(ex), StandardCharsets.UTF_8));
            JsonObject json = new JsonObject();
            json.addProperty("revision", append(parts[3], parts[4], value, System.currentTimeMillis()));
            reply(ex, 200, json);
        } else {
            error(ex, 404, "no such page");
        }
    }

    private static JsonObject group() {
        JsonObject group = new JsonObject();
        group.addProperty("id", "home");
        group.addProperty("name", "Home");
        return group;
    }

    private void waitUntil(long deadline, java.util.function.BooleanSupplier done) {
        long left;
        while (!done.getAsBoolean() && (left = deadline - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static long waitMs(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        try {
            return Math.min(MAX_WAIT_MS, Long.parseLong(params.getOrDefault("wait", "0")) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String string(JsonObject json, String name, String fallback) {
        return json.has(name) && json.get(name).isJsonPrimitive() ? json.get(name).getAsString() : fallback;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void reply(HttpExchange ex, int code, JsonObject json) throws IOException {
        StubServer.send(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        reply(ex, code, json);
    }
}
