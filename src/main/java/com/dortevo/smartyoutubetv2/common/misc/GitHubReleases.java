/*
 * Downloads the release list from the URL in the release_notes_url string resource, turns it into
 * immutable Release values and keeps the last good result in a process-wide cache. latestObserve
 * wraps the work in an Observable, so nothing is fetched until subscription. load makes the
 * blocking HTTP call, parse turns the JSON array into Releases, and parseDate converts their
 * timestamps. The cache is a single volatile reference that is replaced as a whole, so a reader
 * always sees a list together with its own fetch time.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;
import android.os.SystemClock;

import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;

import io.reactivex.Observable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the repository releases with their rendered bodies ({@code body_html}).
 */
public final class GitHubReleases {
    private static final String API_VERSION = "2022-11-28";
    private static final String ACCEPT = "application/vnd.github.html+json";
    private static final String LATEST_TAG = "latest";
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private static final long CACHE_MS = 10 * 60 * 1000;

    /**
     * Written only after a successful load, so a failed request leaves the previous entry in
     * place.
     */
    private static volatile Cached sCached;

    private GitHubReleases() {
    }

    public static final class Release {
        public final String version;
        public final String pageUrl;
        public final String bodyHtml;
        /**
         * Epoch milliseconds in UTC, or 0 when published_at is missing or can't be parsed.
         */
        public final long publishedMs;

        public Release(String version, String pageUrl, String bodyHtml, long publishedMs) {
            this.version = version;
            this.pageUrl = pageUrl;
            this.bodyHtml = bodyHtml;
            this.publishedMs = publishedMs;
        }
    }

    public static Observable<List<Release>> latestObserve(Context context) {
        // The URL is read at call time, so the deferred callable holds only the string and not the
        // Context.
        String url = System.getProperty("release_notes_url", context.getString(R.string.release_notes_url));

        return RxHelper.fromCallable(() -> {
            Cached cached = sCached;
            // elapsedRealtime counts from boot and is not moved by wall-clock changes, so the age
            // check stays consistent.
            long nowMs = SystemClock.elapsedRealtime();

            // Example: cached at 1000000 and now 1500000 gives an age of 500000, below 600000, so
            // the list is reused; at 1700000 the age is 700000 and the list is reloaded.
            if (cached != null && nowMs - cached.timeMs < CACHE_MS) {
                return cached.releases;
            }

            List<Release> releases = load(url);

            // The stored time is taken before the request, so time spent on the network counts
            // toward the cache age.
            sCached = new Cached(releases, nowMs);
            return releases;
        });
    }

    private static List<Release> load(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", ACCEPT)
                .header("X-GitHub-Api-Version", API_VERSION)
                .build();

        // try-with-resources closes the response on every path, including the status error below.
        try (Response response = OkHttpManager.instance().getClient().newCall(request).execute()) {
            ResponseBody body = response.body();

            // A non-2xx status becomes an IOException carrying the code, for example "HTTP 404",
            // and the Observable reports it as an error.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            // A missing body becomes an empty string, which JSONArray rejects, so it surfaces as
            // "Invalid response".
            return parse(body != null ? body.string() : "");
        }
    }

    static List<Release> parse(String json) throws IOException {
        try {
            JSONArray array = new JSONArray(json);
            List<Release> releases = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and optBoolean treats
                // a missing draft flag as false.
                JSONObject release = array.optJSONObject(i);
                if (release == null || release.optBoolean("draft")) {
                    continue;
                }

                String version = getString(release, "tag_name");
                // Entries with no tag_name are dropped, and so is a tag that is literally
                // "latest".
                if (version.isEmpty() || LATEST_TAG.equals(version)) {
                    continue;
                }

                releases.add(new Release(
                        version,
                        getString(release, "html_url"),
                        getString(release, "body_html"),
                        parseDate(getString(release, "published_at"))
                ));
            }

            // Keeps the order of the JSON array, and every subscriber gets this same read-only
            // list while it is cached.
            return Collections.unmodifiableList(releases);
        } catch (JSONException e) {
            throw new IOException("Invalid response", e);
        }
    }

    private static String getString(JSONObject object, String name) {
        // Explicit JSON null is checked first because optString would turn it into the text
        // "null".
        return object.isNull(name) ? "" : object.optString(name, "");
    }

    static long parseDate(String value) {
        // SimpleDateFormat holds mutable state, so a new one per call keeps threads from sharing
        // it. Only whole seconds with a literal Z match; fractional seconds, a numeric offset or
        // an empty string fail and give 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Pairs a list with the elapsedRealtime of its fetch, so both change in one volatile write.
     */
    private static final class Cached {
        final List<Release> releases;
        final long timeMs;

        Cached(List<Release> releases, long timeMs) {
            this.releases = releases;
            this.timeMs = timeMs;
        }
    }
}
