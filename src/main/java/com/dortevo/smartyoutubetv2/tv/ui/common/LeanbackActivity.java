/*
 * Base of the TV screens (leanback Activities).
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.os.Bundle;

import com.dortevo.smartyoutubetv2.common.misc.MotherActivity;

public class LeanbackActivity extends MotherActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** The search screen itself (the search key opens search on every other screen). */
    protected boolean isSearchScreen() {
        return false;
    }
}
