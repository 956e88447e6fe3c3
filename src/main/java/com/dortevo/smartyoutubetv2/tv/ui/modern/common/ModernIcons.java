/*
 * Maps rail entries to icon resources through two lookup tables that are filled once in the static
 * initializer and only read afterwards. Browse sections are keyed by integer section id and hold a
 * pair of drawables, outline then filled, chosen by forSection's active flag. Settings entries are
 * keyed by the resource id of their older drawable and map to a single modern icon through
 * forSettings. Unknown keys fall back to the push-pin for sections and to 0 for settings.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The icon for any rail entry, by id: {@link #forSection} for the browse-rail
 * entries keyed by section id, {@link #forSettings} for the settings entries keyed
 * by their old-style drawable id.
 *
 * <p>
 * A section that isn't in this map gets the push-pin icon.
 */
public final class ModernIcons {

    /**
     * Each value is {normal, active}: put writes them in that order, and forSection reads index 0
     * or 1.
     */
    private static final Map<Integer, int[]> SECTION_ICONS = new HashMap<>();
    /**
     * Keys are drawable resource ids, so lookups must pass the matching R.drawable.settings_* id,
     * not a section id.
     */
    private static final Map<Integer, Integer> SETTINGS_ICONS = new HashMap<>();

    static {
        put(BrowseSection.ID_HOME, R.drawable.modern_ic_home, R.drawable.modern_ic_home_filled);
        put(BrowseSection.ID_SHORTS, R.drawable.modern_ic_smart_display, R.drawable.modern_ic_smart_display_filled);
        put(BrowseSection.ID_SUBSCRIPTIONS, R.drawable.modern_ic_subscriptions, R.drawable.modern_ic_subscriptions_filled);
        put(BrowseSection.ID_HISTORY, R.drawable.modern_ic_history, R.drawable.modern_ic_history_filled);
        put(BrowseSection.ID_PLAYLISTS, R.drawable.modern_ic_video_library, R.drawable.modern_ic_video_library_filled);
        put(20, R.drawable.modern_ic_playlist_play, R.drawable.modern_ic_playlist_play_filled);
        put(BrowseSection.ID_CHANNELS, R.drawable.modern_ic_account_circle, R.drawable.modern_ic_account_circle_filled);
        put(21, R.drawable.modern_ic_queue_music, R.drawable.modern_ic_queue_music_filled);
        put(BrowseSection.ID_NOTIFICATIONS, R.drawable.modern_ic_notifications, R.drawable.modern_ic_notifications_filled);
        put(5, R.drawable.modern_ic_music_note, R.drawable.modern_ic_music_note_filled);
        put(7, R.drawable.modern_ic_sports_esports, R.drawable.modern_ic_sports_esports_filled);
        put(6, R.drawable.modern_ic_newspaper, R.drawable.modern_ic_newspaper_filled);
        put(19, R.drawable.modern_ic_sensors, R.drawable.modern_ic_sensors_filled);
        put(17, R.drawable.modern_ic_trophy, R.drawable.modern_ic_trophy_filled);
        put(18, R.drawable.modern_ic_movie, R.drawable.modern_ic_movie_filled);
        put(24, R.drawable.modern_ic_schedule, R.drawable.modern_ic_schedule_filled);
        put(25, R.drawable.modern_ic_visibility_off, R.drawable.modern_ic_visibility_off_filled);
        put(13, R.drawable.modern_ic_child_care, R.drawable.modern_ic_child_care_filled);
        put(BrowseSection.ID_BLOCKED_CHANNELS, R.drawable.modern_ic_block, R.drawable.modern_ic_block_filled);
        // ID_BLOCKED_CHANNELS and section 23 share the block icon pair; put stores a separate array
        // for each.
        put(23, R.drawable.modern_ic_block, R.drawable.modern_ic_block_filled);
        put(BrowseSection.ID_SETTINGS, R.drawable.modern_ic_settings, R.drawable.modern_ic_settings_filled);

        // Settings entries have a single icon with no filled variant.
        SETTINGS_ICONS.put(R.drawable.settings_account, R.drawable.modern_ic_account_circle);
        SETTINGS_ICONS.put(R.drawable.settings_cast, R.drawable.modern_ic_cast);
        SETTINGS_ICONS.put(R.drawable.settings_language, R.drawable.modern_ic_language);
        SETTINGS_ICONS.put(R.drawable.settings_app, R.drawable.modern_ic_apps);
        SETTINGS_ICONS.put(R.drawable.settings_main_ui, R.drawable.modern_ic_dashboard);
        SETTINGS_ICONS.put(R.drawable.settings_player, R.drawable.modern_ic_play_circle);
        SETTINGS_ICONS.put(R.drawable.settings_afr, R.drawable.modern_ic_60fps_select);
        SETTINGS_ICONS.put(R.drawable.settings_subtitles, R.drawable.modern_ic_closed_caption);
        SETTINGS_ICONS.put(R.drawable.settings_search, R.drawable.modern_ic_search);
        SETTINGS_ICONS.put(R.drawable.settings_block, R.drawable.modern_ic_block);
        SETTINGS_ICONS.put(R.drawable.settings_dearrow, R.drawable.modern_ic_swap_vert);
        SETTINGS_ICONS.put(R.drawable.settings_backup, R.drawable.modern_ic_settings_backup_restore);
        SETTINGS_ICONS.put(R.drawable.settings_about, R.drawable.modern_ic_info);
    }

    private ModernIcons() {
    }

    /**
     * Get the icon for a section, or the push-pin icon for unknown sections.
     *
     * @param section the section id.
     * @param active  if true, return the filled variant; normal otherwise.
     * @return the drawable resource id.
     */
    public static int forSection(int section, boolean active) {
        // A missing key yields null from HashMap.get, which selects the push-pin fallback; e.g.
        // section 9 is not in the table, so forSection(9, true) gives modern_ic_push_pin_filled.
        int[] icons = SECTION_ICONS.get(section);
        if (icons == null) {
            return active ? R.drawable.modern_ic_push_pin_filled : R.drawable.modern_ic_push_pin;
        }
        return active ? icons[1] : icons[0];
    }

    /**
     * The icon for a settings entry, by its old-style drawable resource id, or
     * {@code 0} if unknown.
     */
    public static int forSettings(int settings) {
        // Unboxed only after the null check, since an unknown key returns null and unboxing null
        // would throw.
        Integer res = SETTINGS_ICONS.get(settings);
        return res != null ? res : 0;
    }

    /**
     * A later put with the same section replaces the earlier pair.
     */
    private static void put(int section, int normal, int active) {
        SECTION_ICONS.put(section, new int[]{normal, active});
    }
}
