/*
 * Restyles the inherited leanback playback screen and switches it into a shorts layout when the
 * bound video is a short. A global-layout listener registered in onViewCreated runs styleOverlay
 * on every layout pass. styleOverlay aligns the rows grid, trims the description text, styles the
 * seek bar once and moves the additional info clear of the overlay, and each step writes only when
 * a value differs. setVideo calls updateShortsMode, which resizes the video surface, shifts the
 * buffering spinner and creates and binds a ModernShortsOverlay whose listener forwards actions to
 * the ModernVideoPlayerGlue made in onCreatePlayerGlue. Key pre-dispatch is split into
 * dispatchNavigationKey and dispatchShortsKey, and mIsShortsMode decides which of them acts.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.misc.FormatInfoPrefetcher;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CardHold;
import com.dortevo.smartyoutubetv2.tv.presenter.base.LongClickPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.misc.SeekBar;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernSpinner;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernCardPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.playback.PlaybackFragment;
import com.dortevo.smartyoutubetv2.tv.ui.playback.other.VideoPlayerGlue;

import java.util.List;

/**
 * The modern player. Restyles the controls overlay and suggestion rows of {@link PlaybackFragment}
 * and adds a dedicated overlay for shorts playback.
 */
public class ModernPlaybackFragment extends PlaybackFragment {
    /**
     * Created on the first short seen by updateShortsMode and kept for the life of the view. When
     * a normal video follows it is set to GONE, not removed, so every user null-checks it because
     * a session with no shorts never creates it.
     */
    private ModernShortsOverlay mShorts;
    /**
     * The video last passed to setVideo. Shorts detection, next-short prefetch and the shorts
     * "more" menu read it.
     */
    private Video mVideo;
    /**
     * Changes only when updateShortsMode runs with a view present. A setVideo before the view
     * exists leaves it unchanged, because updateShortsMode returns before assigning it.
     */
    private boolean mIsShortsMode;
    /**
     * Set in onCreatePlayerGlue and null until the superclass calls that, so key forwarding and
     * every shorts listener method check it first.
     */
    private ModernVideoPlayerGlue mGlue;

    // Restyles the overlay on every layout pass. Bound once so add/removeOnGlobalLayoutListener get
    // the same reference.
    private final ViewTreeObserver.OnGlobalLayoutListener mStyleProgress = this::styleOverlay;

