/*
 * Shows a vertical list of shelves, each a horizontal carousel of video cards, with the shelf data
 * held in a ShelfListModel that reports inserts, removals and clears back to this view so the
 * outer adapter can be notified. When the outer grid's selection moves, the focused-shelf index
 * changes and only the old and new shelf holders are repainted: title color, row height and card
 * sizes. All inner carousels share one recycled view pool. Tile selections go to the presenter,
 * together with scroll-end or near-end signals worked out by a single RowContinuation. A position
 * requested before enough shelves exist is held as pending and applied by a later update.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.interfaces.VideoGroupPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.adapter.VideoGroupObjectAdapter;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernStyle;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernText;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTiles;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernVideoCard;
import com.dortevo.smartyoutubetv2.tv.util.RowContinuation;

/**
 * Horizontal shelf rows section. Shelf data lives in {@link ShelfListModel}; this view
 * presents the shelves with {@link ModernVideoCard}-based tiles.
 */
public class ModernRowsView extends FrameLayout implements ModernSection, ShelfListModel.Listener {
    /** Left edge of the shelf content. */
    private int mContentLeft;

    /**
     * Outer grid whose children are ShelfViewHolder rows, one per model shelf.
     */
    private final VerticalGridView mShelvesView;
    private final ShelvesAdapter mAdapter = new ShelvesAdapter();
    private final ShelfListModel mModel;
    /**
     * Set on every inner carousel in the ShelfViewHolder constructor, so cards that scroll off one
     * shelf can be reused by any other.
     */
    private final RecyclerView.RecycledViewPool mCardPool = new RecyclerView.RecycledViewPool();
    /**
     * One instance serves all shelves; onItemSelected maps its result 2 to onScrollEnd and 1 to
     * onScrollNearEnd.
     */
    private final RowContinuation mContinuation = new RowContinuation();
    private final VideoGroupPresenter mPresenter;
    private final int mTileGap;
    private final int mFocusedWidth;
    private final int mFocusedThumbHeight;
    private final int mWidth;
    private final int mThumbHeight;
    private final int mTextArea;
    private final int mTileTopMargin;
    private final int mRingRoom;
    private final int mChannelSize;
    private final int mShortsWidth;
    private final int mShortsHeight;
    private final int mHeaderFocusedColor;
    private final int mHeaderColor;
    /**
     * Read once in the constructor; it fixes paddings, title casing, text area and scroll strategy
     * for the life of this view.
     */
    private final boolean mHybrid;
    /**
     * A change only reaches cards when applyFocusedState or a bridge-adapter onBind next runs.
     */
    private boolean mEnlargeFocusedShelf;
    /**
     * Starts at 0 so shelf 0 binds in the focused state before any selection event arrives.
     */
    private int mFocusedShelf = 0;
    /**
     * -1 means nothing is pending; otherwise this is a setPosition target at or past the current
     * shelf count, retried on each update.
     */
    private int mPendingPosition = -1;

