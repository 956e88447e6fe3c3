/*
 * What a screen of cards reports to its presenter.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.interfaces;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

public interface VideoGroupPresenter {
    void onVideoItemClicked(Video item);
    void onVideoItemSelected(Video item);
    void onVideoItemLongClicked(Video item);
    /** The last card of a group is focused: time for its next page. */
    void onScrollEnd(Video item);
    /** A card near the end of a group is focused: the next page may be fetched ahead. */
    void onScrollNearEnd(Video item);
}
