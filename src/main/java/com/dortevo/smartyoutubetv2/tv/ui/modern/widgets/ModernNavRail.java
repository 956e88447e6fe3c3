/*
 * Builds a side rail driven by focus: a fading background, an account row pinned at the top, and a
 * vertical scroll list with one row per RailModel section. Focus is blocked from its rows until
 * focusSelected opens them; a global focus listener then expands the rail whenever focus lands
 * inside it and collapses it when focus leaves. Expansion is a fraction from 0 to 1, animated by
 * animateExpand and pushed to the views by applyExpand, while applyState recolors every row from
 * the focused row, the selected id and the expanded flag. A section focus reaches the Listener
 * only after focus has settled for a short delay.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.RailModel;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernIcons;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernRtl;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernText;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating left navigation rail: account header row, scrollable row per
 * section, and expansion driven by focus.
 */
public class ModernNavRail extends FrameLayout {
    /**
     * Section callbacks receive the section id stored in the row's Entry. onExpandChanged gets the
     * fraction on every animation frame. Rows and the delayed focus report call these without a
     * null check, so a listener must be set before the rail takes clicks or focus.
     */
    public interface Listener {
        /** Called once focus has rested on a section for a short delay. */
        void onSectionFocused(int index);
        void onSectionClicked(int index);
        void onSectionLongPressed(int index);
        void onAccountClicked();
        void onAccountLongClicked();
        void onExpandChanged(float fraction);
    }

    /**
     * Milliseconds focus must stay on one section before mSelectedId changes and onSectionFocused
     * fires.
     */
    private static final int SECTION_FOCUS_DELAY_MS = 300;
    private static final int TYPE_ACCOUNT = 0;
    private static final int TYPE_SECTION = 2;

    /**
     * Tag stored on every row; each row gets its own instance, so applyState can compare tags by
     * identity.
     */
    private static final class Entry {
        final int type;
        final int id;

        Entry(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }

    /**
     * Collapsed minus expanded y of the first row; applyExpand translates the list by all of this
     * at fraction 0 and by none of it at fraction 1.
     */
    private final int mListShiftCollapsed;
    private final int mPrimaryColor;
    private final int mInactiveColor;
    private final int mOnLightColor;
    private final View mBackground;
    private final View mAccountItem;
    private final ScrollView mScroll;
    private final LinearLayout mList;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty until setModel runs, then the account row at index 0 followed by section rows in model
     * order; key handling, applyExpand and applyState all walk this list.
     */
    private final List<View> mItems = new ArrayList<>();

    private Listener mListener;
    private RailModel mModel;
    /**
     * Starts at -1; when no section row carries the stored id, focusSelected falls back to the
     * first section.
     */
    private int mSelectedId = -1;
    private boolean mHasAvatar;
    private boolean mIsExpanded;
    /**
     * 0 when collapsed, 1 when expanded, in between while mAnimator runs.
     */
    private float mExpandFraction;
    private ValueAnimator mAnimator;
    /**
     * The last scheduled section report, removed whenever focus moves again.
     */
    private Runnable mPendingFocus;

