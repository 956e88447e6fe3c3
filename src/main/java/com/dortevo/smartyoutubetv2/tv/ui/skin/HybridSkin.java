/*
 * Uses the modern skin's Activity tables, styling hook and traits unchanged, under id 2 and its
 * own name.
 */
package com.dortevo.smartyoutubetv2.tv.ui.skin;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Shares every activity and behavior trait with the modern skin, changing only its id and name.
 */
public class HybridSkin extends ModernSkin {
    @Override
    public int getId() {
        return 2;
    }

    @Override
    public int getNameResId() {
        return R.string.skin_hybrid;
    }
}
