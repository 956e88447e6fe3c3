/*
 * Decides which end screen cards appear over the player and routes clicks on them. Cards come
 * either preloaded with the format info or from a single service request, which starts once a poll
 * tick finds the position inside the last minute. A 500 ms poll, started on video load or a
 * settings change, rebuilds the visible set from position and duration. The player is updated only
 * when that set changes. All state is keyed by mVideoId: replies for an older id are dropped, and
 * an empty card list stops polling for that video.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.BasePlayerController;
import com.dortevo.smartyoutubetv2.common.app.presenters.QrCodePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.prefs.EndScreenData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows the end screen cards (video, playlist, channel, link) over the player near the end
 * of playback and fetches them during the last minute when they weren't preloaded.
 */
public class EndScreenController extends BasePlayerController implements DataChangeBase.OnDataChange {
    private static final String TAG = EndScreenController.class.getSimpleName();
    private static final long POLL_INTERVAL_MS = 500;
    // Fetch the card data when the position is this close to the end
    static final long FETCH_BEFORE_END_MS = 60_000; // 1 min
    // Cards that end this close to the end of the video stay shown until the end
    static final long END_MARGIN_MS = 1_000; // 1 sec

    private EndScreenData mData;
    private Disposable mPollAction;
    private Disposable mFetchAction;
    private String mVideoId;
    private List<EndScreenItem> mItems; // null = not fetched yet, empty = no cards
    /**
     * Last list pushed to the player, compared by equals so unchanged ticks skip setEndScreen.
     */
    private List<EndScreenItem> mShown = Collections.emptyList();
    /**
     * Prevents a second request for the same id, even after a failure; only reset clears it.
     */
    private boolean mIsFetchStarted;
    private boolean mIsSupported; // no end screen for livestreams and shorts

    @Override
    public void onInit() {
        mData = EndScreenData.instance(getContext());
        mData.setOnChange(this);
    }

    @Override
    public void onNewVideo(Video item) {
        stopPolling();
        show(Collections.emptyList());
    }

    public void onFormatInfo(Video item, MediaItemFormatInfo formatInfo) {
        // State resets only when the id changes, so a repeat call for the same video keeps fetched
        // cards unless a non-null preloaded list replaces them.
        if (!Helpers.equals(mVideoId, item.videoId)) {
            reset(item.videoId);
        }
        mIsSupported = !formatInfo.isLive() && !item.isLive && !item.isShorts && !item.belongsToShortsGroup();
        List<EndScreenItem> preloaded = formatInfo.getEndScreen();
        // A null list leaves mItems null so update() fetches near the end; an empty one makes
        // startPolling skip polling.
        if (preloaded != null) {
            mItems = filterCards(preloaded);
        }
    }

    @Override
    public void onVideoLoaded(Video item) {
        startPolling();
    }

    @Override
    public void onEngineReleased() {
        stopPolling();
        show(Collections.emptyList());
    }

    @Override
    public void onDataChange() {
        startPolling();
    }

    @Override
    public void onEndScreenItemClicked(EndScreenItem item) {
        if (item == null) {
            return;
        }

        if (item.getType() == 3) { // link, opened via QR code
            QrCodePresenter.instance(getContext()).show(item.getUrl());
            return;
        }

        Video video = toVideo(item);
        if (video != null) { // shouldn't be the case
            getMainController().onSuggestionItemClicked(video);
        }
    }

    private boolean isEnabled() {
        // mIsSupported stays false after reset until onFormatInfo sets it, so nothing shows before
        // that.
        return mIsSupported && mData != null && mData.isShowEnabled() &&
               !getGeneralData().isChildModeEnabled() && !isEmbedPlayer();
    }

    private void reset(String videoId) {
        // Disposing the pending request keeps its callbacks out of the new id's state; the id
        // check inside them covers replies already queued.
        RxHelper.disposeActions(mFetchAction);
        mVideoId = videoId;
        mItems = null;
        mIsFetchStarted = false;
        mIsSupported = false;
    }

    private void startPolling() {
        // Restarting from scratch keeps repeated calls from leaving two intervals running.
        stopPolling();

        // An empty mItems means the video has no cards, so there is nothing to poll for; a null
        // one still needs the fetch that update() triggers.
        if (getPlayer() == null || !getPlayer().isEngineInitialized() || !isEnabled() ||
                mVideoId == null || mItems != null && mItems.isEmpty()) {
            show(Collections.emptyList());
            return;
        }

        mPollAction = RxHelper.interval(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS).subscribe(
                tick -> update(),
                error -> Log.e(TAG, "Poll error: %s", error.getMessage())
        );
        update();
    }

    private void stopPolling() {
        RxHelper.disposeActions(mPollAction);
    }

