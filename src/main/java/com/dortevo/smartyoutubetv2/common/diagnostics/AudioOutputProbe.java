/*
 * Collects audio output facts for a failure report without touching the player. init takes a
 * snapshot of the output devices and registers a callback that notes when a sink is added or
 * removed. probe then reads the app's recent audio-related log lines through the swappable
 * LogSource, tries to create short-lived AudioTracks for the common rates and for the player's own
 * parameters, and adds how long ago the outputs changed. The device set and the change times are
 * shared with the main-looper callback under the class lock. The end time of each probe limits how
 * far back the next probe reads the log, so the same lines are not reported twice.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Probes the audio output from the app's own context: whether test AudioTracks can be
 * created, when the output devices last changed, and what the app's own recent
 * audio-related log lines say.
 */
public final class AudioOutputProbe {
    private static final int MAX_LOG_LINES = 12;
    private static final int MAX_LOG_LINE_CHARS = 300;
    /**
     * readOwnLog keeps only the last 2000 lines that logcat prints; putLog then reduces them to at
     * most MAX_LOG_LINES distinct entries.
     */
    private static final int MAX_LOG_READ_LINES = 2000;
    // How long logcat may run before it is killed
    private static final long LOG_TIMEOUT_MS = 2_000;
    // How far back the log is read at most
    private static final long LOG_WINDOW_MS = 3_000;
    /**
     * Each rate is tried in probe with a stereo 16-bit track.
     */
    private static final int[] SAMPLE_RATES = {44100, 48000};
    // The brief format: `L/tag( pid): message`
    private static final Pattern BRIEF_LINE = Pattern.compile("^([VDIWEFA])/(.+?)\\(\\s*\\d+\\): (.*)$");
    // The app's own retry line, left out of the log
    private static final String OWN_RETRY_LINE = "Retrying AudioTrack creation";
    // Earlier patterns are preferred for the reported status
    private static final Pattern[] STATUS_PATTERNS = {
            Pattern.compile("Error (-\\d+) initializing AudioTrack"),
            Pattern.compile("could not create track, status:? (-\\d+)"),
            Pattern.compile("status:? (-\\d+)"),
    };
    /**
     * Ids of known output devices. Together with the two elapsedRealtime fields below, where -1
     * means not watched or no change seen, it is guarded by the class lock.
     */
    private static final Set<Integer> sOutputIds = new HashSet<>();
    private static long sWatchedSinceMs = -1;
    private static long sChangedMs = -1;
    /**
     * Wall-clock end of the last probe. It is written outside the lock and read by the next probe
     * on any thread, hence volatile; 0 means no probe yet.
     */
    private static volatile long sLastProbeEndMs;

    /**
     * A swap point for tests.
     */
    interface LogSource {
        List<String> read(long sinceMs) throws IOException;
    }
    /**
     * Tests replace this; resetForTesting restores readOwnLog.
     */
    static LogSource sLogSource = AudioOutputProbe::readOwnLog;

    private AudioOutputProbe() {}

    public static synchronized void init(Context context) {
        // sWatchedSinceMs is set only after the callback is registered, so init does its work
        // once. If registration throws, it stays -1 and a later init tries again; ids added again
        // to the set change nothing.
        if (sWatchedSinceMs >= 0 || context == null) {
            return;
        }

        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }

        try {
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                sOutputIds.add(device.getId());
            }

