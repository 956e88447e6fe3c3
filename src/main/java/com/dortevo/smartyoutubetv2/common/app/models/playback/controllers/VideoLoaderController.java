/*
 * The main playback controller: loads the formats of each new video from the service layer and hands them to the
 * player (through PlaybackPresenter, so every controller sees them first), retries a failed load or playback with a
 * doubling delay, keeps a live stream near its edge, and moves between videos: next/previous, the end of a video
 * (next in its group), and a picked suggestion, end-screen card or info card.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.playback.BasePlayerController;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.diagnostics.FormatAttempts;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerCommands;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerFailure;
import com.dortevo.smartyoutubetv2.common.diagnostics.Plays;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStart;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStarts;
import com.dortevo.smartyoutubetv2.common.misc.FormatInfoPrefetcher;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.misc.VideoClientPicks;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.videoinfo.V2.ClientAttempts;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Random;

public class VideoLoaderController extends BasePlayerController {
    private static final String TAG = VideoLoaderController.class.getSimpleName();
    private static final int PLAYBACK_MODE_REPEAT = 3;
    private static final int PLAYBACK_MODE_SHUFFLE = 4;
    private static final int PLAYBACK_MODE_LIST = 5;
    private static final int PLAYBACK_MODE_REVERSE = 6;
    private static final Random RANDOM = new Random();
    static final int MAX_RETRIES = 3;
    private final RetryBackoff mRetryBackoff = new RetryBackoff(1_000, 10_000);
    private final Deque<Video> mHistory = new ArrayDeque<>();
    private Disposable mFormatInfoAction;
    private Video mLoadingVideo;
    private final Runnable mRetry = this::retry;

    @Override
    public void onNewVideo(Video item) {
        Utils.removeCallbacks(mRetry);
        if (mLoadingVideo != null && !item.equals(mLoadingVideo)) {
            mRetryBackoff.reset();
        }
        VideoStarts.start(item.videoId, VideoStart.TRIGGER_OPEN);
        FormatAttempts.onNewVideo(getContext(), item.videoId);
        PlayerCommands.onNewVideo(item.videoId);
        Plays.onNewVideo(item.videoId);
        loadFormatInfo(item);
    }

    private void loadFormatInfo(Video item) {
        RxHelper.disposeActions(mFormatInfoAction);
        mLoadingVideo = item;
        if (item.videoId == null) {
            return;
        }
        VideoStarts.onFetch(item.videoId);
        // A prefetch of this video, finished or in flight, is taken over instead of a second fetch.
        Observable<MediaItemFormatInfo> prefetched = FormatInfoPrefetcher.instance().take(item.videoId);
        mFormatInfoAction = RxHelper.execute(prefetched != null ? prefetched : MediaServiceManager.instance().getMediaItemService().getFormatInfoObserve(item.videoId),
                formatInfo -> onFormatInfoLoaded(item, formatInfo),
                error -> onLoadError(item, error.getMessage()));
    }

    private void onFormatInfoLoaded(Video item, MediaItemFormatInfo formatInfo) {
        if (item != getVideo()) {
            return; // stale
        }
        if (formatInfo.isUnplayable()) {
            PlayerFailure.create(getContext(), PlayerFailure.KIND_UNPLAYABLE).video(item)
                    .playability(formatInfo.getPlayabilityStatus(), formatInfo.getPlayabilityReason())
                    .clientAttempts(ClientAttempts.get(item.videoId)).record();
            VideoStarts.onFormatsFailed(item.videoId, true);
            PlaybackView player = getPlayer();
            if (player != null) {
                player.showError(formatInfo.getPlayabilityReason());
            }
            return;
        }
        VideoStarts.onFormats(item.videoId, formatInfo.getClientInfo() != null ? formatInfo.getClientInfo().getName() : null);
        FormatAttempts.onFormats(formatInfo.getAdaptiveFormats());
        getPresenter().onFormatInfo(item, formatInfo);
    }

    private void onLoadError(Video item, String message) {
        Log.e(TAG, "%s: can't load formats: %s", item.videoId, message);
        VideoStarts.onFormatsFailed(item.videoId, false);
        scheduleRetry(message);
    }

    @Override
    public void onPlayerError(Exception error) {
        Log.e(TAG, "Player error: %s", error.getMessage());
        VideoClientPicks.forget(getContext(), getVideo() != null ? getVideo().videoId : null); // the next fetch asks in the usual order
        scheduleRetry(error.getMessage());
    }

    private void scheduleRetry(String message) {
        Video video = getVideo();
        if (video == null) {
            return;
        }
        if (mRetryBackoff.getCount(video.videoId) >= MAX_RETRIES) {
            PlaybackView player = getPlayer();
            if (player != null) {
                player.showError(message);
            }
            return;
        }
        Utils.postDelayed(mRetry, mRetryBackoff.next(video.videoId));
    }

    private void retry() {
        Video video = getVideo();
        if (video != null && getPlayer() != null) {
            loadFormatInfo(video);
        }
    }

    @Override
    public void onVideoLoaded(Video item) {
        PlaybackView player = getPlayer();
        if (player == null) {
            return;
        }
        player.setButtonState(R.id.action_repeat, PlayerData.instance(getContext()).getPlaybackMode());
        if (item.isLive) {
            // the duration of a live stream is its window: start near its edge
            long edgeMs = player.getDurationMs();
            boolean isShort = item.isShorts || item.belongsToShortsGroup();
            if (edgeMs > 0 && LiveEdge.isBehind(edgeMs, player.getPositionMs(), isShort)) {
                player.setPositionMs(Math.max(0, edgeMs - LiveEdge.getBufferMs(isShort)));
            }
        }
    }

    /** At the end the playback mode picks what follows (PlayerData: 2 play on, the default). */
    @Override
    public void onPlayEnd() {
        PlaybackView player = getPlayer();
        Video video = getVideo();
        Video next = null;
        switch (PlayerData.instance(getContext()).getPlaybackMode()) {
            case PlayerData.PLAYBACK_MODE_PAUSE: // stays at the end
                break;
            case PlayerData.PLAYBACK_MODE_CLOSE:
                if (player != null) {
                    player.finish();
                }
                break;
            case PLAYBACK_MODE_REPEAT:
                if (player != null) {
                    player.setPositionMs(0);
                    player.setPlayWhenReady(true);
                }
                break;
            case PLAYBACK_MODE_SHUFFLE:
                next = findAt(video, 1 + RANDOM.nextInt(Math.max(1, groupSize(video) - 1)));
                break;
            case PLAYBACK_MODE_LIST:
                next = video != null && video.hasPlaylist() ? findNext(video) : null;
                break;
            case PLAYBACK_MODE_REVERSE:
                next = findAt(video, -1);
                break;
            default:
                next = findNext(video);
        }
        if (next != null) {
            openNext(next);
        }
    }

    @Override
    public void onNextClicked() {
        Video next = findNext(getVideo());
        if (next != null) {
            openNext(next);
        }
    }

    @Override
    public void onPreviousClicked() {
        PlaybackView player = getPlayer();
        if (mHistory.isEmpty()) {
            if (player != null) {
                player.setPositionMs(0);
            }
            return;
        }
        open(mHistory.pop());
    }

    public void onSuggestionItemClicked(Video item) {
        if (item == null) {
            return;
        }
        if (item.videoId == null) {
            // a channel or a playlist without a video: not the player's to open
            Log.d(TAG, "Not a video: %s", item);
            return;
        }
        openNext(item);
    }

    /**
     * The player's buttons: channel opens the playing video's channel; like, dislike and subscribe (1 on, 0 off) go to
     * the service; playlist add shows the video menu's playlist choice; repeat picks the playback mode.
     */
    @Override
    public void onButtonClicked(int buttonId, int buttonState) {
        Video video = getVideo();
        if (video == null) {
            return;
        }
        MediaItemService service = MediaServiceManager.instance().getMediaItemService();
        boolean on = buttonState == 1;
        if (buttonId == R.id.action_channel) {
            ChannelPresenter.instance(getContext()).openChannel(video);
        } else if (buttonId == R.id.action_thumbs_up) {
            run(on ? service.setLikeObserve(video.videoId) : service.removeLikeObserve(video.videoId));
        } else if (buttonId == R.id.action_thumbs_down) {
            run(on ? service.setDislikeObserve(video.videoId) : service.removeDislikeObserve(video.videoId));
        } else if (buttonId == R.id.action_subscribe && video.channelId != null) {
            run(on ? service.subscribeObserve(video.channelId, video.getAuthor()) : service.unsubscribeObserve(video.channelId));
        } else if (buttonId == R.id.action_playlist_add) {
            VideoMenuPresenter.instance(getContext()).showPlaylists(video);
        } else if (buttonId == R.id.action_repeat) {
            PlayerData.instance(getContext()).setPlaybackMode(buttonState); // the button steps through the modes
        }
    }

    private static void run(Observable<Void> action) {
        RxHelper.execute(action, error -> Log.e(TAG, "Button action failed: %s", error.getMessage()), () -> { });
    }

    private void openNext(Video next) {
        Video current = getVideo();
        if (current != null) {
            mHistory.push(current);
        }
        open(next);
    }

    private void open(Video video) {
        mRetryBackoff.reset();
        getPresenter().onNewVideo(video);
    }

    /** The video after this one in its group (a row or a playlist), or null. */
    static Video findNext(Video video) {
        VideoGroup group = video != null ? video.getGroup() : null;
        List<Video> videos = group != null ? group.getVideos() : null;
        if (videos == null) {
            return null;
        }
        int index = videos.indexOf(video);
        return index != -1 && index + 1 < videos.size() ? videos.get(index + 1) : null;
    }

    /** The video that many places after this one in its row, going round; null when the row has no other. */
    private static Video findAt(Video video, int offset) {
        int size = groupSize(video);
        if (size < 2) {
            return null;
        }
        List<Video> videos = video.getGroup().getVideos();
        int index = videos.indexOf(video);
        return index == -1 ? null : videos.get(Math.floorMod(index + offset, size));
    }

    private static int groupSize(Video video) {
        VideoGroup group = video != null ? video.getGroup() : null;
        return group != null && group.getVideos() != null ? group.getVideos().size() : 0;
    }

    @Override
    public void onFinish() {
        Utils.removeCallbacks(mRetry);
        RxHelper.disposeActions(mFormatInfoAction);
        mHistory.clear();
        mRetryBackoff.reset();
    }
}
