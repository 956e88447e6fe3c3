/*
 * Shows one channel: a header with avatar, name and subscriber count, a row of action pills, and
 * the channel shelves drawn by ModernRowsView. ChannelPresenter drives the page through update,
 * clear, setPosition and showProgressBar. The fragment registers itself with the presenter in
 * onCreate and reports initialization, later resumes and destruction back to it. A global focus
 * listener slides the page and fades the header as focus enters or leaves the shelves, and onUpKey
 * lets the hosting activity send focus from the first shelf back up to the pills. The shelf
 * position survives recreation through CrashRestorer.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.channel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SinglePresenterSelector;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.misc.CrashRestorer;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CardHold;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.ModernRowsView;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernSpinner;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernCardPresenter;

/**
 * Modern channel page: a header (avatar, name, subscriber count and a row of action pills) above
 * the channel shelves. When focus moves onto the shelves, the page slides up and the header fades
 * out; returning focus to the pills animates back.
 */
public class ModernChannelFragment extends Fragment implements ChannelView {
    private View mPage;
    private View mHeader;
    private ImageView mAvatar;
    private TextView mName;
    private TextView mInfo;
    private View mProgress;
    private ModernRowsView mRows;
    private LinearLayout mActions;
    private CrashRestorer mCrashRestorer;
    private ChannelPresenter mPresenter;
    /**
     * The first video of the first non-empty group received since the last clear. The Play pill
     * starts it, and the pill does nothing while this is null.
     */
    private Video mFirstVideo;
    /**
     * True from onCreate until the first onResume, so the presenter gets onViewResumed only on
     * later resumes and never on the initial one.
     */
    private boolean mIsFragmentCreated;

    /**
     * Held in a field so that the same listener instance can be removed in onDestroyView.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener mFocusListener =
            (oldFocus, newFocus) -> onFocusMoved(newFocus);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State is restored manually through CrashRestorer.
        super.onCreate(null);

        // CrashRestorer gets the real saved bundle even though the super call received null.
        mCrashRestorer = new CrashRestorer(getContext(), savedInstanceState);
        mIsFragmentCreated = true;
        mPresenter = ChannelPresenter.instance(getContext());
        mPresenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.modern_channel, container, false);

        mPage = root.findViewById(R.id.modern_channel_page);
        mHeader = root.findViewById(R.id.modern_channel_header);
        mAvatar = root.findViewById(R.id.modern_channel_avatar);
        mName = root.findViewById(R.id.modern_channel_name);
        mInfo = root.findViewById(R.id.modern_channel_info);
        mProgress = root.findViewById(R.id.modern_channel_progress);
        ModernSpinner.apply((ProgressBar) mProgress);

        ModernCardPresenter cardPresenter = new ModernCardPresenter();
        cardPresenter.enableImageHold(new CardHold());
        // A long press on a video card goes to the presenter. Long presses on non-video items are
        // ignored.
        cardPresenter.setOnItemViewLongPressedListener((holder, item) -> {
            if (item instanceof Video) mPresenter.onVideoItemLongClicked((Video) item);
        });
        mRows = new ModernRowsView(requireContext(), mPresenter, new SinglePresenterSelector(cardPresenter));
        mRows.setContentLeft(getResources().getDimensionPixelSize(R.dimen.modern_channel_left));
        // Keep the focused shelf at its natural, un-zoomed size.
        mRows.setEnlargeFocusedShelf(false);
        FrameLayout rowsHost = root.findViewById(R.id.modern_channel_rows);
        rowsHost.addView(mRows);

        mActions = root.findViewById(R.id.modern_channel_actions);
        // The order of the pills here is also the order onUpKey scans for focus: Play first, then
        // Subscribe, then the optional search pills.
        addAction(inflater, mActions, R.drawable.modern_ic_play_arrow_filled, R.string.play_video)
                .setOnClickListener(v -> {
                    if (mFirstVideo != null) mPresenter.onVideoItemClicked(mFirstVideo);
                });
        addAction(inflater, mActions, R.drawable.modern_ic_notifications, R.string.action_subscribe)
                .setOnClickListener(v -> {
                    // The channel stays null until the presenter has loaded it, so the menu opens
                    // only after that.
                    if (mPresenter.getChannel() != null) {
                        VideoMenuPresenter.instance(getContext()).showMenu(mPresenter.getChannel());
                    }
                });

        // The setting is read once, when the view is built, so a change takes effect the next time
        // this view is created.
        if (MainUIData.instance(getContext()).isChannelSearchBarEnabled()) {
            addAction(inflater, mActions, R.drawable.modern_ic_search, R.string.lb_search_bar_hint)
                    .setOnClickListener(v -> SimpleEditDialog.show(getContext(),
                            getString(R.string.lb_search_bar_hint), null, text -> {
                                if (!TextUtils.isEmpty(text)) mPresenter.onSearchSubmit(text);
                                return true;
                            }));
            addAction(inflater, mActions, R.drawable.modern_ic_swap_vert, R.string.search_sorting)
                    .setOnClickListener(v -> mPresenter.onSearchSettingsClicked());
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusListener);

        // Order matters here: first the presenter learns the view exists, then the saved shelf
        // index is restored through setPosition, and finally the header is filled from whatever
        // channel data the presenter already holds.
        mPresenter.onViewInitialized();

        mCrashRestorer.restoreHeader((position, item) -> setPosition(position));
        mCrashRestorer.restorePlayback();
        updateHeader();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current shelf index is stored so that restoreHeader can pass it back to setPosition
        // after recreation.
        mCrashRestorer.persistHeaderIndex(outState, mRows.getPosition());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsFragmentCreated) {
            mPresenter.onViewResumed();
        }

        mIsFragmentCreated = false;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops focus callbacks from animating views of a layout that is
        // being torn down.
        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When another view has replaced this one at the presenter, the presenter is not told, so
        // it keeps serving the new view.
        if (!mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
        }
    }

    public void onFinish() {
        mPresenter.onFinish();
    }

    @Override
    public void update(VideoGroup group) {
        mRows.update(group);

        // Only the first non-empty group sets the Play target. For example, groups arriving as [],
        // [v1, v2], [v3] give v1, and later groups never replace it until clear resets it.
        if (mFirstVideo == null && group != null && !group.isEmpty()) {
            mFirstVideo = group.get(0);
        }

        // The header is refreshed on every update, so it picks up channel details as soon as the
        // presenter has them.
        updateHeader();
    }

    @Override
    public void setPosition(int position) {
        mRows.setPosition(position);
    }

    @Override
    public void showProgressBar(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void clear() {
        // Resetting this lets the next non-empty update choose a new Play target.
        mFirstVideo = null;
        mRows.clear();
    }

    private void updateHeader() {
        Video channel = mPresenter.getChannel();
        if (channel == null) {
            // No channel data yet: show the channel id only if it's a handle; else leave the name blank.
            String channelId = mPresenter.getChannelId();
            mName.setText(Helpers.startsWith(channelId, "@") ? channelId : null);
            return;
        }
        // The author is shown, and the title is used when the author is null.
        mName.setText(Helpers.firstNonNull(channel.getAuthor(), channel.getTitle()));
        mInfo.setText(channel.subscriberCount);
        // The info line is removed from layout when the subscriber count is null or empty, so it
        // takes no space.
        mInfo.setVisibility(TextUtils.isEmpty(channel.subscriberCount) ? View.GONE : View.VISIBLE);
        // Without an image URL the avatar is left as it was.
        if (channel.getCardImageUrl() != null) {
            Glide.with(this).load(channel.getCardImageUrl()).transform(new CircleCrop()).into(mAvatar);
        }
    }

    /**
     * Inflates a pill without attaching it, so it gets the parent's layout params. It then appends
     * the pill, setting its order in the row, and returns it so the caller can attach the click
     * handler.
     */
    private static View addAction(LayoutInflater inflater, LinearLayout parent, int iconRes, int labelRes) {
        View pill = inflater.inflate(R.layout.modern_channel_pill, parent, false);
        ((ImageView) pill.findViewById(R.id.modern_pill_icon)).setImageResource(iconRes);
        ((TextView) pill.findViewById(R.id.modern_pill_text)).setText(labelRes);
        parent.addView(pill);
        return pill;
    }

