package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the diagnostics collection server (not the real one): POST /api/diagnostics takes the gzipped JSON
 * report the app's DataSubmitter sends, stores it and answers {"id": ...}. A body that is not a schema 1 report gets
 * 400 {"error": ...}; more than {@link #MAX_PER_MINUTE} reports in a minute get 429, and while the server is set
 * unavailable every post gets 503 (the app's worker retries those two).
 */
public class SubmitRoutes implements StubServer.Routes {
    public static final String PATH = "/api/diagnostics";
    static final int MAX_PER_MINUTE = 20;
    private static final String[] REQUIRED = {"app", "system", "device", "playerFailures", "videoStarts"};
    private static final List<JsonObject> sReports = new ArrayList<>();
    private static final Deque<Long> sRecent = new ArrayDeque<>();
    private static volatile boolean sUnavailable;

    @Override
    public void register(StubServer server) {
        server.route(PATH, this::handle);
    }

    /** The reports received so far, oldest first. */
    public static List<JsonObject> getReports() {
        synchronized (sReports) {
            return new ArrayList<>(sReports);
        }
    }

    /** While set, every post is answered 503, as a server under maintenance does. */
    public static void setUnavailable(boolean unavailable) {
        sUnavailable = unavailable;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "error", "POST only");
            return;
        }
        if (sUnavailable) {
            reply(exchange, 503, "error", "unavailable");
            return;
        }
        if (!admit(System.currentTimeMillis())) {
            reply(exchange, 429, "error", "too many reports");
            return;
        }

        byte[] body = StubServer.readBody(exchange);
        JsonObject report;
        try {
            InputStream in = new ByteArrayInputStream(body);
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            report = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            reply(exchange, 400, "error", "unreadable report");
            return;
        }

        String problem = check(report);
        if (problem != null) {
            reply(exchange, 400, "error", problem);
            return;
        }

        String id;
        synchronized (sReports) {
            sReports.add(report);
            id = idOf(body, sReports.size());
        }
        reply(exchange, 200, "id", id);
    }

    private static String check(JsonObject report) {
        if (!report.has("schema") || report.get("schema").getAsInt() != 1) {
            return "unsupported schema";
        }
        for (String key : REQUIRED) {
            if (!report.has(key)) {
                return "missing " + key;
            }
        }
        return null;
    }

    /** Sliding one-minute window over the accepted posts. */
    private static synchronized boolean admit(long nowMs) {
        while (!sRecent.isEmpty() && sRecent.peekFirst() <= nowMs - 60_000) {
            sRecent.removeFirst();
        }
        if (sRecent.size() >= MAX_PER_MINUTE) {
            return false;
        }
        sRecent.addLast(nowMs);
        return true;
    }

    private static String idOf(byte[] body, int number) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(body);
            byte[] hash = digest.digest(String.valueOf(number).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                id.append(String.format("%02x", hash[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String key, String value) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        StubServer.send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
