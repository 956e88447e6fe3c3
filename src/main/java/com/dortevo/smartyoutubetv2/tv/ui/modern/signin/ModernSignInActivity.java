/*
 * Hosts the modern sign-in screen; opening it again asks its fragment for a new code.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.signin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;

public class ModernSignInActivity extends LeanbackActivity {
    private static final String FRAGMENT_TAG = "modern_signin";
    private ModernSignInFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.modern_browse_container);
        setContentView(container);

        mFragment = (ModernSignInFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new ModernSignInFragment();
            getSupportFragmentManager().beginTransaction()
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
    protected boolean isRecreatedOnThemeOrLocaleChange() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mFragment.onRestarted();
    }

    @Override
    public void finish() {
        finishReally();
    }
}
