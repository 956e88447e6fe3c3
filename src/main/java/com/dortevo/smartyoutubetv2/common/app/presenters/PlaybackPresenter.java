/*
 * The player's presenter. openVideo opens the player screen (the PlaybackView the skin maps) for a video and the
 * presenter then drives the playback controllers: it hands each event of the screen and the engine to all of them,
 * in registration order. VideoLoaderController, the main controller, loads the formats and moves between videos.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.BasePlayerController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.CensoredWordsController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.DescriptionController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.EndScreenController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.InfoCardController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoLoaderController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoStartController;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class PlaybackPresenter extends BasePresenter<PlaybackView> {
    @SuppressLint("StaticFieldLeak")
    private static PlaybackPresenter sInstance;
    private final List<BasePlayerController> mControllers = new ArrayList<>();
    private Video mVideo;
    private boolean mIsInitDone;
    private boolean mIsViewPaused;

    private PlaybackPresenter(Context context) {
        super(context);
        add(new VideoLoaderController());
        add(new EndScreenController());
        add(new InfoCardController());
        add(new CensoredWordsController());
        add(new VideoStartController());
        add(new DescriptionController());
    }

    public static PlaybackPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlaybackPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    private void add(BasePlayerController controller) {
        controller.setPresenter(this);
        mControllers.add(controller);
    }

    private void dispatch(Consumer<BasePlayerController> callback) {
        for (BasePlayerController controller : mControllers) {
            callback.accept(controller);
        }
    }

    public <T extends BasePlayerController> T getController(Class<T> type) {
        for (BasePlayerController controller : mControllers) {
            if (type.isInstance(controller)) {
                return type.cast(controller);
            }
        }
        return null;
    }

    /** Opens the player screen and plays the video there. */
    public void openVideo(Video video) {
        if (video == null) {
            return;
        }
        mVideo = video;
        PlaybackView view = getView();
        if (view != null) {
            newVideo(view, video);
        }
        getViewManager().startView(PlaybackView.class);
    }

    public Video getVideo() {
        return mVideo;
    }

    /** The player keeps playing while its screen is out of sight (PiP or paused in the background). */
    public boolean isRunningInBackground() {
        PlaybackView view = getView();
        return view != null && view.isEngineInitialized() && mIsViewPaused
                && (view.isInPIPMode() || view.getPlayWhenReady());
    }

    @Override
    public void onViewInitialized() {
        super.onViewInitialized();
        if (!mIsInitDone) {
            mIsInitDone = true;
            dispatch(controller -> controller.onInit());
        }
        PlaybackView view = getView();
        if (view != null && mVideo != null) {
            newVideo(view, mVideo);
        }
    }

    private void newVideo(PlaybackView view, Video video) {
        view.setVideo(video);
        dispatch(controller -> controller.onNewVideo(video));
    }

    /** Called by the main controller when the video changes inside the open player. */
    public void onNewVideo(Video video) {
        mVideo = video;
        PlaybackView view = getView();
        if (view != null) {
            newVideo(view, video);
        }
    }

    /** The formats of the current video arrived: the controllers see them before the engine plays them. */
    public void onFormatInfo(Video video, MediaItemFormatInfo formatInfo) {
        dispatch(controller -> controller.onFormatInfo(video, formatInfo));
        PlaybackView view = getView();
        if (view != null) {
            view.openFormatInfo(formatInfo);
        }
    }

    public void onVideoLoaded() {
        dispatch(controller -> controller.onVideoLoaded(mVideo));
    }

    public void onEngineInitialized() {
        dispatch(controller -> controller.onEngineInitialized());
    }

    public void onEngineReleased() {
        dispatch(controller -> controller.onEngineReleased());
    }

    public void onTrackChanged(FormatItem formatItem) {
        dispatch(controller -> controller.onTrackChanged(formatItem));
    }

    public void onPlayEnd() {
        dispatch(controller -> controller.onPlayEnd());
    }

    public void onPlayerError(Exception error) {
        dispatch(controller -> controller.onPlayerError(error));
    }

    public void onNextClicked() {
        dispatch(controller -> controller.onNextClicked());
    }

    public void onPreviousClicked() {
        dispatch(controller -> controller.onPreviousClicked());
    }

    public void onButtonClicked(int buttonId, int buttonState) {
        dispatch(controller -> controller.onButtonClicked(buttonId, buttonState));
    }

    public void onEndScreenItemClicked(EndScreenItem item) {
        dispatch(controller -> controller.onEndScreenItemClicked(item));
    }

    public void onInfoCardClicked(InfoCardItem item) {
        dispatch(controller -> controller.onInfoCardClicked(item));
    }

    /** A suggestion (a card under the player) was picked: a chapter or a video of the description, or another video. */
    public void onSuggestionItemClicked(Video item) {
        if (getController(DescriptionController.class).onItemClicked(item)) {
            return;
        }
        getController(VideoLoaderController.class).onSuggestionItemClicked(item);
    }

    @Override
    public void onViewResumed() {
        super.onViewResumed();
        mIsViewPaused = false;
        dispatch(controller -> controller.onViewResumed());
    }

    @Override
    public void onViewPaused() {
        super.onViewPaused();
        mIsViewPaused = true;
        dispatch(controller -> controller.onViewPaused());
    }

    @Override
    public void onFinish() {
        super.onFinish();
        dispatch(controller -> controller.onFinish());
    }
}
