package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * Interface settings, at the positions of the "main_ui_data2" slot that SyncedSettings lays out.
 */
public class MainUIData extends DataSaverBase {
    public static final int TOP_BUTTON_ACCOUNT = 1;
    public static final int TOP_BUTTON_LANGUAGE = 2;
    public static final int TOP_BUTTON_SEARCH = 4;
    public static final long UI_TWEAK_ROUNDED_CORNERS = 1L;
    private static final int VIDEO_GRID_SCALE = 0;
    private static final int COLOR_SCHEME = 3;
    private static final int CARD_MULTILINE_TITLE = 4;
    private static final int CARD_TEXT_AUTO_SCROLL = 8;
    private static final int UPLOADS_AUTO_LOAD = 10;
    private static final int CARD_TEXT_SCROLL_SPEED = 11;
    private static final int TOP_BUTTONS = 13;
    private static final int SKIN_ID = 14;
    private static final int THUMB_QUALITY = 15;
    private static final int CHANNELS_FILTER = 18;
    private static final int CHANNEL_SEARCH_BAR = 19;
    private static final int CARD_PREVIEW_TYPE = 21;
    private static final int UI_TWEAKS = 23;
    @SuppressLint("StaticFieldLeak")
    private static MainUIData sInstance;

    public static final class ColorScheme {
        public final int id;

        ColorScheme(int id) {
            this.id = id;
        }
    }

    private MainUIData(Context context) {
        super(context, "main_ui_data2", true, true);
    }

    public static MainUIData instance(Context context) {
        if (sInstance == null) {
            sInstance = new MainUIData(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * 0 classic, 1 modern (the default), 2 hybrid.
     */
    public int getSkinId() {
        return getInt(SKIN_ID, 1);
    }

    public void setSkinId(int skinId) {
        setInt(SKIN_ID, skinId);
    }

    public ColorScheme getColorScheme() {
        return new ColorScheme(getInt(COLOR_SCHEME, 0));
    }

    /**
     * flag: TOP_BUTTON_ACCOUNT, TOP_BUTTON_LANGUAGE or TOP_BUTTON_SEARCH; all are on by default.
     */
    public boolean isTopButtonEnabled(int flag) {
        int buttons = getInt(TOP_BUTTONS, TOP_BUTTON_ACCOUNT | TOP_BUTTON_LANGUAGE | TOP_BUTTON_SEARCH);
        return (buttons & flag) == flag;
    }

    public boolean isUiTweakEnabled(long tweak) {
        return (getLong(UI_TWEAKS, UI_TWEAK_ROUNDED_CORNERS) & tweak) == tweak;
    }

    public boolean isChannelsFilterEnabled() {
        return getBoolean(CHANNELS_FILTER, true);
    }

    public boolean isUploadsAutoLoadEnabled() {
        return getBoolean(UPLOADS_AUTO_LOAD, true);
    }

    public boolean isChannelSearchBarEnabled() {
        return getBoolean(CHANNEL_SEARCH_BAR, true);
    }

    public float getVideoGridScale() {
        return getFloat(VIDEO_GRID_SCALE, 1.0f);
    }

    /**
     * 0 default, 1 start, 2 middle, 3 end of the video.
     */
    public int getThumbQuality() {
        return getInt(THUMB_QUALITY, 0);
    }

    /**
     * 0 off, 1 video without sound, 2 video with sound.
     */
    public int getCardPreviewType() {
        return getInt(CARD_PREVIEW_TYPE, 0);
    }

    public boolean isCardMultilineTitleEnabled() {
        return getBoolean(CARD_MULTILINE_TITLE, false);
    }

    public boolean isCardTextAutoScrollEnabled() {
        return getBoolean(CARD_TEXT_AUTO_SCROLL, true);
    }

    public float getCardTextScrollSpeed() {
        return getFloat(CARD_TEXT_SCROLL_SPEED, 1.0f);
    }
}
