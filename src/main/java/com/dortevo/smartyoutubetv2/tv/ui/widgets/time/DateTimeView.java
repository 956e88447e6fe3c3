/*
 * A clock: the time and/or the date, refreshed every minute while attached.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.time;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Date;

public class DateTimeView extends AppCompatTextView {
    private static final long MINUTE_MS = 60_000;
    private boolean mShowTime = true;
    private boolean mShowDate = true;
    private final Runnable mUpdate = this::update;

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showTime(boolean show) {
        mShowTime = show;
        update();
    }

    public void showDate(boolean show) {
        mShowDate = show;
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mUpdate);
    }

    private void update() {
        Date now = new Date();
        String time = mShowTime ? DateFormat.getTimeFormat(getContext()).format(now) : null;
        String date = mShowDate ? DateFormat.getMediumDateFormat(getContext()).format(now) : null;
        setText(time != null && date != null ? date + "  " + time : time != null ? time : date);

        removeCallbacks(mUpdate);
        if (isAttachedToWindow()) {
            // Next refresh on the minute boundary
            postDelayed(mUpdate, MINUTE_MS - System.currentTimeMillis() % MINUTE_MS);
        }
    }
}
