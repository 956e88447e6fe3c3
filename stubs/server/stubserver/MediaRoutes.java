package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the video host's progressive media (not the real host): GET /media/VIDEO_ID.mp4 serves the
 * placeholder clip stubs/data/clip.mp4 (a few seconds of one solid colour with silence, H.264 + AAC) for every
 * video of the catalog, with byte ranges as the player asks for them. The format info of the catalog lists this URL
 * ({@link #url}).
 */
public class MediaRoutes implements StubServer.Routes {
    public static final String PATH = "/media/";
    static final File CLIP = new File(System.getProperty("stub.data", "stubs/data"), "clip.mp4");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static byte[] sClip;

    @Override
    public void register(StubServer server) {
        server.route(PATH, this::handle);
    }

    /** The media URL of a video on this server. */
    public static String url(String baseUrl, String videoId) {
        return baseUrl + PATH + videoId + ".mp4";
    }

    /** Length of the clip in bytes (the format's content length). */
    public static long length() throws IOException {
        return clip().length;
    }

    private static synchronized byte[] clip() throws IOException {
        if (sClip == null) {
            sClip = Files.readAllBytes(CLIP.toPath());
        }
        return sClip;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith(".mp4") || path.length() <= PATH.length() + 4) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] clip = clip();
        int start = 0;
        int end = clip.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range) : null;
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + clip.length);
                StubServer.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + clip.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = end - start + 1;
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(clip, start, length);
        }
    }
}
