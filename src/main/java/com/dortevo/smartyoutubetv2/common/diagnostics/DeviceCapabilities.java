/*
 * Gathers facts about the device that bear on media playback into org.json objects for
 * diagnostics. build assembles a full snapshot by passing each section builder through put, which
 * catches any failure and stores an error object under that section's key, so the other sections
 * are still built. buildStartState and buildState take lighter readings that can be repeated:
 * memory, network, display mode, thermal status and audio routing. Each of them wraps its whole
 * body in one try, so a failure keeps the keys already written and adds an "error" entry. Shared
 * helpers turn platform integer codes into readable names and turn null into JSONObject.NULL, and
 * no state is kept between calls.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;

import androidx.webkit.WebViewCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioTrackCounts;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static capability snapshot of the playback machine: the list of decoders with the formats
 * each one handles, the audio output, the display modes, and the memory class.
 *
 * Every probe is defensive: a failing query yields an "error" entry for that section rather than
 * truncating the object, because a partial report is still useful and a missing one is not.
 */
public final class DeviceCapabilities {
    // Video codecs whose decoders are listed.
    private static final String[] VIDEO_MIME_TYPES = new String[] {
            MediaFormat.MIMETYPE_VIDEO_VP9,
            MediaFormat.MIMETYPE_VIDEO_AV1,
            MediaFormat.MIMETYPE_VIDEO_AVC,
            MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION
    };

    /**
     * Audio codecs whose decoders are listed under the same "decoders" section as the video ones;
     * the two DTS types are written as literal strings instead of MediaFormat constants.
     */
    private static final String[] AUDIO_MIME_TYPES = new String[] {
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            MediaFormat.MIMETYPE_AUDIO_AAC,
            MediaFormat.MIMETYPE_AUDIO_AC3,
            MediaFormat.MIMETYPE_AUDIO_EAC3,
            MediaFormat.MIMETYPE_AUDIO_EAC3_JOC,
            "audio/vnd.dts",
            "audio/vnd.dts.hd"
    };

    // Width, height and frame rate probed for each video decoder. Support is not a single
    // number - a decoder that does 1080p60 may not do 2160p30.
    private static final int[][] VIDEO_CHECKS = new int[][] {
            { 3840, 2160, 60 },
            { 3840, 2160, 30 },
            { 2560, 1440, 60 },
            { 1920, 1080, 60 },
            { 1920, 1080, 30 },
            { 1280, 720, 60 }
    };

    /**
     * A full snapshot. Each section is built independently and a failure in one does not affect
     * the others.
     */
    public static JSONObject build(Context context) {
        JSONObject out = new JSONObject();

        // Each section goes through put, so an exception inside one builder becomes an error
        // object under that key and the following sections still run.
        put(out, "decoders", DeviceCapabilities::buildDecoders, context);
        put(out, "audioOutput", DeviceCapabilities::buildAudioOutput, context);
        put(out, "display", DeviceCapabilities::buildDisplay, context);
        put(out, "memory", DeviceCapabilities::buildMemory, context);
        // availableProcessors is read at call time and counts the processors available to the
        // runtime.
        put(out, "cpu", cx -> new JSONObject().put("cores", Runtime.getRuntime().availableProcessors()), context);
        // nullable turns a null transport, which happens when there is no ConnectivityManager,
        // into JSON null so the key is still present.
        put(out, "network", cx -> new JSONObject().put("transport", nullable(getNetworkTransport(cx))), context);
        put(out, "webView", cx -> new JSONObject().put("version", nullable(getWebViewVersion(cx))), context);
        // The offset applies to the current instant, so it includes daylight saving when active;
        // integer division gives whole minutes, e.g. 19_800_000 ms becomes 330.
        put(out, "timeZone", cx -> new JSONObject()
                .put("utcOffsetMinutes", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000), context);

        return out;
    }