            // Callbacks arrive on the main looper; onOutputs is synchronized because it shares
            // sOutputIds with init and probe.
            am.registerAudioDeviceCallback(new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                    onOutputs(devices, true);
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                    onOutputs(devices, false);
                }
            }, new Handler(Looper.getMainLooper()));

            sWatchedSinceMs = SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            Log.e("AudioOutputProbe", "Can't watch the audio outputs: " + e);
        }
    }

    private static synchronized void onOutputs(AudioDeviceInfo[] devices, boolean added) {
        if (devices == null) {
            return;
        }

        boolean changed = false;
        for (AudioDeviceInfo device : devices) {
            // Only sinks count. The change time moves only when the set really gains or loses an
            // id, so a known device reported again leaves sChangedMs alone.
            if (!device.isSink()) {
                continue;
            }

            changed |= added ? sOutputIds.add(device.getId()) : sOutputIds.remove(device.getId());
        }

        if (changed) {
            sChangedMs = SystemClock.elapsedRealtime();
        }
    }

    public static JSONObject probe(Context context, int sampleRate, int channelConfig, int bufferSize) {
        JSONObject out = new JSONObject();
        try {
            // The app's own log since the end of the last probe, within the window
            long nowMs = System.currentTimeMillis();
            long windowStartMs = nowMs - LOG_WINDOW_MS;
            long lastEndMs = sLastProbeEndMs;
            // E.g. with now at 10000, a last end of 8500 reads from 8500, while a last end of 5000
            // or 0 reads from 7000. A last end after now, as after the wall clock moved back, also
            // falls back to the window start.
            putLog(out, lastEndMs > windowStartMs && lastEndMs <= nowMs ? lastEndMs : windowStartMs);

            for (int rate : SAMPLE_RATES) {
                int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                out.put("minBuffer" + rate, min);
                // The buffer is at least rate bytes, e.g. 48000 bytes for 48000 Hz stereo 16-bit,
                // which is 250 ms. A negative error code from getMinBufferSize is replaced by
                // rate, so these tracks are tried anyway while minBuffer still shows the code.
                out.put("track" + rate, tryTrack(rate, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate), false));
            }

            // The player's own parameters, when known
            boolean hasStream = sampleRate > 0 && channelConfig > 0 && bufferSize > 0;
            // The player's values count only when all three are positive. Otherwise 44100 Hz
            // stereo is used for the low-latency and float tries, and trackAsPlayer is left out.
            if (!hasStream) {
                sampleRate = 44100;
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }
            if (hasStream) {
                out.put("trackAsPlayer", tryTrack(sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, false));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The buffer is the exact minimum for the format; a negative error code makes
                // tryTrack answer "noBufferSize".
                out.put("trackLowLatency", tryTrack(sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), true));
            }

            out.put("trackFloat", tryTrack(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_FLOAT,
                    AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_FLOAT), false));

            // How many players are active now
            if (context != null) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && am != null) {
                    out.put("players", am.getActivePlaybackConfigurations().size());
                }
            }

            // The change times are written by synchronized methods, so they are read under the
            // same lock to get a consistent pair.
            synchronized (AudioOutputProbe.class) {
                long now = SystemClock.elapsedRealtime();
                // Null when no output change has been seen
                out.put("outputChangeMsAgo", sChangedMs >= 0 ? (now - sChangedMs) : JSONObject.NULL);
                // Null when the outputs aren't watched
                out.put("outputsWatchedMs", sWatchedSinceMs >= 0 ? (now - sWatchedSinceMs) : JSONObject.NULL);
            }
        } catch (JSONException | RuntimeException e) {
            // The probe never throws: it always returns something
            try {
                out.put("error", e.getClass().getSimpleName() + ": " + PlayerFailure.scrub(e.getMessage()));
            } catch (JSONException ignored) {
                // Nothing more to report
            }
        }
        // Set even after an error, so the next probe reads only log lines newer than this one.
        sLastProbeEndMs = System.currentTimeMillis();
        return out;
    }

    /**
     * Puts the app's recent audio-related log lines, grouped with repeat counts, and the
     * native status code found in them.
     */
    private static void putLog(JSONObject out, long sinceMs) throws JSONException {
        List<String> lines;
        try {
            lines = sLogSource.read(sinceMs);
        } catch (IOException | RuntimeException e) {
            out.put("logError", e.getClass().getSimpleName() + ": " + PlayerFailure.scrub(e.getMessage()));
            return;
        }

        // A LinkedHashMap keeps first-seen order, so identical lines fold into one entry with a
        // count and the entries run from oldest to newest.
        Map<String, Integer> counts = new LinkedHashMap<>();
        // One slot per pattern; a later line overwrites an earlier match of the same pattern, so
        // each slot holds the latest match.
        Integer[] statuses = new Integer[STATUS_PATTERNS.length];
        String foreign = null;
        for (String line : lines) {
            Matcher m = BRIEF_LINE.matcher(line);
            if (!m.matches()) {
                if (foreign == null && !line.startsWith("---------") && !line.trim().isEmpty()) {
                    foreign = line; // The first line not in the brief format, e.g. a logcat error
                }
                continue;
            }

            String tag = m.group(2).trim();
            String message = m.group(3);
            // The tag is matched case-insensitively, so any tag containing "audio" counts.
            if (!tag.toLowerCase(Locale.US).contains("audio") || message.startsWith(OWN_RETRY_LINE)) {
                continue;
            }

            for (int i = 0; i < STATUS_PATTERNS.length; i++) {
                Integer status = findStatus(STATUS_PATTERNS[i], message);
                if (status != null) {
                    statuses[i] = status;
                }
            }

            String key = m.group(1) + "/" + tag + ": " + message;
            Integer count = counts.get(key);
            counts.put(key, count == null ? 1 : count + 1);
        }

        JSONArray messages = new JSONArray();
        // E.g. 15 distinct entries skip the first 3 and report the 12 newest.
        int skip = Math.max(0, counts.size() - MAX_LOG_LINES);
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (skip > 0) {
                skip--;
                continue; // The newest lines fall into the report, not the oldest ones
            }

            String text = entry.getKey();
            if (text.length() > MAX_LOG_LINE_CHARS) {
                text = text.substring(0, MAX_LOG_LINE_CHARS) + "\u2026";
            }
            if (entry.getValue() > 1) {
                text += " (x" + entry.getValue() + ")";
            }
            messages.put(PlayerFailure.scrub(text));
        }

        Integer status = null;
        // The lowest slot with a value wins. E.g. "could not create track, status: -12" fills
        // slots 1 and 2, and slot 1's value is reported unless slot 0 holds one.
        for (Integer s : statuses) {
            if (s != null) {
                status = s;
                break;
            }
        }

        out.put("nativeStatus", status != null ? status : JSONObject.NULL);

        out.put("log", messages);
        // The first foreign line is reported only when no audio line was kept, so an error printed
        // by logcat itself shows up instead of an empty log.
        if (counts.isEmpty() && foreign != null) {
            out.put("logError", PlayerFailure.scrub(foreign.length() > MAX_LOG_LINE_CHARS
                    ? foreign.substring(0, MAX_LOG_LINE_CHARS) + "\u2026" : foreign));
        }
    }

    private static Integer findStatus(Pattern pattern, String message) {
        Matcher m = pattern.matcher(message);
        if (!m.find()) {
            return null;
        }
        try {
            // The captured group includes the minus sign, so the result is negative.
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            // Too many digits
            return null;
        }
    }

    /**
     * Reads the app's own warnings and errors from logcat since the given time.
     */
    private static List<String> readOwnLog(long sinceMs) throws IOException {
        // `-t` takes the time as "seconds.millis"
        String since = String.format(Locale.US, "%d.%03d", sinceMs / 1000, sinceMs % 1000);
        // E.g. sinceMs 12345 gives "12.345". -d dumps and exits, *:W keeps warning level and
        // above, and brief output is what BRIEF_LINE parses. Merged stderr lets logcat's own
        // errors reach putLog as foreign lines.
        Process process = new ProcessBuilder("logcat", "-d", "-v", "brief", "-t", since, "*:W")
                .redirectErrorStream(true).start();

        // After LOG_TIMEOUT_MS the process is destroyed, which ends its output stream, so a
        // stalled logcat can't block the read loop indefinitely. The finally block interrupts this
        // thread once reading ends.
        Thread killer = new Thread(() -> {
            try {
                Thread.sleep(LOG_TIMEOUT_MS);
                process.destroy();
            } catch (InterruptedException ignored) {
                // The read is finished
            }
        }, "AudioOutputProbe-log");
        killer.setDaemon(true);
        killer.start();

        // A ring buffer keeping only the last lines
        Deque<String> tail = new ArrayDeque<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // When full, the oldest line is dropped, so the newest 2000 lines are what remain.
                if (tail.size() == MAX_LOG_READ_LINES) {
                    tail.removeFirst();
                }
                tail.addLast(line);
            }
        } finally {
            killer.interrupt();
            process.destroy();
        }
        return new ArrayList<>(tail);
    }

    /**
     * Tries to create an AudioTrack with the given parameters and reports the outcome.
     */
    private static String tryTrack(int sampleRate, int channels, int encoding, int bufferSize, boolean lowLatency) {
        // The outcome is "ok", "refused" when the track isn't initialized or an
        // UnsupportedOperationException is thrown, or otherwise the simple name of the exception.
        // The track is released on every path.
        if (bufferSize <= 0) {
            return "noBufferSize"; // getMinBufferSize returns an error code for an unsupported format
        }

        AudioTrack track = null;
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channels)
                    .setEncoding(encoding)
                    .build();

            // The builder with low-latency mode is used only on API 26 and up; otherwise the
            // constructor is used with a newly generated session id.
            if (lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(attributes)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
            } else {
                track = new AudioTrack(attributes, format, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }

            return track.getState() == AudioTrack.STATE_INITIALIZED ? "ok" : "refused";
        } catch (UnsupportedOperationException e) {
            return "refused";
        } catch (RuntimeException e) {
            return e.getClass().getSimpleName();
        } finally {
            if (track != null) {
                track.release();
            }
        }
    }

    static void resetForTesting() {
        sLogSource = AudioOutputProbe::readOwnLog;
        // Zero makes the next probe read the full log window.
        sLastProbeEndMs = 0;
    }
}
