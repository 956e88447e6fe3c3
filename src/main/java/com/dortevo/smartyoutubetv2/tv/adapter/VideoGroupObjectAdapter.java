/*
 * The cards of one grid or shelf. Groups are applied as the presenter sends them: appended (a card
 * already shown is not added twice), removed, removed with every card of the same author, or
 * synced (changed cards replace their old copies in place). Cards removed anywhere ("not
 * interested") can be dropped from the other adapters too.
 */
package com.dortevo.smartyoutubetv2.tv.adapter;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PresenterSelector;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class VideoGroupObjectAdapter extends ObjectAdapter {
    /** Cards the user removed, kept so other lists can drop them as well. */
    private static final Set<Video> sNotInterested = Collections.synchronizedSet(new HashSet<>());
    private final List<Video> mVideoItems = new ArrayList<>();
    private Runnable mOnEmptied;

    public VideoGroupObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    public VideoGroupObjectAdapter(VideoGroup group, PresenterSelector presenterSelector) {
        super(presenterSelector);
        add(group);
    }

    @Override
    public int size() {
        return mVideoItems.size();
    }

    @Override
    public Object get(int position) {
        return mVideoItems.get(position);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /** The cards, without any header or filter. */
    public List<Video> getAll() {
        return mVideoItems;
    }

    public void setOnEmptied(Runnable onEmptied) {
        mOnEmptied = onEmptied;
    }

    public void add(VideoGroup group) {
        if (group == null || group.getVideos() == null) {
            return;
        }

        int begin = mVideoItems.size();

        for (Video video : group.getVideos()) {
            if (!mVideoItems.contains(video)) {
                mVideoItems.add(video);
            }
        }

        if (mVideoItems.size() > begin) {
            onItemsAdded(begin, mVideoItems.size() - begin);
        }
    }

    public void remove(VideoGroup group) {
        if (group == null) {
            return;
        }

        sNotInterested.addAll(group.getVideos());
        removeIf(group.getVideos()::contains);
    }

    public void removeNotInterested() {
        removeIf(sNotInterested::contains);
    }

    public void removeAuthor(VideoGroup group) {
        if (group == null) {
            return;
        }

        Set<String> authors = new HashSet<>();
        for (Video video : group.getVideos()) {
            if (video.getAuthor() != null) {
                authors.add(video.getAuthor());
            }
        }

        removeIf(video -> authors.contains(video.getAuthor()));
    }

    public void sync(VideoGroup group) {
        if (group == null) {
            return;
        }

        for (Video video : group.getVideos()) {
            int index = mVideoItems.indexOf(video);
            if (index != -1) {
                mVideoItems.set(index, video);
                int position = indexOfAlt(video);
                if (position != -1) {
                    notifyItemRangeChanged(position, 1);
                }
            }
        }
    }

    public void clear() {
        mVideoItems.clear();
        notifyChanged();
    }

    /** The position of this card, or else of a card of the same video (or channel), -1 if none. */
    public int indexOfAlt(Video video) {
        if (video == null) {
            return -1;
        }

        List<Video> shown = getShown();
        int index = shown.indexOf(video);

        for (int i = 0; index == -1 && i < shown.size(); i++) {
            Video item = shown.get(i);
            if (video.videoId != null ? Objects.equals(video.videoId, item.videoId)
                    : video.channelId != null && item.videoId == null && Objects.equals(video.channelId, item.channelId)) {
                index = i;
            }
        }

        return index != -1 ? toPosition(index) : -1;
    }

    /** The cards shown (subclasses may filter them). */
    protected List<Video> getShown() {
        return mVideoItems;
    }

    /** Adapter position of a shown card's index (subclasses shift it for a header). */
    protected int toPosition(int index) {
        return index;
    }

    protected void onItemsAdded(int index, int count) {
        notifyItemRangeInserted(toPosition(index), count);
    }

    private void removeIf(java.util.function.Predicate<Video> filter) {
        boolean wasEmpty = mVideoItems.isEmpty();

        if (mVideoItems.removeIf(filter)) {
            notifyChanged();

            if (!wasEmpty && mVideoItems.isEmpty() && mOnEmptied != null) {
                mOnEmptied.run();
            }
        }
    }
}
