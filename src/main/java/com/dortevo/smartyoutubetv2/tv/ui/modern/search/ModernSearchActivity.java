/*
 * Hosts the modern search screen by giving it a bare FrameLayout container and attaching one
 * ModernSearchFragment under a fixed tag. The activity supplies the modern theme and colors and
 * reports itself as a search screen. finishReally runs the base finish first, then tells the
 * fragment, which passes the finish on to the search presenter.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.search;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;

/**
 * Modern search screen activity.
 */
public class ModernSearchActivity extends LeanbackActivity {
    private static final String FRAGMENT_TAG = "modern_search";
    private ModernSearchFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.modern_browse_container);
        setContentView(container);

        // A fragment already restored under this tag is reused, so recreation never stacks a
        // second copy; commitNow attaches the new one before onCreate returns, so mFragment is set
        // before finishReally can use it.
        mFragment = (ModernSearchFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new ModernSearchFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.modern_browse_container, mFragment, FRAGMENT_TAG)
                    .commitNow();
        }
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Modern);
        ModernColorScheme.apply(this);
    }

    @Override
    public void finishReally() {
        super.finishReally();

        mFragment.onFinish();
    }

    @Override
    protected boolean isSearchScreen() {
        return true;
    }
}
