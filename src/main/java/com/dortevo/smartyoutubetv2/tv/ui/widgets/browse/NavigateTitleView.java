/*
 * Title-bar helpers of the browse screen.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.browse;

import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.QuickTogglePresenter;
import com.dortevo.smartyoutubetv2.tv.R;

public final class NavigateTitleView {
    private NavigateTitleView() {
    }

    /**
     * The icon of a single quick toggle (QuickTogglePresenter's ids: old videos, watch later,
     * streamed, collaborations), filled while it hides its cards.
     */
    public static int getQuickToggleIcon(int toggle, boolean hiding) {
        switch (toggle) {
            case QuickTogglePresenter.TOGGLE_OLD_VIDEOS:
                return hiding ? R.drawable.modern_ic_schedule_filled : R.drawable.modern_ic_schedule;
            case QuickTogglePresenter.TOGGLE_WATCH_LATER:
                return hiding ? R.drawable.modern_ic_playlist_play_filled : R.drawable.modern_ic_playlist_play;
            case QuickTogglePresenter.TOGGLE_STREAMED:
                return hiding ? R.drawable.modern_ic_sensors_filled : R.drawable.modern_ic_sensors;
            default:
                return hiding ? R.drawable.modern_ic_subscriptions_filled : R.drawable.modern_ic_subscriptions;
        }
    }
}
