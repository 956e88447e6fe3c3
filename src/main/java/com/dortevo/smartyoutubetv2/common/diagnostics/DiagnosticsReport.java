/*
 * Assembles one JSON diagnostics report. The public build reads the accounts and the clock from
 * MediaServiceManager, then hands off to the package overload. That overload writes the schema,
 * the submission times, app build info with a settings snapshot, system properties, device
 * capabilities, player failures, playback stats and video starts. Unless the debugging settings
 * allow video ids, the caller's failure and start objects are scrubbed in place first: their
 * videoId keys are removed and every nested string is rewritten to hide those ids. Helpers turn
 * stored integer codes into stable names and write unset values as explicit JSON nulls.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.content.Context;
import android.os.Build;

import com.dortevo.googlecommon.common.locale.LocaleManager;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.helpers.AppInfoHelpers;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.TunnelingFallback;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.track.SubtitleTrack;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.prefs.NetworkData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.dortevo.youtubeapi.service.internal.MediaServiceData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the diagnostics report payload: app and build info, settings, system and device info,
 * player failures, playback stats and video starts.
 */
public final class DiagnosticsReport {
    /**
     * Layout version of the payload, written as the top-level "schema" key.
     */
    public static final int SCHEMA = 1;
    // The builder's name that follows "eng." in build strings.
    private static final Pattern BUILDER_NAME = Pattern.compile("\\beng\\.[^.\\s]+");
    // A YouTube video id is 11 characters in [A-Za-z0-9_-]. Matched as a whole token (lookarounds around a
    // greedy match) so 11-char substrings of longer tokens aren't mistaken for one — the rewriter only touches
    // ids it saw as videoId values, so it never depends on this heuristic alone.
    private static final Pattern VIDEO_ID = Pattern.compile("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{11}(?![A-Za-z0-9_-])");
    // The id after fetch/prefetch is stripped wholesale, whether or not it was seen as a videoId value.
    private static final Pattern LOCK_HOLDER_ID = Pattern.compile("\\b(fetch|prefetch) [A-Za-z0-9_-]{11}(?![A-Za-z0-9_-])");
    /**
     * Placeholder for a hidden id; it contains no '$' or '\', so it can be passed to replaceAll
     * and appendReplacement as literal text.
     */
    private static final String NO_VIDEO_ID = "<video>";

    /**
     * Static helpers only; never instantiated.
     */
    private DiagnosticsReport() {}

    public static JSONObject build(Context context, List<JSONObject> playerFailures,
                                   List<JSONObject> videoStarts) {
        MediaServiceManager serviceManager = MediaServiceManager.instance();
        List<Account> accounts = serviceManager.getAccounts();
        // A null account list is reported as zero signed-in accounts rather than failing.
        return build(context, serviceManager.getSelectedAccount(), accounts != null ? accounts.size() : 0,
                playerFailures, videoStarts, System.currentTimeMillis());
    }

