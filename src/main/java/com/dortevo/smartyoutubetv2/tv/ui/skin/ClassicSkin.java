/*
 * Skin with id 0 that changes nothing. Every view resolves to the classic Activity it was
 * registered with, the root stays the classic root, no styling runs after the theme is set, and
 * every behavior trait is off.
 */
package com.dortevo.smartyoutubetv2.tv.ui.skin;

import android.app.Activity;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Skin that keeps every classic Activity as it is.
 */
public class ClassicSkin implements Skin {
    @Override
    public int getId() {
        return 0;
    }

    @Override
    public int getNameResId() {
        return R.string.skin_classic;
    }

    @Override
    public Class<? extends Activity> resolve(Class<?> viewInterface, Class<? extends Activity> classicActivity) {
        // The view interface is ignored, so under this skin no screen is ever swapped for another
        // Activity.
        return classicActivity;
    }

    @Override
    public Class<? extends Activity> resolveRoot(Class<? extends Activity> classicRoot) {
        return classicRoot;
    }

    @Override
    public void onThemeApplied(Activity activity) {
    }

    @Override
    public boolean hasFixedCardSubtitle() {
        return false;
    }

    @Override
    public boolean hasOwnSearchKeyboard() {
        return false;
    }

    @Override
    public boolean prefetchesFocusedVideo() {
        return false;
    }

    @Override
    public boolean showsListValuesAsSummary() {
        return false;
    }

    @Override
    public boolean keepsSectionOnChannelError() {
        return false;
    }
}
