/*
 * Measures, lays out and paints one row of player action views, working in one of two modes chosen
 * by whether the parent has the controls_dock id. In dock mode it packs its children in order of
 * their transport order tag and reports their total width. Otherwise it fills the given width:
 * during measuring it picks full or compact button sizes and decides which side the social group
 * joins, storing that choice in mSocialAtStart. Layout and drawing then read that choice, so they
 * depend on a measure pass having run first. After laying out its two side groups, it shifts the
 * sibling dock with a translation, and it paints rounded backgrounds behind each side and a text
 * label under the focused child. Children are described entirely by view tags: group, action id,
 * transport order and label.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tweaks.ControlBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The controls rail on the modern player layout.
 * <p>
 * Actions are partitioned into Left / Social / Other groups; Left is packed at the start, Other at
 * the end, and Social joins whichever side keeps the rail better balanced. Rounded pills are painted
 * behind the start and end groups, and the transport dock is shifted so it does not overlap them.
 * Inside the transport dock the bar lays out its children by their transport order.
 */
public class ModernControlBar extends ControlBar {
    private final Paint mPillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final int mButtonsHeight;
    private final int mCenterGap;
    private final int mLabelTop;
    private final int mTransportGap;
    private final int mButtonSize;
    private final int mCompactButtonSize;
    private final boolean mLabelsEnabled;
    private final int mTransportWidth;

    /** Whether the social group is laid out on the start (left) side of the visual centre. */
    private boolean mSocialAtStart;

    public ModernControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = getResources();
        mButtonsHeight = res.getDimensionPixelSize(R.dimen.modern_player_controls_height);
        mCenterGap = res.getDimensionPixelSize(R.dimen.modern_player_center_gap);
        mLabelTop = res.getDimensionPixelSize(R.dimen.modern_player_label_top);
        mTransportGap = res.getDimensionPixelSize(R.dimen.modern_player_transport_min_gap);
        mButtonSize = res.getDimensionPixelSize(R.dimen.modern_player_button);
        mCompactButtonSize = res.getDimensionPixelSize(R.dimen.modern_player_button_compact);
        mLabelsEnabled = PlayerData.instance(context).isTooltipsEnabled();

        // This is an estimate of the dock's width used only for the fit test, not the dock's real
        // measured width; with a 48 px button, 64 px play button and 8 px gap it is 96 + 64 + 16 =
        // 176 px.
        mTransportWidth = mButtonSize * 2
                + res.getDimensionPixelSize(R.dimen.modern_player_play_button)
                + mCenterGap * 2;

        mPillPaint.setColor(ContextCompat.getColor(context, R.color.modern_white_10));

