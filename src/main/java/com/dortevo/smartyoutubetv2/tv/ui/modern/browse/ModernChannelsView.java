/*
 * Places a one-column channel list beside the uploads grid inherited from ModernSideListView, and
 * routes VideoGroup updates by position: 0 feeds channels, 1 feeds the grid. Moving focus over a
 * channel records it, and after a 300 ms debounce the presenter is asked for its uploads; clicks
 * cancel that pending load and call the presenter directly. mShownChannel tracks the channel the
 * grid belongs to and drives the rows' activated state. Requested positions or items wait in the
 * mPending fields until enough channels have arrived. An optional filter header row at index 0
 * shifts channel indices by one.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.interfaces.VideoGroupPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.adapter.HeaderVideoGroupObjectAdapter;

/**
 * Subscriptions column: a channel list beside the uploads grid.
 */
public class ModernChannelsView extends ModernSideListView {
    private static final int COLUMN_CHANNELS = 0;
    private static final int COLUMN_UPLOADS = 1;
    /**
     * Debounce so that scrolling quickly through channels loads only the one where focus stops.
     */
    private static final long SELECT_DELAY_MS = 300;

    private final ChannelsAdapter mChannels;
    private final VerticalGridView mList;
    private final VideoGroupPresenter mPresenter;
    /**
     * A plain Object, so the Object.class presenter renders it as the search-icon row; channelAt
     * treats it as a non-channel.
     */
    private final Object mFilterHeader = new Object();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The channel under focus, which may not be loaded yet.
     */
    private Video mSelectedChannel;
    /**
     * The channel whose uploads are shown or loading; null means none is marked.
     */
    private Video mShownChannel;
    /**
     * -1 means no position is pending; a pending item replaces it.
     */
    private int mPendingPosition = -1;
    private Video mPendingItem;
    private String mFilter;

    public ModernChannelsView(Context context, String query, VideoGroupPresenter presenter, PresenterSelector mediaItemPresenterSelector) {
        super(context, query, presenter, mediaItemPresenterSelector);
        mPresenter = presenter;

        ClassPresenterSelector selector = new ClassPresenterSelector()
                .addClassPresenter(Video.class, new ModernChannelItemPresenter())
                // Filter row: search icon + the typed filter (or the hint).
                .addClassPresenter(Object.class,
                        new ModernChannelItemPresenter.IconItemPresenter(R.drawable.modern_ic_search));
        mChannels = new ChannelsAdapter(selector);
        mList = new VerticalGridView(context);
        mList.setNumColumns(1);
        mList.setVerticalScrollBarEnabled(false);
        // Stop window scrolling at both ends of the list.
        mList.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        mList.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ALIGNED);