    // Fades the controls in/out depending on which row of the grid is selected.
    private VerticalGridView mRowsGrid;
    /**
     * Attached to the rows grid by styleRowsGrid. Fades then also follow selection changes that
     * cause no layout pass.
     */
    private final OnChildViewHolderSelectedListener mRowSelected = new OnChildViewHolderSelectedListener() {
        @Override
        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position,
                                              int subposition) {
            // Position 0, or a negative value when nothing is selected, fades the controls in; any
            // later row fades them out.
            showControlsRow(position);
        }
    };

    // Set when the overlay has just been shown, so that focus landing on the progress bar is moved to
    // the play/pause button.
    private boolean mFocusPlayOnShow;

    // How long after showing the overlay focus on the progress bar is still redirected.
    private static final long FOCUS_PLAY_ON_SHOW_MS = 1000;
    /**
     * Posted with a delay by showControlsOverlay to close the focus-redirect window, and removed
     * in onDestroyView.
     */
    private final Runnable mEndFocusPlayOnShow = () -> mFocusPlayOnShow = false;

    // Bound once so add/removeOnGlobalFocusChangeListener get the same reference.
    private final ViewTreeObserver.OnGlobalFocusChangeListener mFocusChanged = this::onFocusChanged;

    /**
     * Keeps the glue in mGlue so notifyKey and the shorts listener can reach it.
     */
    @Override
    protected VideoPlayerGlue onCreatePlayerGlue(Context context, PlayerAdapter playerAdapter,
                                                 VideoPlayerGlue.OnActionClickedListener listener) {
        mGlue = new ModernVideoPlayerGlue(context, playerAdapter, listener);
        return mGlue;
    }

    /**
     * Regular tiles take their width and thumbnail height from the modern player dimens, and image
     * hold is enabled with the given CardHold.
     */
    @Override
    protected LongClickPresenter onCreateCardPresenter(CardHold cardHold) {
        ModernCardPresenter presenter = new ModernCardPresenter(
                R.dimen.modern_player_tile_width, R.dimen.modern_player_tile_thumb_height);
        presenter.enableImageHold(cardHold);
        return presenter;
    }

    @Override
    protected LongClickPresenter onCreateShortsPresenter(CardHold cardHold) {
        // Shorts rows reuse the regular tile presenter, so shorts tiles get the same size as other
        // tiles.
        return onCreateCardPresenter(cardHold);
    }

    /**
     * Chapters get their own width and thumbnail height dimens but otherwise match the regular
     * tiles.
     */
    @Override
    protected LongClickPresenter onCreateChaptersPresenter(CardHold cardHold) {
        ModernCardPresenter presenter = new ModernCardPresenter(
                R.dimen.modern_player_chapter_width, R.dimen.modern_player_chapter_thumb_height);
        presenter.enableImageHold(cardHold);
        return presenter;
    }

    @Override
    protected void onRowPresenterCreated(ListRowPresenter rowPresenter) {
        // Both the rounded child corners and the row shadow are turned off for every row this
        // presenter draws.
        rowPresenter.enableChildRoundedCorners(false);

        rowPresenter.setShadowEnabled(false);
    }

    @Override
    protected void onRowViewHolderCreated(RowPresenter.ViewHolder vh) {
        // Only list rows expose a HorizontalGridView; other row view holders are left as the
        // superclass made them.
        if (vh instanceof ListRowPresenter.ViewHolder) {
            HorizontalGridView gridView = ((ListRowPresenter.ViewHolder) vh).getGridView();
            // Tiles sit inside the page margin.
            int margin = getResources().getDimensionPixelSize(R.dimen.modern_player_margin);
            int top = getResources().getDimensionPixelSize(R.dimen.modern_tile_top_margin);
            // Left and right both get the page margin and the top gets the tile margin, while the
            // existing bottom padding is kept.
            gridView.setPadding(margin, top, margin, gridView.getPaddingBottom());
            // Let the focused tile paint past the grid's padding.
            gridView.setClipToPadding(false);
            gridView.setClipChildren(false);
            gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.modern_tile_gap));
            // Keep the focused tile aligned to the left page margin.
            gridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_NO_EDGE);
            gridView.setWindowAlignmentOffset(margin);
            gridView.setWindowAlignmentOffsetPercent(HorizontalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
            gridView.setItemAlignmentOffset(0);
            gridView.setItemAlignmentOffsetPercent(0);

            // Leanback default clipping clips the focused tile; allow painting outside bounds
            for (View parent = (View) gridView.getParent(); parent instanceof ViewGroup && parent != vh.view.getParent(); parent = (View) parent.getParent()) {
                ViewGroup group = (ViewGroup) parent;
                group.setClipChildren(false);
                group.setClipToPadding(false);
            }
        }
    }

    /**
     * Only a hidden-to-visible transition in normal mode opens a one-second window in which focus
     * landing on the progress bar is moved to play/pause. It also queues a direct focusPlayPause.
     */
    @Override
    public void showControlsOverlay(boolean runAnimation) {
        // Read before super so the hidden-to-visible transition can still be detected after super
        // has shown the overlay.
        boolean wasVisible = isControlsOverlayVisible();
        super.showControlsOverlay(runAnimation);
        if (!wasVisible && !mIsShortsMode && getView() != null) {
            mFocusPlayOnShow = true;
            // Removing first makes repeated shows extend the window instead of an earlier callback
            // closing it. Shows at t=0 and t=800 ms give a window ending at t=1800 ms.
            getView().removeCallbacks(mEndFocusPlayOnShow);
            getView().postDelayed(mEndFocusPlayOnShow, FOCUS_PLAY_ON_SHOW_MS);
            // Posted, not called, so the focus request runs after super's show has finished
            // handling the current message.
            getView().post(this::focusPlayPause);
        }
    }

    /**
     * Moves focus from the progress bar to the play/pause button once, right after the overlay has been shown.
     */
    private void onFocusChanged(View oldFocus, View newFocus) {
        // The flag is cleared as soon as it fires, so the redirect happens at most once per show.
        // A later move onto the progress bar in the same window is left alone.
        if (newFocus != null && newFocus.getId() == R.id.playback_progress && mFocusPlayOnShow) {
            mFocusPlayOnShow = false;
            // Posted so the new focus request is made after the current focus change has been
            // dispatched.
            newFocus.post(this::focusPlayPause);
        }
    }

    private void focusPlayPause() {
        // Does nothing when no visible tagged view exists, for example when the button or one of
        // its ancestors is not VISIBLE.
        View playPause = findPlayPause(getView());
        if (playPause != null) {
            playPause.requestFocus();
        }
    }

    /**
     * Depth-first pre-order search in child order that returns the first tagged view. Any subtree
     * whose root is INVISIBLE or GONE is skipped, so a hidden button is never returned.
     */
    private static View findPlayPause(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The play/pause button is marked with the R.id.modern_play_pause tag.
        if (Boolean.TRUE.equals(view.getTag(R.id.modern_play_pause))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findPlayPause(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected int getControlsBackgroundResId() {
        // Both scrims are resolved through ModernColorScheme from a theme attribute, with a
        // default drawable passed in.
        return ModernColorScheme.drawable(requireContext(), R.attr.modernPlayerScrimControls, R.drawable.modern_player_scrim_controls);
    }

    @Override
    protected int getSuggestionsBackgroundResId() {
        return ModernColorScheme.drawable(requireContext(), R.attr.modernPlayerScrimSuggestions, R.drawable.modern_player_scrim_suggestions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super builds the hierarchy first; the listeners added next are removed in onDestroyView.
        super.onViewCreated(view, savedInstanceState);

        view.getViewTreeObserver().addOnGlobalLayoutListener(mStyleProgress);
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusChanged);

        // Only direct children of the root are checked, so only top-level ProgressBars get
        // ModernSpinner. This is the same set that centerProgressBar later translates.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (viewGroup.getChildAt(i) instanceof ProgressBar) {
                    ProgressBar progressBar = (ProgressBar) viewGroup.getChildAt(i);
                    ModernSpinner.apply(progressBar);
                }
            }
        }
    }

    @Override
    public void setVideo(Video item) {
        // super gets the video first; the shorts layout is then chosen from the same item.
        super.setVideo(item);

        mVideo = item;
        updateShortsMode();
    }

    @Override
    protected void onRenderedFirstFrame() {
        super.onRenderedFirstFrame();
        // Prefetch the next Short while this one plays.
        if (mIsShortsMode) {
            prefetchNextShort();
        }
    }

    /**
     * Finds mVideo in its group with indexOf (equals) and prefetches the next entry's videoId. It
     * does nothing without a group or video list, or when the skin trait disables prefetching.
     */
    private void prefetchNextShort() {
        if (mVideo == null || mVideo.getGroup() == null || mVideo.getGroup().getVideos() == null
                || !Skins.getTraits().prefetchesFocusedVideo()) {
            return;
        }
        List<Video> videos = mVideo.getGroup().getVideos();
        int index = videos.indexOf(mVideo);
        // In a group of 5, index 2 prefetches index 3. Index 4 (last) and -1 (not found) prefetch
        // nothing.
        if (index != -1 && index + 1 < videos.size()) {
            FormatInfoPrefetcher.instance().prefetch(videos.get(index + 1).videoId);
        }
    }

    @Override
    public void setChannelIcon(String iconUrl) {
        super.setChannelIcon(iconUrl);
        // The shorts overlay also receives the icon while hidden or in normal mode, whenever it
        // exists.
        if (mShorts != null) {
            mShorts.setChannelIcon(iconUrl);
        }
    }

    @Override
    public void setButtonState(int actionId, int state) {
        super.setButtonState(actionId, state);
        // Keep the shorts panel's actions in sync.
        if (mShorts != null && mIsShortsMode) {
            mShorts.refreshActions();
        }
    }

    /**
     * Pre-dispatch for the normal full-screen player. DPAD_UP while the controls are hidden shows
     * them (unless quick skip or DPAD_UP as next chapter is enabled), and DPAD_DOWN on the progress
     * bar moves focus to the play/pause button while the thumbs row isn't visible.
     *
     * @return true if the key was consumed
     */
    public boolean dispatchNavigationKey(KeyEvent event) {
        // Only ACTION_DOWN is handled, so the matching key-up always goes to default handling.
        // Shorts mode, or having no view, also returns false.
        if (event.getAction() != KeyEvent.ACTION_DOWN || mIsShortsMode || getView() == null) {
            return false;
        }

        // DPAD_UP counts here only when the controls are hidden and the alternate quick-skip
        // setting is off.
        boolean first = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && !isControlsOverlayVisible()
                && !PlayerTweaksData.instance(getContext()).isQuickSkipVideosAltEnabled();
        // When DPAD_UP is the next-chapter key, it falls through to the DPAD_DOWN test below,
        // which returns false for UP and leaves the key to default handling.
        if (first && !isDpadUpNextChapter()) {
            // The glue gets the key before the overlay opens, because returning true keeps the
            // event from the normal dispatch.
            notifyKey(event);
            showControlsOverlay(true);
            return true;
        }

        View focused = getView().findFocus();
        View transportRow = getView().findViewById(R.id.thumbs_row_wrapper);
        // While the thumbs row wrapper is visible, DPAD_DOWN keeps its default navigation.
        boolean rowVisible = transportRow != null && transportRow.getVisibility() == View.VISIBLE;

        // DPAD_DOWN is consumed only when focus is on the progress bar and the thumbs row is
        // hidden; every other case returns false.
        if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN || focused == null
                || focused.getId() != R.id.playback_progress || rowVisible) {
            return false;
        }

        notifyKey(event);
        focusPlayPause();
        return true;
    }

    private void notifyKey(KeyEvent event) {
        // A null glue means the key is consumed without the glue seeing it.
        if (mGlue != null) {
            mGlue.onKey(getView(), event.getKeyCode(), event);
        }
    }

    @Override
    public void setVideoGravity(int gravity) {
        // In shorts mode the surface layout is set by updateShortsMode.
        if (mIsShortsMode) {
            return;
        }
        super.setVideoGravity(gravity);
    }

    /**
     * Pre-dispatch for the shorts player. While the details panel is focused its keys act on the
     * panel; otherwise every key except BACK goes to the video part of the overlay.
     *
     * @return true if the key was handled
     */
    public boolean dispatchShortsKey(KeyEvent event) {
        // Returns false, leaving default handling, when not in shorts mode or before any overlay
        // exists.
        if (!mIsShortsMode || mShorts == null) {
            return false;
        }
        // Panel keys, BACK included, get the panel's result unchanged.
        if (mShorts.isPanelFocused()) {
            return mShorts.onPanelKey(event);
        }
        // BACK is left to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return mShorts.onVideoKey(event);
    }

    private void updateShortsMode() {
        // A video counts as a short when it is flagged itself or when it belongs to a shorts
        // group; a null video never does.
        boolean isShorts = mVideo != null && (mVideo.isShorts || mVideo.belongsToShortsGroup());

        View view = getView();
        if (view == null) {
            return;
        }

        // The overlay is created on the first short only and then reused for later shorts.
        if (isShorts && mShorts == null) {
            createShortsOverlay((ViewGroup) view);
        }

        mIsShortsMode = isShorts;

        // Narrow the video surface to a left-anchored portrait column so the right side is free for
        // the details panel.
        View surface = view.findViewById(R.id.surface_root);
        // Only FrameLayout params are changed; any other parent type leaves the surface at its
        // current size.
        if (surface != null && surface.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
            if (isShorts) {
                lp.width = getResources().getDimensionPixelSize(R.dimen.modern_shorts_video_width);
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.modern_shorts_video_left);
            } else {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
                lp.leftMargin = 0;
            }
            // Setting the mutated params again asks the surface for a new layout.
            surface.setLayoutParams(lp);
        }

        // The buffering ProgressBar is centered on the screen; translate it over the narrowed video.
        centerProgressBar((ViewGroup) view, isShorts);

        if (mShorts != null) {
            mShorts.setVisibility(isShorts ? View.VISIBLE : View.GONE);
            if (isShorts) {
                // The normal controls are hidden without animation so they never draw over the
                // shorts overlay.
                hideControlsOverlay(false);
                mShorts.bind(mVideo);
                int left = getResources().getDimensionPixelSize(R.dimen.modern_shorts_video_left);
                // Before the first layout the root height is 0, so the display height is used
                // instead.
                int height = view.getHeight() > 0 ? view.getHeight() : getResources().getDisplayMetrics().heightPixels;
                // The rect (left, 0, left + width, height) matches the surface column set above
                // from the same dimens.
                mShorts.setVideoRect(left, 0, left + getResources().getDimensionPixelSize(R.dimen.modern_shorts_video_width), height);
            }
        }
    }

    /**
     * Offset = column center - screen center, the screen center being half of screenWidth. With
     * left 100, width 540 and a 1920 px root: 370 - 960 = -590 px.
     */
    private void centerProgressBar(ViewGroup view, boolean isShorts) {
        // Center of the video column (left edge + half the reserved width), in px.
        int videoCenterX = getResources().getDimensionPixelSize(R.dimen.modern_shorts_video_left)
                + getResources().getDimensionPixelSize(R.dimen.modern_shorts_video_width) / 2;
        int screenWidth = view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
        // Outside shorts mode the offset is 0, which undoes any earlier shift.
        float offset = isShorts ? (videoCenterX - screenWidth / 2f) : 0f;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ProgressBar) {
                child.setTranslationX(offset);
            }
        }
    }

    private void createShortsOverlay(ViewGroup container) {
        // Added last to the container, so by default drawing order it draws above the earlier
        // children. The listener only forwards calls to the glue, the menu presenter or the
        // fragment's own getters.
        mShorts = ModernShortsOverlay.inflate(container);
        mShorts.setListener(new ModernShortsOverlay.Listener() {
            @Override public void onShortsAction(int actionId) {
                if (mGlue != null) mGlue.performAction(actionId);
            }
            @Override public void onShortsNext() {
                if (mGlue != null) mGlue.next();
            }
            @Override public void onShortsPrevious() {
                if (mGlue != null) mGlue.previous();
            }
            @Override public void onShortsTogglePlayback() {
                if (mGlue != null) mGlue.togglePlayback();
            }
            @Override public void onShortsMore() {
                if (mVideo != null) {
                    // The "more" menu always shows the video currently bound, read when the menu
                    // is opened.
                    VideoMenuPresenter.instance(getContext()).showMenu(mVideo);
                }
            }
            @Override public boolean isShortsActionActive(int actionId) {
                return mGlue != null && mGlue.isActionActive(actionId);
            }
            @Override public long getShortsPositionMs() {
                // Position, duration and play state come from the fragment's player getters at the
                // moment the overlay asks.
                return getPositionMs();
            }
            @Override public long getShortsDurationMs() {
                return getDurationMs();
            }
            @Override public boolean isShortsPlaying() {
                return getPlayWhenReady();
            }
        });
        container.addView(mShorts);
    }

    @Override
    public void onDestroyView() {
        // Done before super so getView still returns the view. The pending window-closer is
        // removed so it can't run after the view is gone.
        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(mStyleProgress);
            getView().getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusChanged);
            getView().removeCallbacks(mEndFocusPlayOnShow);
        }
        super.onDestroyView();
        mShorts = null;
    }

    /**
     * Runs on every global layout pass. Each step writes only when a value differs, so an
     * unchanged screen triggers no further layout.
     */
    private void styleOverlay() {
        View view = getView();
        if (view == null) {
            return;
        }

        styleRowsGrid(view);
        styleDescription(view);
        styleProgress(view);
        placeAdditionalInfo(view);
    }

    /**
     * Keeps the additional info clear of the player overlay: shifts it down by the overlap, measured
     * against the on-screen geometry of both views.
     */
    private void placeAdditionalInfo(View view) {
        View additionalInfo = view.findViewById(R.id.additional_info);
        View overlay = view.findViewById(R.id.player_overlay_wrapper);
        if (additionalInfo == null || overlay == null) {
            return;
        }

        int overlap = 0;
        // A hidden overlay, one with zero height, or one whose direct children are all hidden
        // gives overlap 0, which removes any earlier shift.
        if (overlay.getVisibility() == View.VISIBLE && overlay.getHeight() > 0 && hasVisibleChild(overlay)) {
            int[] loc = new int[2];
            overlay.getLocationOnScreen(loc);
            int overlayBottom = loc[1] + overlay.getHeight();
            // Un-apply the current shift to get the layout-resolved top, then measure the overlap.
            additionalInfo.getLocationOnScreen(loc);
            // Example: overlay bottom 300, info on-screen top 320 with translationY 40, so
            // naturalTop is 280, overlap is 20 and translationY becomes 20.
            int naturalTop = loc[1] - Math.round(additionalInfo.getTranslationY());
            overlap = Math.max(0, overlayBottom - naturalTop);
        }
        // Skipping equal values avoids setting the translation again on every layout pass.
        if (additionalInfo.getTranslationY() != overlap) {
            additionalInfo.setTranslationY(overlap);
        }
    }

    /** True when the view isn't a group or any of its direct children is visible. */
    private static boolean hasVisibleChild(View view) {
        // A view that isn't a group counts as having visible content; only direct children are
        // checked, not deeper descendants.
        if (!(view instanceof ViewGroup)) {
            return true;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aligns the rows grid and shows or hides the controls depending on the selected row.
     */
    private void styleRowsGrid(View view) {
        View container = view.findViewById(R.id.container_list);
        if (!(container instanceof VerticalGridView)) {
            return;
        }

        // Comparing instances attaches mRowSelected once per grid instead of on every layout pass,
        // and a replaced grid gets it too.
        if (container != mRowsGrid) {
            mRowsGrid = (VerticalGridView) container;
            mRowsGrid.addOnChildViewHolderSelectedListener(mRowSelected);
        }

        alignRows(mRowsGrid);
        // Syncs the fades with the current selection even when no selection event has fired.
        showControlsRow(mRowsGrid.getSelectedPosition());
    }

    @Override
    protected void setVerticalGridViewLayout(VerticalGridView listview) {
        if (listview != null) {
            alignRows(listview);
        }
    }

    private void alignRows(VerticalGridView grid) {
        int restOffset = getResources().getDimensionPixelSize(R.dimen.modern_player_suggestions_top);
        // Returns early when the grid is already set, so calling this on every layout pass does no
        // work after the first.
        if (grid.getWindowAlignment() == VerticalGridView.WINDOW_ALIGN_NO_EDGE
                && grid.getWindowAlignmentOffset() == restOffset) {
            return;
        }
        grid.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
        grid.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        grid.setItemAlignmentOffset(0);
        grid.setItemAlignmentOffsetPercent(0);
        // The selected row's top edge rests modern_player_suggestions_top px from the grid's top,
        // because item offset 0 at 0% picks the row's top edge.
        grid.setWindowAlignmentOffset(restOffset);
    }

    /**
     * Fades the controls card, the transport row and the additional info in on the first row and out
     * on the others.
     */
    private void showControlsRow(int position) {
        View root = getView();
        if (root == null) {
            return;
        }
        // Row 0 targets alpha 1; for example, selecting row 2 targets alpha 0.
        float target = position <= 0 ? 1f : 0f;
        int[] ids = {R.id.controls_card, R.id.transport_row, R.id.additional_info};
        for (int id : ids) {
            View view = root.findViewById(id);
            // The tag holds the target of a running fade so it isn't restarted; it's cleared when the fade ends.
            if (view != null && view.getAlpha() != target && !Float.valueOf(target).equals(view.getTag(R.id.modern_action_group))) {
                view.setTag(R.id.modern_action_group, target);
                view.animate().cancel();
                // 150 ms fade; the end action clears the tag so a later change of target can start
                // a new fade.
                view.animate().alpha(target).setDuration(150L).withEndAction(() -> view.setTag(R.id.modern_action_group, null));
            }
        }
    }

    private void styleDescription(View view) {
        View title = view.findViewById(R.id.lb_details_description_title);
        View body = view.findViewById(R.id.lb_details_description_subtitle);

        // Title: explicit line height (extra = line_height - measured font metrics).
        if (title instanceof TextView) {
            TextView titleView = (TextView) title;
            // Example: a 40 px line height with a font line spacing of 33 px gives 7 px extra,
            // applied with multiplier 1.0.
            float extra = getResources().getDimensionPixelSize(R.dimen.modern_player_title_line_height)
                    - titleView.getPaint().getFontMetricsInt(null);
            // Comparing first avoids resetting the spacing on every layout pass. The value set is what is compared:
            // leanback's ResizingTextView puts its own spacing back on each measure, so reading it back never matches.
            if (!Float.valueOf(extra).equals(titleView.getTag(R.id.modern_title_line_spacing))) {
                titleView.setTag(R.id.modern_title_line_spacing, extra);
                titleView.setLineSpacing(extra, 1.0f);
            }
            setTopMargin(titleView, 0);
        }
        if (body != null) {
            // The title's top margin is forced to 0 while the body's gets the meta-top dimen.
            setTopMargin(body, getResources().getDimensionPixelSize(R.dimen.modern_player_meta_top));
        }

        singleLine(title);
        singleLine(body);
    }

    private static void singleLine(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // Apply only once: checks the transformation method that setSingleLine installs.
            if (!(tv.getTransformationMethod() instanceof SingleLineTransformationMethod)) {
                tv.setSingleLine(true);
                // Long text then ends in an ellipsis instead of wrapping.
                tv.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    private static void setTopMargin(View v, int topPx) {
        // Only views with margin params are changed. Params are reapplied only when the value
        // differs, which requests a new layout.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            if (lp.topMargin != topPx) {
                lp.topMargin = topPx;
                v.setLayoutParams(lp);
            }
        }
    }

    private void styleProgress(View view) {
        View progress = view.findViewById(R.id.playback_progress);
        // The tag marks a styled bar, so each SeekBar instance is styled once and a new instance
        // is styled again.
        if (!(progress instanceof SeekBar) || Boolean.TRUE.equals(progress.getTag(R.id.modern_action_group))) {
            return;
        }

        SeekBar bar = (SeekBar) progress;
        bar.setTag(R.id.modern_action_group, Boolean.TRUE); // style once

        // Heights and knob radius come from dimens; the track uses modern_white_30, and progress
        // and knob share the scheme's accent color.
        bar.setBarHeight(getResources().getDimensionPixelSize(R.dimen.modern_player_bar_height));
        bar.setActiveBarHeight(getResources().getDimensionPixelSize(R.dimen.modern_player_bar_active_height));
        bar.setActiveRadius(getResources().getDimensionPixelSize(R.dimen.modern_player_knob_radius));
        bar.setTrackColor(ContextCompat.getColor(requireContext(), R.color.modern_white_30));
        int accent = ModernColorScheme.accent(requireContext());
        bar.setProgressColor(accent);
        bar.setKnobColor(accent);
    }

    @Override
    protected int getRowFocusZoomFactor() {
        // No row-level zoom on focus.
        return FocusHighlight.ZOOM_FACTOR_NONE;
    }

    @Override
    protected boolean isRowFocusDimmerEnabled() {
        // Unfocused rows are not dimmed, which matches the missing zoom above.
        return false;
    }
}
