/*
 * Title-bar helpers of the browse screen.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.browse;

import com.dortevo.smartyoutubetv2.tv.R;

public final class NavigateTitleView {
    private NavigateTitleView() {
    }

    /**
     * The icon of a single quick toggle (in QuickTogglePresenter's order: old videos, hidden
     * content, watch later, AiSList, streamed, collaborations), filled while it hides its cards.
     */
    public static int getQuickToggleIcon(int toggle, boolean hiding) {
        switch (toggle) {
            case 0:
                return hiding ? R.drawable.modern_ic_schedule_filled : R.drawable.modern_ic_schedule;
            case 2:
                return hiding ? R.drawable.modern_ic_playlist_play_filled : R.drawable.modern_ic_playlist_play;
            case 3:
                return hiding ? R.drawable.modern_ic_block_filled : R.drawable.modern_ic_block;
            case 4:
                return hiding ? R.drawable.modern_ic_sensors_filled : R.drawable.modern_ic_sensors;
            case 5:
                return hiding ? R.drawable.modern_ic_subscriptions_filled : R.drawable.modern_ic_subscriptions;
            default:
                return hiding ? R.drawable.modern_ic_visibility_off_filled : R.drawable.modern_ic_visibility_off;
        }
    }
}
