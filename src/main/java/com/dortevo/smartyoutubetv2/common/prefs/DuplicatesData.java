/*
 * Records, as bits of a single int, which supported sections have this duplicates option turned
 * on. Ids outside isSupportedSection are ignored on both read and write.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class DuplicatesData extends DataSaverBase {
    private static final int SECTIONS_INDEX = 0;
    private static final int DEFAULT_SECTIONS = 0;
    private static DuplicatesData sInstance;

    private DuplicatesData(Context context) {
        super(context, true, true);
    }

    public static DuplicatesData instance(Context context) {
        if (sInstance == null) {
            sInstance = new DuplicatesData(context);
        }

        return sInstance;
    }

    /**
     * Every allowed id is below 32, so 1 << section is a valid int bit.
     */
    public static boolean isSupportedSection(int section) {
        return section == 0 ||
                section == 13 ||
                section == 17 ||
                section == 19 ||
                section == 5 ||
                section == 6 ||
                section == 7;
    }

    public boolean isSectionEnabled(int section) {
        // Unsupported ids always report false, whatever bits are stored.
        return isSupportedSection(section) && (getInt(SECTIONS_INDEX, DEFAULT_SECTIONS) & (1 << section)) != 0;
    }

    public void setSectionEnabled(int section, boolean enable) {
        if (!isSupportedSection(section)) {
            return;
        }

        int sections = getInt(SECTIONS_INDEX, DEFAULT_SECTIONS);
        int sectionMask = 1 << section;
        // Example: enabling section 5 on a stored 0 gives 32, and disabling it later gives 0 again
        // while other bits stay as they were.
        sections = enable ? sections | sectionMask : sections & ~sectionMask;

        setInt(SECTIONS_INDEX, sections);
    }

    static void resetInstanceForTesting() {
        sInstance = null;
    }
}
