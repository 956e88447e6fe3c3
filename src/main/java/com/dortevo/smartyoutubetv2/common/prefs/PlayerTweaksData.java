package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * Player tweaks, at the positions of the "video_player_tweaks_data" slot that SyncedSettings
 * lays out. The DNS choice is GlobalPreferences' own (the store PreferredDns reads).
 */
public class PlayerTweaksData extends DataSaverBase {
    public static final int PLAYER_DATA_SOURCE_DEFAULT = 0;
    public static final int PLAYER_DATA_SOURCE_OKHTTP = 1;
    public static final int PLAYER_DATA_SOURCE_CRONET = 2;
    private static final int AMLOGIC_FIX = 0;
    private static final int SW_DECODER_FORCED = 1;
    private static final int TUNNELED_PLAYBACK = 2;
    private static final int AVC_OVER_VP9 = 3;
    private static final int SONY_FRAME_DROP_FIX = 4;
    private static final int HIGH_BITRATE_FORMATS = 5;
    private static final int NETWORK_ERROR_FIXING_DISABLED = 6;
    private static final int AUDIO_TIME_STRETCHING = 7;
    private static final int AUDIO_SYNC_FIX = 8;
    private static final int UNSAFE_AUDIO_FORMATS = 9;
    private static final int PLAYBACK_NOTIFICATIONS_DISABLED = 11;
    private static final int ALT_PRESETS = 15;
    private static final int PLAYER_AUTO_VOLUME = 40;
    private static final int AUDIO_FOCUS = 42;
    private static final int PLAYER_DATA_SOURCE = 43;
    private static final int DNS_FIX = 47;
    private static final int IPV6_TEST = 48;
    private static final int QUICK_SKIP_VIDEOS_ALT = 58;
    @SuppressLint("StaticFieldLeak")
    private static PlayerTweaksData sInstance;
    private final Context mContext;

    private PlayerTweaksData(Context context) {
        super(context, "video_player_tweaks_data", true, true);
        mContext = context;
    }

    public static PlayerTweaksData instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayerTweaksData(context.getApplicationContext());
        }

        return sInstance;
    }

    public int getPlayerDataSource() {
        return getInt(PLAYER_DATA_SOURCE, PLAYER_DATA_SOURCE_DEFAULT);
    }

    public int getPreferredDnsType() {
        return GlobalPreferences.instance(mContext).getPreferredDnsType();
    }

    public int getPreferredDnsProtocol() {
        return GlobalPreferences.instance(mContext).getPreferredDnsProtocol();
    }

    public boolean isDnsFixEnabled() {
        return getBoolean(DNS_FIX, false);
    }

    public boolean isIpv6TestEnabled() {
        return getBoolean(IPV6_TEST, true);
    }

    public boolean isSWDecoderForced() {
        return getBoolean(SW_DECODER_FORCED, false);
    }

    public boolean isTunneledPlaybackEnabled() {
        return getBoolean(TUNNELED_PLAYBACK, false);
    }

    public boolean isAvcOverVp9Preferred() {
        return getBoolean(AVC_OVER_VP9, false);
    }

    public boolean isAmlogicFixEnabled() {
        return getBoolean(AMLOGIC_FIX, false);
    }

    public boolean isSonyFrameDropFixEnabled() {
        return getBoolean(SONY_FRAME_DROP_FIX, false);
    }

    public boolean isHighBitrateFormatsEnabled() {
        return getBoolean(HIGH_BITRATE_FORMATS, false);
    }

    public boolean isAltPresetsEnabled() {
        return getBoolean(ALT_PRESETS, false);
    }

    public boolean isNetworkErrorFixingDisabled() {
        return getBoolean(NETWORK_ERROR_FIXING_DISABLED, false);
    }

    public boolean isAudioTimeStretchingEnabled() {
        return getBoolean(AUDIO_TIME_STRETCHING, false);
    }

    public boolean isAudioSyncFixEnabled() {
        return getBoolean(AUDIO_SYNC_FIX, false);
    }

    public boolean isUnsafeAudioFormatsEnabled() {
        return getBoolean(UNSAFE_AUDIO_FORMATS, false);
    }

    public boolean isPlayerAutoVolumeEnabled() {
        return getBoolean(PLAYER_AUTO_VOLUME, false);
    }

    public boolean isAudioFocusEnabled() {
        return getBoolean(AUDIO_FOCUS, true);
    }

    public boolean isPlaybackNotificationsDisabled() {
        return getBoolean(PLAYBACK_NOTIFICATIONS_DISABLED, false);
    }

    public boolean isQuickSkipVideosAltEnabled() {
        return getBoolean(QUICK_SKIP_VIDEOS_ALT, false);
    }
}