    public ModernNavRail(Context context) {
        super(context);
        Resources res = getResources();

        mListShiftCollapsed = res.getDimensionPixelSize(R.dimen.modern_rail_first_item_y_collapsed)
                - res.getDimensionPixelSize(R.dimen.modern_rail_first_item_y_expanded);
        mPrimaryColor = ContextCompat.getColor(context, R.color.modern_text_primary);
        mInactiveColor = ContextCompat.getColor(context, R.color.modern_icon_inactive);
        mOnLightColor = ContextCompat.getColor(context, R.color.modern_on_light);

        int narrow = res.getDimensionPixelSize(R.dimen.modern_rail_item_x);
        int height = res.getDimensionPixelSize(R.dimen.modern_rail_item_height);

        mBackground = new View(context);
        mBackground.setBackgroundColor(ModernColorScheme.brand(context));
        mBackground.setAlpha(0f);
        addView(mBackground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The account avatar uses its own size; shift its start margin so its center
        // stays aligned with the section icons.
        mAccountItem = createItem(new Entry(TYPE_ACCOUNT, -1));
        int iconSize = res.getDimensionPixelSize(R.dimen.modern_rail_icon_size);
        int avatarSize = res.getDimensionPixelSize(R.dimen.modern_rail_account_avatar_size);
        View avatar = mAccountItem.findViewById(R.id.modern_rail_icon);
        LayoutParams avatarParams = (LayoutParams) avatar.getLayoutParams();
        avatarParams.width = avatarSize;
        avatarParams.height = avatarSize;
        // Pulls the start margin in by half the size difference so both centres line up: icon 24,
        // avatar 32 and start 16 give margin 12, and both centres sit at 28. The cast assumes the
        // icon's parent in modern_rail_item is a FrameLayout.
        avatarParams.setMarginStart(res.getDimensionPixelSize(R.dimen.modern_rail_icon_start) - (avatarSize - iconSize) / 2);
        avatar.setLayoutParams(avatarParams);
        LayoutParams accountParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        accountParams.leftMargin = narrow;
        accountParams.rightMargin = narrow;
        accountParams.topMargin = res.getDimensionPixelSize(R.dimen.modern_rail_account_y);
        addView(mAccountItem, accountParams);

        mScroll = new ScrollView(context);
        mScroll.setVerticalScrollBarEnabled(false);
        mScroll.setVerticalFadingEdgeEnabled(true);
        // The scroll fade spans exactly one row height.
        mScroll.setFadingEdgeLength(height);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setPadding(narrow, 0, narrow, 0);
        mScroll.addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The list is placed at the expanded first-row position; the collapsed offset is added
        // later as translationY.
        scrollParams.topMargin = res.getDimensionPixelSize(R.dimen.modern_rail_first_item_y_expanded);
        scrollParams.bottomMargin = res.getDimensionPixelSize(R.dimen.modern_rail_settings_bottom);
        addView(mScroll, scrollParams);

        // The rail is always laid out at its expanded width; collapsing only fades the background
        // and labels and shifts the list.
        setLayoutParams(new ViewGroup.LayoutParams(res.getDimensionPixelSize(R.dimen.modern_rail_width_expanded),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Rail items are skipped by focus searches until focusSelected() opens them.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Sets the collapsed look with the fraction still 0; mListener is still null here, so
        // nothing is reported.
        applyExpand();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Content shift applied while the rail is expanded. */
    public int getExpandShift() {
        return getResources().getDimensionPixelSize(R.dimen.modern_rail_content_shift_expanded);
    }

    /**
     * Rebuilds the section rows for the given model, restoring focus to the
     * previously focused item if it still exists.
     */
    public void setModel(RailModel model) {
        mModel = model;

        // Read before the rows are removed, because the focused row is about to be discarded.
        View focused = findFocus();
        Entry keep = focused != null ? findEntry(focused) : null;

        mList.removeAllViews();
        mItems.clear();
        mItems.add(mAccountItem);
        for (int i = 0; i < mModel.size(); i++) {
            // createItem reads each title through mModel, so mModel has to be assigned before this
            // loop.
            addListItem(createItem(new Entry(TYPE_SECTION, mModel.get(i).getId())));
        }

        // New rows start with opaque labels and default colors; these calls match them to the
        // current fraction and state.
        applyExpand();
        applyState();

        if (keep != null) {
            // The account row is matched by type alone, a section row only if its id is still in
            // the new model.
            View restored = findItem(keep.type, keep.id);
            if (restored != null) {
                restored.requestFocus();
            }
        }
    }

    public void setSelectedSection(int sectionId) {
        mSelectedId = sectionId;
        applyState();
    }

    public void setAccountVisible(boolean visible) {
        mAccountItem.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Index of the first visible rail item. */
    private int firstVisibleIndex() {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getVisibility() == VISIBLE) {
                return i;
            }
        }
        // Also 0 when every row is hidden.
        return 0;
    }

    public void setAccount(String label, String avatarUrl) {
        TextView labelView = mAccountItem.findViewById(R.id.modern_rail_label);
        ImageView icon = mAccountItem.findViewById(R.id.modern_rail_icon);
        labelView.setText(label);
        // A loaded photo is left untinted by applyState, while the fallback drawable is tinted
        // like section icons; clearing first stops an earlier load from replacing the fallback.
        mHasAvatar = avatarUrl != null;
        if (mHasAvatar) {
            Glide.with(getContext()).load(avatarUrl).transform(new CircleCrop()).into(icon);
        } else {
            Glide.with(getContext()).clear(icon);
            icon.setImageResource(R.drawable.modern_ic_account_circle);
        }
        applyState();
    }

    /**
     * Gives focus to the selected section, or the first section if none is selected.
     * Returns {@code false} when no item took focus; the rail then blocks its
     * descendants from focus again.
     */
    public boolean focusSelected() {
        // Unblocked first, since requestFocus on a row is refused while its parent blocks
        // descendants.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        View target = findItem(TYPE_SECTION, mSelectedId);
        if (target == null) {
            target = firstSection();
        }
        boolean focused = target != null && target.requestFocus();
        if (!focused) {
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
        return focused;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusListener);
        // Dropping the pending report keeps onSectionFocused from firing after detach, and
        // cancelling the animator stops further applyExpand calls.
        mHandler.removeCallbacksAndMessages(null);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    private void addListItem(View item) {
        mList.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.modern_rail_item_height)));
        mItems.add(item);
    }

    private View createItem(Entry entry) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.modern_rail_item, this, false);
        item.setTag(entry);
        TextView label = item.findViewById(R.id.modern_rail_label);

