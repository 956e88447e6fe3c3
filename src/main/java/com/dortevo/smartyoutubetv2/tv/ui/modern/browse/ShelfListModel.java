/*
 * Turns a stream of VideoGroup updates into an ordered list of shelves, each backed by its own
 * adapter, and reports insertions, removals and clears to a Listener. apply branches on the
 * group's action code. Code 1 drops the old shelf, or every shelf, and then goes on to the add
 * path. Codes 2, 3 and 4 only change existing adapters. Any other code adds. An added group either
 * merges into a related adapter found by GridFragmentHelper or becomes a new shelf. mShelves and
 * mAdapters are kept in step, and removeById removes from both.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import androidx.leanback.widget.PresenterSelector;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.tv.adapter.VideoGroupObjectAdapter;
import com.dortevo.smartyoutubetv2.tv.ui.browse.video.GridFragmentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Model of a vertical stack of horizontal shelves, one per VideoGroup.
 */
public class ShelfListModel {
    /** Shelves whose first thumbs are all vertical are Shorts even if the source flag is unset. */
    private static final Pattern VERTICAL_THUMB = Pattern.compile("/(oar\\d*|oardefault|sardefault)\\.");
    private final List<Shelf> mShelves = new ArrayList<>();
    /**
     * Keyed by group id. Each value is the adapter of exactly one shelf in mShelves.
     */
    private final Map<Integer, VideoGroupObjectAdapter> mAdapters = new HashMap<>();
    private final PresenterSelector mCardPresenter;
    /**
     * Called synchronously after mShelves changes, with the affected position in that list.
     */
    private final Listener mListener;

    public interface Listener {
        void onShelvesCleared();
        void onShelfInserted(int position);
        void onShelfRemoved(int position);
    }

    public static class Shelf {
        private final String mTitle;
        private final boolean mIsShorts;
        private final VideoGroupObjectAdapter mAdapter;

        private Shelf(String title, boolean isShorts, VideoGroupObjectAdapter adapter) {
            mTitle = title;
            mIsShorts = isShorts;
            mAdapter = adapter;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isShorts() {
            return mIsShorts;
        }

        public VideoGroupObjectAdapter getAdapter() {
            return mAdapter;
        }
    }

    public ShelfListModel(PresenterSelector cardPresenter, Listener listener) {
        mCardPresenter = cardPresenter;
        mListener = listener;
    }

    public void apply(VideoGroup group) {
        int action = group.getAction();
        // ACTION_REPLACE does not return, so the group is then added as usual.
        if (action == VideoGroup.ACTION_REPLACE) {
            // Drop the old shelf (or all of them), then add the group below.
            if (group.getPosition() == -1) {
                clear();
            } else {
                removeById(group.getId());
            }
        } else if (action == VideoGroup.ACTION_REMOVE) {
            // The group's own shelf removes it, and the shelf goes if that leaves it empty.
            VideoGroupObjectAdapter adapter = mAdapters.get(group.getId());
            if (adapter != null) {
                adapter.remove(group);
                if (adapter.isEmpty()) {
                    removeById(group.getId());
                }
            }
            // Iterates over a copy because removeById changes mAdapters inside the loop. Shelves
            // that are already empty are skipped.
            for (Map.Entry<Integer, VideoGroupObjectAdapter> entry :
                    new ArrayList<>(mAdapters.entrySet())) {
                VideoGroupObjectAdapter other = entry.getValue();
                if (!other.isEmpty()) {
                    other.removeNotInterested();
                    if (other.isEmpty()) {
                        removeById(entry.getKey());
                    }
                }
            }
            // ACTION_REMOVE, ACTION_REMOVE_AUTHOR and ACTION_SYNC never add a shelf, even when no
            // adapter matches the id.
            return;
        } else if (action == VideoGroup.ACTION_REMOVE_AUTHOR) {
            VideoGroupObjectAdapter adapter = mAdapters.get(group.getId());
            if (adapter != null) {
                adapter.removeAuthor(group);
            }
            return;
        } else if (action == VideoGroup.ACTION_SYNC) {
            VideoGroupObjectAdapter adapter = mAdapters.get(group.getId());
            if (adapter != null) {
                adapter.sync(group);
            }
            return;
        }
        // An empty group adds nothing, although ACTION_REPLACE has already removed the old shelf by
        // this point.
        if (group.isEmpty()) {
            return;
        }
        // A group with a related adapter is merged into it and creates no new shelf. The lambda
        // deliberately ignores the helper's callback.
        VideoGroupObjectAdapter adapter =
                GridFragmentHelper.findRelatedAdapter(mAdapters, group, unused -> {});
        if (adapter != null) {
            adapter.add(group);
            return;
        }
        VideoGroupObjectAdapter newAdapter = new VideoGroupObjectAdapter(group, mCardPresenter);
        final int id = group.getId();
        mAdapters.put(id, newAdapter);
        newAdapter.setOnEmptied(() -> {
            // The identity check stops an old adapter, later replaced under the same id, from
            // removing the newer shelf.
            if (mAdapters.get(id) == newAdapter) {
                removeById(id);
            }
        });
        Shelf shelf = new Shelf(group.getTitle(), isShorts(group), newAdapter);
        int position = group.getPosition();
        // -1 or a position past the end appends. For example, with 3 shelves, position 7 becomes
        // 3.
        if (position == -1 || position > mShelves.size()) {
            position = mShelves.size();
        }
        mShelves.add(position, shelf);
        mListener.onShelfInserted(position);
    }

    static boolean isShorts(VideoGroup group) {
        if (group.isShorts()) {
            return true;
        }
        List<Video> videos = group.getVideos();
        if (videos == null || videos.isEmpty()) {
            return false;
        }
        // Checks at most the first 8 videos, and every one must have a matching thumbnail. Five
        // matching videos give true, and one null thumbnail gives false.
        for (int i = 0; i < Math.min(8, videos.size()); i++) {
            String thumb = videos.get(i).cardImageUrl;
            if (thumb == null || !VERTICAL_THUMB.matcher(thumb).find()) {
                return false;
            }
        }
        return true;
    }

    public void clear() {
        mShelves.clear();
        mAdapters.clear();
        // The listener gets one clear notice, not one removal notice per shelf.
        mListener.onShelvesCleared();
    }

    public int size() {
        return mShelves.size();
    }

    public Shelf get(int position) {
        return mShelves.get(position);
    }

    public boolean isEmpty() {
        return mShelves.isEmpty();
    }

    public boolean isNearEnd(int shelf, int column) {
        // Returns false for shelf indexes out of range. With an adapter of size 10, it is true for
        // columns 7 and above (column > 6).
        return shelf >= 0 && shelf < mShelves.size()
                && column > mShelves.get(shelf).getAdapter().size() - 4;
    }

    private void removeById(int id) {
        // Shelves store no id, so the map supplies the adapter and the shelf is then found by
        // adapter identity. An unknown id does nothing.
        VideoGroupObjectAdapter adapter = mAdapters.remove(id);
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < mShelves.size(); i++) {
            if (mShelves.get(i).getAdapter() == adapter) {
                mShelves.remove(i);
                mListener.onShelfRemoved(i);
                return;
            }
        }
    }
}
