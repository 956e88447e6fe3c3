/*
 * Builds a two-pane browse section: a title, a column that subclasses fill, a divider, a results
 * grid and a loading spinner, all placed from dimension resources and shifted up by one shared
 * offset. When focus enters the grid, the column and divider slide toward the start and fade out
 * while the grid and spinner slide over. When focus leaves, everything slides back. A state view
 * can take the grid's place, and the spinner shows only when a load lasts longer than a short
 * delay. Subclasses call setColumn and then showColumn, and they implement focusColumn and
 * reloadShown. The ModernSection calls for position, selection and clearing go to the grid.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.PresenterSelector;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.interfaces.VideoGroupPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernRtl;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernSpinner;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernStatePage;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernText;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTheme;

/**
 * Two-pane base: a column on the start side and a results grid beside it.
 * Column and grid slide as focus moves in/out of the grid.
 */
abstract class ModernSideListView extends FrameLayout implements ModernSection, ModernSection.LoadingHost {
    /**
     * A load that ends before this delay never shows the spinner, because showLoading(false)
     * removes the pending callback first.
     */
    private static final long SPINNER_DELAY_MS = 500;
    /**
     * The ModernSection position and selection calls go straight to this grid.
     */
    protected final ModernGridView mGrid;

    /**
     * The column starts fully transparent and stays so until showColumn runs.
     */
    private final FrameLayout mColumn; // column content (set by subclass)
    private final View mDivider;
    private final ProgressBar mSpinner;
    private final int mGridLeft, mGridTop, mColumnsWidth;
    /**
     * Both offsets are translationX targets used only while collapsed; at rest everything sits at
     * translation 0.
     */
    private final int mGridShift, mColumnShift;
    private View mState;
    /**
     * Only showColumn sets this, and nothing here resets it.
     */
    private boolean mColumnReady;
    /**
     * True while the focused child is the grid.
     */
    private boolean mCollapsed;
    /**
     * Kept as one instance so removeCallbacks can cancel the exact Runnable that was posted.
     */
    private final Runnable mShowSpinner = this::showSpinner;

