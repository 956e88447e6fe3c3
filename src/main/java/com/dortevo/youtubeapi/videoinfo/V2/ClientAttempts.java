/*
 * Keeps a bounded record of the player clients tried for each video and how each attempt ended. A
 * static map in insertion order holds at most MAX_VIDEOS videos, and each video's list holds at
 * most MAX_ATTEMPTS attempts. Callers clear a video before fetching it again and then add Attempt
 * values built by the factory methods, either directly or through recordException. The stats
 * screen reads a copy through get and renders each attempt with Attempt.describe, which uses
 * shortReason for the reason text. Every access to the map is synchronized on the class.
 */
package com.dortevo.youtubeapi.videoinfo.V2;

import com.dortevo.googlecommon.common.helpers.ConnectionErrors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers which player clients were tried for a video and how each attempt went, so that the
 * record can be shown on the stats screen.
 *
 * <p>Keyed by {@code videoId}; only the most recent videos are kept.
 */
public final class ClientAttempts {
    /**
     * Once a 21st video is put into the map, removeEldestEntry evicts the video that was inserted
     * first.
     */
    static final int MAX_VIDEOS = 20;
    /**
     * After 24 attempts for one video, further attempts are dropped, so the first 24 are kept.
     */
    static final int MAX_ATTEMPTS = 24;

    public static final String RESULT_OK = "ok";
    public static final String RESULT_NULL_RESPONSE = "null_response";
    /**
     * HTTP results are built as this prefix plus the status code: http(client, 403) gives
     * "http_403", so no single public constant matches them.
     */
    private static final String RESULT_HTTP_PREFIX = "http_";
    public static final String RESULT_UNPLAYABLE = "unplayable";
    public static final String RESULT_NO_LIVE_MANIFEST = "no_live_manifest";
    public static final String RESULT_NO_REGULAR_FORMATS = "no_regular_formats";
    public static final String RESULT_EXCEPTION = "exception";

