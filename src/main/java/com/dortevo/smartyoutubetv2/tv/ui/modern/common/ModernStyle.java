/*
 * True only when Skins reports applied skin id 2; ModernColorScheme reads this to choose hybrid
 * overlays and shelf colours.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import com.dortevo.smartyoutubetv2.common.misc.Skins;

/**
 * Which modern base style is active: the window base or the hybrid base.
 * One decision, one place.
 */
public final class ModernStyle {
    private ModernStyle() {
    }

    public static boolean isHybrid() {
        return Skins.getAppliedSkinId() == 2;
    }
}
