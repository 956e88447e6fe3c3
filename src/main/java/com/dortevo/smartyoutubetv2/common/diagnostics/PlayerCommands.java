/*
 * Keeps a bounded log of the current video's play, pause and seek commands and player state
 * changes in static state shared by all callers and guarded by the class lock. onNewVideo clears
 * the log when the video id changes. onPlayWhenReady, onSeek and onState append through add, which
 * evicts the oldest entry once MAX_COMMANDS are held. snapshot turns the log into JSON with each
 * entry's age taken from elapsedRealtime, and getMsSinceSeek reads the newest seek from the same
 * log.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.os.SystemClock;

import com.dortevo.sharedutils.helpers.Helpers;
import com.google.android.exoplayer2.Player;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recent playback commands and player states of the current video, for diagnostics.
 */
public final class PlayerCommands {
    public static final String SOURCE_MEDIA_SESSION = "media_session";
    public static final String SOURCE_APP = "app";
    static final String SOURCE_PLAYER = "player";
    static final int MAX_COMMANDS = 20;

    private PlayerCommands() {
    }

    /** A different video resets the recorded commands. */
    public static synchronized void onNewVideo(String videoId) {
        if (Helpers.equals(videoId, sVideoId)) {
            return;
        }

        sVideoId = videoId;
        sCommands.clear();
        // -1 ensures the first state of the new video is always logged.
        sLastState = -1;
    }

    /** Play / pause command. */
    public static void onPlayWhenReady(boolean playWhenReady, String source, long positionMs) {
        onPlayWhenReady(playWhenReady, source, null, positionMs);
    }

    public static void onPlayWhenReady(boolean playWhenReady, String source, String sender, long positionMs) {
        add(playWhenReady ? "play" : "pause", source, sender, positionMs);
        // The same command is also passed to Plays.onCommand.
        Plays.onCommand(playWhenReady, source, sender, positionMs);
    }

    public static void onSeek(String source, long positionMs) {
        add("seek", source, null, positionMs);
    }

    /** Milliseconds since the last recorded seek, or -1 if there is none. */
    public static synchronized long getMsSinceSeek() {
        // The log runs oldest to newest, so the last match is the newest seek; an evicted seek is
        // not found.
        Command lastSeek = null;
        for (Command command : sCommands) {
            if ("seek".equals(command.event)) {
                lastSeek = command;
            }
        }
        return lastSeek != null ? SystemClock.elapsedRealtime() - lastSeek.time : -1;
    }

    /** Change of the player state (buffering, ready, etc.). */
    public static synchronized void onState(int state, long positionMs) {
        // A repeated state is logged once; for example, buffering followed by buffering adds one
        // entry.
        if (state == sLastState) {
            return;
        }

        sLastState = state;
        add(getStateName(state), SOURCE_PLAYER, null, positionMs);
    }

    /**
     * @return the recorded commands as JSON, or null if there are none.
     */
    static JSONArray snapshot() {
        synchronized (PlayerCommands.class) {
            if (sCommands.isEmpty()) {
                return null;
            }

            long now = SystemClock.elapsedRealtime();
            JSONArray data = new JSONArray();
            try {
                for (Command command : sCommands) {
                    JSONObject object = new JSONObject();
                    // For example, an entry recorded at elapsed time 1000 and read at 4000 gives
                    // msAgo 3000.
                    object.put("msAgo", now - command.time);
                    object.put("event", command.event);
                    object.put("source", command.source);
                    if (command.sender != null) {
                        object.put("sender", command.sender);
                    }
                    object.put("positionMs", command.positionMs);
                    data.put(object);
                }
            } catch (JSONException e) {
                // The checked exception is rethrown unchecked, so callers never handle it.
                throw new IllegalStateException(e);
            }
            return data;
        }
    }

    static synchronized void resetForTesting() {
        sVideoId = null;
        sCommands.clear();
        sLastState = -1;
    }

    private static synchronized void add(String event, String source, String sender, long positionMs) {
        // Holds the log at MAX_COMMANDS entries; the 21st entry removes the first.
        if (sCommands.size() >= MAX_COMMANDS) {
            sCommands.removeFirst(); // the newest evicts the oldest
        }
        sCommands.addLast(new Command(event, source, sender, positionMs));
    }

    private static String getStateName(int state) {
        // Only buffering, ready and ended have their own names; every other value is logged as idle.
        switch (state) {
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                return "ready";
            case Player.STATE_ENDED:
                return "ended";
            default:
                return "idle";
        }
    }

    private final static ArrayDeque<Command> sCommands = new ArrayDeque<>();
    private static String sVideoId;
    private static int sLastState = -1;

    private static final class Command {
        /**
         * Set at construction, so the age in snapshot is measured from when add was called.
         */
        final long time = SystemClock.elapsedRealtime(); // elapsedRealtime when recorded
        final String sender;

        Command(String event, String source, String sender, long positionMs) {
            this.event = event;
            this.source = source;
            this.sender = sender;
            this.positionMs = positionMs;
        }

        final String event;
        final String source;
        final long positionMs;
    }
}
