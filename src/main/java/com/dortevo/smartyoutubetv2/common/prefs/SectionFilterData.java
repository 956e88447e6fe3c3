package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * A content filter of the sections, per account, saved under its own key: mode 0 off (the
 * default), 1 mark the videos, 2 hide them.
 */
public abstract class SectionFilterData extends DataSaverBase {
    public static final int MODE_OFF = 0;
    public static final int MODE_MARK = 1;
    public static final int MODE_HIDE = 2;
    private static final int MODE_INDEX = 0;

    protected SectionFilterData(Context context, String key) {
        super(context, key, true, true);
    }

    public int getMode() {
        return getInt(MODE_INDEX, getDefaultMode());
    }

    public void setMode(int mode) {
        setInt(MODE_INDEX, mode);
    }

    protected int getDefaultMode() {
        return MODE_OFF;
    }

    /**
     * The sections the filter applies to: all, unless a filter narrows them.
     */
    public boolean isFilteredSection(int sectionId) {
        return true;
    }

    /**
     * Whether the filter is on in this section.
     */
    public boolean isEnabled(int sectionId) {
        return getMode() != MODE_OFF && isFilteredSection(sectionId);
    }
}
