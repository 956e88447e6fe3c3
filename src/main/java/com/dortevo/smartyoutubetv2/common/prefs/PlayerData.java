package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * Player settings, at the positions of the "video_player_data" slot that SyncedSettings lays out.
 */
public class PlayerData extends DataSaverBase {
    public static final int PLAYBACK_MODE_PAUSE = 0;
    public static final int PLAYBACK_MODE_CLOSE = 1;
    public static final int PLAYBACK_MODE_ALL = 2;
    private static final int LEGACY_CODECS_FORCED = 2;
    private static final int VIDEO_BUFFER_TYPE = 8;
    private static final int AUDIO_DELAY_ENABLED = 9;
    private static final int AUDIO_DELAY_MS = 10;
    private static final int PLAYER_VOLUME = 12;
    private static final int AFR_ENABLED = 14;
    private static final int AFR_FPS_CORRECTION = 15;
    private static final int AFR_RES_SWITCH = 16;
    private static final int AFR_PAUSE_MS = 17;
    private static final int AFR_SWITCH_TIME_MS = 18;
    private static final int SUBTITLE_FORMAT = 11;
    private static final int VIDEO_FORMAT = 19;
    private static final int AUDIO_FORMAT = 20;
    private static final int LAST_SUBTITLE_FORMAT = 22;
    private static final int TOOLTIPS = 41;
    private static final int PLAYBACK_MODE = 51;
    private static final int AUDIO_LANGUAGE = 52;
    private static final int SUBTITLES_PER_CHANNEL = 55;
    @SuppressLint("StaticFieldLeak")
    private static PlayerData sInstance;

    private PlayerData(Context context) {
        super(context, "video_player_data", true, true);
    }

    public static PlayerData instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayerData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isTooltipsEnabled() {
        return getBoolean(TOOLTIPS, true);
    }

    /**
     * 0 pause after each video, 1 stop, 2 play on (the default), 3 repeat, 4 shuffle, 5 the
     * playlist only, 6 in reverse order.
     */
    public int getPlaybackMode() {
        return getInt(PLAYBACK_MODE, PLAYBACK_MODE_ALL);
    }

    public void setPlaybackMode(int mode) {
        setInt(PLAYBACK_MODE, mode);
    }

    public String getAudioLanguage() {
        return getString(AUDIO_LANGUAGE, null);
    }

    /**
     * The format picked in the settings for a track type (FormatItem.TYPE_*), null for auto.
     */
    public FormatItem getFormat(int type) {
        return FormatItem.fromString(getString(getFormatIndex(type), null));
    }

    public void setFormat(FormatItem format) {
        setString(getFormatIndex(format.getType()), format.toString());
        if (format.getType() == FormatItem.TYPE_SUBTITLE) {
            setString(LAST_SUBTITLE_FORMAT, format.toString());
        }
    }

    /**
     * The subtitle format picked last, whichever channel it was picked for.
     */
    public FormatItem getLastSubtitleFormat() {
        return FormatItem.fromString(getString(LAST_SUBTITLE_FORMAT, null));
    }

    private static int getFormatIndex(int type) {
        return type == FormatItem.TYPE_VIDEO ? VIDEO_FORMAT : type == FormatItem.TYPE_AUDIO ? AUDIO_FORMAT : SUBTITLE_FORMAT;
    }

    public boolean isSubtitlesPerChannelEnabled() {
        return getBoolean(SUBTITLES_PER_CHANNEL, false);
    }

    public boolean isLegacyCodecsForced() {
        return getBoolean(LEGACY_CODECS_FORCED, false);
    }

    /**
     * 1 high, 2 highest, 3 low, any other medium.
     */
    public int getVideoBufferType() {
        return getInt(VIDEO_BUFFER_TYPE, 0);
    }

    public boolean isAudioDelayEnabled() {
        return getBoolean(AUDIO_DELAY_ENABLED, false);
    }

    public int getAudioDelayMs() {
        return getInt(AUDIO_DELAY_MS, 0);
    }

    public float getPlayerVolume() {
        return getFloat(PLAYER_VOLUME, 1.0f);
    }

    public boolean isAfrEnabled() {
        return getBoolean(AFR_ENABLED, false);
    }

    public boolean isAfrFpsCorrectionEnabled() {
        return getBoolean(AFR_FPS_CORRECTION, true);
    }

    public boolean isAfrResSwitchEnabled() {
        return getBoolean(AFR_RES_SWITCH, false);
    }

    public int getAfrPauseMs() {
        return getInt(AFR_PAUSE_MS, 0);
    }

    /**
     * The wall-clock time (System.currentTimeMillis) of the last refresh-rate switch; 0 none.
     */
    public long getAfrSwitchTimeMs() {
        return getLong(AFR_SWITCH_TIME_MS, 0);
    }
}
