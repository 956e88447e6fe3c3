/*
 * Applies the user's saved colour scheme to an activity's theme and reads themed colours and
 * drawables back for views. The scheme id from MainUIData is mapped by getOverlayResId to a
 * palette overlay, which is applied to the theme, followed by a base overlay chosen through
 * ModernStyle when one is wanted. The window background is then re-read from the updated theme.
 * The getters resolve theme attributes at call time, so they reflect whatever overlays were
 * applied to the context's theme before they run, and each falls back to a fixed colour or
 * drawable resource when the attribute is absent.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Re-skins the modern theme with the user's chosen palette. The palette is a
 * colour-only overlay; afterwards the window background is set from the theme's
 * resolved {@code windowBackground}.
 *
 * <p>ModernStyle.isHybrid() selects the hybrid base or the pure window base.</p>
 */
public final class ModernColorScheme {

    private ModernColorScheme() {
    }

    /**
     * Apply the saved palette and the chosen modern base.
     */
    public static void apply(Activity activity) {
        apply(activity, ModernStyle.isHybrid() ? R.style.ThemeOverlay_Modern_Hybrid : R.style.ThemeOverlay_Modern_Window);
    }

    /** Apply only the saved palette, leaving the resolved base untouched. */
    public static void applyKeepingWindow(Activity activity) {
        apply(activity, 0);
    }

    /**
     * Order matters: applyStyle with force true lets a later style override attributes already
     * set, so the base overlay wins over the palette for any attribute both define. A base of 0
     * comes from applyKeepingWindow and skips the base step. An unknown scheme id yields palette 0
     * and skips the palette step.
     */
    private static void apply(Activity activity, int base) {
        int scheme = MainUIData.instance(activity).getColorScheme().id;
        int palette = getOverlayResId(scheme);
        if (palette > 0) {
            activity.getTheme().applyStyle(palette, true);
        }
        if (base != 0) {
            activity.getTheme().applyStyle(base, true);
        }
        // Read only after both overlays are applied, so the window background reflects them; the
        // TypedArray is recycled as soon as the drawable is taken from it.
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        activity.getWindow().setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
    }

    /**
     * Apply the saved palette and the hybrid base, or the classic-screen base when
     * hybrid is off.
     */
    public static void applyToClassicScreen(Activity activity) {
        int scheme = MainUIData.instance(activity).getColorScheme().id;
        int palette = getOverlayResId(scheme);
        if (palette > 0) {
            activity.getTheme().applyStyle(palette, true);
        }
        // Unlike the private apply, a base is always applied here, and the non-hybrid case uses
        // the classic-screen overlay rather than the window overlay.
        activity.getTheme().applyStyle(
                ModernStyle.isHybrid()
                        ? R.style.ThemeOverlay_Modern_Hybrid : R.style.ThemeOverlay_Modern_ClassicScreen, true);
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        activity.getWindow().setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
    }

    /** The palette overlay for a colour scheme id, or 0 for an unknown id. */
    public static int getOverlayResId(int scheme) {
        // Keys are the colour scheme id from MainUIData; e.g. id 4 gives the Oled Teal overlay,
        // while id 9 or -1 falls to default and returns 0, which callers test with palette > 0.
        switch (scheme) {
            case 0:
                return R.style.ThemeOverlay_Modern_Scheme_Teal;
            case 1:
                return R.style.ThemeOverlay_Modern_Scheme_DarkGrey;
            case 2:
                return R.style.ThemeOverlay_Modern_Scheme_Red;
            case 3:
                return R.style.ThemeOverlay_Modern_Scheme_Oled_DarkGrey;
            case 4:
                return R.style.ThemeOverlay_Modern_Scheme_Oled_Teal;
            case 5:
                return R.style.ThemeOverlay_Modern_Scheme_Monochrome;
            case 6:
                return R.style.ThemeOverlay_Modern_Scheme_Blue;
            case 7:
                return R.style.ThemeOverlay_Modern_Scheme_Oled_Blue;
            case 8:
                return R.style.ThemeOverlay_Modern_Scheme_ElectricBlue;
            default:
                return 0; // unknown id: skip the overlay.
        }
    }