    /**
     * The map uses insertion order, not access order, so reading a video or recording more
     * attempts never protects it from eviction. Only clear followed by record moves a video to the
     * newest end.
     */
    private static final Map<String, List<Attempt>> sAttempts = new LinkedHashMap<String, List<Attempt>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Attempt>> eldest) {
            return size() > MAX_VIDEOS;
        }
    };

    private ClientAttempts() {
    }

    /**
     * Forget the earlier record before fetching this video again.
     */
    public static synchronized void clear(String videoId) {
        // A null id is ignored rather than passed to the map.
        if (videoId == null) {
            return;
        }

        sAttempts.remove(videoId);
    }

    /**
     * Null arguments are ignored. The first attempt for a video creates its list, and that
     * insertion may evict the oldest video.
     */
    public static synchronized void record(String videoId, Attempt attempt) {
        if (videoId == null || attempt == null) {
            return;
        }

        List<Attempt> attempts = sAttempts.get(videoId);

        if (attempts == null) {
            attempts = new ArrayList<>();
            sAttempts.put(videoId, attempts);
        }

        if (attempts.size() < MAX_ATTEMPTS) {
            attempts.add(attempt);
        }
    }

    /**
     * Run one player client fetch, recording it if it throws.
     *
     * <p>A runtime exception is recorded as a {@link Attempt#exception failed attempt} and rethrown.
     */
    public static <T> T recordException(String videoId, String client, Fetch<T> fetch) {
        // The fetch runs outside the class lock, so slow fetches for different clients don't block
        // each other; only record takes the lock. A successful result is not recorded here, and
        // the caller must record ok or another outcome itself. Only RuntimeException is caught, so
        // an Error passes through unrecorded.
        try {
            return fetch.fetch();
        } catch (RuntimeException e) {
            record(videoId, Attempt.exception(client, e));
            throw e;
        }
    }

    /**
     * Returns a copy, so the caller can iterate without the lock and never sees attempts recorded
     * later. A null or unknown id gives an empty immutable list.
     */
    public static synchronized List<Attempt> get(String videoId) {
        List<Attempt> attempts = videoId == null ? null : sAttempts.get(videoId);
        return attempts == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(attempts));
    }

    @FunctionalInterface
    public interface Fetch<T> {
        T fetch();
    }

    /**
     * One player client fetch and how it went.
     */
    public static final class Attempt {
        public final String client;
        public final String result;
        /**
         * The playability status reported for this client, if any.
         */
        public final String status;
        public final String reason;
        public final String error;
        /**
         * The video turned out to be members-only.
         */
        public final boolean members;
        /**
         * A distinguishing subcause worth surfacing. Only set for unplayable attempts; may be null.
         */
        public final String cause;
        /**
         * A classified network failure, filled only for exception attempts; may be null.
         */
        public final String connectionError;
        /**
         * The video is age-gated on this client.
         */
        public final boolean ageGated;

        /**
         * Used for outcomes that carry no status, reason, flags or classified error.
         */
        private Attempt(String client, String result, String status, String reason, String error) {
            this(client, result, status, reason, error, false, null, null, false);
        }

        private Attempt(String client, String result, String status, String reason,
                        String error, boolean members, String cause, String connectionError,
                        boolean ageGated) {
            this.client = client;
            this.result = result;
            this.status = status;
            this.reason = reason;
            this.error = error;
            this.members = members;
            this.cause = cause;
            this.connectionError = connectionError;
            this.ageGated = ageGated;
        }

        /**
         * One compact line for the stats screen, without the client name.
         */
        public String describe() {
            // A classified network failure wins over everything else, giving "exception: " plus
            // that text. An exception attempt without one returns just "exception", and its error
            // text is left out of the line.
            if (connectionError != null) {
                return result + ": " + connectionError;
            }

            if (!RESULT_UNPLAYABLE.equals(result)) {
                return result;
            }

            // Unplayable attempts are built up piece by piece. For example, status "ERROR", cause
            // null, members true and reason "Video unavailable" give "unplayable ERROR members:
            // Video unavailable".
            String line = result;

            if (status != null) {
                line += " " + status;
            }

            if (cause != null) {
                line += " " + cause;
            }

            if (members) {
                line += " members";
            }

            if (ageGated) {
                line += " age_gated";
            }

            // This local shadows the field. When the shortened reason is null, no ": " suffix is
            // added.
            String reason = shortReason(this.reason);
            if (reason != null) {
                line += ": " + reason;
            }

            return line;
        }

        public static Attempt ok(String client) {
            return new Attempt(client, RESULT_OK, null, null, null);
        }

        public static Attempt nullResponse(String client) {
            return new Attempt(client, RESULT_NULL_RESPONSE, null, null, null);
        }

        public static Attempt http(String client, int code) {
            return new Attempt(client, RESULT_HTTP_PREFIX + code, null, null, null);
        }

        public static Attempt unplayable(String client, String status, String reason) {
            return unplayable(client, status, reason, false);
        }

        public static Attempt unplayable(String client, String status, String reason, boolean members) {
            return unplayable(client, status, reason, members, null);
        }

        public static Attempt unplayable(String client, String status, String reason,
                                         boolean members, String cause) {
            return unplayable(client, status, reason, members, cause, false);
        }

        public static Attempt unplayable(String client, String status, String reason,
                                         boolean members, String cause, boolean ageGated) {
            return new Attempt(client, RESULT_UNPLAYABLE, status, reason, null, members, cause, null, ageGated);
        }

        public static Attempt noLiveManifest(String client) {
            return new Attempt(client, RESULT_NO_LIVE_MANIFEST, null, null, null);
        }

        public static Attempt noRegularFormats(String client) {
            return new Attempt(client, RESULT_NO_REGULAR_FORMATS, null, null, null);
        }

        /**
         * The fetch under this client threw.
         */
        public static Attempt exception(String client, Throwable t) {
            // The error text is the simple class name plus the message; a null message shows as
            // "null". ConnectionErrors.describe fills connectionError, and describe() uses that
            // value only when it is non-null.
            return new Attempt(client, RESULT_EXCEPTION, null, null,
                    t.getClass().getSimpleName() + ": " + t.getMessage(), false, null,
                    ConnectionErrors.describe(t), false);
        }
    }

    static final int MAX_REASON_CHARS = 80;
    private static final String REASON_DIVIDER = " \u2022 ";
    /**
     * Regex class covering the Unicode bidirectional controls: LRM, RLM, the embeddings and
     * overrides U+202A to U+202E, and the isolates U+2066 to U+2069.
     */
    private static final String DIRECTION_MARKS = "[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]";
    static final String MEMBERS = "members";
    static final String AGE_GATED = "age_gated";

    /**
     * Shortens {@link Attempt#reason} to one line: direction marks are removed, only the part before
     * the bullet divider is kept, and the rest is capped at {@link #MAX_REASON_CHARS} characters
     * without splitting a surrogate pair. Null when nothing is left.
     */
    static String shortReason(String reason) {
        if (reason == null) {
            return null;
        }

        // Marks are removed before searching for the divider, so a mark placed next to the bullet
        // cannot stop the match.
        reason = reason.replaceAll(DIRECTION_MARKS, "");

        int divider = reason.indexOf(REASON_DIVIDER);
        if (divider >= 0) {
            reason = reason.substring(0, divider);
        }

        reason = reason.trim();

        // The cut keeps 79 characters and appends the ellipsis, for 80 in all. If the 79th kept
        // character is a high surrogate, it is dropped as well, so the pair is never split. A trim
        // after the cut can shorten the result further.
        if (reason.length() > MAX_REASON_CHARS) {
            int end = MAX_REASON_CHARS - 1;
            if (Character.isHighSurrogate(reason.charAt(end - 1))) {
                end--;
            }

            reason = reason.substring(0, end).trim() + "\u2026";
        }

        // A reason made only of direction marks or whitespace, or one that begins with the
        // divider, ends up empty and yields null.
        return reason.isEmpty() ? null : reason;
    }

    /**
     * Clears every video's record; the caps and constants are unchanged.
     */
    static synchronized void resetForTesting() {
        sAttempts.clear();
    }
}
