/*
 * Static lookup tables for the player bar: which side group an action id belongs to, whether it is
 * drawn as an icon or an avatar, its order within the left group, its outline and filled
 * drawables, and a drawable for each playback mode number. The maps are filled once in the static
 * initializer through the group and icon helpers and are only read afterwards, so every lookup is
 * a plain map get with a fallback for ids that were never registered. ModernControlBar reads the
 * group constants and startOrder when it partitions and sorts its children.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Grouping and icon mapping for player-bar actions in the modern player.
 */
public final class ModernActionStyle {
    /**
     * Group codes are stored as Integer tags on child views and compared by value, so these
     * numbers must stay distinct; GROUP_OTHER is also the fallback for anything unregistered.
     */
    public static final int GROUP_LEFT = 0;
    public static final int GROUP_SOCIAL = 1;
    public static final int GROUP_OTHER = 2;
    public static final int GROUP_TRANSPORT = 3;

    public static final int SHAPE_ICON = 0;
    public static final int SHAPE_AVATAR = 1;

    /**
     * Each value is a two-element array: index 0 is the outline drawable and index 1 is the filled
     * one, as written by icon().
     */
    private static final Map<Integer, int[]> ICONS = new HashMap<>();
    private static final Map<Integer, Integer> GROUPS = new HashMap<>();
    private static final Map<Integer, Integer> PLAYBACK_MODE_ICONS = new HashMap<>();

    static {
        // An id listed in more than one group call keeps the last group assigned, because group()
        // simply overwrites the map entry.
        group(GROUP_LEFT, R.id.action_channel, R.id.action_info, R.id.action_timestamps,
                R.id.action_video_links, R.id.action_subscribe, R.id.action_repeat, R.id.action_next_frame);

        group(GROUP_SOCIAL, R.id.action_thumbs_up, R.id.action_thumbs_down, R.id.action_chat,
                R.id.action_playlist_add, R.id.action_share, R.id.action_playback_queue);

        // action_channel and action_repeat get no entry here, so iconOf returns 0 for them.
        icon(R.id.action_info, R.drawable.modern_ic_info, R.drawable.modern_ic_info_filled);
        icon(R.id.action_subscribe, R.drawable.modern_ic_notifications, R.drawable.modern_ic_notifications_filled);
        icon(R.id.action_thumbs_up, R.drawable.modern_ic_thumb_up, R.drawable.modern_ic_thumb_up_filled);
        icon(R.id.action_thumbs_down, R.drawable.modern_ic_thumb_down, R.drawable.modern_ic_thumb_down_filled);
        icon(R.id.action_chat, R.drawable.modern_ic_chat, R.drawable.modern_ic_chat_filled);
        icon(R.id.action_playlist_add, R.drawable.modern_ic_playlist_add, R.drawable.modern_ic_playlist_add_check);
        icon(R.id.action_share, R.drawable.modern_ic_share, R.drawable.modern_ic_share_filled);
        icon(R.id.action_playback_queue, R.drawable.modern_ic_queue_music, R.drawable.modern_ic_queue_music_filled);
        icon(R.id.lb_control_closed_captioning, R.drawable.modern_ic_closed_caption, R.drawable.modern_ic_closed_caption_filled);
        icon(R.id.lb_control_high_quality, R.drawable.modern_ic_high_quality, R.drawable.modern_ic_high_quality_filled);
        icon(R.id.action_video_speed, R.drawable.modern_ic_speed, R.drawable.modern_ic_speed_filled);
        icon(R.id.action_pip, R.drawable.modern_ic_picture_in_picture, R.drawable.modern_ic_picture_in_picture_filled);
        icon(R.id.action_screen_dimming, R.drawable.modern_ic_dark_mode, R.drawable.modern_ic_dark_mode_filled);
        icon(R.id.action_search, R.drawable.modern_ic_search, R.drawable.modern_ic_search_filled);
        icon(R.id.action_seek_interval, R.drawable.modern_ic_timer, R.drawable.modern_ic_timer_filled);
        icon(R.id.action_video_zoom, R.drawable.modern_ic_aspect_ratio, R.drawable.modern_ic_aspect_ratio_filled);
        icon(R.id.action_rotate, R.drawable.modern_ic_screen_rotation, R.drawable.modern_ic_screen_rotation_filled);
        icon(R.id.action_flip, R.drawable.modern_ic_flip, R.drawable.modern_ic_flip_filled);
        icon(R.id.action_sound_off, R.drawable.modern_ic_volume_off, R.drawable.modern_ic_volume_off_filled);
        icon(R.id.action_afr, R.drawable.modern_ic_hd, R.drawable.modern_ic_hd_filled);
        icon(R.id.action_content_block, R.drawable.modern_ic_sponsor_block, R.drawable.modern_ic_sponsor_block_filled);
        icon(R.id.action_video_stats, R.drawable.modern_ic_bar_chart, R.drawable.modern_ic_bar_chart_filled);
        // These three actions register the same drawable for both states, so toggling active does
        // not change their icon.
        icon(R.id.action_next_frame, R.drawable.modern_ic_next_frame, R.drawable.modern_ic_next_frame);
        icon(R.id.action_timestamps, R.drawable.modern_ic_timestamps, R.drawable.modern_ic_timestamps);
        icon(R.id.action_video_links, R.drawable.modern_ic_video_links, R.drawable.modern_ic_video_links);

        // Keys are playback mode numbers passed to playbackModeIconOf; a mode not listed here
        // falls back to modern_ic_repeat.
        PLAYBACK_MODE_ICONS.put(PlayerData.PLAYBACK_MODE_CLOSE, R.drawable.modern_ic_repeat_off);
        PLAYBACK_MODE_ICONS.put(3, R.drawable.modern_ic_repeat_one);
        PLAYBACK_MODE_ICONS.put(PlayerData.PLAYBACK_MODE_ALL, R.drawable.modern_ic_repeat);
        PLAYBACK_MODE_ICONS.put(PlayerData.PLAYBACK_MODE_PAUSE, R.drawable.modern_ic_repeat_pause);
        PLAYBACK_MODE_ICONS.put(5, R.drawable.modern_ic_repeat_list);
        PLAYBACK_MODE_ICONS.put(4, R.drawable.modern_ic_shuffle);
        PLAYBACK_MODE_ICONS.put(6, R.drawable.modern_ic_replay);
    }

