/*
 * Shows a section of videos as a vertical grid of cards. The constructor sizes columns and tiles
 * from the screen width and dimension resources. It wraps a VideoGroupObjectAdapter in an
 * ItemBridgeAdapter so that each bound card gets the current tile size and a click handler, and it
 * forwards selection to the presenter. update() reads each VideoGroup's action code to replace,
 * remove or sync content. With soft replace on, old cards stay dimmed until a non-empty group or
 * onLoadFinished discards them. A requested position or item is held until the adapter can satisfy
 * it and is retried after every add.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTiles;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernVideoCard;

public class ModernGridView extends FrameLayout implements ModernSection {
    private final VideoGroupPresenter mPresenter;
    private final VideoGroupObjectAdapter mAdapter;
    private final VerticalGridView mGridView;
    /**
     * Screen width minus the left content margin and the grid end margin, fixed at construction,
     * so setContentLeft never changes the column count.
     */
    private final int mAvailableWidth;
    private final int mTextArea;
    private final int mGap;
    private final boolean mHybrid;
    /**
     * Rewritten by fitTiles and applyContentKind; applyCardSize reads the size fields at bind
     * time, so cards bound earlier keep their old size until they are rebound.
     */
    private int mColumns;
    private int mWidth;
    /**
     * Mirrors the grid's horizontal spacing so getColumnsWidth matches what is drawn.
     */
    private int mSpacing;
    private int mThumbHeight;
    private int mContentStart;
    /**
     * Only one of the two pending requests is set at a time; -1 and null mean nothing is pending.
     */
    private int mPendingPosition;
    private Video mPendingItem;
    /**
     * True while dimmed old content waits to be replaced.
     */
    private boolean mStale;
    private boolean mSoftReplace;
    /**
     * clear() does not reset this, so once switched the view keeps the channel tile size.
     */
    private boolean mChannelGrid;
    private static final float STALE_ALPHA = 0.5f;

    public ModernGridView(Context context, VideoGroupPresenter presenter, PresenterSelector selector) {
        super(context);
        mHybrid = ModernStyle.isHybrid();
        mPendingPosition = -1;
        mPresenter = presenter;
        mAdapter = new VideoGroupObjectAdapter(selector);
        setClipChildren(true);

        Resources res = getResources();
        mTextArea = res.getDimensionPixelSize(mHybrid ? R.dimen.modern_tile_text_area_hybrid : R.dimen.modern_tile_text_area);
        int left = res.getDimensionPixelSize(R.dimen.modern_content_left);
        mGap = res.getDimensionPixelSize(R.dimen.modern_tile_gap);
        mSpacing = mGap;
        // For example, a 1920 px screen with a 100 px left margin and a 40 px end margin leaves
        // 1780 px.
        mAvailableWidth = res.getDisplayMetrics().widthPixels - left - res.getDimensionPixelSize(R.dimen.modern_grid_end_margin);

        mGridView = new VerticalGridView(context);
        // Starts with the row tile size; setShorts may refit it to the shorts size.
        fitTiles(ModernTiles.size(context, R.dimen.modern_tile_width_row), ModernTiles.size(context, R.dimen.modern_tile_thumb_height_row));
        // Disabled clipping lets children draw outside the grid's bounds and padding.
        mGridView.setClipChildren(false);
        mGridView.setClipToPadding(false);
        int top = res.getDimensionPixelSize(R.dimen.modern_tile_top_margin);
        mContentStart = left;
        mGridView.setPaddingRelative(left, top, 0, 0);
        mGridView.setHorizontalSpacing(mGap);
        mGridView.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.modern_shelf_spacing));
        // Keeps the selected row at a fixed pixel offset from the top, counted in pixels because
        // the percent offset is disabled.
        mGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
        mGridView.setWindowAlignmentOffset(top);
        mGridView.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        mGridView.setItemAlignmentOffset(0);
        mGridView.setItemAlignmentOffsetPercent(0);

        ItemBridgeAdapter bridge = new ItemBridgeAdapter(mAdapter);
        bridge.setAdapterListener(new ItemBridgeAdapter.AdapterListener() {
            @Override
            public void onBind(ItemBridgeAdapter.ViewHolder viewHolder) {
                // Applied on every bind because a recycled card may carry the size of earlier tile
                // settings.
                applyCardSize(viewHolder.itemView);
                // The item is read from the holder at click time, so a recycled view reports its
                // current item.
                viewHolder.itemView.setOnClickListener(v -> mPresenter.onVideoItemClicked((Video) viewHolder.getItem()));
            }
        });

        mGridView.setAdapter(bridge);
        mGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, int subPosition) {
                onItemSelected(position);
            }
        });

        addView(mGridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMessage(String message) {
        // A null or empty message adds no view and leaves the grid padding unchanged.
        if (TextUtils.isEmpty(message)) return;

        Resources res = getResources();
        int left = mContentStart;
        int top = res.getDimensionPixelSize(R.dimen.modern_tile_top_margin);
        int width = res.getDisplayMetrics().widthPixels - left - res.getDimensionPixelSize(R.dimen.modern_grid_end_margin);

        TextView view = new TextView(getContext());
        view.setText(message);
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.modern_text_secondary));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.modern_search_field_text));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // Measured at the exact width with unbounded height, so its height is known before layout
        // and can be reserved below.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        params.setMarginStart(left);
        params.topMargin = top;
        addView(view, params);

        // Push the grid below the message
        int reserve = top + view.getMeasuredHeight() + top;
        // The reserve is the top margin, then the message, then the same gap again: with top 40
        // and a measured height of 60, the grid starts at 140.
        mGridView.setPaddingRelative(left, reserve, mGridView.getPaddingEnd(), mGridView.getPaddingBottom());
        // The alignment offset matches the new padding, so the selected first row sits below the
        // message instead of scrolling under it.
        mGridView.setWindowAlignmentOffset(reserve);
    }

    public void setShorts(boolean enabled) {
        // Passing false does not restore the row tile size.
        if (!enabled) return;

        fitTiles(ModernTiles.shortsWidth(getContext()), ModernTiles.shortsHeight(getContext()));
    }

    private void fitTiles(int preferredWidth, int preferredThumbHeight) {
        if (mHybrid) {
            // Shrink tiles so that the nearest column count fills the width, keeping the aspect ratio
            mColumns = ModernTiles.nearestColumns(mAvailableWidth, preferredWidth, mGap);
            int fill = ModernTiles.fill(mAvailableWidth, mColumns, mGap);
            // The min means tiles never grow beyond the preferred width.
            mWidth = Math.min(preferredWidth, fill);
            // For example, a preferred 320×180 tile shrunk to width 300 gives round(180·300/320) =
            // round(168.75) = 169.
            mThumbHeight = Math.round((float) preferredThumbHeight * mWidth / preferredWidth);
        } else {
            // Keeps the preferred size, and any leftover width stays empty.
            mColumns = ModernTiles.columns(mAvailableWidth, preferredWidth, mGap);
            mWidth = preferredWidth;
            mThumbHeight = preferredThumbHeight;
        }

        mGridView.setNumColumns(mColumns);
        mGridView.setColumnWidth(mWidth);
    }

    public int getColumnsWidth() {
        // For example, 4 columns of 300 with 20 spacing give 1200 + 60 = 1260; one column adds no
        // spacing.
        return mColumns * mWidth + (mColumns - 1) * mSpacing;
    }

    public void setContentLeft(int left) {
        mContentStart = left;
        // Changes only the start padding; mAvailableWidth and the columns are not recomputed.
        mGridView.setPaddingRelative(left, mGridView.getPaddingTop(), mGridView.getPaddingEnd(), mGridView.getPaddingBottom());
    }

    public void setSoftReplace(boolean enabled) {
        mSoftReplace = enabled;
    }

    @Override
    public void update(VideoGroup group) {
        // ACTION_REPLACE replaces the content and then adds the group; ACTION_REMOVE,
        // ACTION_REMOVE_AUTHOR and ACTION_SYNC change existing items and return without adding.
        int action = group.getAction();
        if (action == VideoGroup.ACTION_REPLACE) {
            // With soft replace, the old cards stay visible but dimmed until new content arrives.
            if (mSoftReplace && !isEmpty()) markStale(); else clear();
        } else if (action == VideoGroup.ACTION_REMOVE) {
            mAdapter.remove(group);
            mAdapter.removeNotInterested();
            return;
        } else if (action == VideoGroup.ACTION_REMOVE_AUTHOR) {
            mAdapter.removeAuthor(group);
            return;
        } else if (action == VideoGroup.ACTION_SYNC) {
            mAdapter.sync(group);
            return;
        }

        // An empty group leaves stale content in place; a later non-empty group or onLoadFinished
        // discards it.
        if (group.isEmpty()) return;
        if (mStale) {
            mStale = false;
            mAdapter.clear();
            // Selection resets to 0 because the old position belonged to the discarded list.
            mGridView.setSelectedPosition(0);
            fadeIn();
        }
        // The tile kind is decided only by the first group added to an empty grid.
        if (isEmpty()) applyContentKind(group);
        mAdapter.add(group);
        // Retried after every add, so a request made before the data arrived is applied once the
        // index exists.
        restorePosition();
    }

    private void applyContentKind(VideoGroup group) {
        Video first = group.getVideos() == null || group.getVideos().isEmpty() ? null : group.getVideos().get(0);
        // Only a first video whose kindOf is KIND_CHANNEL switches the grid to channel tiles.
        if (first == null || ModernVideoCard.kindOf(first) != ModernVideoCard.KIND_CHANNEL) return;
        if (mChannelGrid) return;
        mChannelGrid = true;
        // Channel tiles are square, so width and thumbnail height match.
        mWidth = mThumbHeight = ModernTiles.size(getContext(), R.dimen.modern_channel_tile_size);
        mColumns = ModernTiles.columns(mAvailableWidth, mWidth, mGap);
        if (mHybrid) {
            // Spread the leftover width evenly between the columns
            int justified = mColumns > 1 ? (mAvailableWidth - mColumns * mWidth) / (mColumns - 1) : mGap;
            // For example, 1780 px with 5 columns of 300 leaves 280, giving 280/4 = 70 px spacing;
            // a single column falls back to the normal gap.
            mSpacing = justified;
            mGridView.setHorizontalSpacing(justified);
        }
        mGridView.setNumColumns(mColumns);
        mGridView.setColumnWidth(mWidth);
    }

    public void onLoadFinished() {
        // If loading ends while content is still stale, no new group replaced it, so the grid is
        // emptied.
        if (mStale) {
            mStale = false;
            mAdapter.clear();
            fadeIn();
        }
    }

    @Override
    public void clear() {
        mStale = false;
        // Cancelling a running dim keeps it from leaving the alpha at a partial value after the
        // reset.
        mGridView.animate().cancel();
        mGridView.setAlpha(1f);
        mAdapter.clear();
    }

    private void markStale() {
        mStale = true;
        // Animates from the current alpha toward 0.5 without cancelling a running fade.
        mGridView.animate().alpha(STALE_ALPHA).setDuration(150).setInterpolator(ModernTheme.fastInterpolator());
    }

    private void fadeIn() {
        mGridView.animate().cancel();
        mGridView.animate().alpha(1f).setDuration(150).setInterpolator(ModernTheme.fadeInterpolator());
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.size() == 0;
    }

    @Override
    public int getPosition() {
        return mGridView.getSelectedPosition();
    }

    @Override
    public void setPosition(int position) {
        // Setting a position drops any pending item, and selectItem does the reverse, so the two
        // requests never compete.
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
        return mGridView.requestFocus();
    }

    private void restorePosition() {
        if (mPendingItem != null) {
            // If the item is not found, it stays pending and is retried after later adds.
            int position = mAdapter.indexOfAlt(mPendingItem);
            if (position != -1) {
                mGridView.setSelectedPosition(position);
                mPendingItem = null;
            }
        } else if (mPendingPosition >= 0 && mPendingPosition < mAdapter.size()) {
            mGridView.setSelectedPosition(mPendingPosition);
            mPendingPosition = -1;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    private void applyCardSize(View view) {
        if (view instanceof ModernVideoCard) {
            ModernVideoCard card = (ModernVideoCard) view;
            card.setThumbSize(mWidth, mThumbHeight);
            ViewGroup.LayoutParams params = card.getLayoutParams();
            if (params != null) {
                // The card's height is its thumbnail height after setThumbSize plus the fixed text
                // area below it.
                params.height = card.getThumbHeight() + mTextArea;
                card.setLayoutParams(params);
            }
        }
    }

    private void onItemSelected(int position) {
        // Selection changes while the grid lacks focus, such as those made by restorePosition, do
        // not notify the presenter.
        if (position >= 0 && position < mAdapter.size() && mGridView.hasFocus()) {
            mPresenter.onVideoItemSelected((Video) mAdapter.get(position));
            // For example, with 50 items, selecting any of positions 41 to 49 reports the last
            // item, and it may report it again on each move within that range.
            if (position > (mAdapter.size() - 10)) {
                mPresenter.onScrollEnd((Video) mAdapter.get(mAdapter.size() - 1));
            }
        }
    }
}
