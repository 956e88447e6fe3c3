package com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tweaks;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.OpenControlBar;

/**
 * The player's control bar: leanback's bar, open to the app's restyled subclasses (ModernControlBar).
 */
public class ControlBar extends OpenControlBar {
    public ControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