        ItemBridgeAdapter bridge = new ItemBridgeAdapter(mChannels);
        bridge.setAdapterListener(new ItemBridgeAdapter.AdapterListener() {
            @Override
            public void onBind(ItemBridgeAdapter.ViewHolder vh) {
                // Header row: the label shows the current filter, or the search hint when the
                // filter is empty.
                if (!(vh.getItem() instanceof Video)) {
                    // Filter row: open the input dialog.
                    vh.itemView.setOnClickListener(v -> showFilterDialog());
                    TextView name = vh.itemView.findViewById(R.id.modern_subs_name);
                    name.setText(TextUtils.isEmpty(mFilter)
                            ? getContext().getString(R.string.lb_search_bar_hint) : mFilter);
                    return;
                }
                Video channel = (Video) vh.getItem();
                // Re-evaluated on every bind, so recycled rows show the correct activated state.
                vh.itemView.setActivated(isSame(channel, mShownChannel));
                vh.itemView.setOnClickListener(v -> onChannelClicked(channel));
                vh.itemView.setOnLongClickListener(v -> {
                    mPresenter.onVideoItemLongClicked(channel);
                    return true;
                });
            }
        });
        mList.setAdapter(bridge);
        mList.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child,
                                                  int position, int subposition) {
                onChannelSelected(position);
            }
        });

        setColumn(mList);
    }

    @Override
    public void update(VideoGroup group) {
        // Uploads groups pass through unchanged; positions other than 0 and 1 are ignored.
        if (group.getPosition() == COLUMN_UPLOADS) {
            mGrid.update(group);
            return;
        }
        if (group.getPosition() != COLUMN_CHANNELS) {
            return;
        }

        // ACTION_REPLACE clears channels, grid and the shown mark, then falls through to append;
        // ACTION_REMOVE removes; ACTION_SYNC syncs; any other action appends.
        int action = group.getAction();
        if (action == VideoGroup.ACTION_REPLACE) {
            mChannels.clear();
            mGrid.clear();
            mShownChannel = null;
        } else if (action == VideoGroup.ACTION_REMOVE) {
            mChannels.remove(group);
            return;
        } else if (action == VideoGroup.ACTION_SYNC) {
            mChannels.sync(group);
            return;
        }
        if (group.isEmpty()) {
            return;
        }

        // Checked before adding, so only the first batch adds the header, shows the column and
        // triggers the first load.
        boolean wasEmpty = isEmpty();
        mChannels.add(group);
        // The filter header is added once channels arrive and the filter is enabled.
        if (wasEmpty && mChannels.getHeader() == null
                && MainUIData.instance(getContext()).isChannelsFilterEnabled()) {
            mChannels.showHeader(mFilterHeader);
        }
        restorePosition();

        if (wasEmpty) {
            showColumn();
            // Example: with the header present and selection at 0, max(0, 1) = 1 picks the first
            // channel instead of the header.
            mSelectedChannel = channelAt(Math.max(mList.getSelectedPosition(), firstChannelIndex()));
            // Keep the selection off the filter row.
            if (mList.getSelectedPosition() < firstChannelIndex()) {
                mList.setSelectedPosition(firstChannelIndex());
            }
            // Posted without the debounce, so the first channel's uploads load right after this
            // update returns.
            mHandler.post(mLoadSelected);
        }
    }

    @Override
    public void clear() {
        mHandler.removeCallbacks(mLoadSelected);
        mChannels.clear();
        mShownChannel = null;
        super.clear();
    }

    @Override
    public boolean isEmpty() {
        // The filter header alone (no channels loaded yet) counts as empty.
        return mChannels.getAll().isEmpty();
    }

    @Override
    public int getPosition() {
        return mList.getSelectedPosition();
    }

    @Override
    public void setPosition(int position) {
        // Only one request stays pending: setting a position drops any pending item, and
        // restorePosition applies it now or on a later update.
        mPendingPosition = position;
        mPendingItem = null;
        restorePosition();
    }

    @Override
    public void selectItem(Video item) {
        mPendingItem = item;
        mPendingPosition = -1;
        restorePosition();
    }

    @Override
    public boolean focusContent() {
        return !isEmpty() ? mList.requestFocus() : mGrid.focusContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mLoadSelected);
    }

    private void restorePosition() {
        // An item not found yet stays pending and is tried again after each later batch.
        if (mPendingItem != null) {
            int position = mChannels.indexOfAlt(mPendingItem);
            if (position != -1) {
                mList.setSelectedPosition(position);
                mPendingItem = null;
            }
        } else {
            // The position counts the header row, if present.
            if (mPendingPosition >= 0 && mPendingPosition < mChannels.size()) {
                mList.setSelectedPosition(mPendingPosition);
                mPendingPosition = -1;
            }
        }
    }

    private void onChannelSelected(int position) {
        // Selection changes made while the list lacks focus, such as setSelectedPosition calls
        // from update or restorePosition, trigger no load.
        if (position < 0 || position >= mChannels.size() || !mList.hasFocus()) {
            return;
        }
        Video channel = channelAt(position);
        if (channel == null) { // the filter row; keep the shown channel
            return;
        }
        mSelectedChannel = channel;
        // Removing before re-posting restarts the 300 ms wait on every move.
        mHandler.removeCallbacks(mLoadSelected);
        mHandler.postDelayed(mLoadSelected, SELECT_DELAY_MS);

        // Load more channels near the end of the list, unless a filter is active.
        if (position > mChannels.size() - 10 && TextUtils.isEmpty(mFilter)) {
            mPresenter.onScrollEnd(channelAt(mChannels.size() - 1));
        }
    }

    private void onChannelClicked(Video channel) {
        // Cancel the pending select-load so it doesn't race the click's load.
        mHandler.removeCallbacks(mLoadSelected);
        // Only in manual mode; in auto-load mode only loadSelected sets the shown mark.
        if (!isAutoLoad()) {
            setShownChannel(channel); // mark it shown while the click loads
        }
        mPresenter.onVideoItemClicked(channel);
    }

    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending post.
     */
    private final Runnable mLoadSelected = this::loadSelected;

    private void loadSelected() {
        // Skipped when the focused channel is already shown, so returning focus to it does not
        // reload.
        if (mSelectedChannel != null && !isSame(mSelectedChannel, mShownChannel)) {
            // Manual-load mode marks on click, never on focus walking.
            if (isAutoLoad()) {
                setShownChannel(mSelectedChannel);
            }
            mPresenter.onVideoItemSelected(mSelectedChannel);
        }
    }

    /** Reload targets whichever channel is currently shown. */
    @Override
    public void reloadShown() {
        if (mShownChannel == null) {
            return;
        }
        // Repeats the same presenter call that loaded the channel in the current mode.
        if (isAutoLoad()) {
            mPresenter.onVideoItemSelected(mShownChannel);
        } else {
            mPresenter.onVideoItemClicked(mShownChannel);
        }
    }

    /** Whether focusing a channel loads its uploads. */
    private boolean isAutoLoad() {
        return MainUIData.instance(getContext()).isUploadsAutoLoadEnabled();
    }

    @Override
    protected boolean focusColumn() {
        // Fails when no channels are loaded, so the caller can move focus elsewhere.
        return !isEmpty() && mList.requestFocus();
    }

    private Video channelAt(int position) {
        // Returns null both for out-of-range positions and for the header row.
        Object item = position >= 0 && position < mChannels.size() ? mChannels.get(position) : null;
        return item instanceof Video ? (Video) item : null;
    }

    private int firstChannelIndex() {
        return mChannels.getHeader() != null ? 1 : 0;
    }

    private void showFilterDialog() {
        SimpleEditDialog.show(getContext(), getContext().getString(R.string.lb_search_bar_hint),
                mFilter, value -> {
                    // The filter is stored before refresh, so the rebound header row shows the new
                    // text; a non-empty filter also stops onChannelSelected from requesting more
                    // channels.
                    mFilter = value;
                    mChannels.filter(value);
                    mChannels.refresh();
                    return true;
                });
    }

    /** Channel adapter with an optional filter header row. */
    private static final class ChannelsAdapter extends HeaderVideoGroupObjectAdapter {
        ChannelsAdapter(PresenterSelector selector) {
            super(selector);
        }

        /**
         * notifyChanged rebinds every row so the header appears at index 0.
         */
        void showHeader(Object header) {
            setHeader(header);
            notifyChanged();
        }

        void refresh() {
            notifyChanged();
        }
    }

    /** Moves the activated state to the shown channel's row. */
    private void setShownChannel(Video channel) {
        mShownChannel = channel;
        // Only attached rows are updated here; rows bound later pick up the state in onBind
        // through isSame.
        for (int i = 0; i < mList.getChildCount(); i++) {
            View child = mList.getChildAt(i);
            RecyclerView.ViewHolder holder = mList.getChildViewHolder(child);
            if (holder instanceof ItemBridgeAdapter.ViewHolder
                    && ((ItemBridgeAdapter.ViewHolder) holder).getItem() instanceof Video) {
                Video item = (Video) ((ItemBridgeAdapter.ViewHolder) holder).getItem();
                child.setActivated(isSame(item, channel));
            }
        }
    }

    private static boolean isSame(Video v1, Video v2) {
        // Null never matches, so a null shown channel leaves every row unactivated.
        return v1 != null && v2 != null && v1.equals(v2);
    }
}
