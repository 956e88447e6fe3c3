/*
 * Each video id maps to one preference string in a private SharedPreferences file, holding the
 * player key and the save time in milliseconds joined by the separator. remember writes or
 * refreshes that string, and in the same edit drops the entry with the smallest stored time when
 * the store is full and the id is new. get splits the string back and deletes malformed or expired
 * entries before returning null. All public methods lock the class, and every timestamp comes from
 * sClock.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Persists which client last played a given video. Entries expire after one week and at most
 * {@link #MAX_VIDEOS} videos are kept, evicting the oldest entry first.
 */
public final class VideoClientPicks {
    private static final String PREFS = "video_client_picks";
    private static final char SEPARATOR = '|';
    static final long KEEP_MS = 7L * 24L * 60L * 60L * 1000L;
    static final int MAX_VIDEOS = 50;

    interface Clock {
        long now();
    }

    /**
     * Read on every write and every age check; resetForTesting swaps it.
     */
    static Clock sClock = System::currentTimeMillis;

    private VideoClientPicks() {}

    public static synchronized void remember(Context context, String videoId, String playerKey) {
        if (context == null || videoId == null || playerKey == null) {
            return;
        }

        SharedPreferences prefs = getPrefs(context);
        // The time follows the last separator, so a player key containing '|' still splits
        // correctly later.
        SharedPreferences.Editor editor = prefs.edit().putString(videoId, playerKey + SEPARATOR + sClock.now());
        // getAll does not include the pending put, so with 50 stored ids a new id evicts one and
        // leaves 50 after apply.
        Map<String, ?> all = prefs.getAll();

        if (all.size() >= MAX_VIDEOS && !all.containsKey(videoId)) {
            String oldest = null;
            long oldestTime = Long.MAX_VALUE;

            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // Unparseable values count as time 0, so they are evicted before any valid entry.
                long time = parseTime(entry.getValue());

                if (time < oldestTime) {
                    oldestTime = time;
                    oldest = entry.getKey();
                }
            }

            if (oldest != null) {
                editor.remove(oldest);
            }
        }

        editor.apply();
    }

    public static synchronized void forget(Context context, String videoId) {
        if (context == null || videoId == null) {
            return;
        }

        getPrefs(context).edit().remove(videoId).apply();
    }

    public static synchronized String get(Context context, String videoId) {
        if (context == null || videoId == null) {
            return null;
        }

        SharedPreferences prefs = getPrefs(context);
        String stored = prefs.getString(videoId, null);

        if (stored == null) {
            return null;
        }

        int separator = stored.lastIndexOf(SEPARATOR);

        // A separator at index 0, as in "|123", also removes the entry because the key would be
        // empty.
        if (separator <= 0) {
            prefs.edit().remove(videoId).apply();
            return null;
        }

        // A bad number parses as 0, so the age exceeds KEEP_MS and the entry is dropped.
        long age = sClock.now() - parseTime(stored);

        if (age > KEEP_MS) {
            prefs.edit().remove(videoId).apply();
            return null;
        }

        return stored.substring(0, separator);
    }

    private static long parseTime(Object value) {
        if (!(value instanceof String)) {
            return 0L;
        }

        String stored = (String) value;
        int separator = stored.lastIndexOf(SEPARATOR);

        if (separator < 0) {
            return 0L;
        }

        try {
            return Long.parseLong(stored.substring(separator + 1));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Clears all stored picks and replaces the clock; used by tests
    static synchronized void resetForTesting(Context context, Clock clock) {
        // commit writes synchronously, so the next read already sees an empty store.
        getPrefs(context).edit().clear().commit();
        sClock = clock == null ? System::currentTimeMillis : clock;
    }
}
