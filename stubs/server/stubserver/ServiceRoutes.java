package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the video service's API (not the real service): browse pages per section with
 * next-page tokens, search with its filter params, suggestions, next (related, end screen, info
 * cards), player (formats on {@link MediaRoutes}, captions; the TV client's only with a PoToken it
 * made for the request's visitor), ratings, subscriptions, playlist edits, and a plain device-code
 * sign-in with the catalog's accounts. Every answer is computed from
 * {@link Catalog} (stubs/data/catalog.json), the request and the accounts' state, which the
 * actions change.
 */
public class ServiceRoutes implements StubServer.Routes {
    static final String API = "/youtubei/v1/";
    private static final int SHELF_PAGE = 6;
    private static final int GRID_PAGE = 12;
    private static final int FEED_PAGE = 8;
    /** Row kinds of the home rows of the categories the app can filter (others: 3). */
    private static final Map<String, Integer> CATEGORY_KINDS = Map.of(
            "Music", 10, "Gaming", 11, "Sports", 12, "News & Politics", 13, "Science & Technology", 14);
    /** At most the last 20 s, at most the last half. */
    private static final long END_SCREEN_MS = 20_000;
    private static final String HOME = "FEwhat_to_watch";
    private static final String SUBSCRIPTIONS = "FEsubscriptions";
    private static final String HISTORY = "FEhistory";
    private static final String SHORTS = "FEshorts";
    private static final String SEARCH = "search";
    private Catalog mCatalog;
    private String mBase;
    private final Map<String, String> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    /** Device code to the approved account's email ("" until approved). */
    private final Map<String, String> mDeviceCodes = new HashMap<>();
    private final Map<String, String> mUserCodes = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    /** PoToken to the visitor data it was made for. */
    private final Map<String, String> mPoTokens = new HashMap<>();
    private int mCounter;

    /** One list of cards: a section, a channel tab, a playlist or search results. */
    private static final class ListKey {
        final String browseId;
        final String params;
        final String query;

        ListKey(String browseId, String params, String query) {
            this.browseId = browseId;
            this.params = params;
            this.query = query;
        }
    }

    @Override
    public void register(StubServer server) {
        try {
            mCatalog = Catalog.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mBase = server.getBaseUrl();
        server.route(API, exchange -> answer(exchange, api(exchange)));
        server.route("/o/oauth2/", exchange -> answer(exchange, oauth(exchange)));
        server.route("/device", this::approve);
        server.route("/complete/search", exchange -> answer(exchange, suggestions(query(exchange).get("q"))));
        server.route("/api/timedtext", this::captions);
        server.route("/vi/", this::image);
    }

    private static void answer(HttpExchange exchange, JsonObject reply) throws IOException {
        int code = reply.has("code") ? reply.remove("code").getAsInt() : 200;
        StubServer.send(exchange, code, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error", message);
        return error;
    }

    private synchronized JsonObject api(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(API.length());
        JsonObject body = body(exchange);
        Catalog.Account account = account(exchange);
        if (account == null && exchange.getRequestHeaders().getFirst("Authorization") != null) {
            return error(401, "unknown token");
        }
        switch (endpoint) {
            case "browse":
                return body.has("continuation") ? continuation(body.get("continuation").getAsString(), account) :
                        browse(body.get("browseId").getAsString(), string(body, "params"), account);
            case "search":
                return firstPage(new ListKey(SEARCH, query(exchange).get("params"), string(body, "query")), "Results", account);
            case "next":
                return next(body.get("videoId").getAsString(), string(body, "playlistId"),
                        body.has("playlistIndex") ? body.get("playlistIndex").getAsInt() : 0, account);
            case "player":
                return player(body.get("videoId").getAsString(), account, tvTokenRefusal(body));
            case "potoken":
                return poToken(string(body, "visitorData"));
            case "visitor_id":
                return object("visitorData", Proto.encode(new Proto().string(1, "visitor" + ++mCounter).toBytes(), true));
            case "account/accounts_list":
                return account == null ? error(401, "signed out") : accountInfo(account);
            default:
                return account == null ? error(401, "signed out") : action(endpoint, body, account);
        }
    }

    // ---- browse ----

    private JsonObject browse(String browseId, String params, Catalog.Account account) {
        if (browseId.startsWith("UC") && params == null) {
            return channelPage(browseId, account);
        }
        if (browseId.startsWith("VL")) {
            return firstPage(new ListKey(browseId, null, null), title(browseId, account), account);
        }
        JsonObject page = new JsonObject();
        JsonArray sections = new JsonArray();
        page.add("sections", sections);
        if (HOME.equals(browseId)) {
            addSection(sections, new ListKey(HOME, "recommended", null), "Recommended", 1, null, account);
            addSection(sections, new ListKey(HOME, "live", null), "Live now", 2, null, account);
            mCatalog.videos.stream().map(v -> v.category).distinct().sorted().forEach(category ->
                    addSection(sections, new ListKey(HOME, "category:" + category, null), category,
                            CATEGORY_KINDS.getOrDefault(category, 3), null, account));
            addSection(sections, new ListKey(HOME, "shorts", null), "Shorts", 4, SHORTS, account);
        } else if (HISTORY.equals(browseId)) {
            addSection(sections, new ListKey(HISTORY, "videos", null), "History", -1, null, account);
            addSection(sections, new ListKey(HISTORY, "shorts", null), "Shorts", -1, SHORTS, account);
        } else if (browseId.startsWith("UC") && mCatalog.channel(browseId) == null) {
            return error(404, "no channel " + browseId);
        } else {
            sections.add(section(new ListKey(browseId, params, null), title(browseId, account), -1, null, 0, account));
        }
        return page;
    }

    private String title(String browseId, Catalog.Account account) {
        switch (browseId) {
            case SUBSCRIPTIONS: return "Subscriptions";
            case "FElibrary": return "Playlists";
            case "FEchannels": return "Channels";
            case SHORTS: return "Shorts";
            case "FEmemberships": return "Memberships";
            default:
                Catalog.Playlist playlist = browseId.startsWith("VL") ? mCatalog.playlist(browseId.substring(2), account) : null;
                Catalog.Channel channel = mCatalog.channel(browseId);
                return playlist != null ? playlist.title : channel != null ? channel.title : null;
        }
    }

    /** A channel's header, its subscribe button for the account and one shelf per tab. */
    private JsonObject channelPage(String channelId, Catalog.Account account) {
        Catalog.Channel channel = mCatalog.channel(channelId);
        if (channel == null) {
            return error(404, "no channel " + channelId);
        }
        JsonObject page = new JsonObject();
        JsonObject header = object("title", text(channel.title));
        header.addProperty("channelId", channelId);
        header.addProperty("handle", channel.handle);
        header.add("subscriberCountText", text(count(channel.subscribers + subscribersDelta(channelId)) + " subscribers"));
        header.add("thumbnails", thumbnails(channelId));
        page.add("header", header);
        JsonArray buttons = new JsonArray();
        buttons.add(object("subscribeButtonRenderer", subscribeButton(channelId, account)));
        page.add("contents", path(object("buttons", buttons), "tvBrowseRenderer", "content", "tvSurfaceContentRenderer", "header", "channelHeaderRenderer"));
        JsonArray sections = new JsonArray();
        addSection(sections, new ListKey(channelId, "videos", null), "Videos", -1, null, account);
        addSection(sections, new ListKey(channelId, "shorts", null), "Shorts", -1, null, account);
        addSection(sections, new ListKey(channelId, "streams", null), "Live", -1, null, account);
        addSection(sections, new ListKey(channelId, "playlists", null), "Playlists", -1, null, account);
        page.add("sections", sections);
        return page;
    }

    /** Subscriptions made in the stand-in's state beyond the catalog's count. */
    private long subscribersDelta(String channelId) {
        return mCatalog.accounts.stream().filter(a -> a.findSubscription(channelId) != null).count();
    }

    private JsonObject subscribeButton(String channelId, Catalog.Account account) {
        Catalog.Subscription subscription = account != null ? account.findSubscription(channelId) : null;
        JsonObject button = object("channelId", channelId);
        button.addProperty("subscribed", subscription != null);
        button.addProperty("notificationsEnabled", subscription != null && subscription.bell);
        button.add("subscriberCountText", text(count(mCatalog.channel(channelId).subscribers + subscribersDelta(channelId))));
        return button;
    }

    private JsonObject firstPage(ListKey key, String title, Catalog.Account account) {
        JsonObject page = new JsonObject();
        JsonArray sections = new JsonArray();
        sections.add(section(key, title, -1, null, 0, account));
        page.add("sections", sections);
        return page;
    }

    private void addSection(JsonArray sections, ListKey key, String title, int kind, String browseId, Catalog.Account account) {
        JsonObject section = section(key, title, kind, browseId, 0, account);
        if (section.getAsJsonArray("items").size() > 0) {
            sections.add(section);
        }
    }

    /** A page of a list from a position, with the token of the next page when there is more. */
    private JsonObject section(ListKey key, String title, int kind, String browseId, int position, Catalog.Account account) {
        List<JsonObject> items = items(key, account);
        int pageSize = pageSize(key);
        int end = Math.min(items.size(), position + pageSize);
        JsonObject section = object("title", title != null ? text(title) : null);
        section.addProperty("kind", kind);
        section.addProperty("browseId", browseId != null ? browseId : key.browseId);
        section.addProperty("params", key.params);
        JsonArray page = new JsonArray();
        items.subList(Math.min(position, end), end).forEach(page::add);
        section.add("items", page);
        if (end < items.size()) {
            section.addProperty("continuation", SUBSCRIPTIONS.equals(key.browseId) ?
                    subscriptionsToken(items.get(end - 1)) : positionToken(key, end, end / pageSize));
        }
        return section;
    }

    private static int pageSize(ListKey key) {
        return HOME.equals(key.browseId) || key.browseId.startsWith("UC") && key.params != null && !"videos".equals(key.params) ? SHELF_PAGE :
                SUBSCRIPTIONS.equals(key.browseId) ? FEED_PAGE : GRID_PAGE;
    }

    /** {80226972: {2: list, 3: b64({1: page, 15: "PT:" + b64({1: position})}), 4: params, 5: query}} */
    private static String positionToken(ListKey key, int position, int page) {
        String entry = "PT:" + Proto.encode(new Proto().varint(1, position).toBytes(), false);
        Proto inner = new Proto().varint(1, page).string(15, entry);
        return wrap(key, inner);
    }

    /** {80226972: {2: list, 3: b64({15: b64({319559988: {6: {1: {1: seconds}, 2: videoId}}})})}} */
    private String subscriptionsToken(JsonObject lastItem) {
        JsonObject video = lastItem.getAsJsonObject("videoRenderer");
        Proto lastRead = new Proto().message(1, new Proto().varint(1, video.get("publishedMs").getAsLong() / 1000))
                .string(2, video.get("videoId").getAsString());
        Proto feed = new Proto().message(319559988, new Proto().message(6, lastRead));
        return wrap(new ListKey(SUBSCRIPTIONS, null, null), new Proto().string(15, Proto.encode(feed.toBytes(), false)));
    }

    private static String wrap(ListKey key, Proto inner) {
        Proto middle = new Proto().string(2, key.browseId).string(3, Proto.encode(inner.toBytes(), true))
                .string(4, key.params).string(5, key.query);
        return Proto.encode(new Proto().message(80226972, middle).toBytes(), true);
    }

    private JsonObject continuation(String token, Catalog.Account account) {
        Map<Integer, Object> middle = Proto.message(Proto.parse(Proto.decode(token)), 80226972);
        ListKey key = new ListKey(Proto.text(middle, 2), Proto.text(middle, 4), Proto.text(middle, 5));
        Map<Integer, Object> inner = Proto.parse(Proto.decode(Proto.text(middle, 3)));
        int position;
        if (SUBSCRIPTIONS.equals(key.browseId)) {
            Map<Integer, Object> feed = Proto.parse(Proto.decode(Proto.text(inner, 15)));
            Map<Integer, Object> lastRead = Proto.message(Proto.message(feed, 319559988), 6);
            position = feedPosition(items(key, account), Proto.number(Proto.message(lastRead, 1), 1), Proto.text(lastRead, 2));
        } else {
            position = (int) Proto.number(Proto.parse(Proto.decode(Proto.text(inner, 15).substring(3))), 1);
        }
        JsonObject page = new JsonObject();
        JsonArray sections = new JsonArray();
        sections.add(section(key, null, -1, null, position, account));
        page.add("sections", sections);
        return page;
    }

    /**
     * Where the feed goes on after the last read item: after that video, or, with no video, at the
     * first item published at or before that second.
     */
    private static int feedPosition(List<JsonObject> items, long seconds, String videoId) {
        for (int i = 0; i < items.size(); i++) {
            JsonObject video = items.get(i).getAsJsonObject("videoRenderer");
            if (videoId != null && !videoId.isEmpty() ? video.get("videoId").getAsString().equals(videoId) :
                    video.get("publishedMs").getAsLong() / 1000 <= seconds) {
                return videoId != null && !videoId.isEmpty() ? i + 1 : i;
            }
        }
        return items.size();
    }

    /** The cards of a list, computed from the catalog and the account's state. */
    private List<JsonObject> items(ListKey key, Catalog.Account account) {
        String id = key.browseId;
        String params = key.params != null ? key.params : "";
        Predicate<Catalog.Video> regular = v -> !v.shorts && !v.live && !v.upcoming;
        if (HOME.equals(id)) {
            if (params.startsWith("category:")) {
                return videoItems(mCatalog.videos.stream().filter(regular.and(v -> v.category.equals(params.substring(9))))
                        .sorted(mCatalog.newestFirst()).collect(Collectors.toList()), account);
            }
            Predicate<Catalog.Video> filter = "live".equals(params) ? v -> v.live : "shorts".equals(params) ? v -> v.shorts : regular;
            return videoItems(mCatalog.videos.stream().filter(filter).sorted(Comparator.comparingLong(v -> -v.views)).collect(Collectors.toList()), account);
        }
        if (SHORTS.equals(id)) {
            return videoItems(mCatalog.videos.stream().filter(v -> v.shorts).sorted(mCatalog.newestFirst()).collect(Collectors.toList()), account);
        }
        if (id.startsWith("UC")) {
            Predicate<Catalog.Video> tab = "shorts".equals(params) ? v -> v.shorts : "streams".equals(params) ?
                    v -> v.live || v.streamed || v.upcoming : v -> !v.shorts && !v.live && !v.streamed && !v.upcoming;
            if ("playlists".equals(params)) {
                return mCatalog.playlists.stream().filter(p -> id.equals(p.channel)).map(this::playlistItem).collect(Collectors.toList());
            }
            return videoItems(mCatalog.uploads(id).stream().filter(tab).collect(Collectors.toList()), account);
        }
        if (id.startsWith("VL")) {
            Catalog.Playlist playlist = mCatalog.playlist(id.substring(2), account);
            List<JsonObject> items = playlist != null ? videoItems(mCatalog.videos(playlist.videos), account) : new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                items.get(i).getAsJsonObject("videoRenderer").addProperty("playlistId", playlist.id);
                items.get(i).getAsJsonObject("videoRenderer").addProperty("playlistIndex", i);
            }
            return items;
        }
        if (SEARCH.equals(id)) {
            return search(key.query != null ? key.query : "", key.params, account);
        }
        if (account == null) {
            return new ArrayList<>();
        }
        switch (id) {
            case SUBSCRIPTIONS:
                return videoItems(mCatalog.videos.stream().filter(v -> !v.shorts && !v.upcoming && account.findSubscription(v.channel) != null)
                        .sorted(mCatalog.newestFirst()).collect(Collectors.toList()), account);
            case HISTORY:
                List<JsonObject> history = videoItems(mCatalog.videos(account.history).stream()
                        .filter(v -> v.shorts == "shorts".equals(params)).collect(Collectors.toList()), account);
                history.forEach(item -> {
                    JsonObject video = item.getAsJsonObject("videoRenderer");
                    video.addProperty("feedbackToken", "remove-" + video.get("videoId").getAsString());
                    video.addProperty("feedbackToken2", "undo-" + video.get("videoId").getAsString());
                });
                return history;
            case "FElibrary":
                return mCatalog.accountPlaylists(account).stream().map(this::playlistItem).collect(Collectors.toList());
            case "FEchannels":
                return account.subscriptions.stream().map(s -> channelItem(mCatalog.channel(s.channel), account)).collect(Collectors.toList());
            case "FEmemberships":
                return account.memberships.stream().map(c -> channelItem(mCatalog.channel(c), account)).collect(Collectors.toList());
            default:
                return new ArrayList<>();
        }
    }

    // ---- search ----

    /**
     * Results of the query narrowed by the filter params ({1: sort, 2: {1: upload date, 2: type,
     * 3: duration, 8: live, 14: 4K, 25: HDR}}).
     */
    private List<JsonObject> search(String query, String params, Catalog.Account account) {
        Map<Integer, Object> fields = params != null ? Proto.parse(Proto.decode(params)) : new HashMap<>();
        Map<Integer, Object> filters = Proto.message(fields, 2);
        long sort = Proto.number(fields, 1);
        long upload = Proto.number(filters, 1);
        long duration = Proto.number(filters, 3);
        // A feature (live, 4K, HDR) is one of videos only.
        long type = Proto.number(filters, 2) == 0 && (Proto.number(filters, 8) | Proto.number(filters, 14) | Proto.number(filters, 25)) != 0 ?
                1 : Proto.number(filters, 2);
        long[] maxAgeHours = {0, 1, 24, 24 * 7, 24 * 30, 24 * 365};
        Predicate<Catalog.Video> filter = v -> mCatalog.matches(v, query)
                && (upload == 0 || upload >= maxAgeHours.length || v.ageHours >= 0 && v.ageHours < maxAgeHours[(int) upload])
                && (duration == 0 || duration == 1 && v.durationSec < 240 || duration == 2 && v.durationSec > 1200
                    || duration == 3 && v.durationSec >= 240 && v.durationSec <= 1200)
                && (Proto.number(filters, 8) == 0 || v.live)
                && Proto.number(filters, 14) == 0 && Proto.number(filters, 25) == 0;
        Comparator<Catalog.Video> order = sort == 2 ? mCatalog.newestFirst() : sort == 1 ?
                Comparator.comparingLong(v -> -likeCount(v)) : Comparator.comparingLong(v -> -v.views);
        List<JsonObject> results = new ArrayList<>();
        if (type == 0 || type == 2) {
            String lower = query.toLowerCase(Locale.ROOT);
            mCatalog.channels.stream().filter(c -> !lower.isEmpty() && c.title.toLowerCase(Locale.ROOT).contains(lower))
                    .forEach(c -> results.add(channelItem(c, account)));
        }
        if (type == 0 || type == 1) {
            results.addAll(videoItems(mCatalog.videos.stream().filter(filter).sorted(order).collect(Collectors.toList()), account));
        }
        if (type == 0 || type == 3) {
            mCatalog.playlists.stream().filter(p -> !query.isEmpty() && p.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                    .forEach(p -> results.add(playlistItem(p)));
        }
        return results;
    }

    /** Titles and channel names that hold the typed text, at most 8. */
    private synchronized JsonObject suggestions(String query) {
        String lower = query != null ? query.toLowerCase(Locale.ROOT).trim() : "";
        JsonArray suggestions = new JsonArray();
        if (!lower.isEmpty()) {
            mCatalog.videos.stream().map(v -> v.title.toLowerCase(Locale.ROOT)).filter(t -> t.contains(lower)).limit(6).forEach(suggestions::add);
            mCatalog.channels.stream().map(c -> c.title.toLowerCase(Locale.ROOT)).filter(t -> t.contains(lower)).limit(2).forEach(suggestions::add);
        }
        return object("suggestions", suggestions);
    }

    // ---- next and player ----

    private JsonObject next(String videoId, String playlistId, int playlistIndex, Catalog.Account account) {
        Catalog.Video video = mCatalog.video(videoId);
        if (video == null) {
            return error(404, "no video " + videoId);
        }
        Catalog.Channel channel = mCatalog.channel(video.channel);
        JsonObject next = object("videoDetails", videoDetails(video));
        next.addProperty("description", video.description);
        next.add("viewCountText", text(count(video.views) + (video.live ? " watching" : " views")));
        next.add("likeCountText", text(count(likeCount(video))));
        next.addProperty("publishedMs", mCatalog.publishedMs(video));
        next.addProperty("likeStatus", account == null ? "INDIFFERENT" : account.likes.contains(videoId) ? "LIKE" :
                account.dislikes.contains(videoId) ? "DISLIKE" : "INDIFFERENT");
        JsonObject owner = object("channelId", channel.id);
        owner.add("title", text(channel.title));
        owner.addProperty("handle", channel.handle);
        owner.add("thumbnails", thumbnails(channel.id));
        owner.add("subscriberCountText", text(count(channel.subscribers + subscribersDelta(channel.id)) + " subscribers"));
        owner.addProperty("subscribed", account != null && account.findSubscription(channel.id) != null);
        owner.addProperty("notificationsEnabled", account != null && account.findSubscription(channel.id) != null && account.findSubscription(channel.id).bell);
        next.add("owner", owner);
        JsonArray sections = new JsonArray();
        if (playlistId != null && mCatalog.playlist(playlistId, account) != null) {
            List<JsonObject> items = items(new ListKey("VL" + playlistId, null, null), account);
            JsonObject section = object("title", text(mCatalog.playlist(playlistId, account).title));
            JsonArray page = new JsonArray();
            items.subList(Math.min(playlistIndex + 1, items.size()), items.size()).forEach(page::add);
            section.add("items", page);
            sections.add(section);
        }
        List<Catalog.Video> related = related(video);
        JsonObject section = object("title", text("Related"));
        JsonArray page = new JsonArray();
        videoItems(related, account).forEach(page::add);
        section.add("items", page);
        sections.add(section);
        next.add("sections", sections);
        next.add("endscreen", endScreen(video, related));
        next.add("cards", cards(video, related));
        return next;
    }

    /** Same channel first, then the same category, newest first. */
    private List<Catalog.Video> related(Catalog.Video video) {
        return mCatalog.videos.stream().filter(v -> v != video && !v.shorts && !v.upcoming && (v.channel.equals(video.channel) || v.category.equals(video.category)))
                .sorted(Comparator.comparing((Catalog.Video v) -> !v.channel.equals(video.channel)).thenComparing(mCatalog.newestFirst()))
                .limit(10).collect(Collectors.toList());
    }

    private long likeCount(Catalog.Video video) {
        return video.views / 25 + mCatalog.accounts.stream().filter(a -> a.likes.contains(video.id)).count();
    }

    private JsonObject videoDetails(Catalog.Video video) {
        JsonObject details = object("videoId", video.id);
        details.addProperty("title", video.title);
        details.addProperty("author", mCatalog.channel(video.channel).title);
        details.addProperty("channelId", video.channel);
        details.addProperty("lengthSeconds", String.valueOf(video.durationSec));
        details.addProperty("isLive", video.live);
        details.addProperty("isLiveContent", video.live || video.streamed);
        details.addProperty("isUpcoming", video.upcoming);
        return details;
    }

    /**
     * Over the last seconds: the two first related videos, the channel (subscribe), and a playlist
     * holding the video, placed in a row.
     */
    private JsonObject endScreen(Catalog.Video video, List<Catalog.Video> related) {
        long endMs = mCatalog.mediaSeconds * 1000L;
        long startMs = endMs - Math.min(END_SCREEN_MS, endMs / 2);
        JsonArray elements = new JsonArray();
        for (Catalog.Video other : related.subList(0, Math.min(2, related.size()))) {
            JsonObject element = endScreenElement("VIDEO", other.title, count(other.views) + " views", other.id, elements.size(), startMs, endMs);
            element.add("endpoint", object("watchEndpoint", object("videoId", other.id)));
            element.add("videoDuration", text(duration(other.durationSec)));
            elements.add(object("endscreenElementRenderer", element));
        }
        Catalog.Channel channel = mCatalog.channel(video.channel);
        JsonObject subscribe = endScreenElement("CHANNEL", channel.title, channel.handle, channel.id, elements.size(), startMs, endMs);
        subscribe.add("endpoint", object("browseEndpoint", object("browseId", channel.id)));
        subscribe.addProperty("isSubscribe", true);
        elements.add(object("endscreenElementRenderer", subscribe));
        mCatalog.playlists.stream().filter(p -> p.videos.contains(video.id)).findFirst().ifPresent(playlist -> {
            JsonObject element = endScreenElement("PLAYLIST", playlist.title, channel.title, playlist.videos.get(0), elements.size(), startMs, endMs);
            JsonObject watch = object("videoId", playlist.videos.get(0));
            watch.addProperty("playlistId", playlist.id);
            element.add("endpoint", object("watchEndpoint", watch));
            element.add("playlistLength", text(playlist.videos.size() + " videos"));
            elements.add(object("endscreenElementRenderer", element));
        });
        return object("endscreenRenderer", object("elements", elements));
    }

    private JsonObject endScreenElement(String style, String title, String metadata, String imageId, int index, long startMs, long endMs) {
        JsonObject element = object("style", style);
        element.add("title", text(title));
        element.add("metadata", text(metadata));
        element.add("image", object("thumbnails", thumbnails(imageId)));
        element.addProperty("left", 0.05 + index * 0.235);
        element.addProperty("top", 0.6);
        element.addProperty("width", 0.22);
        element.addProperty("aspectRatio", "CHANNEL".equals(style) ? 1.0 : 16 / 9.0);
        element.addProperty("startMs", String.valueOf(startMs));
        element.addProperty("endMs", String.valueOf(endMs));
        return element;
    }

    /** One card per related video of the channel, teased at a quarter and at half the media. */
    private JsonArray cards(Catalog.Video video, List<Catalog.Video> related) {
        JsonArray cards = new JsonArray();
        List<Catalog.Video> sameChannel = related.stream().filter(v -> v.channel.equals(video.channel)).limit(2).collect(Collectors.toList());
        for (int i = 0; i < sameChannel.size(); i++) {
            Catalog.Video other = sameChannel.get(i);
            long startMs = mCatalog.mediaSeconds * 1000L * (i + 1) / 4;
            JsonObject content = object("title", text(other.title));
            content.add("metadata", text(count(other.views) + " views"));
            content.add("badge", text(duration(other.durationSec)));
            content.add("image", object("thumbnails", thumbnails(other.id)));
            content.add("endpoint", object("watchEndpoint", object("videoId", other.id)));
            JsonObject card = object("teaser", object("simpleCardTeaserRenderer", object("message", text("Watch next: " + other.title))));
            card.add("content", content);
            JsonObject range = object("startCardActiveMs", String.valueOf(startMs));
            range.addProperty("endCardActiveMs", String.valueOf(startMs + mCatalog.mediaSeconds * 250L));
            range.addProperty("teaserDurationMs", String.valueOf(mCatalog.mediaSeconds * 250L));
            JsonArray ranges = new JsonArray();
            ranges.add(range);
            card.add("cueRanges", ranges);
            cards.add(object("cardRenderer", card));
        }
        return cards;
    }

    /** A PoToken for the TV client, bound to the visitor it was asked for. */
    private JsonObject poToken(String visitorData) {
        if (visitorData == null) {
            return error(400, "no visitorData");
        }
        String token = Base64.getUrlEncoder().encodeToString(new Proto().string(1, visitorData).string(2, "potoken" + ++mCounter).toBytes());
        mPoTokens.put(token, visitorData);
        JsonObject answer = object("poToken", token);
        answer.addProperty("livingRoomId", "room" + mCounter);
        answer.addProperty("expiresInSeconds", 6 * 3600);
        return answer;
    }

    /** Why the TV client's player request is refused: no PoToken, or one not made for its visitor; else null. */
    private String tvTokenRefusal(JsonObject body) {
        JsonObject client = body.has("context") ? body.getAsJsonObject("context").getAsJsonObject("client") : new JsonObject();
        if (!"TVHTML5".equals(string(client, "clientName"))) {
            return null;
        }
        String token = string(body, "poToken");
        String visitor = string(client, "visitorData");
        return token == null ? "The TV client needs a PoToken" : visitor == null || !visitor.equals(mPoTokens.get(token))
                ? "The PoToken was not made for this visitor" : null;
    }

    private JsonObject player(String videoId, Catalog.Account account, String refusal) throws IOException {
        Catalog.Video video = mCatalog.video(videoId);
        if (video == null || refusal != null) {
            JsonObject missing = object("playabilityStatus", object("status", video == null ? "ERROR" : "UNPLAYABLE"));
            missing.getAsJsonObject("playabilityStatus").addProperty("reason", video == null ? "Video unavailable" : refusal);
            return missing;
        }
        JsonObject player = new JsonObject();
        JsonObject status = object("status", "OK");
        if (video.upcoming) {
            status = object("status", "LIVE_STREAM_OFFLINE");
            status.addProperty("reason", "Premieres in " + Math.round(-video.ageHours) + " hours");
        } else if (video.members && (account == null || !account.memberships.contains(video.channel))) {
            status = object("status", "UNPLAYABLE");
            status.addProperty("reason", "Join this channel to get access to members-only content");
        }
        player.add("playabilityStatus", status);
        player.add("videoDetails", videoDetails(video));
        JsonObject microformat = object("category", video.category);
        String published = java.time.Instant.ofEpochMilli(mCatalog.publishedMs(video)).toString().replaceAll("\\.\\d+Z", "Z").replace("Z", "+00:00");
        microformat.addProperty("publishDate", published);
        microformat.addProperty("uploadDate", published);
        if (video.live || video.streamed) {
            microformat.add("liveBroadcastDetails", object("isLiveNow", video.live));
        }
        player.add("microformat", object("playerMicroformatRenderer", microformat));
        if ("OK".equals(status.get("status").getAsString())) {
            JsonObject format = object("itag", 18);
            format.addProperty("url", MediaRoutes.url(mBase, video.id));
            format.addProperty("mimeType", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"");
            format.addProperty("bitrate", 8 * MediaRoutes.length() / mCatalog.mediaSeconds);
            format.addProperty("width", 160);
            format.addProperty("height", 90);
            format.addProperty("fps", 25);
            format.addProperty("qualityLabel", "90p");
            format.addProperty("contentLength", String.valueOf(MediaRoutes.length()));
            format.addProperty("approxDurationMs", String.valueOf(mCatalog.mediaSeconds * 1000L));
            JsonArray formats = new JsonArray();
            formats.add(format);
            JsonObject streaming = object("expiresInSeconds", 21540);
            streaming.add("formats", formats);
            long liveStartMs = video.live ? SabrRoutes.onAirMs(mCatalog.publishedMs(video)) : 0;
            String sabrUrl = SabrRoutes.url(mBase, video.id, video.durationSec * 1000L, liveStartMs, video.sabr);
            streaming.add("adaptiveFormats", SabrRoutes.adaptiveFormats(sabrUrl, video.live, video.fps));
            if (video.dash) {
                streaming.addProperty("dashManifestUrl", SabrRoutes.dashUrl(mBase, video.id, liveStartMs));
            } else {
                streaming.addProperty("serverAbrStreamingUrl", sabrUrl);
            }
            player.add("streamingData", streaming);
        }
        JsonArray tracks = new JsonArray();
        if (video.captions != null && !video.captions.isEmpty()) {
            tracks.add(captionTrack(video, "English", null));
            tracks.add(captionTrack(video, "English (auto-generated)", "asr"));
        }
        player.add("captions", object("playerCaptionsTracklistRenderer", object("captionTracks", tracks)));
        player.add("endscreen", endScreen(video, related(video)));
        player.addProperty("visitorData", Proto.encode(new Proto().string(1, "visitor" + ++mCounter).toBytes(), true));
        return player;
    }

    private JsonObject captionTrack(Catalog.Video video, String name, String kind) {
        JsonObject track = object("baseUrl", mBase + "/api/timedtext?v=" + video.id + "&lang=en" + (kind != null ? "&kind=" + kind : ""));
        track.add("name", text(name));
        track.addProperty("languageCode", "en");
        track.addProperty("kind", kind);
        track.addProperty("isTranslatable", kind == null);
        return track;
    }

    /**
     * The video's caption lines, two seconds each: WebVTT, or json3 events with one segment per
     * word when fmt=json3 is asked.
     */
    private void captions(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Catalog.Video video;
        synchronized (this) {
            video = mCatalog.video(query.get("v"));
        }
        if (video == null || video.captions == null || video.captions.isEmpty()) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if ("json3".equals(query.get("fmt"))) {
            JsonArray events = new JsonArray();
            for (int i = 0; i < video.captions.size(); i++) {
                JsonObject event = object("tStartMs", i * 2000);
                event.addProperty("dDurationMs", 2000);
                JsonArray segs = new JsonArray();
                String[] words = video.captions.get(i).split(" ");
                for (int w = 0; w < words.length; w++) {
                    JsonObject seg = object("utf8", (w > 0 ? " " : "") + words[w]);
                    seg.addProperty("tOffsetMs", w * 2000 / words.length);
                    segs.add(seg);
                }
                event.add("segs", segs);
                events.add(event);
            }
            StubServer.send(exchange, 200, "application/json", object("events", events).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < video.captions.size(); i++) {
            vtt.append(String.format(Locale.US, "00:00:%02d.000 --> 00:00:%02d.000%s\n%s\n\n", i * 2, i * 2 + 2,
                    video.captionsAtTop ? " line:0" : "", video.captions.get(i)));
        }
        StubServer.send(exchange, 200, "text/vtt", vtt.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- actions ----

    private JsonObject action(String endpoint, JsonObject body, Catalog.Account account) {
        switch (endpoint) {
            case "like/like":
            case "like/dislike":
            case "like/removelike": {
                String videoId = body.getAsJsonObject("target").get("videoId").getAsString();
                if (mCatalog.video(videoId) == null) {
                    return error(404, "no video " + videoId);
                }
                account.likes.remove(videoId);
                account.dislikes.remove(videoId);
                if (endpoint.endsWith("/like")) {
                    account.likes.add(0, videoId);
                } else if (endpoint.endsWith("/dislike")) {
                    account.dislikes.add(0, videoId);
                }
                return new JsonObject();
            }
            case "subscription/subscribe":
            case "subscription/unsubscribe":
                for (JsonElement id : body.getAsJsonArray("channelIds")) {
                    String channelId = id.getAsString();
                    if (mCatalog.channel(channelId) == null) {
                        return error(404, "no channel " + channelId);
                    }
                    account.subscriptions.removeIf(s -> s.channel.equals(channelId));
                    if (endpoint.endsWith("/subscribe")) {
                        account.subscriptions.add(new Catalog.Subscription(channelId, false));
                    }
                }
                return new JsonObject();
            case "feedback":
                // "remove-ID" takes a video out of the history, "undo-ID" puts it back on top.
                for (JsonElement element : body.getAsJsonArray("feedbackTokens")) {
                    String token = element.getAsString();
                    String videoId = token.substring(token.indexOf('-') + 1);
                    account.history.remove(videoId);
                    if (token.startsWith("undo-") && mCatalog.video(videoId) != null) {
                        account.history.add(0, videoId);
                    }
                }
                return new JsonObject();
            case "playlist/get_add_to_playlist": {
                String videoId = body.getAsJsonArray("videoIds").get(0).getAsString();
                JsonArray playlists = new JsonArray();
                for (Catalog.Playlist playlist : mCatalog.accountPlaylists(account)) {
                    if (!"LL".equals(playlist.id)) {
                        JsonObject info = object("playlistId", playlist.id);
                        info.addProperty("title", playlist.title);
                        info.addProperty("containsVideo", playlist.videos.contains(videoId));
                        playlists.add(info);
                    }
                }
                return object("playlists", playlists);
            }
            case "browse/edit_playlist": {
                Catalog.Playlist playlist = mCatalog.playlist(body.get("playlistId").getAsString(), account);
                if (playlist == null || !"WL".equals(playlist.id) && !account.playlists.contains(playlist)) {
                    return error(403, "not the account's playlist");
                }
                for (JsonElement element : body.getAsJsonArray("actions")) {
                    JsonObject edit = element.getAsJsonObject();
                    if (edit.has("addedVideoId") && !playlist.videos.contains(edit.get("addedVideoId").getAsString())) {
                        playlist.videos.add(edit.get("addedVideoId").getAsString());
                    } else if (edit.has("removedVideoId")) {
                        playlist.videos.remove(edit.get("removedVideoId").getAsString());
                    }
                }
                return new JsonObject();
            }
            case "playlist/create": {
                Catalog.Playlist playlist = new Catalog.Playlist();
                playlist.id = "PLnew" + ++mCounter;
                playlist.title = body.get("title").getAsString();
                playlist.videos = new ArrayList<>();
                body.getAsJsonArray("videoIds").forEach(id -> playlist.videos.add(id.getAsString()));
                account.playlists.add(playlist);
                return object("playlistId", playlist.id);
            }
            default:
                return error(404, "no endpoint " + endpoint);
        }
    }

    // ---- sign-in ----

    /** Device code, token (device code or refresh token) as a plain OAuth device flow. */
    private synchronized JsonObject oauth(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/device/code")) {
            String deviceCode = UUID.randomUUID().toString();
            String userCode = String.format(Locale.US, "%04d-%04d", ++mCounter, deviceCode.hashCode() & 0xFFF);
            mDeviceCodes.put(deviceCode, "");
            mUserCodes.put(userCode, deviceCode);
            JsonObject code = object("device_code", deviceCode);
            code.addProperty("user_code", userCode);
            code.addProperty("verification_url", mBase + "/device");
            code.addProperty("expires_in", 300);
            code.addProperty("interval", 1);
            return code;
        }
        String grant = string(body, "grant_type");
        String email;
        String refreshToken;
        if ("device_code".equals(grant)) {
            email = mDeviceCodes.get(string(body, "device_code"));
            if (email == null) {
                return object("error", "expired_token");
            }
            if (email.isEmpty()) {
                return object("error", "authorization_pending");
            }
            mDeviceCodes.remove(string(body, "device_code"));
            refreshToken = "refresh-" + UUID.randomUUID();
            mRefreshTokens.put(refreshToken, email);
        } else {
            refreshToken = null;
            email = mRefreshTokens.get(string(body, "refresh_token"));
            if (email == null) {
                return object("error", "invalid_grant");
            }
        }
        String accessToken = "access-" + UUID.randomUUID();
        mAccessTokens.put(accessToken, email);
        JsonObject token = object("access_token", accessToken);
        token.addProperty("token_type", "Bearer");
        token.addProperty("expires_in", 3600);
        token.addProperty("refresh_token", refreshToken);
        return token;
    }

    /** The user's part: GET /device?user_code=...&account=email approves the code (first account by default). */
    private void approve(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String result;
        synchronized (this) {
            String deviceCode = mUserCodes.get(query.get("user_code"));
            String email = query.getOrDefault("account", mCatalog.accounts.get(0).email);
            if (deviceCode == null || !mDeviceCodes.containsKey(deviceCode) || mCatalog.account(email) == null) {
                result = null;
            } else {
                mDeviceCodes.put(deviceCode, email);
                result = "Signed in as " + email;
            }
        }
        StubServer.send(exchange, result != null ? 200 : 404, "text/plain",
                (result != null ? result : "Unknown code or account").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject accountInfo(Catalog.Account account) {
        JsonObject info = object("name", account.name);
        info.addProperty("email", account.email);
        info.addProperty("avatarUrl", mBase + "/vi/" + account.email + "/avatar.png");
        info.addProperty("hasChannel", account.hasChannel);
        return info;
    }

    private Catalog.Account account(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String email = authorization != null ? mAccessTokens.get(authorization.replace("Bearer ", "")) : null;
        return email != null ? mCatalog.account(email) : null;
    }

    // ---- cards ----

    private List<JsonObject> videoItems(List<Catalog.Video> videos, Catalog.Account account) {
        List<JsonObject> items = new ArrayList<>();
        for (Catalog.Video video : videos) {
            Catalog.Channel channel = mCatalog.channel(video.channel);
            JsonObject renderer = object("videoId", video.id);
            renderer.add("title", text(video.title));
            renderer.addProperty("channelId", video.channel);
            renderer.add("ownerText", text(channel.title));
            long ageMs = System.currentTimeMillis() - mCatalog.publishedMs(video);
            if (!video.live && !video.upcoming) {
                renderer.add("publishedTimeText", text((video.streamed ? "Streamed " : "") + ago(ageMs)));
                renderer.add("lengthText", text(duration(video.durationSec)));
            }
            renderer.add("viewCountText", text(video.upcoming ? "Upcoming" : count(video.views) + (video.live ? " watching" : " views")));
            renderer.add("thumbnails", thumbnails(video.id));
            JsonArray badges = new JsonArray();
            if (video.members) {
                badges.add("Members only");
            }
            renderer.add("badges", badges);
            renderer.addProperty("isLive", video.live);
            renderer.addProperty("isUpcoming", video.upcoming);
            renderer.addProperty("isShorts", video.shorts);
            renderer.addProperty("publishedMs", mCatalog.publishedMs(video));
            if (account != null && account.history.contains(video.id)) {
                renderer.addProperty("percentWatched", 100);
            }
            items.add(object("videoRenderer", renderer));
        }
        return items;
    }

    private JsonObject channelItem(Catalog.Channel channel, Catalog.Account account) {
        JsonObject renderer = object("channelId", channel.id);
        renderer.add("title", text(channel.title));
        renderer.addProperty("handle", channel.handle);
        renderer.add("subscriberCountText", text(count(channel.subscribers + subscribersDelta(channel.id)) + " subscribers"));
        renderer.add("thumbnails", thumbnails(channel.id));
        renderer.addProperty("hasNewContent", mCatalog.uploads(channel.id).stream().anyMatch(v -> v.ageHours >= 0 && v.ageHours < 24));
        renderer.add("subscribeButton", subscribeButton(channel.id, account));
        return object("channelRenderer", renderer);
    }

    private JsonObject playlistItem(Catalog.Playlist playlist) {
        JsonObject renderer = object("playlistId", playlist.id);
        renderer.add("title", text(playlist.title));
        Catalog.Channel channel = playlist.channel != null ? mCatalog.channel(playlist.channel) : null;
        renderer.addProperty("channelId", playlist.channel);
        renderer.add("ownerText", channel != null ? text(channel.title) : null);
        renderer.add("videoCountText", text(playlist.videos.size() + " videos"));
        renderer.add("thumbnails", thumbnails(playlist.videos.isEmpty() ? playlist.id : playlist.videos.get(0)));
        return object("playlistRenderer", renderer);
    }

    private JsonArray thumbnails(String id) {
        JsonArray thumbnails = new JsonArray();
        for (int width : new int[] {320, 480}) {
            JsonObject thumbnail = object("url", mBase + "/vi/" + id + "/" + width + ".png");
            thumbnail.addProperty("width", width);
            thumbnail.addProperty("height", width * 9 / 16);
            thumbnails.add(thumbnail);
        }
        return thumbnails;
    }

    /** A placeholder image: one solid colour made from the id, at the width the url names. */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] png;
        synchronized (mImages) {
            png = mImages.get(path);
            if (png == null) {
                String[] parts = path.split("/");
                int width = parts.length > 3 && parts[3].matches("\\d+\\.png") ? Integer.parseInt(parts[3].replace(".png", "")) : 160;
                BufferedImage image = new BufferedImage(width, width * 9 / 16, BufferedImage.TYPE_INT_RGB);
                int color = Color.HSBtoRGB((parts.length > 2 ? parts[2].hashCode() & 0xFF : 0) / 255f, 0.45f, 0.55f);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, color);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                png = out.toByteArray();
                mImages.put(path, png);
            }
        }
        StubServer.send(exchange, 200, "image/png", png);
    }

    // ---- helpers ----

    private static String ago(long ageMs) {
        long[] units = {365L * 86_400_000, 30L * 86_400_000, 7L * 86_400_000, 86_400_000, 3_600_000, 60_000, 1000};
        String[] names = {"year", "month", "week", "day", "hour", "minute", "second"};
        for (int i = 0; i < units.length; i++) {
            long count = ageMs / units[i];
            if (count >= 1) {
                return count + " " + names[i] + (count > 1 ? "s" : "") + " ago";
            }
        }
        return "0 seconds ago";
    }

    private static String duration(int seconds) {
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) :
                String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String count(long count) {
        return count >= 1_000_000 ? String.format(Locale.US, "%.1fM", count / 1e6) :
                count >= 1000 ? String.format(Locale.US, "%.1fK", count / 1e3) : String.valueOf(count);
    }

    private static JsonObject text(String text) {
        return object("simpleText", text);
    }

    private static JsonObject object(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) {
            object.add(name, (JsonElement) value);
        } else if (value instanceof Number) {
            object.addProperty(name, (Number) value);
        } else if (value instanceof Boolean) {
            object.addProperty(name, (Boolean) value);
        } else if (value != null) {
            object.addProperty(name, value.toString());
        }
        return object;
    }

    /** {names[0]: {names[1]: ... {names[n-1]: value}}} */
    private static JsonObject path(JsonObject value, String... names) {
        JsonObject result = value;
        for (int i = names.length - 1; i >= 0; i--) {
            result = object(names[i], result);
        }
        return result;
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(StubServer.readBody(exchange), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // params stay escaped: Proto.decode reads them as they came
                query.put(name, "params".equals(name) ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
