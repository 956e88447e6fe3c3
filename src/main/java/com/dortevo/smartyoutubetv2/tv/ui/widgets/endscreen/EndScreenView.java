/*
 * Builds end-screen cards over an anchor frame and runs their D-pad focus navigation. setItems
 * compares the new list with the item-to-Card map: it keeps the views of items that are still
 * present, builds new tiles through addCard and removes the rest. Each measure pass refreshes the
 * shared mFrame rect, and onMeasure, onLayout and findFirstCard all place cards through
 * EndScreenPlacement from that rect, so layout and first-card lookup depend on the latest measure.
 * Focus ownership is a two-state switch stored in the descendant focusability. enter records the
 * previously focused view and unblocks the cards, and exit restores that view and blocks them
 * again.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.endscreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.EndScreenPlacement;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overlay that hosts the end-screen cards.
 * <p>
 * While idle its cards cannot take focus, so the host keeps the keys until {@link #enter()} hands
 * focus to the first card. While active the view moves focus between cards with the D-pad and
 * reports a choice through {@link Listener#onCardClicked}.
 */
public class EndScreenView extends FrameLayout {
    /** Cards cannot take focus; the host keeps the keys. */
    private static final int IDLE_FOCUSABILITY = ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    /** Cards can take focus. */
    private static final int ACTIVE_FOCUSABILITY = ViewGroup.FOCUS_AFTER_DESCENDANTS;
    
    /**
     * Receives a pick.
     */
    public interface Listener {
        /**
         * Called when a card is chosen; the view exits first.
         */
        void onCardClicked(EndScreenItem card);
    }
    
    /**
     * Dimmed base behind a card. The card's image loads asynchronously, so this
     * keeps a visible tile while the image is fetching (or if it fails).
     */
    private static final int PLACEHOLDER_COLOR = 0x80000000;
    /** Darkening behind the in-tile title so it stays readable over the image. */
    private static final int TITLE_SCRIM_COLOR = 0xCC000000;
    /** Background of the badge so the small text stays legible. */
    private static final int BADGE_COLOR = 0xCC000000;
    /**
     * Opaque shadow for the separate label of round cards, which sits outside the tile and has no
     * scrim behind it.
     */
    private static final int LABEL_SHADOW_COLOR = 0xFF000000;

    /**
     * Pixel sizes are read once from dimension resources; the corner radius is shared by the
     * outline, the focus ring and the badge background.
     */
    private final int mCornerRadius;
    private final int mFocusStroke;
    private final int mPadding;
    private final int mLabelGap;

    /**
     * Lookup uses equals and hashCode, so equal items share one Card; if a list holds an item
     * twice, the later entry's placement is the one laid out last.
     */
    private final Map<EndScreenItem, Card> mCards = new HashMap<>();
    /**
     * Holds the order of the latest setItems call and drives measuring, layout and first-card
     * search.
     */
    private final List<EndScreenItem> mItems = new ArrayList<>();
    // Single reusable frame rect, refreshed in onMeasure, so layout does not allocate.
    private final Rect mFrame = new Rect();

    /**
     * When null, cards are placed over this whole view.
     */
    private View mFrameView;
    /**
     * Set only by a successful enter and cleared by exit or a failed enter.
     */
    private View mFocusBefore;
    private Listener mListener;

    public EndScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts idle so that newly added cards cannot take focus.
        setDescendantFocusability(IDLE_FOCUSABILITY);
        setClipChildren(false);

