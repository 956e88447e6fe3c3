/*
 * Hosts the settings cards fragment declared in its layout and forwards activity events to it: the
 * selection is saved when the activity is replaced, and Back goes to the fragment first.
 */
package com.dortevo.smartyoutubetv2.tv.ui.settingscards;

import android.os.Bundle;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

public class SettingsCardsActivity extends LeanbackActivity {
    private SettingsCardsFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_cards);

        mFragment = (SettingsCardsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_cards_fragment);
    }

    @Override
    public void onReplaced() {
        if (mFragment != null) {
            mFragment.saveSelectedPosition();
        }
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when goBack reports that nothing was handled; a missing
        // fragment falls through to the default behavior.
        if (mFragment != null && mFragment.goBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected boolean isRestartedInPlace() {
        return true;
    }
}
