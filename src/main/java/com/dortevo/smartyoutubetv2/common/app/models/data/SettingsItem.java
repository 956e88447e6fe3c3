/*
 * One settings entry (a card or a row): title, icon, what a click does, a description for the
 * preview and the related entries that a long press offers.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import java.util.ArrayList;
import java.util.List;

public class SettingsItem {
    public final String title;
    /** May be null: such an item ignores clicks. */
    public final Runnable onClick;
    public final int imageResId;
    private final CharSequence mDescription;
    private final List<SettingsItem> mLinks = new ArrayList<>();

    public SettingsItem(String title, Runnable onClick, int imageResId) {
        this(title, null, onClick, imageResId);
    }

    public SettingsItem(String title, CharSequence description, Runnable onClick, int imageResId) {
        this.title = title;
        this.onClick = onClick;
        this.imageResId = imageResId;
        mDescription = description;
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    /** Never null. */
    public List<SettingsItem> getLinks() {
        return mLinks;
    }

    public SettingsItem addLink(SettingsItem link) {
        mLinks.add(link);
        return this;
    }
}
