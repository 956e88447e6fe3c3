/*
 * Shows at most one info card teaser at a time and routes clicks on cards. Once the video loads
 * and showing is allowed, startPolling requests the cards for the current id once and starts a 500
 * ms poll. Each tick hands the position, a monotonic clock and whether the card UI is visible to
 * TeaserTimer, which picks the card and limits how long it stays up. A new id resets the cards,
 * the request flag and the timer, and late replies for an older id are ignored.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import android.os.SystemClock;

import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.BasePlayerController;
import com.dortevo.smartyoutubetv2.common.app.presenters.QrCodePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.prefs.InfoCardData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Shows the info card teasers during playback and opens the card target when a card is clicked.
 */
public class InfoCardController extends BasePlayerController implements DataChangeBase.OnDataChange {
    private static final String TAG = InfoCardController.class.getSimpleName();
    private static final long POLL_INTERVAL_MS = 500;
    // How long a teaser may stay visible while the info card is shown
    static final long SHOW_MS = 5_000; // 5 sec

    private InfoCardData mData;
    private Disposable mPollAction;
    private Disposable mFetchAction;
    private String mVideoId;
    private List<InfoCardItem> mItems; // null = not fetched yet, empty = no cards
    /**
     * Compared by reference in show(), so the player is called only when the chosen card object
     * changes.
     */
    private InfoCardItem mShown;
    private boolean mIsFetchStarted;
    /**
     * Replaced on every reset so teaser history and counted time never carry over between videos.
     */
    private TeaserTimer mTeaserTimer = new TeaserTimer();

    @Override
    public void onInit() {
        mData = InfoCardData.instance(getContext());
        mData.setOnChange(this);
    }

    @Override
    public void onNewVideo(Video item) {
        stopPolling();
        show(null);
    }

    @Override
    public void onVideoLoaded(Video item) {
        // The id is taken on load, so reloading the same video keeps its cards and timer.
        if (item != null && !Helpers.equals(mVideoId, item.videoId)) {
            reset(item.videoId);
        }
        startPolling();
    }

    @Override
    public void onEngineReleased() {
        stopPolling();
        show(null);
    }

    @Override
    public void onDataChange() {
        startPolling();
    }

    @Override
    public void onInfoCardClicked(InfoCardItem item) {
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
        // Reads the flags from the current Video, so this is false while no video is set.
        Video video = getVideo();
        return video != null && !video.isLive && !video.isShorts && !video.belongsToShortsGroup() &&
               mData != null && mData.isShowEnabled() && !getGeneralData().isChildModeEnabled() && !isEmbedPlayer();
    }

    private void reset(String videoId) {
        // Disposing the pending request keeps a reply for the old id out of the new state; the id
        // check in the callbacks covers replies already delivered.
        RxHelper.disposeActions(mFetchAction);
        mVideoId = videoId;
        mItems = null;
        mIsFetchStarted = false;
        mTeaserTimer = new TeaserTimer();
    }

