package stubserver;

import com.google.android.exoplayer2.source.sabr.protos.ProtoReader;
import com.google.android.exoplayer2.source.sabr.protos.ProtoWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video host's streaming part (not the real host), at /videoplayback:
 * <ul>
 * <li>POST: a SABR request (protobuf) answered in UMP. For each format it prefers, an init segment
 * unless the request lists the format as initialized, then the media segment at its player time
 * (or after its buffered range), up to the live head for a live item, which also gets
 * LIVE_METADATA; then a NEXT_REQUEST_POLICY with the playback cookie.</li>
 * <li>GET with sq=N: the DASH live segment N with the X-Head-Seqnum header (without sq: the init
 * segment), for the format kind its mime parameter names.</li>
 * </ul>
 * Segments are the one fragment of the placeholder clips stubs/data/sabr_video.mp4 (2 s, H.264)
 * and sabr_audio.mp4 (43 AAC frames), renumbered and retimed for each index. The URL (see
 * {@link #url}) carries the video id, duration, live source and the catalog's mark for the video:
 * "backoff" (media only after a back-off), "redirect" (requests to the first address are sent to a
 * second loopback address), "reload" (the first request asks to reload the player response),
 * "error" (every request is refused), "stall" (the first GET of each segment answers late).
 * At {@link #MANIFEST_PATH}: the dynamic DASH manifest of a live item, whose segments are the GETs above.
 */
public class SabrRoutes implements StubServer.Routes {
    public static final String PATH = "/videoplayback";
    static final String MANIFEST_PATH = "/api/manifest/dash";
    /** A broadcast goes on air this long after its publish date, so only the stream knows its head. */
    static final long ON_AIR_AFTER_MS = 15 * 60 * 1000;
    /** The adaptive formats of the clips: itag, mime type, codecs, bitrate. */
    private static final String[][] FORMATS = {{"133", "video/mp4", "avc1.42C00C", "8000"}, {"140", "audio/mp4", "mp4a.40.2", "16000"}};
    static final String LIVE_SOURCE = "yt_live_broadcast";
    static final int BACKOFF_MS = 1500;
    public static final long STALL_MS = 4000;
    static final Clip VIDEO = new Clip("sabr_video.mp4", 15360, 30720);
    static final Clip AUDIO = new Clip("sabr_audio.mp4", 22050, 44032);
    private static HttpServer sSecondServer;

    private final Map<String, Long> mBackoffUntil = new HashMap<>();
    private final Set<String> mReloaded = new HashSet<>();
    private final Set<String> mStalled = new HashSet<>();

    @Override
    public void register(StubServer server) {
        server.route(PATH, this::handle);
        server.route(MANIFEST_PATH, this::manifest);
    }

    /** When a live item published then went on air. */
    public static long onAirMs(long publishedMs) {
        return publishedMs + ON_AIR_AFTER_MS;
    }

    /** The DASH manifest URL of a live item on the air since liveStartMs. */
    public static String dashUrl(String baseUrl, String videoId, long liveStartMs) {
        return baseUrl + MANIFEST_PATH + "?id=" + videoId + "&live_start=" + liveStartMs;
    }

    /**
     * The SABR/DASH URL of a video on this server. A live item (liveStartMs > 0) numbers its 2 s
     * segments from its start; mark is the catalog's mark for the video, or null.
     */
    public static String url(String baseUrl, String videoId, long durationMs, long liveStartMs, String mark) {
        return baseUrl + PATH + "?id=" + videoId + "&dur=" + durationMs / 1000.0
                + (liveStartMs > 0 ? "&source=" + LIVE_SOURCE + "&live_start=" + liveStartMs : "")
                + (mark != null ? "&mark=" + mark : "");
    }

    /** The adaptive formats of the player response: itag 133 (video) and 140 (audio) of the clips. */
    public static JsonArray adaptiveFormats(String url, boolean live, int fps) {
        JsonArray formats = new JsonArray();
        for (String[] spec : FORMATS) {
            JsonObject format = new JsonObject();
            format.addProperty("itag", Integer.parseInt(spec[0]));
            format.addProperty("url", url + "&itag=" + spec[0] + "&mime=" + spec[1]);
            format.addProperty("mimeType", spec[1] + "; codecs=\"" + spec[2] + "\"");
            format.addProperty("bitrate", Integer.parseInt(spec[3]));
            if (spec[1].startsWith("video")) {
                format.addProperty("width", 160);
                format.addProperty("height", 90);
                format.addProperty("fps", fps > 0 ? fps : 15);
            }
            if (live) {
                format.addProperty("targetDurationSec", 2);
            }
            formats.add(format);
        }
        return formats;
    }

    /**
     * A dynamic MPD: per format a SegmentTemplate that numbers the segments of the GET route from
     * the stream's start, and the server's time.
     */
    private void manifest(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI());
        long liveStartMs = Long.parseLong(query.getOrDefault("live_start", "0"));
        String media = url("", query.getOrDefault("id", ""), 0, liveStartMs, null).replace("&", "&amp;");
        StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\""
                + " type=\"dynamic\" availabilityStartTime=\"" + Instant.ofEpochMilli(liveStartMs) + "\" minBufferTime=\"PT2S\""
                + " timeShiftBufferDepth=\"PT60S\" suggestedPresentationDelay=\"PT8S\">\n<Period id=\"0\" start=\"PT0S\">\n");
        for (String[] spec : FORMATS) {
            Clip clip = spec[1].startsWith("video") ? VIDEO : AUDIO;
            String url = media + "&amp;itag=" + spec[0] + "&amp;mime=" + spec[1];
            mpd.append("<AdaptationSet mimeType=\"").append(spec[1]).append("\"><Representation id=\"").append(spec[0])
                    .append("\" codecs=\"").append(spec[2]).append("\" bandwidth=\"").append(spec[3])
                    .append(clip == VIDEO ? "\" width=\"160\" height=\"90\" frameRate=\"15\">" : "\" audioSamplingRate=\"22050\">")
                    .append("<SegmentTemplate timescale=\"").append(clip.timescale).append("\" duration=\"").append(clip.ticksPerSegment)
                    .append("\" startNumber=\"0\" initialization=\"").append(url).append("\" media=\"").append(url)
                    .append("&amp;sq=$Number$\"/></Representation></AdaptationSet>\n");
        }
        mpd.append("</Period>\n<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"").append(Instant.now())
                .append("\"/>\n</MPD>\n");
        StubServer.send(exchange, 200, "application/dash+xml", mpd.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI());
        String videoId = query.getOrDefault("id", "");
        boolean live = LIVE_SOURCE.equals(query.get("source"));
        double durationSec = Double.parseDouble(query.getOrDefault("dur", "0"));
        long nowMs = System.currentTimeMillis();
        long liveMs = nowMs - Long.parseLong(query.getOrDefault("live_start", "0"));
        long headSequence = live ? VIDEO.indexAt(liveMs) - 1 : -1;
        if ("GET".equals(exchange.getRequestMethod())) {
            Clip clip = query.getOrDefault("mime", "video").startsWith("audio") ? AUDIO : VIDEO;
            String sq = query.get("sq");
            if (live) {
                exchange.getResponseHeaders().set("X-Head-Seqnum", String.valueOf(headSequence));
            }
            if ("stall".equals(query.get("mark")) && markOnce(mStalled, videoId + "/" + sq)) {
                sleep(STALL_MS);
            }
            StubServer.send(exchange, 200, "video/mp4", sq == null ? clip.init() : clip.segment(Long.parseLong(sq)));
            return;
        }
        Request request = Request.parse(StubServer.readBody(exchange));
        Ump ump = new Ump();
        String mark = query.get("mark");
        if (live) {
            ump.part(31, new ProtoWriter().varint(3, headSequence).varint(4, VIDEO.startMs(headSequence))
                    .varint(5, nowMs).string(6, videoId));
        }
        if ("error".equals(mark)) {
            ump.part(44, new ProtoWriter().string(1, "sabr.malformed_config").varint(2, 1));
        } else if ("reload".equals(mark) && markOnce(mReloaded, videoId)) {
            ump.part(46, new ProtoWriter().message(1, new ProtoWriter().string(1, "reload-" + videoId)));
        } else if ("redirect".equals(mark) && !isSecondAddress(exchange)) {
            URI uri = exchange.getRequestURI();
            ump.part(43, new ProtoWriter().string(1, "http://127.0.0.2:" + secondPort(exchange.getHttpContext().getHandler())
                    + uri.getRawPath() + "?" + uri.getRawQuery()));
        } else if ("backoff".equals(mark) && backoffLeftMs(videoId) > 0) {
            ump.part(35, new ProtoWriter().varint(4, backoffLeftMs(videoId)));
        } else {
            int headerId = 0;
            for (int kind = 0; kind < 2; kind++) {
                Clip clip = kind == 0 ? AUDIO : VIDEO;
                if (request.trackTypes == (kind == 0 ? 2 : 1)) {
                    continue;
                }
                long last = live ? clip.indexAt(liveMs) - 1 : (long) Math.ceil(durationSec * 1000 / clip.segmentMs(1)) - 1;
                for (int itag : kind == 0 ? request.audio : request.video) {
                    if (!request.initialized.contains(itag)) {
                        ump.segment(headerId++, videoId, itag, -1, 0, 0, clip.init());
                    }
                    long index = Math.max(clip.indexAt(request.playerTimeMs), request.bufferedEnd.getOrDefault(itag, -1L) + 1);
                    if (index <= last) {
                        ump.segment(headerId++, videoId, itag, index, clip.startMs(index), clip.segmentMs(index), clip.segment(index));
                    }
                }
            }
            ump.part(35, new ProtoWriter().varint(1, 30000).varint(2, 30000).varint(4, 0)
                    .bytes(7, request.cookie()));
        }
        StubServer.send(exchange, 200, "application/vnd.yt-ump", ump.out.toByteArray());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean markOnce(Set<String> set, String videoId) {
        synchronized (set) {
            return set.add(videoId);
        }
    }

    private synchronized long backoffLeftMs(String videoId) {
        long now = System.currentTimeMillis();
        Long until = mBackoffUntil.get(videoId);
        if (until == null) {
            until = now + BACKOFF_MS;
            mBackoffUntil.put(videoId, until);
        }
        return Math.max(0, until - now);
    }

    private static boolean isSecondAddress(HttpExchange exchange) {
        return "127.0.0.2".equals(exchange.getLocalAddress().getAddress().getHostAddress());
    }

    /** The second loopback address serves the same route, for redirects. */
    private static synchronized int secondPort(HttpHandler handler) throws IOException {
        if (sSecondServer == null) {
            sSecondServer = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
            sSecondServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "SabrRoutes-second");
                thread.setDaemon(true);
                return thread;
            }));
            sSecondServer.createContext(PATH, handler);
            sSecondServer.start();
        }
        return sSecondServer.getAddress().getPort();
    }

    private static Map<String, String> parseQuery(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** The parts of a SABR request this route answers to. */
    static final class Request {
        long playerTimeMs;
        int trackTypes;
        final Set<Integer> initialized = new HashSet<>();
        final Map<Integer, Long> bufferedEnd = new HashMap<>();
        final List<Integer> audio = new ArrayList<>();
        final List<Integer> video = new ArrayList<>();

        static Request parse(byte[] body) throws IOException {
            Request request = new Request();
            ProtoReader reader = new ProtoReader(body);
            while (reader.next()) {
                switch (reader.field()) {
                    case 1: // client_abr_state: 28 player_time_ms, 40 enabled track types
                        ProtoReader state = new ProtoReader(reader.bytes());
                        while (state.next()) {
                            if (state.field() == 28) {
                                request.playerTimeMs = state.varint();
                            } else if (state.field() == 40) {
                                request.trackTypes = (int) state.varint();
                            } else {
                                state.skip();
                            }
                        }
                        break;
                    case 2:
                        request.initialized.add(itagOf(reader.bytes()));
                        break;
                    case 3: // buffered range: 1 format_id, 5 end_segment_index
                        ProtoReader range = new ProtoReader(reader.bytes());
                        int itag = -1;
                        long end = -1;
                        while (range.next()) {
                            if (range.field() == 1) {
                                itag = itagOf(range.bytes());
                            } else if (range.field() == 5) {
                                end = range.varint();
                            } else {
                                range.skip();
                            }
                        }
                        request.bufferedEnd.put(itag, end);
                        break;
                    case 16:
                        request.audio.add(itagOf(reader.bytes()));
                        break;
                    case 17:
                        request.video.add(itagOf(reader.bytes()));
                        break;
                    default:
                        reader.skip();
                }
            }
            return request;
        }

        /** PlaybackCookie: 7 video format, 8 audio format. */
        byte[] cookie() {
            ProtoWriter cookie = new ProtoWriter();
            for (int itag : video) {
                cookie.message(7, new ProtoWriter().varint(1, itag));
            }
            for (int itag : audio) {
                cookie.message(8, new ProtoWriter().varint(1, itag));
            }
            return cookie.toByteArray();
        }

        private static int itagOf(byte[] formatId) throws IOException {
            ProtoReader reader = new ProtoReader(formatId);
            while (reader.next()) {
                if (reader.field() == 1) {
                    return (int) reader.varint();
                }
                reader.skip();
            }
            return -1;
        }
    }

    /** A UMP response being written. */
    static final class Ump {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void part(int type, ProtoWriter payload) {
            part(type, payload.toByteArray());
        }

        void part(int type, byte[] payload) {
            varint(out, type);
            varint(out, payload.length);
            out.write(payload, 0, payload.length);
        }

        /** MEDIA_HEADER, MEDIA, MEDIA_END of one segment; index -1 for an init segment. */
        void segment(int headerId, String videoId, int itag, long index, long startMs, long durationMs, byte[] data) {
            ProtoWriter header = new ProtoWriter().varint(1, headerId).string(2, videoId).varint(3, itag)
                    .bool(8, index < 0);
            if (index >= 0) {
                header.varint(9, index).varint(11, startMs).varint(12, durationMs);
            }
            part(20, header.varint(14, data.length));
            ByteArrayOutputStream media = new ByteArrayOutputStream();
            varint(media, headerId);
            media.write(data, 0, data.length);
            part(21, media.toByteArray());
            ByteArrayOutputStream end = new ByteArrayOutputStream();
            varint(end, headerId);
            part(22, end.toByteArray());
        }

        /** UMP varint: the first byte's high bits give the length (1 to 5 bytes). */
        static void varint(ByteArrayOutputStream out, long value) {
            if (value < 0x80) {
                out.write((int) value);
            } else if (value < 0x4000) {
                out.write((int) (0x80 | (value & 0x3F)));
                out.write((int) (value >> 6));
            } else if (value < 0x200000) {
                out.write((int) (0xC0 | (value & 0x1F)));
                out.write((int) ((value >> 5) & 0xFF));
                out.write((int) (value >> 13));
            } else if (value < 0x10000000) {
                out.write((int) (0xE0 | (value & 0x0F)));
                out.write((int) ((value >> 4) & 0xFF));
                out.write((int) ((value >> 12) & 0xFF));
                out.write((int) (value >> 20));
            } else {
                out.write(0xF0);
                for (int i = 0; i < 4; i++) {
                    out.write((int) ((value >> (8 * i)) & 0xFF));
                }
            }
        }
    }

    /** A fragmented MP4 placeholder: its init segment and its one fragment, repeated for every index. */
    static final class Clip {
        final String file;
        final long timescale;
        final long ticksPerSegment;
        private byte[] mInit;
        private byte[] mFragment;

        Clip(String file, long timescale, long ticksPerSegment) {
            this.file = file;
            this.timescale = timescale;
            this.ticksPerSegment = ticksPerSegment;
        }

        long startMs(long index) {
            return index * ticksPerSegment * 1000 / timescale;
        }

        long segmentMs(long index) {
            return startMs(index + 1) - startMs(index);
        }

        /** The segment that holds the time. */
        long indexAt(long timeMs) {
            long index = timeMs * timescale / 1000 / ticksPerSegment;
            while (startMs(index + 1) <= timeMs) {
                index++;
            }
            return index;
        }

        synchronized byte[] init() throws IOException {
            load();
            return mInit;
        }

        /** The fragment with its sequence number (mfhd) and decode time (tfdt) set for the index. */
        synchronized byte[] segment(long index) throws IOException {
            load();
            byte[] data = mFragment.clone();
            int mfhd = find(data, "mfhd");
            putInt(data, mfhd + 8, 4, index + 1);
            int tfdt = find(data, "tfdt");
            putInt(data, tfdt + 8, data[tfdt + 4] == 1 ? 8 : 4, index * ticksPerSegment);
            return data;
        }

        private void load() throws IOException {
            if (mInit != null) {
                return;
            }
            byte[] data = Files.readAllBytes(new File(System.getProperty("stub.data", "stubs/data"), file).toPath());
            int moof = find(data, "moof") - 4;
            mInit = java.util.Arrays.copyOfRange(data, 0, moof);
            mFragment = java.util.Arrays.copyOfRange(data, moof, data.length);
        }

        /** The offset of a box's type (its size is the 4 bytes before). */
        private static int find(byte[] data, String type) {
            byte[] name = type.getBytes(StandardCharsets.US_ASCII);
            for (int i = 4; i + 4 <= data.length; i++) {
                if (data[i] == name[0] && data[i + 1] == name[1] && data[i + 2] == name[2] && data[i + 3] == name[3]) {
                    return i;
                }
            }
            throw new IllegalStateException("No " + type + " box");
        }

        private static void putInt(byte[] data, int offset, int size, long value) {
            for (int i = size - 1; i >= 0; i--) {
                data[offset + i] = (byte) value;
                value >>= 8;
            }
        }
    }
}