    /**
     * A light start snapshot: heap and available memory, and the thermal status where available.
     */
    public static JSONObject buildStartState(Context context) {
        JSONObject out = new JSONObject();
        // One try covers the whole method: an exception partway through keeps the keys already put
        // and adds an "error" key beside them.
        try {
            Runtime rt = Runtime.getRuntime();
            // Used heap is what the runtime has reserved minus what is free inside it; dividing by
            // 1024 * 1024 truncates, so 50_000_000 bytes reports as 47.
            out.put("heapUsedMb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
            out.put("heapMaxMb", rt.maxMemory() / (1024 * 1024));

            // When getSystemService returns null the memory keys are left out instead of being set
            // to null.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // availMem and lowMemory describe the whole system, not this process.
                out.put("availMemMb", mi.availMem / (1024 * 1024));
                out.put("lowMemory", mi.lowMemory);
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // getCurrentThermalStatus needs API 29 (Q); below that, or without a PowerManager, the
            // key is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null) {
                out.put("thermalStatus", getThermalStatusName(pm.getCurrentThermalStatus()));
            }
        } catch (JSONException | RuntimeException e) {
            putError(out, e);
        }
        return out;
    }

    /**
     * A state snapshot: everything that can change between two inspection points - heap and
     * available memory, the active network, the display mode and how recently it last changed,
     * uptimes, thermal status, audio outputs and AudioTrack counters.
     */
    public static JSONObject buildState(Context context, long displayModeChangedAtMs) {
        JSONObject out = new JSONObject();
        try {
            Runtime rt = Runtime.getRuntime();
            out.put("heapUsedMb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
            out.put("heapMaxMb", rt.maxMemory() / (1024 * 1024));

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                out.put("availMemMb", mi.availMem / (1024 * 1024));
                out.put("lowMemory", mi.lowMemory);
            }

            // Same helper as in build: "none" when there is no active network, JSON null when
            // there is no ConnectivityManager.
            out.put("network", nullable(getNetworkTransport(context)));

            Display display = getDisplay(context);
            out.put("displayMode", display != null ? describeMode(display.getMode()) : JSONObject.NULL);
            // The caller must pass a System.currentTimeMillis value; 0 or less means no switch was
            // recorded and gives JSON null. For example, a change at 1_000_000 read at 1_004_500
            // gives 4500.
            out.put("displayModeSwitchMsAgo",
                    displayModeChangedAtMs > 0 ? System.currentTimeMillis() - displayModeChangedAtMs : JSONObject.NULL);

            // Device and process uptime, to tell a freshly started process from a long-running one.
            out.put("deviceUpMs", SystemClock.elapsedRealtime());
            // Both values come from the elapsed-realtime clock, so their difference is
            // milliseconds since this process started.
            out.put("processUpMs", SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime());

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null) {
                out.put("thermalStatus", getThermalStatusName(pm.getCurrentThermalStatus()));
            }

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The connected outputs and the one media currently goes to, side by side.
                out.put("audioOutputs", buildAudioOutputs(audioManager));
                // JSON null when neither the routing query nor the ranking finds an output.
                out.put("mediaOutput", nullable(getMediaOutput(audioManager)));
            }

