/*
 * Maps logical start and end directions to physical D-pad keys, focus directions and scroll signs,
 * reading the view's layout direction on each call.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import android.view.KeyEvent;
import android.view.View;

/**
 * Direction-aware D-pad and scroll resolution for the modern screens. Under a
 * right-to-left layout direction the content start is on the right, so the
 * start/end keys and focus directions are swapped.
 */
public final class ModernRtl {

    private ModernRtl() {
    }

    /** Whether {@code view} is laid out right-to-left. */
    public static boolean isRtl(View view) {
        // getLayoutDirection returns the resolved direction, so a view that inherits RTL from its
        // parent also counts.
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The D-pad key that moves toward the content START. */
    public static int startKey(View view) {
        return isRtl(view) ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
    }

    /** The D-pad key that moves toward the content END. */
    public static int endKey(View view) {
        return isRtl(view) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /** The focus-search direction toward the content START. */
    public static int startFocus(View view) {
        return isRtl(view) ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
    }

    /** Maps a "toward the content end" delta to the physical axis: negated under RTL, returned as-is under LTR. */
    public static float towardEnd(View view, float delta) {
        // E.g. a delta of 40 toward the end gives -40 under RTL and 40 under LTR.
        return isRtl(view) ? -delta : delta;
    }
}
