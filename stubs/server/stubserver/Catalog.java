package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The stand-in video service's catalog (stubs/data/catalog.json): channels, videos, playlists and
 * accounts with their subscriptions, history, ratings and playlists. The accounts' lists are the
 * server's state: the routes change them.
 */
class Catalog {
    static final File FILE = new File(System.getProperty("stub.data", "stubs/data"), "catalog.json");
    /** Publish times count back from the moment the catalog was read. */
    final long loadedMs = System.currentTimeMillis();
    /** Length of the media every video plays (MediaRoutes' clip): end screens and cards are timed on it. */
    int mediaSeconds;
    List<Channel> channels;
    List<Video> videos;
    List<Playlist> playlists;
    List<Account> accounts;

    static class Channel {
        String id;
        String title;
        String handle;
        String category;
        long subscribers;
    }

    static class Video {
        String id;
        String title;
        String channel;
        String category;
        String description;
        int durationSec;
        double ageHours;
        long views;
        boolean shorts;
        boolean live;
        boolean upcoming;
        boolean streamed;
        boolean members;
        List<String> captions;
        /** Its WebVTT cues are placed on the first line (line:0). */
        boolean captionsAtTop;
        /** How the SABR stand-in treats it: null, "backoff", "redirect", "reload", "error" (SabrRoutes). */
        String sabr;
        /** A live item that offers a DASH manifest instead of SABR. */
        boolean dash;
        /** The frame rate its video format gives, 0 = the clip's own 15 (a higher one makes each second more frames). */
        int fps;
    }

    static class Playlist {
        String id;
        String title;
        String channel;
        List<String> videos;
    }

    static class Subscription {
        String channel;
        boolean bell;

        Subscription(String channel, boolean bell) {
            this.channel = channel;
            this.bell = bell;
        }
    }

    static class Account {
        String email;
        String name;
        boolean hasChannel;
        List<Subscription> subscriptions;
        List<String> history;
        List<String> likes;
        List<String> dislikes;
        List<String> watchLater;
        List<String> memberships;
        List<Playlist> playlists;

        Subscription findSubscription(String channelId) {
            return subscriptions.stream().filter(s -> s.channel.equals(channelId)).findFirst().orElse(null);
        }
    }

    static Catalog load() throws IOException {
        try (Reader reader = Files.newBufferedReader(FILE.toPath())) {
            return new Gson().fromJson(reader, Catalog.class);
        }
    }

    Video video(String id) {
        return videos.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
    }

    Channel channel(String id) {
        return channels.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    Account account(String email) {
        return accounts.stream().filter(a -> a.email.equals(email)).findFirst().orElse(null);
    }

    long publishedMs(Video video) {
        return loadedMs - (long) (video.ageHours * 3_600_000L);
    }

    List<Video> videos(List<String> ids) {
        return ids.stream().map(this::video).filter(v -> v != null).collect(Collectors.toList());
    }

    /** A channel's uploads, newest first. */
    List<Video> uploads(String channelId) {
        return videos.stream().filter(v -> v.channel.equals(channelId)).sorted(newestFirst()).collect(Collectors.toList());
    }

    /** A playlist of the catalog or of the account (WL = watch later, LL = liked videos). */
    Playlist playlist(String id, Account account) {
        if (account != null) {
            if ("WL".equals(id) || "LL".equals(id)) {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = "WL".equals(id) ? "Watch later" : "Liked videos";
                playlist.videos = "WL".equals(id) ? account.watchLater : account.likes;
                return playlist;
            }
            for (Playlist playlist : account.playlists) {
                if (playlist.id.equals(id)) {
                    return playlist;
                }
            }
        }
        return playlists.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    /** The account's own playlists, watch later and liked first. */
    List<Playlist> accountPlaylists(Account account) {
        List<Playlist> result = new ArrayList<>();
        result.add(playlist("WL", account));
        result.add(playlist("LL", account));
        result.addAll(account.playlists);
        return result;
    }

    /** Every word of the query in the video's or its channel's title. */
    boolean matches(Video video, String query) {
        String text = (video.title + " " + channel(video.channel).title).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    Comparator<Video> newestFirst() {
        return Comparator.comparingLong((Video v) -> -publishedMs(v)).thenComparing(v -> v.id);
    }
}