    ModernSideListView(Context context, String title, VideoGroupPresenter groupPresenter,
                       PresenterSelector selector) {
        super(context);
        // Let children draw past their bounds.
        setClipChildren(false);
        Resources r = getResources();
        // This is negative, so every top margin below is moved up by the first-shelf offset.
        int dy = -r.getDimensionPixelSize(R.dimen.modern_first_shelf_y);
        TextView titleView = new TextView(context);
        titleView.setText(ModernText.sentenceCase(title));
        titleView.setTextColor(ContextCompat.getColor(context, R.color.modern_text_primary));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.modern_subs_title_size));
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        // no built-in ascent pad: tuned offsets place the baseline
        titleView.setIncludeFontPadding(false);
        LayoutParams tlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.setMarginStart(r.getDimensionPixelSize(R.dimen.modern_subs_title_left));
        tlp.topMargin = r.getDimensionPixelSize(R.dimen.modern_subs_title_top) + dy;
        addView(titleView, tlp);

        mColumn = new FrameLayout(context);
        mColumn.setAlpha(0f);
        LayoutParams clp = new LayoutParams(
                r.getDimensionPixelSize(R.dimen.modern_subs_column_width), LayoutParams.MATCH_PARENT);
        clp.setMarginStart(r.getDimensionPixelSize(R.dimen.modern_subs_column_left));
        clp.topMargin = r.getDimensionPixelSize(R.dimen.modern_subs_column_top) + dy;
        addView(mColumn, clp);

        mDivider = new View(context);
        mDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.modern_white_10));
        mDivider.setAlpha(0f);
        LayoutParams dlp = new LayoutParams(
                r.getDimensionPixelSize(R.dimen.modern_rail_divider), LayoutParams.MATCH_PARENT);
        dlp.setMarginStart(r.getDimensionPixelSize(R.dimen.modern_subs_divider_left));
        // The divider shares the column's top so both span the same height.
        dlp.topMargin = clp.topMargin;
        addView(mDivider, dlp);

        mGridLeft = r.getDimensionPixelSize(R.dimen.modern_subs_grid_left);
        mGridTop = r.getDimensionPixelSize(R.dimen.modern_subs_grid_top) + dy;
        mGrid = new ModernGridView(context, groupPresenter, selector);
        mGrid.setContentLeft(mGridLeft);
        mGrid.setSoftReplace(true);
        // Moves the collapsed grid so its content starts at modern_content_left. For example, with
        // content_left 100 and grid_left 400 the shift is -300.
        mGridShift = r.getDimensionPixelSize(R.dimen.modern_content_left) - mGridLeft;
        // The column moves toward the start by the divider's start margin, which carries the
        // column and divider off their resting place.
        mColumnShift = -r.getDimensionPixelSize(R.dimen.modern_subs_divider_left);
        mColumnsWidth = mGrid.getColumnsWidth();
        // The grid view starts at x 0 and insets its own content by mGridLeft, so its width is
        // that inset plus the columns plus one tile gap.
        LayoutParams glp = new LayoutParams(
                mColumnsWidth + mGridLeft + r.getDimensionPixelSize(R.dimen.modern_tile_gap),
                LayoutParams.MATCH_PARENT);
        glp.topMargin = mGridTop;
        addView(mGrid, glp);

        mSpinner = ModernSpinner.create(context);
        mSpinner.setVisibility(GONE);
        int size = r.getDimensionPixelSize(R.dimen.modern_spinner_size);
        LayoutParams spl = new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
        // Centered horizontally over the grid's columns
        spl.setMarginStart(mGridLeft + (mColumnsWidth - size) / 2);
        addView(mSpinner, spl);
    }

    /** Show a state view in the grid's area, hiding the grid. */
    public void showState(View state) {
        // Focus is read before clearState, because removing the old state view would drop its
        // focus.
        boolean hadFocus = mGrid.hasFocus() || (mState != null && mState.hasFocus());
        clearState();
        mState = state;
        state.setPadding(0, 0, 0, 0);
        LayoutParams lp = new LayoutParams(mColumnsWidth, LayoutParams.MATCH_PARENT);
        lp.setMarginStart(mGridLeft);
        lp.topMargin = mGridTop;
        addView(mState, lp);
        // INVISIBLE keeps the grid measured and laid out, and clearState makes it visible again.
        mGrid.setVisibility(INVISIBLE);
        // Focus is restored only if this section held it; when ModernStatePage.focus returns
        // false, focus goes to the column.
        if (hadFocus && !ModernStatePage.focus(mState)) {
            focusColumn();
        }
    }

    /**
     * Does nothing when no state view is shown.
     */
    public void clearState() {
        if (mState != null) {
            removeView(mState);
            mState = null;
            mGrid.setVisibility(VISIBLE);
        }
    }

    public boolean hasState() {
        return mState != null;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Any focused child other than the grid, such as the column or a state view, expands the
        // layout.
        setCollapsed(child == mGrid);
    }

    /** Slide column+divider and grid as the grid gains or loses focus. */
    private void setCollapsed(boolean collapsed) {
        // Returning early stops focus moves within the same pane from restarting the animations.
        if (mCollapsed == collapsed) return;
        mCollapsed = collapsed;
        // The column stays invisible while collapsed, and also before showColumn even when
        // expanded.
        float columnAlpha = (!collapsed && mColumnReady) ? 1f : 0f;
        float columnX = ModernRtl.towardEnd(this, collapsed ? mColumnShift : 0);
        float gridX = ModernRtl.towardEnd(this, collapsed ? mGridShift : 0);
        animateTo(mColumn, columnX, columnAlpha);
        animateTo(mDivider, columnX, columnAlpha);
        animateTo(mGrid, gridX, 1f);
        // The spinner moves with the grid so it stays centred over the grid's columns.
        animateTo(mSpinner, gridX, 1f);
    }

    // Fade and slide run the same duration.
    private static void animateTo(View view, float x, float alpha) {
        // A new animate() call on the same view replaces running translation and alpha animations,
        // so a reversal mid-slide starts from where the view is now.
        view.animate().translationX(x).alpha(alpha)
                .setDuration(300)
                .setInterpolator(ModernTheme.scrollInterpolator());
    }

    protected void setColumn(View content) {
        // Each call adds another child that fills the column. Callers normally call this once
        // before showColumn.
        mColumn.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected void showColumn() {
        // Runs once only. If the layout is collapsed at that moment, the column stays transparent
        // until setCollapsed(false) fades it in.
        if (!mColumnReady) {
            mColumnReady = true;
            if (!mCollapsed) {
                mColumn.animate().alpha(1f).setDuration(150).setInterpolator(ModernTheme.fadeInterpolator());
                mDivider.animate().alpha(1f).setDuration(150).setInterpolator(ModernTheme.fadeInterpolator());
            }
        }
    }

    /**
     * Returns whether focus actually moved into the column.
     */
    protected abstract boolean focusColumn();

    public boolean onStartEdge() {
        // The start-edge press is used only when the grid has focus, the column is ready and
        // focusColumn succeeds; otherwise false leaves it to the caller.
        return mGrid.hasFocus() && isColumnShown() && focusColumn();
    }

    public boolean isColumnShown() {
        return mColumnReady;
    }

    // --- ModernSection.LoadingHost ---
    @Override
    public void showLoading(boolean show) {
        // Each call restarts the delay. Show calls at 0 ms and 400 ms make the spinner appear at
        // 900 ms at the earliest.
        removeCallbacks(mShowSpinner);
        if (show) {
            // Show the spinner only if the load takes longer than a brief moment.
            postDelayed(mShowSpinner, SPINNER_DELAY_MS);
        } else {
            // Hides a spinner that is already showing. The grid is told the load finished on every
            // hide call.
            mSpinner.setVisibility(GONE);
            mGrid.onLoadFinished();
        }
    }

    private void showSpinner() {
        mSpinner.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the delayed spinner from firing after the view has left the window.
        removeCallbacks(mShowSpinner);
    }

    // --- ModernSection ---
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void clear() {
        // The state view is removed first so the grid is visible again when it is emptied.
        clearState();
        mGrid.clear();
    }

    @Override
    public boolean isEmpty() {
        return mGrid.isEmpty();
    }

    @Override
    public int getPosition() {
        return mGrid.getPosition();
    }

    @Override
    public void setPosition(int position) {
        mGrid.setPosition(position);
    }

    @Override
    public void selectItem(Video video) {
        mGrid.selectItem(video);
    }

    public abstract void reloadShown();
}