        mLabelPaint.setColor(ContextCompat.getColor(context, R.color.modern_text_primary));
        mLabelPaint.setTextSize(res.getDimension(R.dimen.modern_player_pill_text));
        mLabelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);

        // This clears the flag that marks the view as having nothing of its own to draw, since
        // this bar paints pills and labels itself around its children.
        setWillNotDraw(false);

        // This lets children draw beyond their own bounds and into this view's padding.
        setClipChildren(false);
        setClipToPadding(false);
    }

    public ModernControlBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (direction == View.FOCUS_UP) {
            // Up from the rail jumps to the seek bar of the enclosing transport row.
            View transportRow = this;
            // The loop walks up until it reaches the transport_row ancestor; if there is none, it
            // stops at the topmost View ancestor, and the search below then covers that whole
            // tree.
            while (transportRow.getParent() instanceof View && transportRow.getId() != R.id.transport_row) {
                transportRow = (View) transportRow.getParent();
            }
            View progress = transportRow.findViewById(R.id.playback_progress);
            // A hidden or unfocusable seek bar falls through to the normal focus search instead of
            // trapping focus.
            if (progress != null && progress.isFocusable() && progress.getVisibility() == View.VISIBLE) {
                return progress;
            }
        }
        return super.focusSearch(focused, direction);
    }

    private boolean isTransportBar() {
        return getParent() instanceof View && ((View) getParent()).getId() == R.id.controls_dock;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The group fit runs before the measuring loop because it may change button layout params,
        // and the loop below must measure with the final sizes.
        if (!isTransportBar()) {
            fitGroups(MeasureSpec.getSize(widthMeasureSpec));
        }

        int measuredWidth = 0;
        int visibleCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Width is unconstrained so each child reports its natural width, and height is capped
            // at the fixed rail height.
            measureChild(child,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(mButtonsHeight, MeasureSpec.AT_MOST));
            measuredWidth += child.getMeasuredWidth();
            // A gap is counted between neighbours only, so n children add n−1 gaps; this matches
            // layoutTransport, which adds a gap after each child.
            if (visibleCount++ > 0) {
                measuredWidth += mCenterGap;
            }
        }

        // In dock mode the bar wraps its content so the dock can be centred around it; otherwise
        // it takes the full offered width, and its height is always mButtonsHeight.
        setMeasuredDimension(
                isTransportBar() ? measuredWidth : MeasureSpec.getSize(widthMeasureSpec),
                mButtonsHeight);
    }

    /** Try full-size buttons first, then compact ones, until the groups fit beside the transport. */
    private void fitGroups(int containerWidth) {
        // Full size is tried first. If neither size fits, the buttons stay compact from the last
        // attempt, and social is forced to the end side.
        for (boolean compact : new boolean[]{false, true}) {
            applyCompact(compact);
            if (fitsCentered(containerWidth)) {
                return;
            }
        }
        mSocialAtStart = false;
    }

    private boolean fitsCentered(int containerWidth) {
        int leftWidth = 0;
        int rightWidth = 0;
        int socialWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space, so they are left out of every side's width.
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(mButtonsHeight, MeasureSpec.AT_MOST));
            int group = groupOf(child);
            if (group == ModernActionStyle.GROUP_LEFT) {
                leftWidth += child.getMeasuredWidth();
            } else if (group == ModernActionStyle.GROUP_SOCIAL) {
                socialWidth += child.getMeasuredWidth();
            } else {
                rightWidth += child.getMeasuredWidth();
            }
        }

        // This is the space for one side group: half of what remains after the transport estimate,
        // minus the minimum gap. For example, (1920 − 176) / 2 − 24 = 848 px.
        int availableHalf = (containerWidth - mTransportWidth) / 2 - mTransportGap;
        boolean leftFits = leftWidth <= availableHalf;
        boolean rightFits = (rightWidth + socialWidth) <= availableHalf;
        // Putting social on the start side is only an option when there is something in the social
        // group, so an empty social group always ends up on the end side.
        boolean canCentreSocial = socialWidth > 0
                && (leftWidth + socialWidth) <= availableHalf
                && rightWidth <= availableHalf;

        // When both placements fit, the side with the smaller width imbalance is chosen. For left
        // 200, social 300 and right 400, the start distance is |500 − 400| = 100 and the end
        // distance is |200 − 700| = 500, so social goes to the start; on a tie it goes to the end.
        if (leftFits && rightFits && canCentreSocial) {
            int startDistance = Math.abs(
                    (leftWidth + socialWidth) - rightWidth);
            int endDistance = Math.abs(
                    leftWidth - (socialWidth + rightWidth));
            mSocialAtStart = startDistance < endDistance;
            return true;
        }

        // When only one placement fits, social goes to the start only if that is the one that
        // fits.
        if ((leftFits && rightFits) || canCentreSocial) {
            mSocialAtStart = canCentreSocial;
            return true;
        }

        return false;
    }

    private void applyCompact(boolean compact) {
        for (int i = 0; i < getChildCount(); i++) {
            // Children without an inner R.id.button view are not resized, so they keep the same
            // width in both passes.
            View button = getChildAt(i).findViewById(R.id.button);
            if (button == null) {
                continue;
            }

            ViewGroup.LayoutParams params = button.getLayoutParams();
            int targetSize = compact ? mCompactButtonSize : mButtonSize;
            // Skipping buttons that already have the target width avoids resetting layout params
            // and reloading the background on every measure pass.
            if (params.width == targetSize) {
                continue;
            }

            params.width = targetSize;
            button.setLayoutParams(params);

            // The background is inset vertically so it stays as tall as the new width. For
            // example, a height of 56 and a target of 40 gives an inset of 8 at the top and
            // bottom. A non-positive height, such as a MATCH_PARENT or WRAP_CONTENT constant,
            // gives no inset.
            int inset = Math.max(0, (params.height - targetSize) / 2);
            Drawable background = ContextCompat.getDrawable(getContext(),
                    R.drawable.modern_player_button_bg_grouped);
            if (inset > 0) {
                background = new InsetDrawable(background, 0, inset, 0, inset);
            }
            button.setBackground(background);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isTransportBar()) {
            layoutTransport();
        } else {
            layoutGroups(r - l);
        }
    }

    /** Lay out the transport buttons by their transport order tag, packed from the start. */
    private void layoutTransport() {
        // Every child that is not GONE is laid out here, and each advances the position by its
        // measured width plus a gap.
        List<View> ordered = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            ordered.add(getChildAt(i));
        }
        Collections.sort(ordered, (a, b) -> transportOrder(a) - transportOrder(b));

        int left = 0;
        for (View child : ordered) {
            if (child.getVisibility() == GONE) {
                continue;
            }
            layoutChild(child, left);
            left += child.getMeasuredWidth() + mCenterGap;
        }
    }

    private static int transportOrder(View child) {
        Object tag = child.getTag(R.id.modern_transport_order);
        // Untagged children sort last.
        return tag instanceof Integer ? (Integer) tag : Integer.MAX_VALUE;
    }

    /** Lay out start and end side groups, with social on the side chosen while measuring. */
    private void layoutGroups(int containerWidth) {
        List<View> left = new ArrayList<>();
        List<View> social = new ArrayList<>();
        List<View> right = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int group = groupOf(child);
            if (group == ModernActionStyle.GROUP_LEFT) {
                left.add(child);
            } else if (group == ModernActionStyle.GROUP_SOCIAL) {
                social.add(child);
            } else {
                right.add(child);
            }
        }
        // Only the left group is reordered. Social and end children keep their child-index order.
        Collections.sort(left, (a, b) -> ModernActionStyle.startOrder(actionIdOf(a))
                - ModernActionStyle.startOrder(actionIdOf(b)));

        List<View> startGroup = new ArrayList<>(left);
        List<View> endGroup = new ArrayList<>(right);
        if (mSocialAtStart) {
            startGroup.addAll(social);
        } else {
            // Social is placed at the head of the end group, so it sits just inside the right-side
            // actions and toward the centre.
            endGroup.addAll(0, social);
        }

        // The start group is packed from x 0 with no gaps, and after the loop startEdge is the
        // inner right edge of that group.
        int startEdge = 0;
        for (View child : startGroup) {
            if (child.getVisibility() == GONE) {
                continue;
            }
            layoutChild(child, startEdge);
            startEdge += child.getMeasuredWidth();
        }

        int endEdge = containerWidth;
        // The end group is walked backwards from the right edge so its last item sits flush
        // against containerWidth, which leaves endEdge as the group's inner left edge.
        for (int i = endGroup.size() - 1; i >= 0; i--) {
            View child = endGroup.get(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            endEdge -= child.getMeasuredWidth();
            layoutChild(child, endEdge);
        }

        // Keep the transport dock centred on the parent, or centre it between the groups when it
        // would come closer than the minimal gap to either of them.
        placeTransport(startEdge, endEdge);
    }

    private void placeTransport(int startEdge, int endEdge) {
        // The dock is looked up as a descendant of this bar's grandparent, since it is a sibling
        // of the row that holds this bar.
        View row = getParent() instanceof View ? (View) getParent() : null;
        View parent = row != null && row.getParent() instanceof View ? (View) row.getParent() : null;
        View dock = parent != null ? parent.findViewById(R.id.controls_dock) : null;
        // startEdge and endEdge are in this bar's coordinates but are compared with positions in
        // the grandparent, so the shift is only applied when the row starts at that parent's left
        // edge.
        if (dock == null || row.getLeft() != 0) {
            return;
        }
        int dockWidth = dock.getMeasuredWidth();
        int centredLeft = (parent.getWidth() - dockWidth) / 2;
        int targetLeft = centredLeft;
        int minLeft = startEdge + mTransportGap;
        int maxLeft = endEdge - mTransportGap - dockWidth;
        // If the centred dock would come within mTransportGap of either group, it is centred in
        // the free span between them instead, and this fallback ignores the gap. For example, with
        // a parent of 1920, a dock of 176, startEdge 900 and endEdge 1700, centredLeft would be
        // 872, which is below minLeft 924, so targetLeft becomes 900 + (800 − 176) / 2 = 1212.
        if (targetLeft < minLeft || targetLeft > maxLeft) {
            targetLeft = startEdge + (endEdge - startEdge - dockWidth) / 2;
        }
        // The shift is applied as a translation, so the dock's own layout is unchanged. A centred
        // dock gets a translation of 0, which clears any earlier shift.
        dock.setTranslationX(targetLeft - centredLeft);
    }

    private static int actionIdOf(View child) {
        Object tag = child.getTag(R.id.modern_action_id);
        // Untagged children get id 0, which startOrder ranks last.
        return tag instanceof Integer ? (Integer) tag : 0;
    }

    private void layoutChild(View child, int left) {
        // Children are centred vertically in the rail height; measuring caps them at that height,
        // so top is never negative.
        int top = (mButtonsHeight - child.getMeasuredHeight()) / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private static int groupOf(View child) {
        Object tag = child.getTag(R.id.modern_action_group);
        // Untagged children count as GROUP_OTHER and end up on the end side.
        return tag instanceof Integer ? (Integer) tag : ModernActionStyle.GROUP_OTHER;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Pills are painted before the children so they sit behind the buttons, and the label is
        // painted after the children so it sits on top.
        if (!isTransportBar()) {
            drawPill(canvas, true);
            drawPill(canvas, false);
        }
        super.dispatchDraw(canvas);
        // Label drawn under the focused button.
        drawFocusedLabel(canvas);
    }

    /**
     * This must agree with the side assignment in layoutGroups, otherwise a pill would not cover
     * the buttons actually placed on that side.
     */
    private boolean isOnStartSide(View child) {
        int group = groupOf(child);
        return group == ModernActionStyle.GROUP_LEFT
                || (group == ModernActionStyle.GROUP_SOCIAL && mSocialAtStart);
    }

    private void drawPill(Canvas canvas, boolean startSide) {
        // The pill spans from the leftmost to the rightmost visible child on the side. top and
        // bottom are taken from the last visible child, which assumes all the children share the
        // same vertical extent.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int top = 0;
        int bottom = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isOnStartSide(child) != startSide) {
                continue;
            }
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            minX = Math.min(minX, child.getLeft());
            maxX = Math.max(maxX, child.getRight());
            top = child.getTop();
            bottom = child.getBottom();
        }

        // With no visible children, minX stays at Integer.MAX_VALUE, so nothing is drawn.
        if (minX >= maxX) {
            return;
        }

        // A radius of half the height gives fully rounded ends.
        float radius = (bottom - top) / 2f;
        mRect.set(minX, top, maxX, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mPillPaint);
    }

    private void drawFocusedLabel(Canvas canvas) {
        if (!mLabelsEnabled) {
            return;
        }

        View child = getFocusedChild();
        // getFocusedChild returns the direct child on the path to focus; the hasFocus check
        // confirms that focus is still inside that child.
        if (child == null || !child.hasFocus()) {
            return;
        }
        Object labelTag = child.getTag(R.id.modern_action_label);
        if (!(labelTag instanceof CharSequence)) {
            return;
        }

        float centerX = (child.getLeft() + child.getRight()) / 2f;
        // ascent() is negative, so subtracting it moves the baseline down until the top of the
        // text sits mLabelTop below the child's bottom edge. The centred text alignment set in the
        // constructor makes centerX the middle of the text.
        float baseline = child.getBottom() + mLabelTop - mLabelPaint.ascent();
        canvas.drawText(labelTag.toString(), centerX, baseline, mLabelPaint);
    }
}
