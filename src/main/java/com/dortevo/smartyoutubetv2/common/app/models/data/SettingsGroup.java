/*
 * The items of the settings section.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import java.util.List;

public class SettingsGroup {
    private final List<SettingsItem> mItems;
    private final BrowseSection mCategory;

    public SettingsGroup(List<SettingsItem> items, BrowseSection category) {
        mItems = items;
        mCategory = category;
    }

    public List<SettingsItem> getItems() {
        return mItems;
    }

    public BrowseSection getCategory() {
        return mCategory;
    }
}
