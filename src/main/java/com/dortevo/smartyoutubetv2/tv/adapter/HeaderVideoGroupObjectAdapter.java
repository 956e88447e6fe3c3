/*
 * A card list with an optional header row at position 0 (e.g. a filter field) and a text filter
 * over the card titles.
 */
package com.dortevo.smartyoutubetv2.tv.adapter;

import androidx.leanback.widget.PresenterSelector;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeaderVideoGroupObjectAdapter extends VideoGroupObjectAdapter {
    private Object mHeader;
    private String mFilter;

    public HeaderVideoGroupObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    public void setHeader(Object header) {
        mHeader = header;
    }

    public Object getHeader() {
        return mHeader;
    }

    /** Keeps only the cards whose title contains the text (empty or null = all). */
    public void filter(String text) {
        mFilter = text != null && !text.trim().isEmpty() ? text.trim().toLowerCase(Locale.ROOT) : null;
    }

    @Override
    public int size() {
        return getShown().size() + (mHeader != null ? 1 : 0);
    }

    @Override
    public Object get(int position) {
        if (mHeader != null) {
            if (position == 0) {
                return mHeader;
            }
            position--;
        }
        return getShown().get(position);
    }

    @Override
    protected int toPosition(int index) {
        return mHeader != null ? index + 1 : index;
    }

    @Override
    protected void onItemsAdded(int index, int count) {
        if (mFilter != null) {
            notifyChanged();
        } else {
            super.onItemsAdded(index, count);
        }
    }

    @Override
    protected List<Video> getShown() {
        if (mFilter == null) {
            return getAll();
        }
        List<Video> shown = new ArrayList<>();
        for (Video video : getAll()) {
            if (video.getTitle() != null && video.getTitle().toLowerCase(Locale.ROOT).contains(mFilter)) {
                shown.add(video);
            }
        }
        return shown;
    }
}
