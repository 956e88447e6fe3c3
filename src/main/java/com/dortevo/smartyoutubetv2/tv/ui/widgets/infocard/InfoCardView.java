/*
 * Shows one info card as an overlay inside this FrameLayout, pinned to the top-right of a sibling
 * frame view (or of this view itself) and pushed below a sibling corner view when that view shows
 * visible children. The descendant focusability flag doubles as the "active" state: while blocked,
 * setItem rebuilds the card at once, and while active the request is only stored and applied on
 * exit. enter moves focus into the card and remembers the previous focus, and exit returns focus
 * there and shows the pending item. While active, keys go through onActiveKeyDown, and clicks
 * reach the Listener only after exit. Layout changes of the frame and corner views trigger a
 * posted relayout.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.infocard;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.tv.R;

public class InfoCardView extends FrameLayout {
    public interface Listener {
        void onCardClicked(InfoCardItem item);
    }

    private static final int BACKGROUND_COLOR = 0xCC000000;
    private static final int PLACEHOLDER_COLOR = 0x80000000;
    private static final int BADGE_COLOR = 0xCC000000;
    private static final int SUBTITLE_COLOR = 0xB3FFFFFF;

    private final Rect mFrame = new Rect();
    /**
     * Fires while the observed view is being laid out, so posting defers the relayout until that
     * pass has finished.
     */
    private final OnLayoutChangeListener mRelayout = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> post(this::requestLayout);

    private final int mMargin;
    private final int mCornerRadius;
    private final int mFocusStroke;
    private final int mBorderWidth;
    private final int mPadding;
    private final int mImageWidth;
    private final int mImageHeight;
    private final int mTextGap;
    private final int mTextMaxWidth;

    /**
     * mItem is what the card currently shows and mRequestedItem is the latest value given to
     * setItem; they differ only while the card is active.
     */
    private InfoCardItem mItem;
    private InfoCardItem mRequestedItem;
    private Listener mListener;
    private View mCard;
    private ImageView mImage;
    private View mFrameView;
    private ViewGroup mCornerView;
    /**
     * Focused view captured by enter, cleared by exit or by a failed enter.
     */
    private View mFocusBefore;

    public InfoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMargin = getResources().getDimensionPixelSize(R.dimen.info_card_margin);
        mCornerRadius = getResources().getDimensionPixelSize(R.dimen.info_card_corner_radius);
        mFocusStroke = getResources().getDimensionPixelSize(R.dimen.info_card_focus_stroke);
        mBorderWidth = getResources().getDimensionPixelSize(R.dimen.info_card_border_width);
        mPadding = getResources().getDimensionPixelSize(R.dimen.info_card_padding);
        mImageWidth = getResources().getDimensionPixelSize(R.dimen.info_card_image_width);
        mImageHeight = getResources().getDimensionPixelSize(R.dimen.info_card_image_height);
        mTextGap = getResources().getDimensionPixelSize(R.dimen.info_card_text_gap);
        mTextMaxWidth = getResources().getDimensionPixelSize(R.dimen.info_card_text_max_width);
        // Starting blocked means isActive is false and the card cannot take focus until enter
        // lifts the block.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * The shared listener is moved from the old frame view to the new one, so only the current
     * view triggers relayouts; null falls back to this view's own bounds in updateFrame.
     */
    public void setFrameView(View frameView) {
        if (mFrameView != null) {
            mFrameView.removeOnLayoutChangeListener(mRelayout);
        }
        mFrameView = frameView;
        if (mFrameView != null) {
            mFrameView.addOnLayoutChangeListener(mRelayout);
        }
        requestLayout();
    }

    public void setCornerView(ViewGroup cornerView) {
        if (mCornerView != null) {
            mCornerView.removeOnLayoutChangeListener(mRelayout);
        }
        mCornerView = cornerView;
        if (mCornerView != null) {
            mCornerView.addOnLayoutChangeListener(mRelayout);
        }
        requestLayout();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * While active the card holds focus, so replacing it is deferred: only the request is recorded
     * and exit applies it.
     */
    public void setItem(InfoCardItem item) {
        mRequestedItem = item;
        if (!isActive()) {
            show(item);
        }
    }

    /**
     * A null item leaves no card, so this is false then even if the view is visible.
     */
    public boolean hasCard() {
        return mCard != null && getVisibility() == VISIBLE;
    }

    public boolean isActive() {
        return getDescendantFocusability() != FOCUS_BLOCK_DESCENDANTS;
    }

    public boolean enter() {
        if (mCard == null) {
            return false;
        }
        // Captured before focus moves into the card so that exit can hand it back.
        mFocusBefore = getRootView().findFocus();
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // If the card refuses focus, the block and the saved focus are reset so the state matches
        // what it was before the call.
        if (!mCard.requestFocus()) {
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            mFocusBefore = null;
            return false;
        }
        return true;
    }

    public void exit() {
        if (!isActive()) {
            return;
        }
        View focusBefore = mFocusBefore;
        mFocusBefore = null;
        // Focus is handed back only if this view still holds it and the saved view is still
        // attached and accepts it.
        boolean hadFocus = hasFocus();
        boolean focused = hadFocus && focusBefore != null && focusBefore.isAttachedToWindow()
                && focusBefore.requestFocus();
        // The block is set after focus has already moved out, so the card gives focus to the
        // intended view instead of simply dropping it first.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // When the saved view is gone or refuses, the root view takes focus so focus does not stay
        // on the card after it is blocked.
        if (hadFocus && !focused) {
            getRootView().requestFocus();
        }
        // Applies any item requested while active; show returns at once if it is the same instance
        // already shown.
        show(mRequestedItem);
    }

    /**
     * Returns true for keys it consumes. Confirm keys act only on the first press (repeat count
     * 0), so holding the key does not click repeatedly. mItem is read before exit because exit may
     * call show and replace it with the pending item. Up, left and right are swallowed so focus
     * cannot wander out while active.
     */
    public boolean onActiveKeyDown(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                if (event.getRepeatCount() == 0) {
                    InfoCardItem item = mItem;
                    exit();
                    if (item != null && mListener != null) {
                        mListener.onCardClicked(item);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                exit();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view's own size comes from the parent's spec, not from the card.
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
        );
        if (mCard != null) {
            // The card may be at most this view's width and is exactly the image height plus top
            // and bottom padding; for example, image height 90 and padding 8 give 106px.
            mCard.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(mImageHeight + mPadding * 2, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mCard == null) {
            return;
        }
        updateFrame();
        int right = mFrame.right - mMargin;
        // The card sits a margin below the frame top or directly under the corner view, whichever
        // is lower; for example, frame top 0, margin 16 and corner bottom 60 put it at 60.
        int top = Math.max(mFrame.top + mMargin, getCornerBottom());
        mCard.layout(right - mCard.getMeasuredWidth(), top, right, top + mCard.getMeasuredHeight());
    }

    /**
     * Fills mFrame in this view's coordinates. The frame view is used only when it has a nonzero
     * size and shares this view's parent, because its hit rect is in parent coordinates; the
     * offset converts it, for example from hit top 50 with this view at top 20 to 30.
     */
    private void updateFrame() {
        if (mFrameView != null && mFrameView.getWidth() > 0 && mFrameView.getHeight() > 0
                && mFrameView.getParent() == getParent()) {
            mFrameView.getHitRect(mFrame);
            mFrame.offset(-getLeft(), -getTop());
        } else {
            mFrame.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Gives the corner view's bottom in this view's coordinates, but only when it is a visible
     * sibling with at least one visible child; otherwise 0, which loses to the margin in
     * onLayout's max for any frame top at or above 0.
     */
    private int getCornerBottom() {
        if (mCornerView == null || mCornerView.getVisibility() != VISIBLE
                || mCornerView.getParent() != getParent()) {
            return 0;
        }
        for (int i = 0; i < mCornerView.getChildCount(); i++) {
            if (mCornerView.getChildAt(i).getVisibility() == VISIBLE) {
                return mCornerView.getBottom() - getTop();
            }
        }
        return 0;
    }

    private void show(InfoCardItem item) {
        // This is a reference comparison, so a distinct but equal item still rebuilds the card.
        if (item == mItem) {
            return;
        }
        if (mCard != null) {
            if (mImage != null) {
                // Clears the old image's Glide request before the view is dropped, so no late
                // result is delivered into the removed card.
                Glide.with(getContext().getApplicationContext()).clear(mImage);
            }
            removeView(mCard);
            mCard = null;
            mImage = null;
        }
        mItem = item;
        if (item != null) {
            mCard = createCard(item);
            addView(mCard);
        }
        requestLayout();
    }

    private View createCard(InfoCardItem item) {
        Context context = getContext();
        // Cards of type 2 get a square, oval-clipped image
        boolean round = item.getType() == 2;
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(mPadding, mPadding, mPadding, mPadding);
        card.setFocusable(true);
        // Only the card itself is focusable, so the teaser serves as its accessibility
        // description.
        card.setContentDescription(item.getTeaser());
        GradientDrawable background = new GradientDrawable();
        background.setColor(BACKGROUND_COLOR);
        background.setStroke(mBorderWidth, 0xFFFFFFFF);
        background.setCornerRadius(mCornerRadius);
        card.setBackground(background);
        card.setForeground(createFocusRing());
        // Mirrors the confirm key: leave first, then report the item captured for this card.
        card.setOnClickListener(v -> {
            exit();
            if (mListener != null) {
                mListener.onCardClicked(item);
            }
        });
        // Round images use the height for both sides, giving a square that the oval outline clips
        // to a circle.
        card.addView(createImage(item, round), new LinearLayout.LayoutParams(
                round ? mImageHeight : mImageWidth, mImageHeight));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textsParams.leftMargin = mTextGap;
        card.addView(texts, textsParams);
        TextView teaser = createText(R.dimen.info_card_teaser_text_size);
        teaser.setText(item.getTeaser());
        teaser.setTypeface(Typeface.DEFAULT_BOLD);
        teaser.setMaxLines(2);
        texts.addView(teaser);
        // Avoids showing the same text twice: when the teaser equals the title, metadata is used
        // instead; an empty result adds no second line.
        String subtitle = Helpers.equals(item.getTeaser(), item.getTitle())
                ? item.getMetadata() : item.getTitle();
        if (!TextUtils.isEmpty(subtitle)) {
            TextView sub = createText(R.dimen.info_card_subtitle_text_size);
            sub.setText(subtitle);
            sub.setTextColor(SUBTITLE_COLOR);
            texts.addView(sub);
        }
        return card;
    }

    private View createImage(InfoCardItem item, boolean round) {
        Context context = getContext();
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(new ColorDrawable(PLACEHOLDER_COLOR));
        // The outline is computed from the current view size, and clipToOutline then clips both
        // the image and the badge to it.
        frame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (round) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                } else {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
                }
            }
        });
        frame.setClipToOutline(true);
        // Kept in mImage so that show can clear its load later; each card has exactly one image.
        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(mImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Glide.with(context).load(item.getImageUrl()).into(mImage);
        if (!TextUtils.isEmpty(item.getBadge())) {
            int badgePadding = getResources().getDimensionPixelSize(R.dimen.info_card_badge_padding);
            TextView badge = createText(R.dimen.info_card_badge_text_size);
            badge.setText(item.getBadge());
            // Horizontal padding is twice the vertical, so a badge padding of 4 gives 8, 4, 8, 4.
            badge.setPadding(badgePadding * 2, badgePadding, badgePadding * 2, badgePadding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(BADGE_COLOR);
            background.setCornerRadius(mCornerRadius);
            badge.setBackground(background);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            badgeParams.setMargins(badgePadding, badgePadding, badgePadding, badgePadding);
            frame.addView(badge, badgeParams);
        }
        return frame;
    }

    private TextView createText(int sizeRes) {
        TextView text = new TextView(getContext());
        text.setTextColor(0xFFFFFFFF);
        // The dimension is already in pixels, so the PX unit keeps it from being scaled a second
        // time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
        text.setMaxLines(1);
        text.setMaxWidth(mTextMaxWidth);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private Drawable createFocusRing() {
        GradientDrawable ring = new GradientDrawable();
        ring.setStroke(mFocusStroke, 0xFFFFFFFF);
        ring.setColor(0);
        ring.setCornerRadius(mCornerRadius);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, ring);
        // The empty state set matches every state, so it must come after the focused entry,
        // because StateListDrawable uses the first match.
        selector.addState(new int[]{}, new ColorDrawable(0));
        return selector;
    }
}
