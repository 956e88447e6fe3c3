/*
 * Keeps one private SharedPreferences entry per codec name, whose value is a comma-separated list
 * of kind:timestamp pairs in oldest-to-newest order. add reads the list through read, which drops
 * pairs older than KEEP_MS, then moves the kind to the end, trims the list to MAX_VIDEOS, writes
 * it back through write, and may evict another codec chosen by findStalest. hasDropped only reads.
 * All timestamps come from sClock, and the public methods synchronize on the class so their
 * read-modify-write steps do not interleave within the process.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Remembers which codecs have dropped frames on this device.
 * <p>
 * Up to {@link #MAX_VIDEOS} kinds are remembered per codec, oldest first and newest last, and a kind
 * is forgotten once it has not dropped for {@link #KEEP_MS}.
 * <p>
 * Entries are persisted with the time of their last observed drop. {@link #read} silently skips a
 * kind that has not dropped within {@link #KEEP_MS}, so expired kinds disappear without an explicit
 * sweep.
 */
public final class FrameDropCodecs {
    private static final String PREFS = "frame_drop_codecs";
    /** Retention: a kind that has not dropped for this long is forgotten. */
    static final long KEEP_MS = 30L * 24 * 60 * 60 * 1000; // 30 days
    /** Per-codec cap: a codec remembers only its newest few drop kinds. */
    static final int MAX_VIDEOS = 4;
    /** Global soft cap on stored codecs; LRU-by-newest-drop eviction beyond this. */
    static final int MAX_KINDS = 16;

    /** Source of the current time in ms. */
    interface Clock {
        long now();
    }

    /**
     * Not final and visible within the package, so the time source can be replaced; every stored
     * timestamp and every expiry check reads it.
     */
    static Clock sClock = System::currentTimeMillis;

    private FrameDropCodecs() {
    }

    /**
     * Builds a frame-drop kind key from codec name, height and rounded frame rate, so that e.g.
     * 59.94 and 60 fps share the same key.
     */
    public static String kindOf(String videoCodecName, int height, float frameRate) {
        // Example: ("avc", 1080, 59.94f) rounds 59.94 to 60 and gives "avc 1080p60". Locale.US
        // keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%s %dp%d", videoCodecName, height, Math.round(frameRate));
    }

    /**
     * Records a frame-drop kind for a codec: appends it as newest, refreshing its timestamp if it
     * was already present, capping at the newest {@link #MAX_VIDEOS}. Prunes to stay within {@link
     * #MAX_KINDS} global soft cap, evicting by LRU-by-newest-drop. Returns the kind count for the codec.
     */
    public static synchronized int add(Context context, String codecName, String kind) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = getPrefs(context);
        long now = sClock.now();
        Map<String, Long> entries = read(prefs.getString(codecName, null), now);
        // Read before any edit is applied, so it tells whether this codec already has a key, even
        // one whose kinds have all expired. Only a new key can raise the stored count toward
        // MAX_KINDS.
        boolean existing = prefs.contains(codecName);

        // Remove then re-add moves the kind to the insertion-order end (newest).
        entries.remove(kind);
        entries.put(kind, now);
        // Cap to newest MAX_VIDEOS: remove oldest (insertion-order first) while over cap.
        Iterator<String> it = entries.keySet().iterator();
        // After earlier calls have capped the list, at most one kind is over the limit here; for
        // example, with four kinds stored, adding a fifth removes the first.
        while (entries.size() > MAX_VIDEOS) {
            it.next();
            it.remove();
        }

        SharedPreferences.Editor editor = prefs.edit().putString(codecName, write(entries));
        // prefs still holds the pre-edit state, so findStalest never picks the codec being added;
        // with 16 keys already stored, one other key is removed and the count stays at 16.
        if (!existing && prefs.getAll().size() >= MAX_KINDS) {
            String stalest = findStalest(prefs, now);
            if (stalest != null) {
                editor.remove(stalest);
            }
        }
        editor.apply();
        // The count after expiry and capping, so it is between 1 and MAX_VIDEOS.
        return entries.size();
    }

    /** Returns whether any live (within-{@link #KEEP_MS}) frame-drop kind exists for the codec. */
    public static synchronized boolean hasDropped(Context context, String codecName) {
        if (context == null) {
            return false;
        }
        return !read(getPrefs(context).getString(codecName, null), sClock.now()).isEmpty();
    }

    /**
     * LRU eviction across live entries: the codec whose newest drop timestamp is oldest. Ghost and
     * corrupt values compute to {@code Long.MIN_VALUE}, so they sort as the stalest and are
     * reclaimed first.
     */
    private static String findStalest(SharedPreferences prefs, long now) {
        String stalest = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object raw = entry.getValue();
            // A non-string value is passed to read as null, which yields an empty map.
            String val = (raw instanceof String) ? (String) raw : null;
            Map<String, Long> entries = read(val, now);
            // A codec with no live kinds keeps MIN_VALUE and beats any real timestamp; because the
            // comparison is strict, ties go to the first key iterated.
            long newest = Long.MIN_VALUE;
            for (long ts : entries.values()) {
                newest = Math.max(newest, ts);
            }
            if (newest < oldest) {
                oldest = newest;
                stalest = entry.getKey();
            }
        }
        return stalest;
    }

    /**
     * Parses the stored {@code kind:ts} pairs into a map in stored order, dropping any kind
     * older than {@link #KEEP_MS}. A malformed pair is skipped; malformed-all yields an empty map.
     */
    private static Map<String, Long> read(String value, long now) {
        Map<String, Long> kept = new LinkedHashMap<>();
        if (value == null || value.isEmpty()) {
            return kept;
        }
        for (String token : value.split(",")) {
            // lastIndexOf lets a kind itself contain colons; colon <= 0 rejects a pair with no
            // colon or with an empty kind.
            int colon = token.lastIndexOf(':');
            if (colon <= 0) {
                continue;
            }
            try {
                long ts = Long.parseLong(token.substring(colon + 1));
                // A pair exactly KEEP_MS old is still kept, and a timestamp later than now gives a
                // negative difference, so it is kept as well.
                if (now - ts <= KEEP_MS) {
                    kept.put(token.substring(0, colon), ts);
                }
            } catch (NumberFormatException ignored) {
                // skip malformed pair
            }
        }
        return kept;
    }

    /** Serializes the ordered map as comma-delimited {@code kind:ts} pairs. */
    private static String write(Map<String, Long> entries) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : entries.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
