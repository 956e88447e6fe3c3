/*
 * Shows the sign-in flow as a guided step screen. The fragment is added as root only on a fresh
 * start. A new intent to the running instance goes to the current sign-in fragment instead of
 * building a new one.
 */
package com.dortevo.smartyoutubetv2.tv.ui.signin;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

public class SignInActivity extends LeanbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new SignInFragment(), android.R.id.content);
        }
    }

    @Override
    protected boolean isRecreatedOnThemeOrLocaleChange() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        GuidedStepSupportFragment currentFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());

        if (currentFragment instanceof SignInFragment) {
            ((SignInFragment) currentFragment).onRestarted();
        }
    }

    @Override
    public void finish() {
        // Goes straight to finishReally instead of the inherited finish.
        finishReally();
    }
}
