/*
 * Hosts the modern settings cards screen in a frame built in code and passes activity events to
 * the single fragment inside it. On a fresh start the fragment is created and committed at once.
 * After recreation, the instance the fragment manager restored is looked up by the container id
 * instead, so mFragment points at the live fragment either way.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.settings;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;

public class ModernSettingsCardsActivity extends LeanbackActivity {
    private ModernSettingsCardsFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout content = new FrameLayout(this);
        // The same id is used by replace and findFragmentById, so the fragment can be attached and
        // found again.
        content.setId(R.id.modern_settings_cards_content);
        setContentView(content);

        // Skipping creation on restore avoids stacking a second fragment on the recreated one.
        if (savedInstanceState == null) {
            mFragment = new ModernSettingsCardsFragment();
            // commitNow rather than commit, so the fragment is attached before onCreate returns.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.modern_settings_cards_content, mFragment)
                    .commitNow();
        } else {
            mFragment = (ModernSettingsCardsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.modern_settings_cards_content);
        }
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Modern);
        ModernColorScheme.apply(this);
    }

    @Override
    public void onReplaced() {
        if (mFragment != null) {
            mFragment.saveSelectedPosition();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance, and default back handling runs only when there is no
        // fragment or goBack returns false.
        if (mFragment == null || !mFragment.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isRestartedInPlace() {
        return true;
    }
}
