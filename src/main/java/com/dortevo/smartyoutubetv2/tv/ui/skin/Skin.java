/*
 * Contract each skin fulfils. It gives an id and a name resource to list itself, maps a view
 * interface or the classic root to the Activity this skin uses, and offers a styling hook that
 * runs after an Activity's theme is set. Behavior traits come from SkinTraits.
 */
package com.dortevo.smartyoutubetv2.tv.ui.skin;

import android.app.Activity;

import com.dortevo.smartyoutubetv2.common.misc.SkinTraits;

/**
 * Defines which screen implementation a skin uses and how its theme is painted.
 * <p/>
 * The contract is split into three parts:
 * <ul>
 *   <li>{@link #getId} and {@link #getNameResId} identify the skin</li>
 *   <li>{@link #resolve}, {@link #resolveRoot} and {@link #onThemeApplied} are the
 *       Activity architecture specific to this skin</li>
 *   <li>the inherited {@link SkinTraits} methods are the skin's behavior traits</li>
 * </ul>
 */
public interface Skin extends SkinTraits {
    /**
     * Ids should be distinct, since the registry finds skins by id and returns its first skin when
     * none matches.
     */
    int getId();
    int getNameResId();

    /**
     * Maps a view interface to the Activity implementing it for this skin.
     */
    Class<? extends Activity> resolve(Class<?> viewInterface, Class<? extends Activity> classicActivity);

    /**
     * Maps the classic root Activity to this skin's root Activity.
     */
    Class<? extends Activity> resolveRoot(Class<? extends Activity> classicRoot);

    /**
     * Applies the skin's own styling to the Activity after its theme is set.
     */
    void onThemeApplied(Activity activity);
}
