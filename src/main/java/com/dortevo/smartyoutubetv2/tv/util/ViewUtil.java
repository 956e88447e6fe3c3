/*
 * Small view helpers shared by the card screens.
 */
package com.dortevo.smartyoutubetv2.tv.util;

import android.text.Layout;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.leanback.widget.BaseGridView;

public final class ViewUtil {
    private ViewUtil() {
    }

    /** Lays out one more item past the visible ones, so the next card is ready when focus moves. */
    public static void preloadNextItem(BaseGridView gridView) {
        if (gridView != null) {
            gridView.setExtraLayoutSpace(gridView.getResources().getDisplayMetrics().widthPixels / 2);
            gridView.setItemViewCacheSize(Math.max(2, gridView.getChildCount()));
        }
    }

    /** Marquee for a long title; the speed is a multiple of the normal one (1 = normal). */
    public static void setTextScrollSpeed(TextView textView, float speed) {
        textView.setEllipsize(speed > 0 ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        textView.setMarqueeRepeatLimit(-1);
        textView.setHorizontallyScrolling(speed > 0);
    }

    /** Whether the text doesn't fit its lines and is cut with an ellipsis. */
    public static boolean isTruncated(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return false;
        }
        int lines = layout.getLineCount();
        return lines > 0 && layout.getEllipsisCount(lines - 1) > 0;
    }
}