    private ModernActionStyle() {
    }

    /**
     * The transport flag wins over any registration, so even a grouped id returns GROUP_TRANSPORT
     * when it is true; otherwise ids absent from GROUPS, such as action_video_speed, fall into
     * GROUP_OTHER.
     */
    public static int groupOf(int actionId, boolean transportAction) {
        if (transportAction) {
            return GROUP_TRANSPORT;
        }
        Integer group = GROUPS.get(actionId);
        return group != null ? group : GROUP_OTHER;
    }

    /**
     * Only the channel action returns the avatar shape; every other id, registered or not, returns
     * SHAPE_ICON.
     */
    public static int shapeOf(int actionId) {
        if (actionId == R.id.action_channel) {
            return SHAPE_AVATAR;
        }
        return SHAPE_ICON;
    }

    /**
     * Ranks follow the GROUP_LEFT registration order, and any other id gets 7, so it sorts after
     * the known ones; because list sorting is stable, ties keep their existing child order.
     */
    public static int startOrder(int actionId) {
        if (actionId == R.id.action_channel) return 0;
        if (actionId == R.id.action_info) return 1;
        if (actionId == R.id.action_timestamps) return 2;
        if (actionId == R.id.action_video_links) return 3;
        if (actionId == R.id.action_subscribe) return 4;
        if (actionId == R.id.action_repeat) return 5;
        if (actionId == R.id.action_next_frame) return 6;
        return 7;
    }

    /**
     * Returns 0 when the id has no icon pair, so callers must treat 0 as "no drawable"; for
     * example, action_chat with active true yields modern_ic_chat_filled.
     */
    public static int iconOf(int actionId, boolean active) {
        int[] icons = ICONS.get(actionId);
        if (icons == null) {
            return 0;
        }
        return active ? icons[1] : icons[0];
    }

    public static int playbackModeIconOf(int mode) {
        Integer icon = PLAYBACK_MODE_ICONS.get(mode);
        return icon != null ? icon : R.drawable.modern_ic_repeat;
    }

    /**
     * Varargs helper that tags each id with the same group.
     */
    private static void group(int group, int... ids) {
        for (int id : ids) {
            GROUPS.put(id, group);
        }
    }

    /**
     * Stores the pair in outline, filled order; iconOf relies on that index layout.
     */
    private static void icon(int id, int outline, int filled) {
        ICONS.put(id, new int[]{outline, filled});
    }
}
