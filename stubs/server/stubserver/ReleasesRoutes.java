package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the code host's releases API (not the real one), which is the app's release-notes and update feed:
 * GET /repos/OWNER/REPO/releases answers the releases of stubs/data/releases.json, newest first, as the host's JSON
 * list (tag_name, html_url, draft, published_at and, when the Accept header asks for html, body_html rendered from
 * the notes, else body), paged by per_page and page. GET /releases/tag/TAG is the release's page.
 */
public class ReleasesRoutes implements StubServer.Routes {
    static final Path DATA = Path.of(System.getProperty("stub.data", "stubs/data"), "releases.json");

    @Override
    public void register(StubServer server) {
        server.route("/repos/", exchange -> handle(server, exchange));
        server.route("/releases/tag/", this::page);
    }

    private void handle(StubServer server, HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "repos", owner, repo, "releases"
        if (parts.length != 5 || !"releases".equals(parts[4])) {
            StubServer.send(exchange, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        boolean html = accept != null && accept.contains("html");
        int perPage = Math.max(1, Math.min(100, query(exchange, "per_page", 30)));
        int page = Math.max(1, query(exchange, "page", 1));

        List<JsonObject> releases = read();
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(releases.size(), page * perPage); i++) {
            JsonObject release = releases.get(i);
            String tag = release.get("tag").getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("tag_name", tag);
            item.addProperty("name", tag);
            item.addProperty("html_url", server.getBaseUrl() + "/releases/tag/" + tag);
            item.addProperty("draft", release.has("draft") && release.get("draft").getAsBoolean());
            item.addProperty("published_at", release.get("published").getAsString());
            String notes = notes(release);
            item.addProperty(html ? "body_html" : "body", html ? render(notes) : notes);
            out.add(item);
        }
        StubServer.send(exchange, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange exchange) throws IOException {
        String wanted = exchange.getRequestURI().getPath().substring("/releases/tag/".length());
        for (JsonObject release : read()) {
            String tag = release.get("tag").getAsString();
            if (tag.equals(wanted)) {
                String body = "<html><body><h1>" + tag + "</h1>" + render(notes(release)) + "</body></html>";
                StubServer.send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StubServer.send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    static List<JsonObject> read() throws IOException {
        List<JsonObject> releases = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(Files.readString(DATA)).getAsJsonArray()) {
            releases.add(element.getAsJsonObject());
        }
        releases.sort(Comparator.comparing((JsonObject r) -> r.get("published").getAsString()).reversed());
        return releases;
    }

    private static String notes(JsonObject release) {
        List<String> lines = new ArrayList<>();
        release.getAsJsonArray("notes").forEach(line -> lines.add(line.getAsString()));
        return String.join("\n", lines);
    }

    /** The host's markdown rendering for the lines the notes use: headings, list items, images, paragraphs. */
    static String render(String markdown) {
        StringBuilder html = new StringBuilder();
        boolean list = false;
        for (String line : markdown.split("\n")) {
            boolean item = line.startsWith("- ");
            if (item != list) {
                html.append(item ? "<ul>" : "</ul>");
                list = item;
            }
            String text = escape(item ? line.substring(2) : line);
            if (line.startsWith("# ")) {
                html.append("<h2>").append(escape(line.substring(2))).append("</h2>");
            } else if (item) {
                html.append("<li>").append(text).append("</li>");
            } else if (line.startsWith("![") && line.contains("](") && line.endsWith(")")) {
                String alt = line.substring(2, line.indexOf("]("));
                String src = line.substring(line.indexOf("](") + 2, line.length() - 1);
                html.append("<p><img src=\"").append(escape(src)).append("\" alt=\"").append(escape(alt)).append("\"></p>");
            } else if (!line.isEmpty()) {
                html.append("<p>").append(text).append("</p>");
            }
        }
        return list ? html.append("</ul>").toString() : html.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int query(HttpExchange exchange, String name, int def) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return Integer.parseInt(pair.substring(name.length() + 1));
                    } catch (NumberFormatException e) {
                        return def;
                    }
                }
            }
        }
        return def;
    }
}