    // Resolve theme colour attrs at runtime (palette-aware); fall back to the given
    // colour resource when the attr is not set.

    public static int background(Context context) {
        return color(context, R.attr.modernBackground, R.color.modern_bg);
    }

    public static int cardBackground(Context context, boolean selected) {
        return selected ? color(context, R.attr.cardSelectedBackground, R.color.card_selected_background_white)
                : color(context, R.attr.cardDefaultBackground, R.color.card_default_background_dark);
    }

    /** Browse-row background; the Hybrid shelf, the page background otherwise. */
    public static int shelfBackground(Context context) {
        // Outside the hybrid base, rows take the page background so they match the page.
        if (ModernStyle.isHybrid()) {
            return color(context, R.attr.modernShelfBackground, R.color.shelf_background_dark);
        }
        return background(context);
    }

    /** The wordmark colour from the {@code modernBrand} attr. */
    public static int brand(Context context) {
        return color(context, R.attr.modernBrand, R.color.modern_bg);
    }

    public static int accent(Context context) {
        return color(context, R.attr.modernAccent, R.color.modern_progress);
    }

    /** The logo for the current palette, or the red logo when the attr is unset. */
    public static int logo(Context context) {
        TypedValue tv = new TypedValue();
        // resolveRefs is true, so a chain of references is followed down to the final resource id.
        if (context.getTheme().resolveAttribute(R.attr.modernLogo, tv, true)) {
            return tv.resourceId;
        }
        return R.mipmap.app_logo_semi_red;
    }

    /** A themed drawable reference by attr, or {@code fallback} when the attr is unset. */
    public static int drawable(Context context, int attr, int fallback) {
        TypedValue tv = new TypedValue();
        // Also falls back when the attr resolves to an inline value with no resource behind it,
        // where resourceId is 0.
        if (!context.getTheme().resolveAttribute(attr, tv, true) || tv.resourceId == 0) {
            return fallback;
        }
        return tv.resourceId;
    }

    /** The LIVE backdrop: the stock shape, tinted {@code R.color.dark_red}. */
    public static Drawable liveBackground(Context context) {
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.modern_live_bg).mutate());
        DrawableCompat.setTint(d, ContextCompat.getColor(context, R.color.dark_red));
        return d;
    }

    /**
     * The mic button background: the selector pill's grey when focused, the palette
     * {@code modernAccent} when activated, a faint white otherwise.
     */
    public static Drawable micBackground(Context context) {
        StateListDrawable d = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so focused is checked
        // before activated, and the empty catch-all state set must stay last.
        d.addState(new int[]{android.R.attr.state_focused}, oval(ContextCompat.getColor(context, R.color.modern_rail_selected_pill)));
        d.addState(new int[]{android.R.attr.state_activated}, oval(accent(context)));
        d.addState(new int[0], oval(ContextCompat.getColor(context, R.color.modern_white_10)));
        return d;
    }

    /**
     * Builds a new drawable on each call, so each state entry owns its own shape and colour.
     */
    private static Drawable oval(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        return gd;
    }

    /**
     * Three outcomes: an attr missing from the theme gives ifMissing; an inline colour (type in
     * the FIRST..LAST_COLOR_INT range) is returned from tv.data as ARGB; any other type is looked
     * up by its resource id, or by ifMissing when that id is 0.
     */
    private static int color(Context context, int attr, int ifMissing) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return ContextCompat.getColor(context, ifMissing);
        }
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data; // literal colour value.
        }
        // Otherwise look the colour up by resource id.
        return ContextCompat.getColor(context, tv.resourceId != 0 ? tv.resourceId : ifMissing);
    }
}
