/*
 * Keeps an ordered list of browse sections in which each id appears at most once. Adding a section
 * first removes any section with the same id, then inserts the new one at the given index, or
 * appends it when the index is out of range. Lookups are linear scans by id.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of browse sections, unique by id.
 */
public class RailModel {
    private final List<BrowseSection> mSections = new ArrayList<>();

    public void add(int position, BrowseSection section) {
        // Replace any section with the same id.
        remove(section.getId());
        if (position < 0 || position > mSections.size()) {
            mSections.add(section);
        } else {
            mSections.add(position, section);
        }
    }

    public void remove(int id) {
        int index = indexOf(id);
        if (index != -1) {
            mSections.remove(index);
        }
    }

    public void clear() {
        mSections.clear();
    }

    /**
     * Returns the first match, or -1 when no section has that id.
     */
    public int indexOf(int id) {
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.get(i).getId() == id) return i;
        }
        return -1;
    }

    public int size() {
        return mSections.size();
    }

    public BrowseSection get(int index) {
        return mSections.get(index);
    }
}
