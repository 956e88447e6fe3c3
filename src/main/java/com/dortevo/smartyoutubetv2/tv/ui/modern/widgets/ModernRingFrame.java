/*
 * Clips its children to an oval matching its bounds and lets the parent paint a focus ring around
 * it. Each focus change invalidates the parent, whose drawing should call drawRing, which paints
 * only while this view is focused; an optional extra listener hears every focus change.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * A {@link FrameLayout} clipped to an oval outline that provides a circular focus
 * ring. The ring is drawn by the parent through {@link #drawRing(Canvas)}.
 */
public class ModernRingFrame extends FrameLayout {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRingInset;
    private OnFocusChangeListener mExtraFocusListener;

    public ModernRingFrame(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(getResources().getDimension(R.dimen.modern_focus_ring_width));
        mRingPaint.setColor(ContextCompat.getColor(context, R.color.modern_focus_ring));
        mRingInset = getResources().getDimension(R.dimen.modern_focus_ring_inset);

        setWillNotDraw(false);
        // The oval follows the current width and height, and clipping to it also clips the
        // children, so a ring reaching past the edge has to be painted by the parent.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline out) {
                out.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    /** Attaches an additional listener notified on focus changes. */
    public void setExtraFocusListener(OnFocusChangeListener l) {
        mExtraFocusListener = l;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (getParent() instanceof View) {
            // The parent draws the ring, so it has to redraw.
            ((View) getParent()).invalidate();
        }
        if (mExtraFocusListener != null) {
            // Called in addition to any listener set with setOnFocusChangeListener.
            mExtraFocusListener.onFocusChange(this, gainFocus);
        }
    }

    /** Draws the focus ring in the parent's coordinates while this view is focused. */
    public void drawRing(Canvas canvas) {
        if (!isFocused()) return;
        float stroke = mRingPaint.getStrokeWidth();
        // Pulled in by half the stroke so the ring's outer edge lies mRingInset beyond the view's
        // radius: width 100, inset 4 and stroke 4 give radius 52, painting from 50 to 54. The
        // radius comes from the width only.
        float radius = getWidth() / 2f + mRingInset - stroke / 2f;
        // getLeft and getTop place the centre in the parent's coordinates, so the canvas passed in
        // must be the parent's.
        canvas.drawCircle(getLeft() + getWidth() / 2f, getTop() + getHeight() / 2f, radius, mRingPaint);
    }
}
