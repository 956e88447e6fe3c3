/*
 * After the normal FrameLayout pass, measures the controls card again to an exact width that spans
 * the row minus its start margin and an end reserve. The end reserve equals the start margin,
 * unless the additional info block has a visible child. In that case it is the widest visible
 * child plus the gap and the block's end margin. The height follows the card's own layout height
 * against the parent spec.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Transport root that re-measures the controls card to fit between its start margin and the additional info block.
 */
public class ModernTransportRowLayout extends FrameLayout {
    /**
     * Space kept between the controls card and the info block.
     */
    private final int mInfoGap;

    public ModernTransportRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfoGap = getResources().getDimensionPixelSize(R.dimen.modern_player_title_info_gap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View controls = findViewById(R.id.controls_card);
        // Keeps the first-pass size when the card is missing, gone, or lacks margin params.
        if (controls == null || controls.getVisibility() == GONE
                || !(controls.getLayoutParams() instanceof MarginLayoutParams)) {
            return;
        }

        MarginLayoutParams controlsParams = (MarginLayoutParams) controls.getLayoutParams();
        int start = controlsParams.getMarginStart();
        int end = start;
        View info = findViewById(R.id.additional_info);
        if (info != null && info.getVisibility() != GONE && info instanceof ViewGroup
                && info.getLayoutParams() instanceof MarginLayoutParams) {
            ViewGroup infoGroup = (ViewGroup) info;
            int block = 0;
            // Reads the child widths measured by super.onMeasure. A block with no visible child
            // keeps end equal to start.
            for (int i = 0; i < infoGroup.getChildCount(); i++) {
                View child = infoGroup.getChildAt(i);
                if (child.getVisibility() != GONE) {
                    block = Math.max(block, child.getMeasuredWidth());
                }
            }
            if (block > 0) {
                end = mInfoGap + block + ((MarginLayoutParams) info.getLayoutParams()).getMarginEnd();
            }
        }

        // Example: width 1920, no padding, start 48, widest child 300, gap 24 and end margin 48
        // give an end of 372, leaving 1500 px for the card. A negative result becomes 0.
        int available = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()
                - start - end);
        int heightSpec = getChildMeasureSpec(heightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + controlsParams.topMargin
                        + controlsParams.bottomMargin,
                controlsParams.height);
        controls.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY), heightSpec);
    }
}
