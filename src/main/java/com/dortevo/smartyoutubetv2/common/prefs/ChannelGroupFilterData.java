/*
 * Keeps, in a single int, one bit per supported section id, marking where channel groups are
 * hidden, plus a separate hide-watched flag. isSupportedArea guards both reading and writing, so
 * bits for other ids are never set or reported.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class ChannelGroupFilterData extends DataSaverBase {
    public static final int AREA_HOME_SUBSCRIPTIONS_ROW = 30;
    private static final int AREAS_INDEX = 0;
    private static final int DEFAULT_AREAS = 0;
    private static final int HIDE_WATCHED_INDEX = 1;
    private static ChannelGroupFilterData sInstance;

    private ChannelGroupFilterData(Context context) {
        super(context, true, true);
    }

    public static ChannelGroupFilterData instance(Context context) {
        if (sInstance == null) {
            sInstance = new ChannelGroupFilterData(context);
        }

        return sInstance;
    }

    /**
     * Only these ids get bits; all are below 32, so 1 << id stays within an int.
     */
    public static boolean isSupportedArea(int section) {
        return section == 0 ||
                section == 13 ||
                section == 15 ||
                section == 17 ||
                section == 19 ||
                section == AREA_HOME_SUBSCRIPTIONS_ROW ||
                section == 4 ||
                section == 5 ||
                section == 6 ||
                section == 7;
    }

    public boolean isHidden(int area) {
        // Example: for id 13 the mask is 1 << 13 = 8192, and the area counts as hidden when that
        // bit is set.
        return isSupportedArea(area) && (getAreas() & (1 << area)) != 0;
    }

    public void setHidden(int area, boolean enable) {
        if (!isSupportedArea(area)) {
            return;
        }

        int areas = getAreas();
        int areaMask = 1 << area;
        // Enabling ORs the bit in and disabling ANDs with its inverse, leaving every other bit
        // unchanged.
        areas = enable ? areas | areaMask : areas & ~areaMask;

        setInt(AREAS_INDEX, areas);
    }

    private int getAreas() {
        int areas = getInt(AREAS_INDEX, DEFAULT_AREAS);

        // A stored value with every bit set is read back as no hidden areas.
        if (areas == 0xffffffff) {
            areas = DEFAULT_AREAS;
        }

        return areas;
    }

    public boolean isWatchedHidden() {
        return getBoolean(HIDE_WATCHED_INDEX);
    }

    public void setWatchedHidden(boolean enable) {
        setBoolean(HIDE_WATCHED_INDEX, enable);
    }

    static void resetInstanceForTesting() {
        sInstance = null;
    }
}