    /** UP key from {@code ModernChannelActivity}: jump to the header actions if focus is on the first shelf row. */
    public boolean onUpKey() {
        // Declines when the shelves don't hold focus or a shelf below the first is selected
        // (position above 0), so default UP handling moves between shelves.
        if (mRows == null || mActions == null || !mRows.getView().hasFocus() || mRows.getPosition() > 0) {
            return false;
        }
        // Focuses the first visible pill that accepts focus, normally Play. If none accepts, false
        // is returned and the activity falls back to default dispatch.
        for (int i = 0; i < mActions.getChildCount(); i++) {
            View pill = mActions.getChildAt(i);
            if (pill.getVisibility() == View.VISIBLE && pill.requestFocus()) {
                return true;
            }
        }
        return false;
    }

    private void onFocusMoved(@Nullable View focused) {
        if (mPage == null || focused == null) {
            return;
        }
        boolean onShelves = isInside(focused, mRows);
        // The shift is the gap between the two top dimensions. For example, with rows_top at 400px
        // and rows_focused_top at 120px, targetY is -280, so the page moves up 280px, and it
        // returns to 0 when focus leaves the shelves.
        float targetY = onShelves
                ? getResources().getDimension(R.dimen.modern_channel_rows_focused_top)
                        - getResources().getDimension(R.dimen.modern_channel_rows_top)
                : 0f;
        // Only animate when the target actually changes.
        if (mPage.getTranslationY() == targetY) {
            return;
        }
        // The page slides over 300 ms while the header fades in 150 ms, so the header finishes
        // fading before the slide ends.
        mPage.animate().translationY(targetY)
                .setDuration(300)
                .setInterpolator(ModernTheme.scrollInterpolator());
        mHeader.animate().alpha(onShelves ? 0.0f : 1.0f).setDuration(150);
    }

    private static boolean isInside(View descendant, View ancestor) {
        View view = descendant;
        while (view != null) {
            if (view == ancestor) {
                return true;
            }
            // The walk stops at the root, whose parent is a ViewParent that is not a View, and it
            // returns false when the ancestor is never met.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }
}