    private void startPolling() {
        stopPolling();

        // An empty list means the video has no cards, so no poll starts; show(null) also hides a
        // card left over after showing was disabled.
        if (getPlayer() == null || !getPlayer().isEngineInitialized() || !isEnabled() ||
                mVideoId == null || mItems != null && mItems.isEmpty()) {
            show(null);
            return;
        }

        // Cards are requested as soon as polling starts, since a card may start at any position
        // from 0.
        if (mItems == null) {
            fetch();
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

    /**
     * Lets the fetch callback skip update() when a reply lands after polling stopped, so no card
     * reappears then.
     */
    private boolean isPolling() {
        return mPollAction != null && !mPollAction.isDisposed();
    }

    private void update() {
        PlaybackView player = getPlayer();
        Video video = getVideo();
        // A null mItems means the request is still pending, so ticks until then do nothing.
        if (player == null || video == null || !Helpers.equals(video.videoId, mVideoId) || mItems == null) {
            return;
        }

        // elapsedRealtime is monotonic, so wall clock changes don't alter the counted display
        // time.
        show(mTeaserTimer.update(mItems, player.getPositionMs(), SystemClock.elapsedRealtime(), player.isInfoCardShown()));
    }

    private void fetch() {
        if (mIsFetchStarted) {
            return;
        }
        mIsFetchStarted = true;
        // Captured so the callbacks can detect that the controller moved to another video.
        String videoId = mVideoId;

        mFetchAction = getMediaItemService().getInfoCardsObserve(videoId).subscribe(
                items -> {
                    if (!Helpers.equals(videoId, mVideoId)) {
                        return; // stale response
                    }
                    mItems = filterCards(items);
                    Log.d(TAG, "%s: %s info cards", videoId, mItems.size());
                    if (mItems.isEmpty()) {
                        stopPolling();
                    } else if (isPolling()) {
                        update();
                    }
                },
                error -> {
                    Log.e(TAG, "%s: can't load the info cards: %s", videoId, error.getMessage());
                    if (!Helpers.equals(videoId, mVideoId)) {
                        return; // stale response
                    }
                    // A failure counts as no cards; mIsFetchStarted stays set, so there is no
                    // retry for this id.
                    mItems = Collections.emptyList();
                    stopPolling();
                }
        );
    }

    private void show(InfoCardItem item) {
        if (item == mShown) {
            return;
        }
        mShown = item;
        if (getPlayer() != null) {
            getPlayer().setInfoCard(item);
        }
    }

    /**
     * Keeps cards with a target, a non-negative start and a positive teaser duration; endMs is not
     * checked, and TeaserTimer reads a negative one as open-ended.
     */
    static List<InfoCardItem> filterCards(List<InfoCardItem> items) {
        List<InfoCardItem> validated = new ArrayList<>();

        if (items == null) {
            return validated;
        }

        for (InfoCardItem item : items) {
            // Skip cards without an actionable target, invalid timings and empty teaser windows
            if (item != null && hasTarget(item) && item.getStartMs() >= 0 && item.getTeaserDurationMs() > 0) {
                validated.add(item);
            }
        }

        return validated;
    }

    private static boolean hasTarget(InfoCardItem item) {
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

    static Video toVideo(InfoCardItem item) {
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

    /**
     * Picks the teaser card to show and hides it once it was visible for {@link #SHOW_MS}.
     */
    static final class TeaserTimer {
        /**
         * Cards currently inside their teaser window: added on entry and removed on leaving, so
         * entering again counts as new.
         */
        private final Set<InfoCardItem> mShownItems = new HashSet<>();
        private InfoCardItem mItem;
        /**
         * Milliseconds the card was on screen while the card UI was visible.
         */
        private long mSeenMs;
        /**
         * Clock reading of the previous tick, so each tick adds only the time since then.
         */
        private long mCountedAtMs;

        /**
         * Any card entering its window takes over with a fresh budget, and the latest-starting
         * card in a window wins, not necessarily the entering one. Otherwise the current card
         * accrues time only while isUiVisible: ticks 500 ms apart reach 5 000 after ten visible
         * ticks and the card is hidden. A hidden card returns only when some card enters its
         * window anew.
         */
        InfoCardItem update(List<InfoCardItem> items, long positionMs, long nowMs, boolean isUiVisible) {
            boolean isNewTeaser = false;
            InfoCardItem teased = null;

            for (InfoCardItem item : items) {
                if (!isTeaserTime(item, positionMs)) {
                    mShownItems.remove(item); // a tease can re-appear only after a leave
                    continue;
                }
                if (mShownItems.add(item)) {
                    isNewTeaser = true;
                }
                if (teased == null || item.getStartMs() > teased.getStartMs()) {
                    teased = item; // the latest teaser wins
                }
            }

            if (isNewTeaser) {
                // A new card takes over the screen and resets the display-time budget.
                mItem = teased;
                mSeenMs = 0;
                mCountedAtMs = nowMs;
            } else if (mItem != null) {
                if (isUiVisible) {
                    mSeenMs += nowMs - mCountedAtMs;
                }
                // Advancing the mark even while the UI is hidden keeps hidden time from counting
                // later.
                mCountedAtMs = nowMs;

                // Budget spent or the card is no longer active - hide it.
                if (mSeenMs >= SHOW_MS || !isActive(mItem, positionMs)) {
                    mItem = null;
                }
            }

            return mItem;
        }

        private static boolean isTeaserTime(InfoCardItem item, long positionMs) {
            long windowMs = item.getStartMs() + item.getTeaserDurationMs();
            // A negative endMs means no end, so the window closes at start plus teaser duration,
            // else at the earlier of the two. Example: start 10 000, teaser 3 000, end 12 000
            // gives 10 000 up to 12 000.
            long endMs = item.getEndMs() >= 0 ? Math.min(windowMs, item.getEndMs()) : windowMs;

            return positionMs >= item.getStartMs() && positionMs < endMs;
        }

        private static boolean isActive(InfoCardItem item, long positionMs) {
            // A card stays active until its own end, which can outlast the teaser window, so a
            // shown card may stay up after its window closes until the budget runs out.
            return positionMs >= item.getStartMs() && (item.getEndMs() < 0 || positionMs < item.getEndMs());
        }
    }
}
