/*
 * The launcher and classic root: the browse screen of the classic skin. Under another skin its
 * base hands it over at once to that skin's root (e.g. ModernBrowseActivity).
 */
package com.dortevo.smartyoutubetv2.tv.ui.browse;

import android.os.Bundle;

import com.dortevo.smartyoutubetv2.common.app.presenters.SplashPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

public class BrowseActivity extends LeanbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashPresenter.instance(this).onStart(this);
        super.onCreate(savedInstanceState);

        // Replaced by the applied skin's root
        if (isFinishing()) {
            return;
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BrowseFragment())
                    .commitNow();
        }
    }
}
