/*
 * Base of the playback controllers. PlaybackPresenter creates each controller once, hands itself in and then
 * calls the callbacks below, in this order for a video: onNewVideo, onFormatInfo, onEngineInitialized (when the
 * engine is created), onVideoLoaded (first ready state); onTrackChanged, onButtonClicked and the overlay clicks as
 * they happen; onEngineReleased, onViewPaused/onViewResumed and onFinish with the screen. A callback a controller
 * doesn't need does nothing.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoLoaderController;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;

public abstract class BasePlayerController {
    private PlaybackPresenter mPresenter;

    public void setPresenter(PlaybackPresenter presenter) {
        mPresenter = presenter;
    }

    protected Context getContext() {
        return mPresenter != null ? mPresenter.getContext() : null;
    }

    protected PlaybackView getPlayer() {
        return mPresenter != null ? mPresenter.getView() : null;
    }

    protected Video getVideo() {
        return mPresenter != null ? mPresenter.getVideo() : null;
    }

    protected VideoLoaderController getMainController() {
        return mPresenter.getController(VideoLoaderController.class);
    }

    protected GeneralData getGeneralData() {
        return GeneralData.instance(getContext());
    }

    protected boolean isEmbedPlayer() {
        return getPlayer() != null && getPlayer().isEmbed();
    }

    protected MediaItemService getMediaItemService() {
        return MediaServiceManager.instance().getMediaItemService();
    }

    protected AppDialogPresenter getAppDialogPresenter() {
        return AppDialogPresenter.instance(getContext());
    }

    protected PlaybackPresenter getPresenter() {
        return mPresenter;
    }

    public void onInit() {
    }

    public void onNewVideo(Video item) {
    }

    public void onFormatInfo(Video item, MediaItemFormatInfo formatInfo) {
    }

    public void onVideoLoaded(Video item) {
    }

    public void onTrackChanged(FormatItem formatItem) {
    }

    public void onEngineInitialized() {
    }

    public void onEngineReleased() {
    }

    public void onViewResumed() {
    }

    public void onViewPaused() {
    }

    public void onFinish() {
    }

    public void onPlayEnd() {
    }

    public void onPlayerError(Exception error) {
    }

    public void onNextClicked() {
    }

    public void onPreviousClicked() {
    }

    public void onButtonClicked(int buttonId, int buttonState) {
    }

    public void onEndScreenItemClicked(EndScreenItem item) {
    }

    public void onInfoCardClicked(InfoCardItem item) {
    }
}
