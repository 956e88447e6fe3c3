/*
 * Keeps one section-filter record per category, each saved under its own key. The arrays below are
 * parallel and indexed by mIndex, so position i in KEYS, HIDDEN_CONTENT and every resource array
 * belongs to the same category. The default mode and setMode both read the main settings'
 * hidden-content flag, which ties the two settings together. Content hidden there starts in mode
 * 2, and choosing any mode here clears that hidden flag.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.youtubeapi.service.internal.MediaServiceData;

import java.util.Arrays;

public final class CategoryFilterData extends SectionFilterData {
    public final static String MUSIC_KEY = "MusicCategoryData";
    public final static String GAMING_KEY = "GamingCategoryData";
    public final static String SPORTS_KEY = "SportsCategoryData";
    public final static String NEWS_KEY = "NewsCategoryData";
    public final static String TECH_KEY = "TechCategoryData";
    private final static String[] KEYS = {
            MUSIC_KEY,
            GAMING_KEY,
            SPORTS_KEY,
            NEWS_KEY,
            TECH_KEY
    };
    /**
     * Flags passed to the main hidden-content settings; their order must match KEYS.
     */
    private final static int[] HIDDEN_CONTENT = {
            32768,
            65536,
            131072,
            262144,
            524288
    };
    private final static int[] TITLES = {
            R.string.categories_music,
            R.string.categories_gaming,
            R.string.categories_sports,
            R.string.categories_news,
            R.string.categories_tech
    };
    private final static int[] DESCRIPTIONS = {
            R.string.categories_music_desc,
            R.string.categories_gaming_desc,
            R.string.categories_sports_desc,
            R.string.categories_news_desc,
            R.string.categories_tech_desc
    };
    private final static int[] MARK_DESCRIPTIONS = {
            R.string.categories_music_mark_desc,
            R.string.categories_gaming_mark_desc,
            R.string.categories_sports_mark_desc,
            R.string.categories_news_mark_desc,
            R.string.categories_tech_mark_desc
    };
    /**
     * Same as TITLES except for news and tech, which use separate label strings.
     */
    private final static int[] LABELS = {
            R.string.categories_music,
            R.string.categories_gaming,
            R.string.categories_sports,
            R.string.news_label,
            R.string.tech_label
    };
    /**
     * The kinds the service gives the home rows of each category.
     */
    private final static int[] ROW_KINDS = {
            10,
            11,
            12,
            13,
            14
    };
    /**
     * Lazily filled cache with one slot per key, so each category's record is built once and then
     * shared.
     */
    private final static CategoryFilterData[] sInstances = new CategoryFilterData[KEYS.length];
    private final Context mContext;
    private final int mIndex;

    private CategoryFilterData(Context context, int index) {
        super(context, KEYS[index]);
        mContext = context.getApplicationContext();
        mIndex = index;
    }

    /**
     * Returns a new array on every call, but its elements are the cached instances, so changing
     * the returned array leaves the cache alone. Example: the first call builds all five records,
     * and a later call only copies the same five references.
     */
    public static CategoryFilterData[] all(Context context) {
        CategoryFilterData[] instances = new CategoryFilterData[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            if (sInstances[i] == null) {
                sInstances[i] = new CategoryFilterData(context, i);
            }

            instances[i] = sInstances[i];
        }

        return instances;
    }

    @Override
    protected int getDefaultMode() {
        // Content hidden in the main settings defaults to mode 2, otherwise to mode 0
        return MediaServiceData.instance().isContentHiddenInSettings(HIDDEN_CONTENT[mIndex]) ? MODE_HIDE : MODE_OFF;
    }

    @Override
    public void setMode(int mode) {
        // Saves the mode first, so it is stored before the hidden flag in the main settings is
        // cleared.
        super.setMode(mode);

        // Unhide the content in the main settings once a mode is chosen here
        if (MediaServiceData.instance().isContentHiddenInSettings(HIDDEN_CONTENT[mIndex])) {
            HideContentData.instance(mContext).setContentHidden(HIDDEN_CONTENT[mIndex], false);
        }
    }

    @Override
    public boolean isFilteredSection(int sectionId) {
        // Only section 0 is filtered by this category data.
        return sectionId == BrowseSection.ID_HOME;
    }

    public int getTitleResId() {
        return TITLES[mIndex];
    }

    public int getDescResId() {
        return DESCRIPTIONS[mIndex];
    }

    public int getMarkDescResId() {
        return MARK_DESCRIPTIONS[mIndex];
    }

    public int getLabelResId() {
        return LABELS[mIndex];
    }

    public int getRowKind() {
        return ROW_KINDS[mIndex];
    }

    static void resetInstancesForTesting() {
        Arrays.fill(sInstances, null);
    }
}