        mCornerRadius = getResources().getDimensionPixelSize(R.dimen.end_screen_corner_radius);
        mFocusStroke = getResources().getDimensionPixelSize(R.dimen.end_screen_focus_stroke);
        mPadding = getResources().getDimensionPixelSize(R.dimen.end_screen_padding);
        mLabelGap = getResources().getDimensionPixelSize(R.dimen.end_screen_label_gap);
    }

    /** Anchors the cards to the given view's frame and follows its layout changes. */
    public void setFrameView(View frameView) {
        if (mFrameView != null) {
            // Detaches the listener from the old anchor so that its layouts stop triggering
            // layouts here.
            mFrameView.removeOnLayoutChangeListener(mFrameChanged);
        }
        mFrameView = frameView;
        if (mFrameView != null) {
            mFrameView.addOnLayoutChangeListener(mFrameChanged);
        }
        // Re-measures so that mFrame picks up the new anchor.
        requestLayout();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Replaces the displayed cards. Reuses views for unchanged items, adds, and removes. */
    public void setItems(List<EndScreenItem> items) {
        // A null list is treated as empty, which removes every card.
        if (items == null) {
            items = new ArrayList<>();
        }

        // Remember the focused item before the cards change.
        View focused = findFocus();
        // The item comes from the tag that addCard sets on each tile; it is null when focus is
        // outside the cards.
        EndScreenItem keepItem = focused != null && focused.getTag() instanceof EndScreenItem
                ? (EndScreenItem) focused.getTag() : null;

        // Remove cards whose items are gone.
        for (EndScreenItem oldItem : new ArrayList<>(mCards.keySet())) {
            if (!items.contains(oldItem)) {
                // Iterates over a copy of the keys because removing from mCards inside the loop
                // would otherwise break the iteration.
                Card card = mCards.remove(oldItem);
                if (card != null) {
                    removeCard(card);
                }
            }
        }

        // The order is taken from the new list even for cards that are reused.
        mItems.clear();
        mItems.addAll(items);
        for (EndScreenItem item : mItems) {
            // Cards that already exist keep their views, their image loads and their focus.
            if (!mCards.containsKey(item)) {
                mCards.put(item, addCard(item));
            }
        }

        // Keep keyboard ownership across refreshes; recover it only when the focused card
        // disappeared.
        if (isActive() && (keepItem == null || !mCards.containsKey(keepItem))) {
            // Example: items [A, B] with B focused become [A, C]. B's card is removed and keepItem
            // is no longer in the map, so focus goes to whichever of A or C comes first by
            // position. With no cards left, exit hands focus back.
            View firstCard = findFirstCard();
            if (firstCard != null) {
                firstCard.requestFocus();
            } else {
                exit();
            }
        }
        // Placement depends on the item set, so a new measure pass is needed.
        requestLayout();
    }

    /** Whether there are cards and the view is visible. */
    public boolean hasCards() {
        // Cards can exist while the view is idle; this does not check focus.
        return !mItems.isEmpty() && getVisibility() == View.VISIBLE;
    }

    /**
     * Returns whether the overlay currently owns focus navigation.
     */
    public boolean isActive() {
        // There is no separate flag, so any change to descendant focusability also changes this
        // result.
        return getDescendantFocusability() != IDLE_FOCUSABILITY;
    }

    /**
     * Moves focus to the first card. Returns false, and stays out of the way, when there is nothing
     * to focus or the framework refuses, so the caller can fall back to its own behaviour.
     */
    public boolean enter() {
        // The first card is chosen by position, not by list order.
        View firstCard = findFirstCard();
        if (firstCard == null) {
            return false;
        }
        // Searches from the root so that focus held anywhere in the window is recorded, not only
        // focus inside this view.
        mFocusBefore = getRootView().findFocus();
        // Must run before requestFocus, because a card cannot take focus while descendants are
        // blocked.
        setDescendantFocusability(ACTIVE_FOCUSABILITY);
        if (!firstCard.requestFocus()) {
            // Reverts to idle so that isActive stays false after a refused request.
            setDescendantFocusability(IDLE_FOCUSABILITY);
            mFocusBefore = null;
            return false;
        }
        return true;
    }

    /**
     * Leaves the cards and gives focus back to the view that had it before {@link #enter()},
     * or to the root view.
     */
    public void exit() {
        // Does nothing while idle, so repeated calls are harmless.
        if (isActive()) {
            View before = mFocusBefore;
            mFocusBefore = null;
            // Focus is handed back only when this overlay holds it; if focus has already moved
            // elsewhere, it is left alone.
            boolean hadFocus = hasFocus();
            // The old view must still be attached, and it is asked for focus before the cards are
            // blocked again.
            boolean restoredBefore = hadFocus && before != null && before.isAttachedToWindow()
                    && before.requestFocus();
            setDescendantFocusability(IDLE_FOCUSABILITY);
            if (hadFocus && !restoredBefore) {
                // Fallback that keeps focus inside the window when the earlier view could not take
                // it.
                getRootView().requestFocus();
            }
        }
    }

    /**
     * Handles a key while the view is active.
     */
    public boolean onActiveKeyDown(KeyEvent event) {
        // Arrow keys are always consumed while active, even when no card lies in that direction.
        int direction = toFocusDirection(event.getKeyCode());
        if (direction != 0) {
            View from = findFocus();
            // The search is limited to this view, so only the focusable tiles are candidates; with
            // nothing focused it falls back to the first card.
            View to = from != null ? FocusFinder.getInstance().findNextFocus(this, from, direction)
                    : findFirstCard();
            if (to != null) {
                to.requestFocus(direction);
            } else if (direction == FOCUS_DOWN) {
                exit();
            }
            return true;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                exit();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // A held confirm button triggers only once.
                if (event.getRepeatCount() == 0) {
                    View focused = findFocus();
                    // The item is read before exit, because exit moves focus away from the card.
                    EndScreenItem card = focused != null && focused.getTag() instanceof EndScreenItem
                            ? (EndScreenItem) focused.getTag() : null;
                    // Exits before the callback so the listener sees the view already idle.
                    exit();
                    if (card != null && mListener != null) {
                        mListener.onCardClicked(card);
                    }
                }
                return true;
            default:
                // Other keys are left for the caller.
                return false;
        }
    }

    /** The first card in reading order, or null when there are no cards. */
    private View findFirstCard() {
        // Picks the smallest top and breaks ties by the smallest left, using the mFrame from the
        // last measure. Example: tiles at (left, top) (500, 100), (100, 100) and (50, 300) give
        // (100, 100).
        View first = null;
        int[] firstFrame = null;
        for (EndScreenItem item : mItems) {
            Card card = mCards.get(item);
            if (card == null) {
                continue;
            }
            int[] frame = placeOnFrame(item);
            // The comparisons are strict, so on an exact tie the earlier list item wins.
            if (firstFrame == null || frame[1] < firstFrame[1]
                    || (frame[1] == firstFrame[1] && frame[0] < firstFrame[0])) {
                first = card.view;
                firstFrame = frame;
            }
        }
        return first;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the parent's spec alone; the cards do not affect it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // Must run before any placeOnFrame call here or in onLayout, because both read the rect it
        // refreshes.
        updateFrame();

        for (EndScreenItem item : mItems) {
            Card card = mCards.get(item);
            if (card == null) {
                continue;
            }
            int[] frame = placeOnFrame(item);
            // Each tile is measured to exactly the size of its placed rect.
            int width = frame[2] - frame[0];
            int height = frame[3] - frame[1];
            card.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Example: a tile 200 wide gets a label 300 wide; the height is unspecified, so the
            // text sets it.
            if (card.label != null) {
                // The label is half again as wide as the tile; onLayout centres it under the tile.
                card.label.measure(MeasureSpec.makeMeasureSpec(
                        width + width / 2, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (EndScreenItem item : mItems) {
            Card card = mCards.get(item);
            if (card == null) {
                continue;
            }
            int[] frame = placeOnFrame(item);
            card.view.layout(frame[0], frame[1], frame[2], frame[3]);
            if (card.label != null) {
                // Centre the label horizontally under the tile.
                int labelLeft = (frame[0] + frame[2] - card.label.getMeasuredWidth()) / 2;
                // The label starts below the tile's bottom edge, separated by the gap.
                int labelTop = frame[3] + mLabelGap;
                card.label.layout(labelLeft, labelTop, labelLeft + card.label.getMeasuredWidth(),
                        labelTop + card.label.getMeasuredHeight());
            }
        }
    }

    /**
     * Uses the frame view's rect, in this view's coordinates, when it is laid out and shares this
     * view's parent; otherwise the whole view.
     */
    private void updateFrame() {
        // The anchor must have a non-zero size and be a sibling, because its hit rect is in the
        // parent's coordinates and the offset below converts it correctly only when both views
        // share that parent.
        if (mFrameView != null && mFrameView.getWidth() > 0 && mFrameView.getHeight() > 0
                && mFrameView.getParent() == getParent()) {
            mFrameView.getHitRect(mFrame);
            // Example: hit rect (100, 50, 900, 500) with this view at left 20 and top 10 becomes
            // (80, 40, 880, 490).
            mFrame.offset(-getLeft(), -getTop());
        } else {
            // Uses the measured size because layout has not yet run when onMeasure calls this.
            mFrame.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Places a card within the frame; returns left, top, right, bottom.
     */
    private int[] placeOnFrame(EndScreenItem item) {
        return EndScreenPlacement.place(item, mFrame.left, mFrame.top, mFrame.width(),
                mFrame.height());
    }

    private Card addCard(EndScreenItem item) {
        Context context = getContext();
        // Type 2 makes a round card; every other type gets a rounded rectangle.
        boolean circle = item.getType() == 2;

        FrameLayout root = new FrameLayout(context);
        // The tag is how key handling and setItems map a focused view back to its item.
        root.setTag(item);
        // Only the tile root is made focusable here, so focus search and requestFocus land on it.
        root.setFocusable(true);
        root.setContentDescription(item.getTitle());
        root.setBackground(new ColorDrawable(PLACEHOLDER_COLOR));
        root.setForeground(createFocusRing(circle));
        // Round cards are clipped to an oval, others to a rounded rect.
        // The outline is computed from the view's current size each time it is requested, so one
        // provider serves every size.
        root.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (circle) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                } else {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
                }
            }
        });
        // Clips the image, scrim, badge and focus ring to the outline shape.
        root.setClipToOutline(true);

        // Click takes the same path as a confirm key: exit first, then notify.
        root.setOnClickListener(v -> {
            exit();
            if (mListener != null) {
                mListener.onCardClicked(item);
            }
        });

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // removeCard cancels this request when the card goes away.
        Glide.with(context).load(item.getImageUrl()).into(image);

        View label = null;
        if (circle) {
            // A round card shows its title as a separate label below the tile.
            TextView title = createText(R.dimen.end_screen_title_text_size);
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setShadowLayer(3, 1, 1, LABEL_SHADOW_COLOR);
            label = title;
        } else {
            // Other cards show the title over the bottom edge of the image on a scrim.
            TextView title = createText(R.dimen.end_screen_title_text_size);
            title.setText(item.getTitle());
            // Overrides the single-line limit set by createText.
            title.setMaxLines(2);
            // The doubled top padding gives the gradient room to fade out above the text.
            title.setPadding(mPadding, mPadding * 2, mPadding, mPadding);
            // The scrim colour sits at the bottom and fades to transparent at the top.
            title.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{TITLE_SCRIM_COLOR, Color.TRANSPARENT}));
            root.addView(title, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            // Type 3 shows its metadata, others their badge, in the top end corner when present.
            String duration = item.getType() == 3
                    ? item.getMetadata()
                    : item.getBadge();
            if (!TextUtils.isEmpty(duration)) {
                int padding = getResources().getDimensionPixelSize(R.dimen.end_screen_badge_padding);

                TextView badge = createText(R.dimen.end_screen_badge_text_size);
                badge.setText(duration);
                // The horizontal padding is twice the vertical padding.
                badge.setPadding(padding * 2, padding, padding * 2, padding);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(BADGE_COLOR);
                bg.setCornerRadius(mCornerRadius);
                badge.setBackground(bg);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END);
                // The margin keeps the badge clear of the tile's rounded corner.
                lp.setMargins(mPadding, mPadding, mPadding, mPadding);
                root.addView(badge, lp);
            }
        }

        // The label is a sibling of the card, laid out below it.
        addView(root);
        if (label != null) {
            addView(label);
        }
        return new Card(root, label);
    }

    private void removeCard(Card card) {
        // Focus is cleared before the view is detached.
        if (card.view.hasFocus()) {
            card.view.clearFocus();
        }
        // Cancel image loads of the removed card.
        for (int i = 0; i < ((ViewGroup) card.view).getChildCount(); i++) {
            // Only ImageView children are cleared, which here means the card image; the title and
            // badge are skipped.
            View child = ((ViewGroup) card.view).getChildAt(i);
            if (child instanceof ImageView) {
                Glide.with(getContext().getApplicationContext()).clear(child);
            }
        }
        // The label is removed separately because it is a child of this view, not of the tile.
        removeView(card.view);
        if (card.label != null) {
            removeView(card.label);
        }
    }

    private TextView createText(int textSizeRes) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        // Uses pixel units because getDimension already returns pixels.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeRes));
        text.setMaxLines(1);
        // Long text is cut to one line and ends with an ellipsis unless a caller raises the line
        // limit.
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    /** A ring that appears only while its card is focused. */
    private Drawable createFocusRing(boolean isCircle) {
        GradientDrawable ring = new GradientDrawable();
        // The shape matches the clip outline chosen in addCard.
        ring.setShape(isCircle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        ring.setStroke(mFocusStroke, Color.WHITE);
        ring.setColor(Color.TRANSPARENT);
        if (!isCircle) {
            ring.setCornerRadius(mCornerRadius);
        }

        StateListDrawable focusRing = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the focused entry must come
        // before the empty catch-all.
        focusRing.addState(new int[]{android.R.attr.state_focused}, ring);
        // The empty state set matches every state, so the ring is invisible when the card is not
        // focused.
        focusRing.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return focusRing;
    }

    /** Maps a D-pad key onto a focus-search direction, or 0 for a non-navigation key. */
    private static int toFocusDirection(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return FOCUS_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return FOCUS_DOWN;
            default:
                // Zero matches none of the FOCUS_ direction constants, so callers can test for it.
                return 0;
        }
    }

    /**
     * Kept in a field so setFrameView can remove the same instance. The request is posted so that
     * it runs after the anchor's current layout pass rather than inside it.
     */
    private final OnLayoutChangeListener mFrameChanged =
            (v, l, t, r, b, ol, ot, or, ob) -> post(this::requestLayout);

    /** One end-screen card: its view plus the label below it, if any. */
    private static final class Card {
        final View view;
        /**
         * Null for cards whose title is drawn inside the tile.
         */
        final View label;

        Card(View view, View label) {
            this.view = view;
            this.label = label;
        }
    }
}
