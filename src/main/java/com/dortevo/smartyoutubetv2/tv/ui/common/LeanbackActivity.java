/*
 * Base of the TV screens (leanback Activities).
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.os.Bundle;

import com.dortevo.smartyoutubetv2.common.misc.MotherActivity;
import com.dortevo.smartyoutubetv2.tv.ui.skin.SkinRegistry;

public class LeanbackActivity extends MotherActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set: the applied skin styles the screens it keeps (unless this one was replaced)
        if (!isFinishing()) {
            SkinRegistry.instance().getAppliedSkin().onThemeApplied(this);
        }
    }

    /** The search screen itself (the search key opens search on every other screen). */
    protected boolean isSearchScreen() {
        return false;
    }
}
