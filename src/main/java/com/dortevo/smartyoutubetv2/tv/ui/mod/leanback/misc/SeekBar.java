package com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A seek bar whose track and knob colours can be set too (leanback's own is final): a track, the buffered and the
 * played part, and a round knob at the played end. The bar grows to its active height and shows the knob while
 * focused.
 */
public class SeekBar extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSecondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;
    private int mSecondaryProgress;
    private int mMax = 100;
    private int mBarHeight = 4;
    private int mActiveBarHeight = 8;
    private int mActiveRadius = 12;

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        mTrackPaint.setColor(0x4DFFFFFF);
        mSecondaryPaint.setColor(0x80FFFFFF);
        mProgressPaint.setColor(0xFFFFFFFF);
        mKnobPaint.setColor(0xFFFFFFFF);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setSecondaryProgress(int progress) {
        mSecondaryProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setMax(int max) {
        mMax = Math.max(1, max);
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public void setBarHeight(int height) {
        mBarHeight = height;
        invalidate();
    }

    public void setActiveBarHeight(int height) {
        mActiveBarHeight = height;
        invalidate();
    }

    public void setActiveRadius(int radius) {
        mActiveRadius = radius;
        invalidate();
    }

    public void setTrackColor(int color) {
        mTrackPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    public void setSecondaryProgressColor(int color) {
        mSecondaryPaint.setColor(color);
        invalidate();
    }

    public void setKnobColor(int color) {
        mKnobPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean focused = isFocused();
        float height = focused ? mActiveBarHeight : mBarHeight;
        float radius = focused ? mActiveRadius : 0;
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float centerY = getHeight() / 2f;
        float top = centerY - height / 2f;
        float bottom = centerY + height / 2f;
        float width = Math.max(0, right - left);
        float played = left + width * mProgress / mMax;
        canvas.drawRect(left, top, right, bottom, mTrackPaint);
        canvas.drawRect(left, top, left + width * mSecondaryProgress / mMax, bottom, mSecondaryPaint);
        canvas.drawRect(left, top, played, bottom, mProgressPaint);
        if (focused) {
            canvas.drawCircle(played, centerY, radius, mKnobPaint);
        }
    }
}