    /**
     * Takes as parameters the account, count and time that the public overload reads itself, so
     * its output depends only on its arguments and the stored settings.
     */
    static JSONObject build(Context context, Account selectedAccount, int accountsCount,
                            List<JSONObject> playerFailures, List<JSONObject> videoStarts,
                            long submittedAtMillis) {
        Scrubber.update(context);
        DebuggingData debugSettings = DebuggingData.instance(context);
        JSONObject root = new JSONObject();

        try {
            root.put("schema", SCHEMA);
            // Seconds precision in UTC; milliseconds are dropped by formatUtc.
            root.put("submittedAt", formatUtc(submittedAtMillis));
            root.put("previousSubmission", buildPreviousSubmission(debugSettings));

            JSONObject app = new JSONObject();
            app.put("package", context.getPackageName());
            String version = AppInfoHelpers.getAppVersionName(context);
            // A null or empty version name is reported as "unknown" so the key is always present.
            app.put("versionName", version != null && !version.isEmpty() ? version : "unknown");
            app.put("versionCode", AppInfoHelpers.getAppVersionCode(context));
            app.put("flavor", "ststable");
            app.put("buildType", "release");
            // Commit the build came from and whether it had uncommitted changes.
            app.put("commit", "355624ffc680");
            app.put("dirty", false);
            app.put("build", "9c15ed775470");
            // Same, for the mediaservice modules the app links.
            JSONObject modules = new JSONObject();
            putModule(modules, "MediaServiceCore", "f2c96175e77f", false);
            putModule(modules, "SharedModules", "088f2d3eaa42", false);
            app.put("modules", modules);
            app.put("settings", buildSettings(context));
            JSONObject accounts = new JSONObject();
            accounts.put("signedIn", accountsCount);
            accounts.put("active", debugSettings.getAccountNumber(selectedAccount));
            app.put("accounts", accounts);
            root.put("app", app);

            root.put("system", buildSystem());
            root.put("device", DeviceCapabilities.build(context));

            // The scrub mutates the JSONObjects the caller passed in, so the caller's lists no
            // longer hold videoId keys afterwards.
            if (!debugSettings.isVideoIdsIncluded()) {
                removeVideoIds(playerFailures, videoStarts);
            }

            // Runs after the scrub, so the array holds the same, already rewritten objects.
            JSONArray failures = new JSONArray();
            for (JSONObject dto : playerFailures) {
                failures.put(dto);
            }
            root.put("playerFailures", failures);
        } catch (JSONException e) {
            // Any JSONException in the core sections aborts the whole report instead of returning
            // a partial one.
            throw new IllegalStateException(e);
        }

        // Kept outside the first try so a failure while reading stats drops only this key and the
        // rest of the report is still returned.
        try {
            root.put("playbackStats", PlayerFailureLog.instance(context).readStats());
        } catch (JSONException | RuntimeException ignored) {
            // Best effort: left out of the report on failure.
        }
        // Same best-effort rule: if copying the starts fails, the "videoStarts" key is left out.
        try {
            JSONArray starts = new JSONArray();
            for (JSONObject dto : videoStarts) {
                starts.put(dto);
            }
            root.put("videoStarts", starts);
        } catch (JSONException | RuntimeException ignored) {
            // Best effort: left out of the report on failure.
        }
        return root;
    }

    /**
     * Works in two passes over both lists. Ids are collected from every object before any string
     * is rewritten, so an id seen only in a video start is still hidden inside a failure message.
     * For example, a start with videoId "AbCdEfGhIjK" turns the failure text "load AbCdEfGhIjK"
     * into "load <video>".
     */
    static void removeVideoIds(List<JSONObject> playerFailures, List<JSONObject> videoStarts) {
        Set<String> videoIds = new HashSet<>();
        for (List<JSONObject> dtos : Arrays.asList(playerFailures, videoStarts)) {
            for (JSONObject dto : dtos) {
                // remove returns the old value; non-string values are dropped from the object but
                // never added to the set.
                Object videoId = dto.remove("videoId");
                if (videoId instanceof String) {
                    videoIds.add((String) videoId);
                }
            }
        }

        for (List<JSONObject> dtos : Arrays.asList(playerFailures, videoStarts)) {
            for (JSONObject dto : dtos) {
                removeVideoIds(dto, videoIds);
            }
        }
    }

