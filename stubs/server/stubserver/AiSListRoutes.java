package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the AiSList blocklist service (not the real one): POST /api/report takes {handle, videoUrl, username}
 * and answers {accepted, status, message} with that HTTP status, from stubs/data/aislist.json (handles already listed, banned usernames,
 * reports allowed per minute) and the reports it has taken: 400 for a report without a handle or watch URL, 403 for
 * a banned username, 429 past the rate, 409 for a listed handle or one this username reported already, else 200
 * and the report is kept.
 */
public class AiSListRoutes implements StubServer.Routes {
    static final Path DATA = Path.of(System.getProperty("stub.data", "stubs/data"), "aislist.json");
    private static final List<JsonObject> sReports = new ArrayList<>();
    private static final Deque<Long> sRecent = new ArrayDeque<>();

    @Override
    public void register(StubServer server) {
        server.route("/api/report", this::report);
    }

    /** The reports taken so far, oldest first. */
    public static List<JsonObject> getReports() {
        synchronized (sReports) {
            return new ArrayList<>(sReports);
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        JsonObject report;
        try {
            report = JsonParser.parseString(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(exchange, false, 400, "unreadable report");
            return;
        }
        String handle = string(report, "handle");
        String videoUrl = string(report, "videoUrl");
        String username = string(report, "username");

        synchronized (sReports) {
            long now = System.currentTimeMillis();
            while (!sRecent.isEmpty() && now - sRecent.peekFirst() > 60_000) {
                sRecent.removeFirst();
            }
            if (handle == null || !handle.startsWith("@") || videoUrl == null || !videoUrl.contains("watch?v=")) {
                reply(exchange, false, 400, "a report needs a @handle and a watch URL");
            } else if (contains(data, "banned", username)) {
                reply(exchange, false, 403, null);
            } else if (sRecent.size() >= data.get("maxReportsPerMinute").getAsInt()) {
                reply(exchange, false, 429, null);
            } else if (contains(data, "listed", handle)) {
                reply(exchange, false, 409, handle + " is already on the list");
            } else if (isReported(handle, username)) {
                reply(exchange, false, 409, handle + " was already reported by " + username);
            } else {
                sRecent.addLast(now);
                sReports.add(report);
                reply(exchange, true, 200, null);
            }
        }
    }

    private static boolean isReported(String handle, String username) {
        for (JsonObject report : sReports) {
            if (handle.equals(string(report, "handle")) && String.valueOf(username).equals(string(report, "username"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JsonObject data, String list, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static void reply(HttpExchange exchange, boolean accepted, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", accepted);
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        StubServer.send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