            // Process-wide AudioTrack counters.
            out.put("audioTracks", buildAudioTracks());
        } catch (JSONException | RuntimeException e) {
            putError(out, e);
        }
        return out;
    }

    /**
     * Copies the AudioTrackCounts counters into one object with a fixed key set.
     */
    private static JSONObject buildAudioTracks() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("open", AudioTrackCounts.getOpen());
        obj.put("releasing", AudioTrackCounts.getReleasing());
        obj.put("built", AudioTrackCounts.getBuilt());
        obj.put("refused", AudioTrackCounts.getRefused());
        obj.put("failed", AudioTrackCounts.getFailed());
        // putOpt leaves "sinceBoot" out when AudioTracksSinceBoot.build() returns null, instead of
        // writing a null.
        obj.putOpt("sinceBoot", AudioTracksSinceBoot.build());
        return obj;
    }
    /**
     * Reads the full codec list once and filters that same array for every MIME type, so a decoder
     * that handles several types appears under each of them.
     */
    @SuppressWarnings("deprecation")
    private static JSONObject buildDecoders(Context cx) throws JSONException {
        JSONObject out = new JSONObject();
        // ALL_CODECS also lists codecs that REGULAR_CODECS leaves out, such as those meant only
        // for tunneled or secure playback.
        MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();

        for (String mime : VIDEO_MIME_TYPES) {
            // Keyed by MIME type; an empty array means no decoder handles that type.
            out.put(mime, buildDecoders(codecs, mime, true));
        }
        for (String mime : AUDIO_MIME_TYPES) {
            out.put(mime, buildDecoders(codecs, mime, false));
        }

        return out;
    }

    /**
     * Builds one entry per decoder of the given type, in the order of the codec list.
     */
    private static JSONArray buildDecoders(MediaCodecInfo[] codecs, String mime, boolean video) throws JSONException {
        JSONArray out = new JSONArray();

        for (MediaCodecInfo codec : codecs) {
            // Encoders are skipped, and so are codecs that do not list the type, so
            // getCapabilitiesForType is only called for advertised types.
            if (codec.isEncoder() || !supportsType(codec, mime)) {
                continue;
            }

            JSONObject info = new JSONObject();
            info.put("name", codec.getName());
            info.put("hardware", isHardware(codec));

            // getCapabilitiesForType throws IllegalArgumentException for a type the codec cannot
            // handle; catching it here still records the name and hardware flag.
            try {
                MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(mime);
                info.put("secure", caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback));
                info.put("tunneling", caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));

                // A video decoder without video capabilities, or an audio decoder without audio
                // capabilities, keeps only the secure and tunneling flags.
                if (video && caps.getVideoCapabilities() != null) {
                    MediaCodecInfo.VideoCapabilities vc = caps.getVideoCapabilities();
                    // The upper width and the upper height are separate limits, so this pair may
                    // not be a size the decoder actually supports together.
                    info.put("maxSize", vc.getSupportedWidths().getUpper() + "x" + vc.getSupportedHeights().getUpper());
                    // Keyed by the shorter side and the frame rate, e.g. "2160p60".
                    JSONObject supports = new JSONObject();
                    for (int[] check : VIDEO_CHECKS) {
                        // {3840, 2160, 60} gives min 2160 and the key "2160p60"; every check
                        // differs in size or rate, so no key is overwritten.
                        String key = Math.min(check[0], check[1]) + "p" + check[2];
                        // Checks the size and the frame rate together, which the maxSize string
                        // cannot show.
                        supports.put(key, vc.areSizeAndRateSupported(check[0], check[1], check[2]));
                    }
                    info.put("supports", supports);
                } else if (!video && caps.getAudioCapabilities() != null) {
                    info.put("maxChannels", caps.getAudioCapabilities().getMaxInputChannelCount());
                }
            } catch (IllegalArgumentException e) {
                // Only the exception's class name is kept; the entry is still added with whatever
                // was put before the throw.
                info.put("error", e.getClass().getSimpleName());
            }

            out.put(info);
        }

        return out;
    }

    /**
     * Compared case-insensitively because MIME types are case-insensitive; a codec that lists no
     * types returns false.
     */
    private static boolean supportsType(MediaCodecInfo codec, String mime) {
        for (String type : codec.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * API 29 has the direct answer; below that the name is all there is. Software decoders are
     * "omx.google." / "c2.android." / "omx.ffmpeg." and anything that says "sw" plainly.
     */
    private static boolean isHardware(MediaCodecInfo codec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codec.isHardwareAccelerated();
        }

        // Root locale keeps lowercasing the same whatever the device language. A name like
        // c2.android.vp9.decoder matches a software prefix and gives false; any name that matches
        // no pattern counts as hardware.
        String name = codec.getName().toLowerCase(Locale.ROOT);
        return !(name.startsWith("omx.google.") || name.startsWith("c2.android.")
                || name.startsWith("omx.ffmpeg.") || name.contains(".sw.") || name.endsWith(".sw"));
    }

    private static JSONObject buildAudioOutput(Context cx) throws JSONException {
        JSONObject out = new JSONObject();

        // Device passthrough capability, as ExoPlayer itself reports it.
        AudioCapabilities caps = AudioCapabilities.getCapabilities(cx);
        // One flag per passthrough encoding, each read from the same AudioCapabilities object.
        JSONObject encodings = new JSONObject();
        encodings.put("ac3", caps.supportsEncoding(C.ENCODING_AC3));
        encodings.put("eac3", caps.supportsEncoding(C.ENCODING_E_AC3));
        encodings.put("eac3Joc", caps.supportsEncoding(C.ENCODING_E_AC3_JOC));
        encodings.put("ac4", caps.supportsEncoding(C.ENCODING_AC4));
        encodings.put("dts", caps.supportsEncoding(C.ENCODING_DTS));
        encodings.put("dtsHd", caps.supportsEncoding(C.ENCODING_DTS_HD));
        encodings.put("trueHd", caps.supportsEncoding(C.ENCODING_DOLBY_TRUEHD));
        out.put("passthrough", encodings);
        out.put("maxChannels", caps.getMaxChannelCount());

        AudioManager am = (AudioManager) cx.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the section holds only passthrough and maxChannels.
        if (am == null) {
            return out;
        }

        out.put("outputs", buildAudioOutputs(am));

        // The selected live-audio route's device type is reduced by getRouteTypeName to "tv",
        // "bluetooth", "speaker" or "unknown".
        MediaRouter router = (MediaRouter) cx.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo route = router != null ? router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO) : null;
        out.put("currentRoute", route != null ? getRouteTypeName(route.getDeviceType()) : JSONObject.NULL);

        // The device media actually goes to, not the list of connected outputs above.
        out.put("mediaOutput", nullable(getMediaOutput(am)));

        return out;
    }

    /**
     * The type name of the output device media is routed to right now, or null if none is found.
     */
    static String getMediaOutput(AudioManager am) {
        // getAudioDevicesForAttributes needs API 33 (TIRAMISU); the query asks for movie media,
        // and the first device returned is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Ask the system where media with these attributes is routed.
            List<AudioDeviceInfo> defaults = am.getAudioDevicesForAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            // An empty result falls through to the ranking below instead of returning null.
            if (!defaults.isEmpty()) {
                return getDeviceTypeName(defaults.get(0).getType());
            }
        }

        // Otherwise pick the connected output with the highest rank.
        AudioDeviceInfo best = null;
        // Only a strictly higher rank replaces the best device. With a built-in speaker (1) and
        // HDMI (2), HDMI wins; ties keep the earlier device; devices of rank 0 never win, so the
        // result is null when every output has rank 0.
        for (AudioDeviceInfo info : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (getMediaOutputRank(info.getType()) > (best != null ? getMediaOutputRank(best.getType()) : 0)) {
                best = info;
            }
        }

        return best != null ? getDeviceTypeName(best.getType()) : null;
    }

    // Higher means media is assumed to go there first; 0 means the device type is never picked.
    private static int getMediaOutputRank(int type) {
        // Bluetooth outranks wired and USB, which outrank HDMI, which outranks the built-in
        // speaker; other types get 0.
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return 4;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return 3;
            case AudioDeviceInfo.TYPE_HDMI:
            case AudioDeviceInfo.TYPE_HDMI_ARC:
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return 2;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * One description per output device, in the order getDevices returns them.
     */
    private static JSONArray buildAudioOutputs(AudioManager am) throws JSONException {
        JSONArray out = new JSONArray();

        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            out.put(describeDevice(device));
        }

        return out;
    }

    /**
     * channelCounts and encodings copy exactly what the device reports, so either may be an empty
     * array.
     */
    private static JSONObject describeDevice(AudioDeviceInfo device) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("type", getDeviceTypeName(device.getType()));

        JSONArray channels = new JSONArray();
        for (int count : device.getChannelCounts()) {
            channels.put(count);
        }
        info.put("channelCounts", channels);

        JSONArray encodings = new JSONArray();
        for (int encoding : device.getEncodings()) {
            encodings.put(getEncodingName(encoding));
        }
        info.put("encodings", encodings);

        return info;
    }

    /**
     * Several types share one name, such as the three USB types; unmapped types keep their number,
     * e.g. 99 becomes "type_99".
     */
    private static String getDeviceTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "builtin_speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired_headphones";
            case AudioDeviceInfo.TYPE_HDMI: return "hdmi";
            case AudioDeviceInfo.TYPE_HDMI_ARC: return "hdmi_arc";
            case AudioDeviceInfo.TYPE_HDMI_EARC: return "hdmi_earc"; // 29
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetooth_a2dp";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "bluetooth_le";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetooth_sco";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: return "line_analog";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "line_digital";
            case AudioDeviceInfo.TYPE_AUX_LINE: return "aux_line";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "telephony";
            default: return "type_" + type;
        }
    }

    /**
     * The current display mode, the supported modes, the HDR types and the density.
     */
    private static JSONObject buildDisplay(Context cx) throws JSONException {
        // The current mode, the supported modes, the HDR types and the density are read from the
        // default display.
        JSONObject out = new JSONObject();

        Display display = getDisplay(cx);
        // With no display the section is an empty object, not an error.
        if (display == null) {
            return out;
        }

        out.put("mode", describeMode(display.getMode()));

        Set<String> modes = new LinkedHashSet<>(); // identical mode descriptions listed once
        for (Display.Mode mode : display.getSupportedModes()) {
            modes.add(describeMode(mode));
        }
        // new JSONArray(Collection) follows the set's iteration order, so the modes keep the order
        // the display reported them in.
        out.put("supportedModes", new JSONArray(modes));

        JSONArray hdr = new JSONArray();
        // getHdrCapabilities may return null, and then "hdr" is an empty array.
        Display.HdrCapabilities hdrCaps = display.getHdrCapabilities();
        if (hdrCaps != null) {
            for (int type : hdrCaps.getSupportedHdrTypes()) {
                hdr.put(getHdrTypeName(type));
            }
        }
        out.put("hdr", hdr);

        // Density comes from the context's resources, not from the Display object.
        out.put("densityDpi", cx.getResources().getDisplayMetrics().densityDpi);

        return out;
    }

    /**
     * Unknown HDR types keep their number, prefixed with "type_".
     */
    private static String getHdrTypeName(int type) {
        switch (type) {
            case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION: return "dolby_vision";
            case Display.HdrCapabilities.HDR_TYPE_HDR10: return "hdr10";
            case Display.HdrCapabilities.HDR_TYPE_HLG: return "hlg";
            case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS: return "hdr10_plus";
            default: return "type_" + type;
        }
    }

    private static String describeMode(Display.Mode mode) {
        return mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
                + "@" + String.format(Locale.US, "%.2f", mode.getRefreshRate());
    }

    @SuppressWarnings("deprecation")
    private static Display getDisplay(Context cx) {
        DisplayManager dm = (DisplayManager) cx.getSystemService(Context.DISPLAY_SERVICE);
        return dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
    }

    /**
     * Adds the memory class and the total memory to the live figures that the state snapshots also
     * report.
     */
    private static JSONObject buildMemory(Context cx) throws JSONException {
        JSONObject out = new JSONObject();

        ActivityManager am = (ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            out.put("lowRamDevice", am.isLowRamDevice());
            out.put("memoryClassMb", am.getMemoryClass());
            out.put("largeMemoryClassMb", am.getLargeMemoryClass());
            out.put("totalMemMb", mi.totalMem / (1024 * 1024));
            out.put("availMemMb", mi.availMem / (1024 * 1024));
            out.put("lowMemory", mi.lowMemory);
        }

        out.put("heapMaxMb", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        return out;
    }

    /**
     * Returns null without a ConnectivityManager, "none" without an active network or its
     * capabilities, and otherwise a transport name, with "+vpn" appended when a VPN is present.
     */
    private static String getNetworkTransport(Context cx) {
        ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }

        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = net != null ? cm.getNetworkCapabilities(net) : null;
        if (caps == null) {
            return "none";
        }

        // The order of the checks sets the priority: a network with both ethernet and Wi-Fi
        // reports "ethernet", and VPN over Wi-Fi gives "wifi+vpn".
        String transport = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : "other";

        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? transport + "+vpn" : transport;
    }

    /**
     * Gives the package name and version name separated by a space, or null when no WebView
     * package is found.
     */
    private static String getWebViewVersion(Context cx) {
        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(cx);
        return info != null ? info.packageName + " " + info.versionName : null;
    }

    /**
     * Runs one section builder and stores either its result or an error object under the key;
     * exceptions never leave this method.
     */
    private static void put(JSONObject out, String key, Part part, Context cx) {
        try {
            out.put(key, part.build(cx));
        } catch (JSONException | RuntimeException e) {
            // The error goes in a separate object, so the section key still holds an object with
            // an "error" field.
            JSONObject err = new JSONObject();
            putError(err, e);
            try {
                out.put(key, err);
            } catch (JSONException ignore) {
                // Key is non-null and the value is an object; cannot fail.
            }
        }
    }

    /**
     * Stores the exception's class name and its message after passing it through
     * PlayerFailure.scrub.
     */
    private static void putError(JSONObject out, Exception e) {
        try {
            out.put("error", e.getClass().getSimpleName() + ": " + PlayerFailure.scrub(e.getMessage()));
        } catch (JSONException ignore) {
        }
    }

    /**
     * Any unmatched value gives "encoding_" followed by the number.
     */
    private static String getEncodingName(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT: return "pcm_16bit";
            case AudioFormat.ENCODING_PCM_FLOAT: return "pcm_float";
            case AudioFormat.ENCODING_AC3: return "ac3";
            case AudioFormat.ENCODING_E_AC3: return "eac3";
            case AudioFormat.ENCODING_E_AC3_JOC: return "eac3_joc";
            case AudioFormat.ENCODING_DOLBY_TRUEHD: return "truehd";
            case AudioFormat.ENCODING_DTS: return "dts";
            case AudioFormat.ENCODING_DTS_HD: return "dts_hd";
            case AudioFormat.ENCODING_AC4: return "ac4";
            default: return "encoding_" + encoding;
        }
    }

    /**
     * Any status outside the listed constants is reported as "unknown".
     */
    private static String getThermalStatusName(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE: return "none";
            case PowerManager.THERMAL_STATUS_LIGHT: return "light";
            case PowerManager.THERMAL_STATUS_MODERATE: return "moderate";
            case PowerManager.THERMAL_STATUS_SEVERE: return "severe";
            case PowerManager.THERMAL_STATUS_CRITICAL: return "critical";
            case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return "shutdown";
            default: return "unknown";
        }
    }

    private static String getRouteTypeName(int type) {
        switch (type) {
            case MediaRouter.RouteInfo.DEVICE_TYPE_TV: return "tv";
            case MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH: return "bluetooth";
            case MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER: return "speaker";
            default: return "unknown";
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so JSONObject.NULL is used to keep it
     * present with an explicit null.
     */
    private static Object nullable(Object value) {
        return value != null ? value : JSONObject.NULL;
    }

    /**
     * One section builder for build; it may throw JSONException, and put also catches runtime
     * exceptions from it.
     */
    private interface Part {
        Object build(Context cx) throws JSONException;
    }

    private DeviceCapabilities() {
        // No instances.
    }
}