    /**
     * Rewrites every top-level value of one object in place, recursing through nested objects and
     * arrays.
     */
    private static void removeVideoIds(JSONObject dto, Set<String> videoIds) {
        JSONArray names = dto.names();
        // names() gives null for an object with no keys, and the loop then does nothing.
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i);
            Object value = dto.opt(name);
            Object rewritten = removeVideoIdsOf(value, videoIds);
            // removeVideoIdsOf returns the same reference when nothing changed, so only rewritten
            // strings are put back; nested containers are already changed in place.
            if (rewritten != value) {
                try {
                    dto.put(name, rewritten);
                } catch (JSONException ignored) {
                    // The key existed a line ago; nothing to do if it is somehow gone.
                }
            }
        }
    }

    /**
     * Returns a new String only when a string's text changed; objects and arrays are edited in
     * place and returned as is.
     */
    private static Object removeVideoIdsOf(Object value, Set<String> videoIds) {
        if (value instanceof JSONObject) {
            removeVideoIds((JSONObject) value, videoIds);
            return value;
        }
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) {
                Object child = values.opt(i);
                Object rewritten = removeVideoIdsOf(child, videoIds);
                if (rewritten != child) {
                    try {
                        values.put(i, rewritten);
                    } catch (JSONException ignored) {
                        // The index existed a line ago; nothing to do if it is somehow gone.
                    }
                }
            }
        } else if (value instanceof String) {
            String string = (String) value;
            // First pass: an 11-character id after "fetch " or "prefetch " is replaced whether or
            // not it is in the set, e.g. "prefetch AbCdEfGhIjK" becomes "prefetch <video>".
            String rewritten = LOCK_HOLDER_ID.matcher(string).replaceAll("$1 " + NO_VIDEO_ID);
            Matcher matcher = VIDEO_ID.matcher(rewritten);
            // Created only on the first match found in the set; null means no match was found and
            // the text is kept as it is.
            StringBuffer out = null;
            while (matcher.find()) {
                // Only whole 11-character tokens that are known ids get replaced;
                // appendReplacement copies the text between matches, so other tokens stay. With
                // {"AbCdEfGhIjK"}, "id=AbCdEfGhIjK x=ZzZzZzZzZzZ" becomes "id=<video>
                // x=ZzZzZzZzZzZ".
                if (videoIds.contains(matcher.group())) {
                    if (out == null) {
                        out = new StringBuffer();
                    }
                    matcher.appendReplacement(out, NO_VIDEO_ID);
                }
            }
            if (out != null) {
                matcher.appendTail(out);
                rewritten = out.toString();
            }
            // Comparing by content keeps the identity contract: an unchanged string returns the
            // original reference and is not written back.
            if (!rewritten.equals(string)) {
                return rewritten;
            }
        }
        return value;
    }

    /**
     * Returns either an object with the last id and time, or JSONObject.NULL when no submission
     * was recorded.
     */
    private static Object buildPreviousSubmission(DebuggingData debugSettings) throws JSONException {
        String id = debugSettings.getLastSubmissionId();
        if (id == null) {
            // Written as an explicit JSON null rather than leaving the key out.
            return JSONObject.NULL;
        }
        JSONObject previous = new JSONObject();
        previous.put("id", id);
        previous.put("submittedAt", formatUtc(debugSettings.getLastSubmissionTime()));
        return previous;
    }

    /** Records a module version only when one is known. */
    private static void putModule(JSONObject modules, String name, String sha, boolean dirty)
            throws JSONException {
        // With a null sha the module key is absent from "modules" rather than present with a
        // placeholder.
        if (sha == null) {
            return; // absent, not "unknown".
        }
        JSONObject module = new JSONObject();
        module.put("commit", sha);
        module.put("dirty", dirty);
        modules.put(name, module);
    }

    /**
     * Snapshot of the stored settings, grouped into nested objects by area; each value is read at
     * call time from the preference singletons.
     */
    private static JSONObject buildSettings(Context context) throws JSONException {
        PlayerTweaksData tweaks = PlayerTweaksData.instance(context);
        MediaServiceData serviceData = MediaServiceData.instance();

        JSONObject settings = new JSONObject();

        JSONObject network = new JSONObject();
        // "selected" is the stored choice and "effective" is what Utils reports as actually in
        // use, so both are kept to show when they differ.
        network.put("selected", Utils.getNetworkEngineId(tweaks.getPlayerDataSource()));
        network.put("effective", Utils.getEffectiveNetworkEngine(context));
        settings.put("networkEngine", network);

        JSONObject dns = new JSONObject();
        dns.put("preferredType", getDnsTypeName(tweaks.getPreferredDnsType()));
        dns.put("protocol", getDnsProtocolName(tweaks.getPreferredDnsProtocol()));
        dns.put("fixEnabled", tweaks.isDnsFixEnabled());
        settings.put("dns", dns);

        JSONObject connection = new JSONObject();
        connection.put("webProxyEnabled", GeneralData.instance(context).isProxyEnabled());
        connection.put("conscryptEnabled", NetworkData.instance(context).isConscryptEnabled());
        connection.put("ipv6TestEnabled", tweaks.isIpv6TestEnabled());
        connection.put("ipv6Disabled", OkHttpManager.isIpv6Disabled());
        settings.put("network", connection);

        PlayerData playerData = PlayerData.instance(context);

        JSONObject video = new JSONObject();
        video.put("swDecoderForced", tweaks.isSWDecoderForced());
        video.put("legacyCodecsForced", playerData.isLegacyCodecsForced());
        video.put("tunneledPlayback", tweaks.isTunneledPlaybackEnabled());
        video.put("tunneledPlaybackOff", TunnelingFallback.isOff(context));
        video.put("avcOverVp9", tweaks.isAvcOverVp9Preferred());
        video.put("amlogicFix", tweaks.isAmlogicFixEnabled());
        video.put("sonyFrameDropFix", tweaks.isSonyFrameDropFixEnabled());
        video.put("highBitrateFormats", tweaks.isHighBitrateFormatsEnabled());
        video.put("altPresets", tweaks.isAltPresetsEnabled());
        video.put("bufferType", getBufferTypeName(playerData.getVideoBufferType()));
        video.put("networkErrorFixingDisabled", tweaks.isNetworkErrorFixingDisabled());
        settings.put("video", video);

        JSONObject audio = new JSONObject();
        audio.put("delayEnabled", playerData.isAudioDelayEnabled());
        audio.put("delayMs", playerData.getAudioDelayMs());
        audio.put("timeStretching", tweaks.isAudioTimeStretchingEnabled());
        audio.put("syncFix", tweaks.isAudioSyncFixEnabled());
        audio.put("unsafeFormats", tweaks.isUnsafeAudioFormatsEnabled());
        audio.put("volume", playerData.getPlayerVolume());
        audio.put("autoVolume", tweaks.isPlayerAutoVolumeEnabled());
        audio.put("audioFocus", tweaks.isAudioFocusEnabled());
        // The user's own preference, not what any one video has available.
        audio.put("language", nullable(emptyToNull(playerData.getAudioLanguage())));
        settings.put("audio", audio);

        JSONObject frameRate = new JSONObject();
        frameRate.put("enabled", playerData.isAfrEnabled());
        frameRate.put("fpsCorrection", playerData.isAfrFpsCorrectionEnabled());
        frameRate.put("resolutionSwitch", playerData.isAfrResSwitchEnabled());
        frameRate.put("pauseMs", playerData.getAfrPauseMs());
        settings.put("autoFrameRate", frameRate);

        settings.put("subtitles", buildSubtitleSettings(playerData));

        settings.put("playbackMode", getPlaybackModeName(playerData.getPlaybackMode()));
        // Reported inverted: true means playback notifications are not disabled.
        settings.put("mediaSession", !tweaks.isPlaybackNotificationsDisabled());

        settings.put("youtubeClientsOrder", new JSONArray(serviceData.getClientOrder()));
        settings.put("currentClient", YouTubeServiceManager.getCurrentClientName());

        MainUIData mainUIData = MainUIData.instance(context);

        JSONObject ui = new JSONObject();
        ui.put("skin", getSkinName(Skins.getAppliedSkinId()));
        ui.put("cardPreview", getCardPreviewName(mainUIData.getCardPreviewType()));
        settings.put("ui", ui);

        // The locale the service uses.
        LocaleManager localeManager = LocaleManager.instance();
        // Empty values from LocaleManager become JSON null instead of "".
        settings.put("language", nullable(emptyToNull(localeManager.getLanguage())));
        settings.put("country", nullable(emptyToNull(localeManager.getCountry())));

        return settings;
    }

    /**
     * Whether subtitles would be on, per channel or globally, and whether the chosen track is auto-translated.
     */
    static JSONObject buildSubtitleSettings(PlayerData playerData) throws JSONException {
        JSONObject subtitles = new JSONObject();

        // Per-channel mode reads the last used subtitle format; otherwise the global format for
        // the subtitle track type is used.
        boolean perChannel = playerData.isSubtitlesPerChannelEnabled();
        FormatItem subtitleFormat = perChannel ?
                playerData.getLastSubtitleFormat() :
                playerData.getFormat(FormatItem.TYPE_SUBTITLE);

        // Off when no format is stored or the stored one equals SUBTITLE_NONE.
        boolean enabled = subtitleFormat != null && !FormatItem.SUBTITLE_NONE.equals(subtitleFormat);

        subtitles.put("enabled", enabled);
        subtitles.put("perChannel", perChannel);
        // The && short-circuit means getLanguage is only called when enabled is true, which
        // already proves subtitleFormat is non-null.
        subtitles.put("autoTranslated", enabled && SubtitleTrack.isAuto(subtitleFormat.getLanguage()));

        return subtitles;
    }

    private static JSONObject buildSystem() throws JSONException {
        JSONObject system = new JSONObject();
        system.put("androidVersion", Build.VERSION.RELEASE);
        system.put("sdkInt", Build.VERSION.SDK_INT);
        system.put("make", Build.MANUFACTURER);
        system.put("brand", Build.BRAND);
        system.put("model", Build.MODEL);
        system.put("modelNumber", Build.DEVICE);
        system.put("product", Build.PRODUCT);
        system.put("hardware", Build.HARDWARE);
        // Build.SKU is only read on API 31 (S) and later; older devices always get JSON null.
        system.put("sku", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? nullable(Build.SKU) : JSONObject.NULL);
        // Builder names in build strings are masked, e.g. "eng.someone.x" becomes "eng.<user>.x",
        // because the pattern stops at the next dot or whitespace.
        system.put("buildId", nullable(scrubBuilder(Build.ID)));
        system.put("buildDisplay", nullable(scrubBuilder(Build.DISPLAY)));
        system.put("buildIncremental", nullable(scrubBuilder(Build.VERSION.INCREMENTAL)));
        system.put("securityPatch", nullable(Build.VERSION.SECURITY_PATCH));
        return system;
    }

    /**
     * A flat, smaller set of playback settings with different key names than buildSettings; the
     * audio delay is reported as 0 whenever the delay is disabled.
     */
    static JSONObject buildPlaybackSettings(Context context) throws JSONException {
        PlayerTweaksData tweaks = PlayerTweaksData.instance(context);
        PlayerData playerData = PlayerData.instance(context);

        JSONObject settings = new JSONObject();
        settings.put("dns", getDnsTypeName(tweaks.getPreferredDnsType()));
        settings.put("dnsProtocol", getDnsProtocolName(tweaks.getPreferredDnsProtocol()));
        settings.put("ipv6Disabled", OkHttpManager.isIpv6Disabled());
        settings.put("tunneledPlayback", tweaks.isTunneledPlaybackEnabled());
        settings.put("tunneledPlaybackOff", TunnelingFallback.isOff(context));
        settings.put("swDecoderForced", tweaks.isSWDecoderForced());
        settings.put("legacyCodecsForced", playerData.isLegacyCodecsForced());
        settings.put("avcOverVp9", tweaks.isAvcOverVp9Preferred());
        settings.put("highBitrateFormats", tweaks.isHighBitrateFormatsEnabled());
        settings.put("bufferType", getBufferTypeName(playerData.getVideoBufferType()));
        settings.put("autoFrameRate", playerData.isAfrEnabled());
        settings.put("audioDelayMs", playerData.isAudioDelayEnabled() ? playerData.getAudioDelayMs() : 0);
        settings.put("audioTimeStretching", tweaks.isAudioTimeStretchingEnabled());
        settings.put("audioSyncFix", tweaks.isAudioSyncFixEnabled());
        settings.put("playbackMode", getPlaybackModeName(playerData.getPlaybackMode()));
        return settings;
    }

    /**
     * Unmapped codes report "unknown" rather than being folded into a real mode.
     */
    private static String getPlaybackModeName(int mode) {
        switch (mode) {
            case PlayerData.PLAYBACK_MODE_PAUSE: return "pause";
            case PlayerData.PLAYBACK_MODE_CLOSE: return "close";
            case PlayerData.PLAYBACK_MODE_ALL: return "all";
            case 3: return "one";
            case 4: return "shuffle";
            case 5: return "list";
            case 6: return "reverse_list";
            default: return "unknown";
        }
    }

    /**
     * Code 0 and any unmapped code both report "medium".
     */
    private static String getBufferTypeName(int bufferType) {
        switch (bufferType) {
            case 1: return "high";
            case 2: return "highest";
            case 3: return "low";
            default: return "medium";
        }
    }

    /**
     * Code 0 and any unmapped code both report "classic".
     */
    private static String getSkinName(int skinId) {
        switch (skinId) {
            case 1: return "modern";
            case 2: return "hybrid";
            default: return "classic";
        }
    }

    /**
     * Code 0 and any unmapped code both report "off".
     */
    private static String getCardPreviewName(int previewType) {
        switch (previewType) {
            case 1: return "muted";
            case 2: return "full";
            default: return "off";
        }
    }

    /**
     * Code 0 and any unmapped code both report "system".
     */
    private static String getDnsTypeName(int dnsType) {
        switch (dnsType) {
            case 1: return "ipv4";
            case 2: return "google";
            case 3: return "cloudflare";
            case 4: return "quad9";
            case 5: return "adguard";
            case 6: return "custom";
            default: return "system";
        }
    }

    /**
     * Only code 1 is DoH; every other value reports "plain".
     */
    private static String getDnsProtocolName(int protocol) {
        switch (protocol) {
            case 1: return "doh";
            default: return "plain";
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    // Unset values are written as an explicit JSON null instead of leaving the key out.
    private static Object nullable(Object value) {
        return value != null ? value : JSONObject.NULL;
    }

    private static String scrubBuilder(String value) {
        // Null input stays null, so nullable turns it into JSON null.
        return value != null ? BUILDER_NAME.matcher(value).replaceAll("eng.<user>") : null;
    }

    private static String formatUtc(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
