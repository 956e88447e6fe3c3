/*
 * Sets a bare FrameLayout as the content and places one ModernBrowseFragment in it under a fixed
 * tag. The tag check skips adding a second fragment when the fragment manager has already restored
 * one after recreation. Back presses are offered to that fragment first.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;

/**
 * Hosts the modern browse UI.
 */
public class ModernBrowseActivity extends LeanbackActivity {
    private static final String FRAGMENT_TAG = "modern_browse";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        // The id lets the fragment transaction find this container.
        container.setId(R.id.modern_browse_container);
        setContentView(container);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            // commitNow attaches the fragment synchronously, before onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.modern_browse_container, new ModernBrowseFragment(), FRAGMENT_TAG)
                    .commitNow();
        }
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Modern);
        // The theme is set first, then ModernColorScheme applies its colors.
        ModernColorScheme.apply(this);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Let the fragment handle back first.
        if (!(fragment instanceof ModernBrowseFragment)
                || !((ModernBrowseFragment) fragment).onBackPressed()) {
            // Default back handling runs when the fragment is missing or returns false.
            super.onBackPressed();
        }
    }
}
