/*
 * Builds the browse screen as a plain view tree and acts as the BrowseView that BrowsePresenter
 * drives. A navigation rail sits above an inflated layout that holds a top bar, a content frame
 * and a spinner. The presenter adds sections to RailModel, which is pushed to the rail. Focusing
 * or clicking a rail entry calls showSection, which swaps a ModernSection into the content frame
 * and, after a short debounce, reports the section back to the presenter, which then fills it
 * through updateSection. Item selections requested before data arrives are held as pending, and a
 * custom key routing layer moves DPAD focus between the rail, the content and the top bar.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.SinglePresenterSelector;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsGroup;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.errors.ErrorFragmentData;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SearchPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SplashPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.YTSignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AccountSelectionPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.QuickTogglePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.AccountSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.LanguageSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.BrowseView;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.misc.CrashRestorer;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.AiSListFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.CollaborationsData;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.HideContentData;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.prefs.OldVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CardHold;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernRtl;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernSpinner;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernStatePage;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernCardPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernNavRail;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.browse.NavigateTitleView;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.time.DateTimeView;

import java.util.List;

/**
 * Browse page with a navigation rail on the start side, a top bar and a content area that
 * hosts the selected section.
 */
public class ModernBrowseFragment extends Fragment implements BrowseView, ModernNavRail.Listener,
        MediaServiceManager.AccountChangeListener {

    /**
     * Delay before onSectionSelected runs after a section is shown. Each new showSection cancels
     * the pending run, so moving quickly along the rail reports only the section where focus
     * stops, 100 ms after the last move.
     */
    private static final int SECTION_SELECTED_DELAY_MS = 100;

    private BrowsePresenter mPresenter;
    private ModernNavRail mRail;
    private FrameLayout mContent;
    private ModernSection mSection;
    private View mTopBar;
    private View mProgress;
    private ModernAccountPickerView mAccountPicker;
    /**
     * Ordered list of rail sections and the only source for section positions. Every change to it
     * is followed by mRail.setModel so the rail redraws.
     */
    private final RailModel mRailModel = new RailModel();
    private SinglePresenterSelector mCardPresenter;
    /**
     * Main-thread handler for the debounced section report, the delayed account refresh and the
     * posted progress and error changes; onDestroyView drops all of its callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so onAccountChanged can cancel an earlier scheduled refresh with
     * removeCallbacks before posting again.
     */
    private final Runnable mUpdateAccount = this::updateAccount;
    /**
     * One shared callback registered with all six quick-toggle data objects in onCreateView, so a
     * change in any of them refreshes the quick-toggle button (on the main thread: a sync or an
     * account switch tells them from others).
     */
    private final DataChangeBase.OnDataChange mOnQuickToggleChange = () -> mHandler.post(this::updateQuickToggle);
    private View mErrorView;
    /**
     * Split-pane section that is showing an error state inside itself. It is set instead of
     * mErrorView and never together with it, since showErrorView clears both first.
     */
    private ModernSideListView mStateHost;
    private CrashRestorer mCrashRestorer;
    /**
     * Item to select once the current section has data. This and mPendingItemIndex are mutually
     * exclusive because each selectSectionItem overload clears the other.
     */
    private Video mPendingItem;
    /**
     * Id of the section shown in the content frame, or -1 before any section has been shown;
     * isShown compares incoming data against it.
     */
    private int mSectionId = -1;
    /**
     * Position to select once data arrives, with -1 meaning none. showSection doesn't reset either
     * pending value, so a selection requested before a switch applies to whichever section first
     * has data.
     */
    private int mPendingItemIndex = -1;
    /**
     * Set by selectSection and by a click on another rail entry. onSectionSelected consumes it
     * once and then moves focus into the content.
     */
    private boolean mFocusOnContent;
    /**
     * True from onCreate until the first onResume, so the first resume after creation doesn't call
     * onViewResumed on top of onViewInitialized.
     */
    private boolean mIsFragmentCreated;
    /**
     * Written only inside a runnable posted to the main thread. applyProgress reads it whenever a
     * section is swapped in, so a new section inherits the current loading state.
     */
    private boolean mIsLoading;
    private final Runnable mOnSectionSelected = this::onSectionSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // CrashRestorer receives the real saved state, which restoreHeader and restorePlayback use
        // later in onViewCreated.
        mCrashRestorer = new CrashRestorer(getContext(), savedInstanceState);

        mIsFragmentCreated = true;
        mPresenter = BrowsePresenter.instance(getContext());
        // setView makes this fragment the presenter's target, and onDestroy checks isReplacedView
        // before tearing presenter data down.
        mPresenter.setView(this);

        // One card presenter is built here and shared by every grid, row and split-pane section
        // that createSection makes. A long press on a card holding a Video goes to the presenter;
        // other item types are ignored.
        ModernCardPresenter cardPresenter = new ModernCardPresenter();
        cardPresenter.enableImageHold(new CardHold());
        cardPresenter.setOnItemViewLongPressedListener((vh, item) -> {
            if (item instanceof Video) {
                mPresenter.onVideoItemLongClicked((Video) item);
            }
        });
        mCardPresenter = new SinglePresenterSelector(cardPresenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapping frame sees every key before the focused child does. Only key-down events
        // are routed, and any key that routeKey doesn't consume goes through normal dispatch.
        FrameLayout frame = new FrameLayout(requireContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // DPAD is consumed by focused children, so route edge keys here.
                if (event.getAction() == KeyEvent.ACTION_DOWN && routeKey(event.getKeyCode())) {
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // The layout is inflated without attaching and then added, so it gets the frame's layout
        // params. The rail is added afterwards and is therefore drawn above the layout.
        View root = inflater.inflate(R.layout.modern_browse, frame, false);
        frame.addView(root);

        mContent = root.findViewById(R.id.modern_browse_content);
        mTopBar = root.findViewById(R.id.modern_browse_top_bar);
        mProgress = root.findViewById(R.id.modern_browse_progress);
        ModernSpinner.apply((ProgressBar) mProgress);

        ((DateTimeView) mTopBar.findViewById(R.id.modern_top_bar_clock)).showDate(false);
        // The clock view shows only the time and this view only the date; updateTopBar hides both
        // together when the global clock is off.
        DateTimeView date = mTopBar.findViewById(R.id.modern_top_bar_date);
        date.showTime(false);
        date.showDate(true);
        // Called here because mTopBar is now set; any earlier call returns at its null check.
        updateBadge();

        mRail = new ModernNavRail(requireContext());
        mRail.setListener(this);
        frame.addView(mRail);

        // The mic and search buttons share one listener that starts a search with no query.
        View.OnClickListener openSearch = v -> SearchPresenter.instance(getContext()).startSearch(null);
        mTopBar.findViewById(R.id.modern_top_bar_mic).setOnClickListener(openSearch);
        mTopBar.findViewById(R.id.modern_top_bar_search).setOnClickListener(openSearch);
        mTopBar.findViewById(R.id.modern_top_bar_language).setOnClickListener(v ->
                LanguageSettingsPresenter.instance(getContext()).show());
        mTopBar.findViewById(R.id.modern_top_bar_quick_toggle).setOnClickListener(v -> {
            // The icon is refreshed right after the click rather than waiting for a data callback.
            QuickTogglePresenter.instance(getContext()).onClick();
            updateQuickToggle();
        });
        OldVideosData.instance(getContext()).setOnChange(mOnQuickToggleChange);
        HideContentData.instance(getContext()).setOnChange(mOnQuickToggleChange);
        WatchLaterData.instance(getContext()).setOnChange(mOnQuickToggleChange);
        AiSListFilterData.instance(getContext()).setOnChange(mOnQuickToggleChange);
        StreamedData.instance(getContext()).setOnChange(mOnQuickToggleChange);
        CollaborationsData.instance(getContext()).setOnChange(mOnQuickToggleChange);

        TextView background = mTopBar.findViewById(R.id.modern_top_bar_background_video);
        TextViewCompat.setCompoundDrawableTintList(background,
                ContextCompat.getColorStateList(requireContext(), R.color.modern_search_text));
        // Opens the playback view; updateTopBar shows this entry only while playback runs in the
        // background.
        background.setOnClickListener(v -> ViewManager.instance(getContext()).startView(PlaybackView.class));
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and removed in onDestroyView, so account events arrive only while the
        // view exists. The updateAccount call fills the rail at once instead of waiting for the
        // first event.
        MediaServiceManager.instance().addAccountListener(this);
        updateAccount();

        // Runs before the crash restore, whose selectSection call is ignored while RailModel is
        // still empty.
        mPresenter.onViewInitialized();

        // A saved header index selects that section with focus on the content. The saved item is
        // held as pending until the section has data.
        mCrashRestorer.restoreHeader((index, item) -> {
            selectSection(index, true);
            selectSectionItem(item);
        });
        mCrashRestorer.restorePlayback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The rail position is saved, not the section id; indexOf gives -1 when the current id
        // isn't in the model.
        mCrashRestorer.persistHeaderIndex(outState, mRailModel.indexOf(mSectionId));
        mCrashRestorer.persistVideo(outState, mPresenter.getCurrentVideo());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsFragmentCreated) {
            mPresenter.onViewResumed();
        }

        mIsFragmentCreated = false;
        // Runs on every resume so settings changed elsewhere take effect: top buttons, child mode,
        // the clock and background playback.
        updateTopBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The presenter is skipped only for a pause that comes before the first resume after
        // creation.
        if (!mIsFragmentCreated) {
            mPresenter.onViewPaused();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MediaServiceManager.instance().removeAccountListener(this);
        // Drops the pending section report, account refresh and posted progress or error runnables
        // so that none of them touch views that are gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Deny clearing presenter data if new instance of that view has been already created
        if (!mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
        }
    }

    /**
     * Handles back from the picker or the nav rail.
     */
    public boolean onBackPressed() {
        // Back first closes the account picker and then pulls focus to the selected rail entry. It
        // returns false, handing back to the caller, when focus is already on the rail or there
        // are no sections.
        if (mAccountPicker != null) {
            hideAccountPicker();
            return true;
        }
        if (mRail != null && !mRail.hasFocus() && mRailModel.size() > 0) {
            mRail.focusSelected();
            return true;
        }
        return false;
    }

    @Override
    public void addSection(int position, BrowseSection section) {
        if (section == null) {
            return;
        }
        // An id that is already present is ignored when position is -1 or equals its current
        // index. For example, with the id at index 2, addSection(2, s) does nothing, while
        // addSection(0, s) goes on to RailModel.add.
        int existing = mRailModel.indexOf(section.getId());
        if (existing != -1 && (position == -1 || existing == position)) {
            return;
        }
        mRailModel.add(position, section);
        mRail.setModel(mRailModel);
    }

    @Override
    public void removeSection(BrowseSection section) {
        if (section == null) {
            return;
        }
        mRailModel.remove(section.getId());
        mRail.setModel(mRailModel);
    }

    @Override
    public void removeAllSections() {
        mRailModel.clear();
        mRail.setModel(mRailModel);
    }

    @Override
    public void selectSection(int position, boolean focus) {
        // Negative positions and an empty rail are ignored. A position past the end is clamped, so
        // with 5 sections, position 9 shows index 4.
        if (position < 0 || mRailModel.size() == 0) {
            return;
        }
        // Stored for the delayed onSectionSelected, which moves focus into the content only after
        // the new section is in place.
        mFocusOnContent = focus;
        int target = position >= mRailModel.size() ? mRailModel.size() - 1 : position;
        showSection(mRailModel.get(target));
    }

    @Override
    public void updateSection(VideoGroup group) {
        // Data for another section is dropped. A null group, or one whose section is null, applies
        // to the current section, because isShown treats null as shown.
        if (group == null || isShown(group.getSection())) {
            // Any error page is removed first so the fresh data becomes visible again.
            restoreSection();

            if (mSection != null) {
                // Captured before the update so the fade plays only when an empty section is
                // filled, not on later updates.
                boolean wasEmpty = mSection.isEmpty();
                mSection.update(group);
                // Runs after update so a pending position or item can resolve against the new
                // data.
                applyPendingSelection();
                // A just-filled section fades in, except split-pane sections.
                if (wasEmpty && !mSection.isEmpty() && !(mSection instanceof ModernSideListView)) {
                    fadeIn(mSection.getView());
                }
            }
        }
    }

    @Override
    public void updateSection(SettingsGroup group) {
        // Settings data reaches only a ModernSettingsView; another section kind under the same id
        // just has its error page cleared.
        if (group == null || isShown(group.getCategory())) {
            restoreSection();

            if (mSection instanceof ModernSettingsView) {
                ((ModernSettingsView) mSection).update(group);
            }
        }
    }

    @Override
    public void clearSection(BrowseSection section) {
        // A null section clears whatever is shown, again through isShown.
        if (mSection != null && isShown(section)) {
            mSection.clear();
        }
    }

    @Override
    public void selectSectionItem(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        // Storing the value and then applying it covers both cases: with data present the position
        // is set at once, otherwise it waits for updateSection.
        mPendingItemIndex = itemPosition;
        mPendingItem = null;
        applyPendingSelection();
    }

    @Override
    public void selectSectionItem(Video item) {
        if (item == null) {
            return;
        }
        mPendingItem = item;
        mPendingItemIndex = -1;
        applyPendingSelection();
    }

    @Override
    public void showError(ErrorFragmentData errorFragmentData) {
        showErrorView(errorFragmentData);
    }

    @Override
    public void showProgressBar(boolean show) {
        // Posted to the main looper so any caller thread can use it; isProgressBarShowing reflects
        // the new value only after the runnable has run.
        mHandler.post(() -> {
            mIsLoading = show;
            applyProgress();
        });
    }

    @Override
    public boolean isProgressBarShowing() {
        return mIsLoading;
    }

    @Override
    public void focusOnContent() {
        // An error page takes focus ahead of the hidden section behind it.
        if (mErrorView != null) {
            ModernStatePage.focus(mErrorView);
        } else if (mSection != null) {
            mSection.focusContent();
        }
    }

    @Override
    public boolean isEmpty() {
        // Having no section counts as empty, which happens whenever createSection returned null.
        return mSection == null || mSection.isEmpty();
    }

    @Override
    public void updateBadge() {
        if (getContext() == null || mTopBar == null) {
            return;
        }
        SplashPresenter presenter = SplashPresenter.instance(getContext());
        // The bridge package's app_icon is tried first, then the color scheme's logo resource,
        // where 0 means none. With neither, the logo view is removed from the layout.
        Drawable icon = Utils.getDrawable(getContext(), presenter.getBridgePackageName(), "app_icon");
        ImageView logo = mTopBar.findViewById(R.id.modern_top_bar_logo);
        int tintLogo = ModernColorScheme.logo(getContext());
        if (icon != null) {
            logo.setImageDrawable(icon);
        } else if (tintLogo != 0) {
            logo.setImageResource(tintLogo);
        }
        logo.setVisibility(icon != null || tintLogo != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSectionFocused(int sectionId) {
        // Rail focus alone switches sections, and every focus move rebuilds the content; only the
        // presenter report is debounced, in showSection.
        int index = mRailModel.indexOf(sectionId);
        if (index != -1) {
            showSection(mRailModel.get(index));
        }
    }

    @Override
    public void onSectionClicked(int sectionId) {
        // Clicking another entry shows it and requests content focus after the debounce. Clicking
        // the entry already shown reports it to the presenter at once and focuses the content
        // without rebuilding it.
        if (sectionId != mSectionId) {
            mFocusOnContent = true;
            onSectionFocused(sectionId);
        } else {
            mPresenter.onSectionFocused(sectionId);
            focusOnContent();
        }
    }

    @Override
    public void onSectionLongPressed(int sectionId) {
        mPresenter.onSectionLongPressed(sectionId);
    }

    @Override
    public void onAccountClicked() {
        // The picker is built from the list passed to the callback; showAccountPicker returns
        // early if the view is gone by then.
        MediaServiceManager.instance().loadAccounts(this::showAccountPicker);
    }

    @Override
    public void onAccountLongClicked() {
        AccountSettingsPresenter.instance(getContext()).show();
    }

    @Override
    public void onExpandChanged(float f) {
        // The rail's expand shift is scaled by f and turned into a signed offset for the rail's
        // layout direction. With a shift of 200 px and f at 0.5, the content, the search group and
        // the spinner all move 100 px.
        float translate = ModernRtl.towardEnd(mRail, mRail.getExpandShift() * f);
        mContent.setTranslationX(translate);
        mTopBar.findViewById(R.id.modern_top_bar_search_group).setTranslationX(translate);
        // Slide the loading spinner together with the rest so it never stays docked over the
        // rail.
        mProgress.setTranslationX(translate);
    }

    @Override
    public void onAccountChanged(Account account) {
        // Each event cancels the previous scheduled refresh, so a burst of account changes yields
        // one updateAccount a second after the last one.
        mHandler.removeCallbacks(mUpdateAccount);
        mHandler.postDelayed(mUpdateAccount, 1000);
    }

    /**
     * Global DPAD handling for moving between the rail, the content and the top bar.
     * Returns true when the key has been consumed.
     */
    private boolean routeKey(int keyCode) {
        if (mAccountPicker != null) {
            // The picker handles DPAD itself.
            return false;
        }
        // The end key jumps from the rail into the content wherever focus sits in the rail.
        if (keyCode == ModernRtl.endKey(mRail) && mRail.hasFocus()) {
            focusOnContent();
            return true;
        }
        // The start key leaves the content only at its start edge; everywhere else, normal focus
        // movement inside the content handles it.
        if (keyCode == ModernRtl.startKey(mRail) && !mRail.hasFocus() && isAtStartEdge()) {
            // Split-pane: the section may consume the start edge itself.
            if (mSection instanceof ModernSideListView && ((ModernSideListView) mSection).onStartEdge()) {
                return true;
            }
            // If the rail can't take focus, the key isn't consumed and normal dispatch handles it.
            return mRail.focusSelected();
        }
        // Up at the top of the content goes to the search button when it is shown. The key is
        // consumed even when the button is hidden, so focus stays put rather than following
        // default focus search.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mContent.hasFocus() && isAtTopEdge()) {
            View search = mTopBar.findViewById(R.id.modern_top_bar_search);
            if (search.isShown()) {
                search.requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Whether the focused view can't move any further toward the start side. Inside a grid the
     * grid position decides; otherwise {@code focusSearch} must find nothing or land on the rail.
     */
    private boolean isAtStartEdge() {
        // Focus is looked up in the whole fragment view, so a focused view in the top bar or rail
        // is tested too.
        View focused = getView() != null ? getView().findFocus() : null;
        if (focused == null) {
            return false;
        }
        // The direction toward the start side for this view's layout direction, which is left in
        // left-to-right layouts.
        int focus = ModernRtl.startFocus(focused);
        Boolean edge = isAtGridEdge(focused, focus);
        if (edge != null) {
            return edge;
        }
        // Without a grid decision, the edge is reached when default focus search finds nothing,
        // stays on the same view or would land in the rail.
        View next = focused.focusSearch(focus);
        return next == null || next == focused || isInside(next, mRail);
    }

    /**
     * Whether focus can go no higher within the content. Inside a vertical grid the focused row
     * must be level with the first row; otherwise {@code focusSearch(UP)} must leave the content.
     */
    private boolean isAtTopEdge() {
        View focused = getView() != null ? getView().findFocus() : null;
        if (focused == null) {
            return false;
        }
        Boolean edge = isAtGridEdge(focused, View.FOCUS_UP);
        if (edge != null) {
            return edge;
        }
        View next = focused.focusSearch(View.FOCUS_UP);
        // Here any move that leaves the content frame, such as into the top bar, counts as the top
        // edge.
        return next == null || next == focused || !isInside(next, mContent);
    }

    /**
     * Decides the edge from the enclosing {@link androidx.leanback.widget.BaseGridView}s, or
     * returns {@code null} when no grid decides it (fall back to {@code focusSearch}).
     */
    private Boolean isAtGridEdge(View focused, int direction) {
        // Walks up from the focused view and stops at the content frame. The ancestor is always
        // the direct child of parent, which is what getChildAdapterPosition needs.
        View ancestor = focused;
        ViewParent parent = ancestor.getParent();
        while (parent instanceof View && parent != mContent) {
            if (parent instanceof BaseGridView) {
                BaseGridView grid = (BaseGridView) parent;
                int position = grid.getChildAdapterPosition(ancestor);
                // A view that isn't an adapter item of this grid, or a grid without a layout
                // manager, passes the question to the next grid up.
                if (position != -1 && grid.getLayoutManager() != null) {
                    boolean horizontal = grid instanceof HorizontalGridView;
                    // Vertical moves are decided only by vertical grids; a horizontal row passes
                    // them up to its enclosing list.
                    if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
                        if (!horizontal) {
                            View first = grid.getLayoutManager().findViewByPosition(0);
                            // The top edge means level with the first adapter item. If item 0
                            // isn't laid out, for instance because it has scrolled away, the
                            // answer is false.
                            return first != null && first.getTop() == ancestor.getTop();
                        }
                    } else {
                        if (horizontal) {
                            // Within a horizontal row, only adapter position 0 is the edge, in
                            // either layout direction.
                            return position == 0;
                        }
                        // A single column doesn't decide; keep looking further up
                        if (!isSingleColumn(grid)) {
                            // In a grid with several columns, say children at left 0, 300 and 600,
                            // a view at 0 is the start edge in left-to-right layout and a view at
                            // 600 is the start edge in right-to-left layout.
                            return ModernRtl.isRtl(grid) ? ancestor.getLeft() >= maxChildLeft(grid)
                                    : ancestor.getLeft() <= minChildLeft(grid);
                        }
                    }
                }
            }
            ancestor = (View) parent;
            parent = ancestor.getParent();
        }
        // No enclosing grid decided, so the callers fall back to focusSearch.
        return null;
    }

    private static boolean isSingleColumn(ViewGroup parent) {
        // Fewer than two children, or all children at the same left, count as one column. The
        // count check also keeps the min and max helpers from running on an empty grid, where they
        // would return their starting extremes.
        return parent.getChildCount() < 2 || minChildLeft(parent) == maxChildLeft(parent);
    }

    private static int minChildLeft(ViewGroup parent) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < parent.getChildCount(); i++) {
            min = Math.min(min, parent.getChildAt(i).getLeft());
        }
        return min;
    }

    private static int maxChildLeft(ViewGroup parent) {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < parent.getChildCount(); i++) {
            max = Math.max(max, parent.getChildAt(i).getLeft());
        }
        return max;
    }

    private static boolean isInside(View view, View parent) {
        // The view itself counts as inside. The walk ends at the first parent that isn't a View,
        // such as the view root.
        View v = view;
        while (v != null) {
            if (v == parent) {
                return true;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return false;
    }

    private void showAccountPicker(List<Account> accounts) {
        if (getView() == null) {
            return;
        }
        // The picker is created once and reused, so a second click only refreshes its account
        // list.
        if (mAccountPicker == null) {
            ViewGroup root = (ViewGroup) getView();
            mAccountPicker = ModernAccountPickerView.inflate(root);
            mAccountPicker.setListener(new ModernAccountPickerView.Listener() {
                @Override
                public void onAccountSelected(Account account) {
                    // Selecting an account closes the picker, which returns focus to the content;
                    // opening account settings leaves the picker open.
                    AccountSelectionPresenter.instance(getContext()).selectAccount(account);
                    hideAccountPicker();
                }

                @Override
                public void onAccountSettings() {
                    AccountSettingsPresenter.instance(getContext()).show();
                }

                @Override
                public void onAddAccount() {
                    // The picker is closed before sign-in starts.
                    hideAccountPicker();
                    YTSignInPresenter.instance(getContext()).start();
                }
            });
            // Inserted just below the rail so the rail stays on top.
            root.addView(mAccountPicker, root.indexOfChild(mRail));
        }
        mAccountPicker.setAccounts(accounts);
    }

    private void hideAccountPicker() {
        // Does nothing when no picker is shown; otherwise it removes the picker and puts focus
        // back in the content.
        if (mAccountPicker != null) {
            ((ViewGroup) mAccountPicker.getParent()).removeView(mAccountPicker);
            mAccountPicker = null;
            focusOnContent();
        }
    }

    private void showSection(BrowseSection section) {
        // Switching sections drops the picker without moving focus, because onSectionSelected
        // handles focus for the new section.
        if (mAccountPicker != null) {
            ((ViewGroup) mAccountPicker.getParent()).removeView(mAccountPicker);
            mAccountPicker = null;
        }
        // The id and the rail selection are recorded first, since isShown and later updateSection
        // calls compare against mSectionId.
        mSectionId = section.getId();
        mRail.setSelectedSection(mSectionId);

        removeErrorView();
        // The old section view and any leftover views are discarded; nothing from the previous
        // section is reused.
        mContent.removeAllViews();
        mSection = createSection(section);
        if (mSection != null) {
            mContent.addView(mSection.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The header search is hidden for split-pane and settings sections.
        mTopBar.findViewById(R.id.modern_top_bar_search_group).setVisibility(
                mSection instanceof ModernSideListView || mSection instanceof ModernSettingsView ? View.INVISIBLE : View.VISIBLE);

        // Reapplies the current loading flag to the new section.
        applyProgress();

        mHandler.removeCallbacks(mOnSectionSelected);
        mHandler.postDelayed(mOnSectionSelected, SECTION_SELECTED_DELAY_MS);
    }

    /**
     * Shows the top-bar spinner for the current section. A section that draws its own loader
     * ({@link ModernSection.LoadingHost}) is handled there instead.
     */
    private void applyProgress() {
        if (mProgress != null) {
            // A LoadingHost section receives the flag itself while the top spinner stays hidden;
            // for any other section the spinner follows the flag.
            boolean ownsLoading = mSection instanceof ModernSection.LoadingHost;
            mProgress.setVisibility(mIsLoading && !ownsLoading ? View.VISIBLE : View.GONE);
            if (ownsLoading) {
                ((ModernSection.LoadingHost) mSection).showLoading(mIsLoading);
            }
        }
    }

    private boolean isShown(BrowseSection section) {
        // A null section always counts as the current one.
        return section == null || section.getId() == mSectionId;
    }

    private void onSectionSelected() {
        // The flag is cleared so only the first report after selectSection or a click moves focus.
        // Focus moves before the presenter is told.
        if (mFocusOnContent) {
            mFocusOnContent = false;
            focusOnContent();
        }

        mPresenter.onSectionFocused(mSectionId);
    }

    private ModernSection createSection(BrowseSection section) {
        Context context = requireContext();
        // The section type picks the view. TYPE_GRID gets the section's message, TYPE_MULTI_GRID
        // uses the split-pane view only for ID_CHANNELS, and TYPE_SHORTS_GRID is switched to shorts
        // mode.
        switch (section.getType()) {
            case BrowseSection.TYPE_GRID: {
                ModernGridView grid = new ModernGridView(context, mPresenter, mCardPresenter);
                grid.setMessage(section.getMessage());
                return grid;
            }
            case BrowseSection.TYPE_MULTI_GRID:
                if (section.getId() == BrowseSection.ID_CHANNELS) {
                    // Split-pane: channel list and its videos.
                    return new ModernChannelsView(context, section.getTitle(), mPresenter, mCardPresenter);
                }
                return new ModernGridView(context, mPresenter, mCardPresenter);
            case BrowseSection.TYPE_SHORTS_GRID: {
                ModernGridView grid = new ModernGridView(context, mPresenter, mCardPresenter);
                grid.setShorts(true);
                return grid;
            }
            case BrowseSection.TYPE_ROW:
                return new ModernRowsView(context, mPresenter, mCardPresenter);
            case BrowseSection.TYPE_SETTINGS_GRID:
                return new ModernSettingsView(context, section.getTitle());
            case BrowseSection.TYPE_ERROR:
                // Posted because mSection still holds the previous section at this point. Once
                // showSection has set it to null, showErrorView adds a standalone page instead of
                // hiding the old section or using it as a state host.
                mHandler.post(() -> showErrorView((ErrorFragmentData) section.getData()));
                return null;
            // Unknown types leave the content frame empty, and isEmpty then reports true.
            default:
                return null;
        }
    }

    private void applyPendingSelection() {
        // Applies the pending item/position once the section has data.
        if (mSection == null || mSection.isEmpty()) {
            return;
        }
        // The position is applied before the item, and each is reset after use so it applies only
        // once. Normally only one of them is set, because each setter clears the other.
        if (mPendingItemIndex != -1) {
            mSection.setPosition(mPendingItemIndex);
            mPendingItemIndex = -1;
        }
        if (mPendingItem != null) {
            mSection.selectItem(mPendingItem);
            mPendingItem = null;
        }
    }

    private void showErrorView(ErrorFragmentData data) {
        if (data == null || getContext() == null) {
            return;
        }
        // Captured before the old page is removed, since removing a focused page takes focus out
        // of the content.
        boolean hasContentFocus = mContent.hasFocus();
        removeErrorView();
        // A split-pane section with a shown column gets the state page inside itself, and retry
        // reloads what it shows. Otherwise the section is hidden and a page overlays the content
        // frame, with retry calling presenter.refresh.
        if (mSection instanceof ModernSideListView && ((ModernSideListView) mSection).isColumnShown()) {
            mStateHost = (ModernSideListView) mSection;
            mStateHost.showState(ModernStatePage.create(getContext(), mStateHost, data, mStateHost::reloadShown));
        } else {
            if (mSection != null) {
                mSection.getView().setVisibility(View.GONE);
            }
            mErrorView = ModernStatePage.create(getContext(), mContent, data, () -> mPresenter.refresh());
            // Fade the error page in so it reads as a state change, not an abrupt cut.
            mErrorView.setAlpha(0f);
            mContent.addView(mErrorView);
            mErrorView.animate().alpha(1f)
                    .setDuration(300).setInterpolator(ModernTheme.fadeInterpolator());
            // Focus moves to the page only if the content had it, so an error that arrives while
            // the rail is focused doesn't pull focus away.
            if (hasContentFocus) {
                ModernStatePage.focus(mErrorView);
            }
        }
    }

    /** Fade-only reveal. */
    private static void fadeIn(View v) {
        // Any running fade is cancelled so a repeated call restarts from alpha 0.
        v.animate().cancel();
        v.setAlpha(0f);
        v.animate().alpha(1f)
                .setDuration(150).setInterpolator(ModernTheme.fadeInterpolator());
    }

    private void restoreSection() {
        // A split-pane state is simply cleared. An overlay page is removed and the hidden section
        // is made visible again.
        if (mStateHost != null) {
            removeErrorView();
        }
        if (mErrorView != null) {
            removeErrorView();
            if (mSection != null) {
                mSection.getView().setVisibility(View.VISIBLE);
            }
        }
    }

    private void removeErrorView() {
        // Clears both error forms, so at most one state page exists at a time.
        if (mStateHost != null) {
            mStateHost.clearState();
            mStateHost = null;
        }
        if (mErrorView != null) {
            mContent.removeView(mErrorView);
            mErrorView = null;
        }
    }

    private void updateTopBar() {
        if (mTopBar == null || getContext() == null) {
            return;
        }
        MainUIData data = MainUIData.instance(getContext());
        // Top-button flags TOP_BUTTON_SEARCH, TOP_BUTTON_LANGUAGE and TOP_BUTTON_ACCOUNT control
        // the search and mic buttons, the language button and the rail's account entry; child mode
        // also hides the account entry.
        boolean searchVisible = data.isTopButtonEnabled(MainUIData.TOP_BUTTON_SEARCH);
        mTopBar.findViewById(R.id.modern_top_bar_mic).setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        mTopBar.findViewById(R.id.modern_top_bar_search).setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        mTopBar.findViewById(R.id.modern_top_bar_language)
                .setVisibility(data.isTopButtonEnabled(MainUIData.TOP_BUTTON_LANGUAGE) ? View.VISIBLE : View.GONE);
        mRail.setAccountVisible(!isChildMode() && data.isTopButtonEnabled(MainUIData.TOP_BUTTON_ACCOUNT));
        updateQuickToggle();
        int clock = GeneralData.instance(getContext()).isGlobalClockEnabled() ? View.VISIBLE : View.GONE;
        mTopBar.findViewById(R.id.modern_top_bar_clock).setVisibility(clock);
        mTopBar.findViewById(R.id.modern_top_bar_date).setVisibility(clock);

        TextView background = mTopBar.findViewById(R.id.modern_top_bar_background_video);
        PlaybackPresenter playback = PlaybackPresenter.instance(getContext());
        // The entry appears only while playback runs in the background and shows that video's
        // title.
        Video pip = playback.isRunningInBackground() ? playback.getVideo() : null;
        background.setVisibility(pip != null ? View.VISIBLE : View.GONE);
        background.setText(pip != null ? pip.getTitle() : null);
    }

    private boolean isChildMode() {
        return GeneralData.instance(getContext()).isChildModeEnabled();
    }

    private void updateQuickToggle() {
        if (mTopBar == null || getContext() == null) {
            return;
        }
        ImageView quickToggle = mTopBar.findViewById(R.id.modern_top_bar_quick_toggle);
        QuickTogglePresenter quickTogglePresenter = QuickTogglePresenter.instance(getContext());
        // Hidden in child mode.
        boolean visible = !isChildMode() && quickTogglePresenter.isEnabled();
        // Focus moves into the content before the button is hidden so it isn't left on a gone
        // view.
        if (!visible && quickToggle.hasFocus()) {
            focusOnContent();
        }
        quickToggle.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        // A value of -1 selects the generic quick-toggles icon and label; any other value shows
        // that toggle's own icon and state text.
        int singleToggle = quickTogglePresenter.getSingleToggle();
        quickToggle.setImageResource(singleToggle == -1 ?
                R.drawable.browse_title_quick_toggles :
                NavigateTitleView.getQuickToggleIcon(singleToggle, quickTogglePresenter.isHiding(singleToggle))
        );
        quickToggle.setContentDescription(singleToggle == -1 ?
                getString(R.string.quick_toggles) : quickTogglePresenter.getState(singleToggle));
    }

    private void updateAccount() {
        // Runs delayed from onAccountChanged, so it checks that the rail exists and the activity
        // is still alive.
        if (mRail == null || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }
        Account account = MediaServiceManager.instance().getSelectedAccount();
        if (account != null) {
            // The name is preferred and the email is used when the name is null. With no selected
            // account, the rail shows the add-account label without an avatar.
            mRail.setAccount(account.getName() != null ? account.getName() : account.getEmail(), account.getAvatarImageUrl());
        } else {
            mRail.setAccount(getString(R.string.dialog_add_account), null);
        }
    }
}