    private void update() {
        PlaybackView player = getPlayer();
        Video video = getVideo();
        // Ticks are ignored while the player holds a video other than the one this state was built
        // for.
        if (player == null || video == null || !Helpers.equals(video.videoId, mVideoId)) {
            return;
        }

        long durationMs = player.getDurationMs();
        if (durationMs <= 0) {
            return; // player isn't ready
        }

        long positionMs = player.getPositionMs();
        if (mItems == null) {
            // With a duration of 300 000 ms the request starts at position 240 000; earlier ticks
            // return without showing anything.
            if (positionMs >= durationMs - FETCH_BEFORE_END_MS) {
                fetch();
            }
            return;
        }

        show(findShown(mItems, positionMs, durationMs));
    }

    private void fetch() {
        if (mIsFetchStarted) {
            return;
        }
        mIsFetchStarted = true;
        // Captured so the callbacks can tell whether the controller moved to another video before
        // the reply arrived.
        String videoId = mVideoId;

        mFetchAction = getMediaItemService().getEndScreenObserve(videoId).subscribe(
                items -> {
                    if (!Helpers.equals(videoId, mVideoId)) {
                        return; // stale response
                    }
                    mItems = filterCards(items);
                    Log.d(TAG, "%s: %s end screen cards", videoId, mItems.size());
                    if (mItems.isEmpty()) {
                        stopPolling();
                    } else {
                        update();
                    }
                },
                error -> {
                    Log.e(TAG, "%s: can't load the end screen: %s", videoId, error.getMessage());
                    if (!Helpers.equals(videoId, mVideoId)) {
                        return; // stale response
                    }
                    // A failed load counts as no cards, and since mIsFetchStarted stays set there
                    // is no retry for this id.
                    mItems = Collections.emptyList();
                    stopPolling();
                }
        );
    }

    private void show(List<EndScreenItem> items) {
        // List equality makes a rebuilt list with the same cards a no-op; the player gets null,
        // not an empty list, to clear.
        if (items.equals(mShown)) {
            return;
        }
        mShown = items;
        if (getPlayer() != null) {
            getPlayer().setEndScreen(items.isEmpty() ? null : items);
        }
    }

    /**
     * A card shows from its start until its end, but one ending within END_MARGIN_MS of the
     * duration stays until the end. Example: duration 300 000, card 280 000 to 299 500 ends at or
     * after 299 000, so it is still shown at 299 800, while a card ending at 290 000 disappears at
     * 290 000.
     */
    static List<EndScreenItem> findShown(List<EndScreenItem> items, long positionMs, long durationMs) {
        List<EndScreenItem> shown = new ArrayList<>();
        for (EndScreenItem item : items) {
            boolean isStarted = positionMs >= item.getStartMs();
            boolean isEndScreenshot = item.getEndMs() >= durationMs - END_MARGIN_MS;
            boolean isPassed = positionMs >= item.getEndMs() && !isEndScreenshot;
            if (isStarted && !isPassed) {
                shown.add(item);
            }
        }
        return shown;
    }

    /**
     * Always returns a new list, never null; null input or null elements are dropped, and an empty
     * result means no cards.
     */
    static List<EndScreenItem> filterCards(List<EndScreenItem> items) {
        List<EndScreenItem> validated = new ArrayList<>();

        if (items == null) {
            return validated;
        }

        for (EndScreenItem item : items) {
            // Skip cards without an actionable target, zero-size rects and invalid timings
            if (item != null && hasTarget(item) && item.getWidth() > 0 && item.getAspectRatio() > 0
                    && item.getStartMs() >= 0 && item.getEndMs() > item.getStartMs()) {
                validated.add(item);
            }
        }

        return validated;
    }

    private static boolean hasTarget(EndScreenItem item) {
        switch (item.getType()) {
            case 0: // video
                return item.getVideoId() != null;
            case 1: // playlist
                return item.getVideoId() != null || item.getPlaylistId() != null;
            case 2: // channel
                return item.getChannelId() != null;
            case 3: // link
                return item.getUrl() != null;
            default:
                return false;
        }
    }

    /**
     * For type 1 the video id may be null when only a playlist id is set, as hasTarget allows.
     */
    static Video toVideo(EndScreenItem item) {
        Video video = new Video();
        video.title = item.getTitle();
        video.cardImageUrl = item.getImageUrl();
        switch (item.getType()) {
            case 0: // video
            case 1: // playlist
                video.videoId = item.getVideoId();
                video.playlistId = item.getPlaylistId();
                return video;
            case 2: // channel
                video.channelId = item.getChannelId();
                return video;
            default:
                return null; // QR codes are handled separately
        }
    }
}