        if (entry.type != TYPE_ACCOUNT) {
            // The title is looked up by id, so the id has to exist in mModel.
            label.setText(ModernText.sentenceCase(mModel.get(mModel.indexOf(entry.id)).getTitle()));
            item.setOnClickListener(v -> mListener.onSectionClicked(entry.id));
            item.setOnLongClickListener(v -> {
                mListener.onSectionLongPressed(entry.id);
                return true;
            });
        } else {
            ((ImageView) item.findViewById(R.id.modern_rail_icon)).setImageResource(R.drawable.modern_ic_account_circle);
            item.setOnClickListener(v -> mListener.onAccountClicked());
            item.setOnLongClickListener(v -> {
                mListener.onAccountLongClicked();
                return true;
            });
        }

        // Consumes key-down presses that would carry focus out of the rail: toward the outer edge,
        // up from the first visible row, or down from the last row. With the account row hidden,
        // firstVisibleIndex is 1, so UP on the first section is swallowed. Key-up events pass
        // through.
        item.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            int index = mItems.indexOf(v);
            return keyCode == ModernRtl.startKey(v) // the rail's outer edge
                    || (keyCode == KeyEvent.KEYCODE_DPAD_UP && index == firstVisibleIndex())
                    || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && index == mItems.size() - 1);
        });

        return item;
    }

    private final ViewTreeObserver.OnGlobalFocusChangeListener mFocusListener =
            (oldFocus, newFocus) -> onFocusMoved(newFocus);

    private void onFocusMoved(View target) {
        // True for the rail itself and anything under it; a null target, as when focus is cleared,
        // collapses the rail.
        boolean expand = target != null && isDescendant(target);
        if (expand != mIsExpanded) {
            mIsExpanded = expand;
            if (!expand) {
                // Re-block for the collapsed state, see the constructor comment.
                setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            }
            animateExpand(expand ? 1f : 0f);
        }
        // Runs on every focus move, not only when expansion flips, because the pill follows the
        // focused row.
        applyState();

        if (!expand) {
            mHandler.removeCallbacks(mPendingFocus);
            return;
        }

        Entry entry = findEntry(target);
        // Cancelling first means only a section that keeps focus for SECTION_FOCUS_DELAY_MS is
        // reported; landing on the already selected section schedules nothing.
        mHandler.removeCallbacks(mPendingFocus);
        if (entry != null && entry.type == TYPE_SECTION && entry.id != mSelectedId) {
            // Delayed so that quickly moving through sections doesn't report each one.
            mPendingFocus = () -> {
                mSelectedId = entry.id;
                mListener.onSectionFocused(entry.id);
            };
            mHandler.postDelayed(mPendingFocus, SECTION_FOCUS_DELAY_MS);
        }
    }

    private void animateExpand(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starts from the current fraction, so reversing mid-animation continues from where the
        // rail is instead of jumping.
        mAnimator = ValueAnimator.ofFloat(mExpandFraction, target);
        mAnimator.setDuration(150);
        mAnimator.setInterpolator(ModernTheme.fastInterpolator());
        mAnimator.addUpdateListener(anim -> {
            mExpandFraction = (float) anim.getAnimatedValue();
            applyExpand();
        });
        mAnimator.start();
    }

    private void applyExpand() {
        float f = mExpandFraction;
        mBackground.setAlpha(f);
        // The shift scales with 1 - f: an 80 px shift is 40 px at fraction 0.5 and 0 when fully
        // expanded; labels fade with the same fraction.
        mScroll.setTranslationY(mListShiftCollapsed * (1f - f));
        for (View item : mItems) {
            item.findViewById(R.id.modern_rail_label).setAlpha(f);
        }
        if (mListener != null) {
            mListener.onExpandChanged(f);
        }
    }

    private void applyState() {
        View focused = findFocus();
        Entry focusedEntry = focused != null ? findEntry(focused) : null;

        for (View item : mItems) {
            Entry entry = (Entry) item.getTag();
            // focusedEntry is null while focus is outside the rail, so then no row is the focused
            // one.
            boolean focusedItem = focusedEntry == entry;
            boolean pill = focusedItem && mIsExpanded;
            // While expanded with a row focused, the focused section counts as selected; otherwise
            // the stored mSelectedId decides.
            boolean selected = entry.type == TYPE_SECTION
                    && (mIsExpanded && focusedEntry != null ? focusedItem : entry.id == mSelectedId);

            item.setBackgroundResource(pill ? R.drawable.modern_rail_pill : 0);

            // Pill rows use the on-light color; otherwise every row is primary while expanded, and
            // when collapsed only the selected section is primary and the rest are inactive.
            int fg = pill ? mOnLightColor : mIsExpanded ? mPrimaryColor : selected ? mPrimaryColor : mInactiveColor;
            ImageView icon = item.findViewById(R.id.modern_rail_icon);
            ((TextView) item.findViewById(R.id.modern_rail_label))
                    .setTextColor(pill ? mOnLightColor : mPrimaryColor);

            if (entry.type == TYPE_SECTION) {
                // Only section icons swap between their selected and unselected drawables.
                icon.setImageResource(ModernIcons.forSection(entry.id, selected));
            }
            // The photo is its own color; only drawn icons take the tint.
            ImageViewCompat.setImageTintList(icon,
                    entry.type == TYPE_ACCOUNT && mHasAvatar ? null : ColorStateList.valueOf(fg));
        }
    }

    private boolean isDescendant(View view) {
        while (view != null) {
            if (view == this) {
                return true;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    private Entry findEntry(View view) {
        // Walks up to the nearest rail item tagged with an Entry.
        while (view != null && view != this) {
            if (view.getTag() instanceof Entry) {
                return (Entry) view.getTag();
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // Null for views outside any tagged row, including the rail itself.
        return null;
    }

    private View firstSection() {
        for (View item : mItems) {
            // Relies on every row in mItems carrying an Entry tag.
            if (((Entry) item.getTag()).type == TYPE_SECTION) {
                return item;
            }
        }
        return null;
    }

    private View findItem(int type, int id) {
        for (View item : mItems) {
            Entry entry = (Entry) item.getTag();
            // Non-section types match on type alone and ignore the id.
            if (entry.type == type && (type != TYPE_SECTION || entry.id == id)) {
                return item;
            }
        }
        return null;
    }
}
