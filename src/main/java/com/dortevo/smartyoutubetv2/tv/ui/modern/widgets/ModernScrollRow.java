/*
 * Scrolls a horizontal row so a child brought into view stays a gutter's width away from either
 * edge.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Horizontal scroll row that keeps a {@code modern_content_left} gutter on each
 * side of an item scrolled into view, by widening the requested rect by that amount.
 */
public class ModernScrollRow extends HorizontalScrollView {
    private final int mEdge;

    public ModernScrollRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEdge = getResources().getDimensionPixelSize(R.dimen.modern_content_left);
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        Rect guarded = new Rect(rect);
        // A negative inset widens the rect: a child spanning 300 to 500 with a 48 px edge is
        // treated as 252 to 548.
        guarded.inset(-mEdge, 0);
        return super.computeScrollDeltaToGetChildRectOnScreen(guarded);
    }
}
