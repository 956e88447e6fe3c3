/*
 * Holds shared animation durations in milliseconds and factories for the matching interpolators;
 * each factory call returns a new instance.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Shared animation durations and interpolators for modern screens.
 */
public final class ModernTheme {
    public static final int ANIM_FAST_MS = 150;
    public static final int ANIM_SCROLL_MS = 300;
    public static final int ANIM_FADE_MS = 300;
    public static final int ANIM_PREVIEW_FADE_MS = 1500;

    private ModernTheme() {
    }

    /**
     * Returns a new linear interpolator.
     * Each animation owns its interpolator.
     */
    public static Interpolator fastInterpolator() {
        return new LinearInterpolator();
    }

    public static Interpolator scrollInterpolator() {
        // Cubic Bezier from (0,0) to (1,1) with control points (0.26, 0.86) and (0.44, 0.985),
        // giving a steep start and a long ease-out.
        return PathInterpolatorCompat.create(0.26f, 0.86f, 0.44f, 0.985f);
    }

    public static Interpolator fadeInterpolator() {
        // previewFadeInterpolator uses the same curve except for the first control point's x, 0.05
        // instead of 0.2.
        return PathInterpolatorCompat.create(0.2f, 0f, 0f, 1f);
    }

    public static Interpolator previewFadeInterpolator() {
        return PathInterpolatorCompat.create(0.05f, 0f, 0f, 1f);
    }
}