    public ModernRowsView(Context context, VideoGroupPresenter presenter, PresenterSelector selectorPrototype) {
        super(context);

        mHybrid = ModernStyle.isHybrid();
        mEnlargeFocusedShelf = !mHybrid; // Non-hybrid: focused shelf uses larger tiles
        mPresenter = presenter;
        // Passing this view as listener routes model changes into onShelfInserted, onShelfRemoved
        // and onShelvesCleared below.
        mModel = new ShelfListModel(selectorPrototype, this);

        // The section clips, while the grid below does not, so enlarged cards can spill past their
        // own shelf but not outside this section.
        setClipChildren(true);

        Resources res = getResources();
        mContentLeft = res.getDimensionPixelSize(R.dimen.modern_content_left); // margin start for shelves
        mTileGap = res.getDimensionPixelSize(R.dimen.modern_tile_gap);
        mFocusedWidth = ModernTiles.size(context, R.dimen.modern_tile_width_focused_row);
        mFocusedThumbHeight = ModernTiles.size(context, R.dimen.modern_tile_thumb_height_focused_row);
        mWidth = ModernTiles.size(context, R.dimen.modern_tile_width_row);
        mThumbHeight = ModernTiles.size(context, R.dimen.modern_tile_thumb_height_row);
        mTextArea = res.getDimensionPixelSize(mHybrid ? R.dimen.modern_tile_text_area_hybrid : R.dimen.modern_tile_text_area);
        mTileTopMargin = res.getDimensionPixelSize(R.dimen.modern_tile_top_margin);
        // Hybrid: reserve room for the focus ring; none otherwise.
        mRingRoom = mHybrid
                ? (int) Math.ceil(res.getDimension(R.dimen.modern_focus_ring_inset))
                : 0;
        mChannelSize = ModernTiles.size(context, R.dimen.modern_channel_tile_size);
        mShortsWidth = ModernTiles.shortsWidth(context);
        mShortsHeight = ModernTiles.shortsHeight(context);
        mHeaderFocusedColor = ContextCompat.getColor(context, R.color.modern_text_primary);
        mHeaderColor = ContextCompat.getColor(context, R.color.modern_text_header_unfocused);

        // Cards are shared across shelves through one pool.
        mCardPool.setMaxRecycledViews(0, 30);

        mShelvesView = new VerticalGridView(context);
        mShelvesView.setClipChildren(false);
        mShelvesView.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.modern_shelf_spacing));
        // Align the selected shelf to the top edge.
        mShelvesView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
        mShelvesView.setWindowAlignmentOffset(0);
        // With the percent disabled only the 0 px offset counts, and the item offset of 0 at 0
        // percent aligns the shelf's own top.
        mShelvesView.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        mShelvesView.setItemAlignmentOffset(0);
        mShelvesView.setItemAlignmentOffsetPercent(0f);
        mShelvesView.setAdapter(mAdapter);
        mShelvesView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child,
                    int position, int subPosition) {
                // This is the only place the focused shelf changes apart from clear.
                setFocusedShelf(position);
            }
        });
        addView(mShelvesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the left edge used for shelves created afterwards. */
    public void setContentLeft(int value) {
        // Read only in the ShelfViewHolder constructor, so holders that are recycled keep their
        // old margin.
        mContentLeft = value;
    }

    /** Whether the focused shelf uses larger tiles. */
    public void setEnlargeFocusedShelf(boolean value) {
        // Shelves already on screen keep their current card sizes until the next focus change or
        // card bind.
        mEnlargeFocusedShelf = value;
    }

    @Override
    public void update(VideoGroup videoGroup) {
        // The model updates its shelves and calls back into this view, which notifies the adapter
        // before the pending check below.
        mModel.apply(videoGroup);

        // Apply a position requested before enough shelves were loaded.
        if (mPendingPosition != -1 && mPendingPosition < mModel.size()) {
            // For example, pending 5 with 3 shelves waits; once an update brings the count to 6,
            // setPosition selects shelf 5 and resets the pending value to -1.
            setPosition(mPendingPosition);
        }
    }

    @Override
    public void clear() {
        mModel.clear();
        // mPendingPosition is left as it was.
        mFocusedShelf = 0;
    }

    @Override
    public boolean isEmpty() {
        return mModel.isEmpty();
    }

    @Override
    public int getPosition() {
        // Returns the grid's actual selection, so a pending position that has not been applied is
        // not reported.
        return mShelvesView.getSelectedPosition();
    }

    @Override
    public void setPosition(int position) {
        // Negative positions are dropped and any pending value stays.
        if (position < 0) {
            return;
        }

        if (position < mModel.size()) {
            mShelvesView.setSelectedPosition(position);
            mPendingPosition = -1;
        } else {
            // A later valid call overrides this, since it resets the pending value to -1.
            mPendingPosition = position;
        }
    }

    @Override
    public boolean focusContent() {
        // Returns false when the grid cannot take focus, for example when it has no shelves.
        return mShelvesView.requestFocus();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void selectItem(Video item) {
    }

    @Override
    public void onShelfInserted(int position) {
        mAdapter.notifyItemInserted(position);
    }

    @Override
    public void onShelfRemoved(int position) {
        mAdapter.notifyItemRemoved(position);
    }

    @Override
    public void onShelvesCleared() {
        // The cleared model has no per-item positions left, so the whole list is rebound.
        mAdapter.notifyDataSetChanged();
    }

    private void setFocusedShelf(int position) {
        // The same index never repaints, so the first selection of shelf 0 relies on bind's check
        // against mFocusedShelf.
        if (position == mFocusedShelf) {
            return;
        }

        int oldFocused = mFocusedShelf;
        mFocusedShelf = position;
        // The old shelf is shrunk and recolored first, then the new one is enlarged; shelves not
        // laid out are skipped here and pick up their state on bind.
        applyShelfState(oldFocused);
        applyShelfState(position);
    }

    private void applyShelfState(int shelfPosition) {
        // This is null for shelves that are not laid out, and for those nothing happens.
        RecyclerView.ViewHolder holder = mShelvesView.findViewHolderForAdapterPosition(shelfPosition);
        if (holder instanceof ShelfViewHolder) {
            ((ShelfViewHolder) holder).applyFocusedState(shelfPosition == mFocusedShelf);
        }
    }

    /**
     * Sizes a card for its shelf: tall for shorts, enlarged when the shelf is focused
     * and enlarging is on.
     */
    private void applyCardSize(View itemView, boolean focusedShelf, boolean shorts) {
        // Enlarging needs both a focused shelf and the flag, which is on by default only in
        // non-hybrid mode.
        boolean focused = focusedShelf && mEnlargeFocusedShelf;

        // Views that are not ModernVideoCard keep their size.
        if (itemView instanceof ModernVideoCard) {
            ModernVideoCard card = (ModernVideoCard) itemView;

            if (shorts) {
                // Shorts: tall tile, same size in both states.
                card.setThumbSize(mShortsWidth, mShortsHeight);
            } else {
                card.setThumbSize(focused ? mFocusedWidth : mWidth, focused ? mFocusedThumbHeight : mThumbHeight);
            }

            // Card height is thumb plus text area.
            ViewGroup.LayoutParams lp = card.getLayoutParams();
            if (lp != null) {
                // Uses the thumb height just set; for example a thumb of 200 with a text area of
                // 80 gives a card height of 280. With no layout params yet, only the thumb is
                // resized.
                lp.height = card.getThumbHeight() + mTextArea;
                card.setLayoutParams(lp);
            }
        }
    }

    private final class ShelvesAdapter extends RecyclerView.Adapter<ShelfViewHolder> {
        @Override
        public ShelfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.modern_shelf, parent, false);
            return new ShelfViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ShelfViewHolder holder, int position) {
            // The position is passed so the holder can compare it with mFocusedShelf when it
            // binds.
            holder.bind(mModel.get(position), position);
        }

        @Override
        public void onViewRecycled(ShelfViewHolder holder) {
            // Detach inner tiles so they return to the shared card pool.
            holder.mItems.setAdapter(null);
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the model, which must already match when the insert
            // and remove notifications fire.
            return mModel.size();
        }
    }

    /**
     * Holds one shelf: a title and a carousel whose adapter is replaced on every bind. mIsFocused
     * and mIsShorts are read by the bridge adapter's onBind, so cards bound later match the
     * shelf's current state.
     */
    private final class ShelfViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final HorizontalGridView mItems;
        private boolean mIsFocused;
        private boolean mIsShorts;
        private int mShelfPosition;

        ShelfViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.modern_shelf_title);
            mItems = itemView.findViewById(R.id.modern_shelf_items);

            mItems.setHorizontalSpacing(mTileGap);
            mItems.setRecycledViewPool(mCardPool);
            // Extra room around the tiles so focused cards are not clipped.
            int clip = getResources().getDimensionPixelSize(R.dimen.modern_tile_clip_room);
            // Hybrid pads both ends; bottom padding leaves room for the focus ring.
            mItems.setPaddingRelative(clip, mItems.getPaddingTop(), mHybrid ? clip : mItems.getPaddingEnd(), mRingRoom);
            ViewGroup.MarginLayoutParams itemsLp = (ViewGroup.MarginLayoutParams) mItems.getLayoutParams();
            // Pull the carousel left by the clip room so the first tile lines up with the title.
            itemsLp.setMarginStart(mContentLeft - clip);
            mItems.setLayoutParams(itemsLp);
            ViewGroup.MarginLayoutParams titleLp = (ViewGroup.MarginLayoutParams) mTitle.getLayoutParams();
            titleLp.setMarginStart(mContentLeft);
            mTitle.setLayoutParams(titleLp);
            if (mHybrid) {
                // Hybrid: scroll item by item and lay out one extra tile ahead.
                mItems.setFocusScrollStrategy(HorizontalGridView.FOCUS_SCROLL_ITEM);
                mItems.setExtraLayoutSpace(mWidth + mTileGap);
            }
            mItems.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_NO_EDGE);
            // The focused tile aligns clip px from the carousel's start, which puts it under the
            // title's start edge given the margin above.
            mItems.setWindowAlignmentOffset(clip);
            mItems.setWindowAlignmentOffsetPercent(HorizontalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
            mItems.setItemAlignmentOffset(0);
            mItems.setItemAlignmentOffsetPercent(0f);
            mItems.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
                @Override
                public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child,
                        int position, int subPosition) {
                    onItemSelected(position);
                }
            });
        }

        void bind(ShelfListModel.Shelf shelf, int shelfPosition) {
            mShelfPosition = shelfPosition;
            // Set before applyFocusedState, which picks the shorts height from it.
            mIsShorts = shelf.isShorts();
            // Hybrid keeps titles as they come; otherwise sentence case.
            mTitle.setText(mHybrid ? shelf.getTitle() : ModernText.sentenceCase(shelf.getTitle()));
            // Shelves with a null title hide the title view entirely.
            mTitle.setVisibility(shelf.getTitle() == null ? View.GONE : View.VISIBLE);

            // A new bridge adapter is built on each bind around the shelf's own object adapter,
            // replacing whatever the recycled holder had.
            ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter(shelf.getAdapter());
            bridgeAdapter.setAdapterListener(new ItemBridgeAdapter.AdapterListener() {
                @Override
                public void onBind(ItemBridgeAdapter.ViewHolder vh) {
                    // Reads the holder's flags at bind time, so a card bound after a focus change
                    // gets the current size.
                    applyCardSize(vh.itemView, mIsFocused, mIsShorts);
                    // The click casts the bound item to Video before handing it to the presenter.
                    vh.itemView.setOnClickListener(view -> mPresenter.onVideoItemClicked((Video) vh.getItem()));
                }
            });
            mItems.setAdapter(bridgeAdapter);

            // Checked against the outer index because a recycled holder may still carry mIsFocused
            // from another shelf.
            applyFocusedState(shelfPosition == mFocusedShelf);
        }

        void applyFocusedState(boolean focused) {
            mIsFocused = focused;
            mTitle.setTextColor(focused ? mHeaderFocusedColor : mHeaderColor);
            boolean enlarged = focused && mEnlargeFocusedShelf;
            // Row height: thumb height for the shelf kind plus text area.
            int thumbH = mIsShorts ? mShortsHeight : isChannelShelf()
                    ? mChannelSize // channel tiles keep one size in both states
                    : (enlarged ? mFocusedThumbHeight : mThumbHeight);
            int rowHeight = thumbH + mTextArea;
            mItems.setRowHeight(rowHeight);
            // Grid height also reserves the tile top margin and the focus ring room.
            ViewGroup.LayoutParams lp = mItems.getLayoutParams();
            // For example, a row of 280 plus a top margin of 12 plus a ring room of 0 (non-hybrid)
            // makes the grid 292 tall.
            lp.height = rowHeight + mTileTopMargin + mRingRoom;
            mItems.setLayoutParams(lp);

            // Resize existing cards for the new focus state.
            for (int i = 0; i < mItems.getChildCount(); i++) {
                applyCardSize(mItems.getChildAt(i), focused, mIsShorts);
            }
        }

        private boolean isChannelShelf() {
            // Uses the live adapter position rather than mShelfPosition so the check follows later
            // inserts and removals; it is NO_POSITION while changes are pending.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || position >= mModel.size()) {
                return false;
            }
            VideoGroupObjectAdapter shelfAdapter = mModel.get(position).getAdapter();
            // Decided by the first item's kind alone; an empty shelf never counts.
            return shelfAdapter.size() > 0 && ModernVideoCard.kindOf((Video) shelfAdapter.get(0)) == ModernVideoCard.KIND_CHANNEL;
        }

        private void onItemSelected(int tilePosition) {
            int index = getAdapterPosition();
            // Drops selections from stale holders and from layout-driven selection changes while
            // the shelf is unfocused.
            if (index == RecyclerView.NO_POSITION || index >= mModel.size()
                    // Only report selections while this shelf has focus.
                    || !mItems.hasFocus()) {
                return;
            }

            ShelfListModel.Shelf shelf = mModel.get(index);
            // A tile index outside the shelf's current items is ignored.
            if (tilePosition < 0 || tilePosition >= shelf.getAdapter().size()) {
                return;
            }

            Video selected = (Video) shelf.getAdapter().get(tilePosition);
            mPresenter.onVideoItemSelected(selected);

            // tilePosition passed the bounds check, so the shelf has at least one item and size -
            // 1 is valid. This last item is what both scroll callbacks receive.
            Video lastItem = (Video) shelf.getAdapter().get(shelf.getAdapter().size() - 1);
            int continuation = mContinuation.onItemSelected(shelf.getAdapter(), tilePosition);
            if (continuation == RowContinuation.END) {
                mPresenter.onScrollEnd(lastItem);
            } else if (continuation == RowContinuation.NEAR_END) {
                mPresenter.onScrollNearEnd(lastItem);
            }
        }
    }
}
