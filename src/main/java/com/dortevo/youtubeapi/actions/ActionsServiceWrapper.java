/*
 * Extends ActionsService as a single shared instance. Each subscribe or unsubscribe is also sent
 * to ChannelGroupServiceImpl, and each rating change is also sent to NotificationStorage. Rating
 * calls go through RecentRatings, which records the new status before the base call runs and
 * restores the earlier one if it throws. getRecentLikeStatus exposes that record, and a profile
 * change wipes it.
 */
package com.dortevo.youtubeapi.actions;

import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;
import com.dortevo.youtubeapi.channelgroups.ChannelGroupServiceImpl;
import com.dortevo.youtubeapi.notifications.NotificationStorage;
import com.dortevo.youtubeapi.service.internal.MediaServicePrefs;

public class ActionsServiceWrapper extends ActionsService implements MediaServicePrefs.ProfileChangeListener {
    private static ActionsServiceWrapper sInstance;
    // Ratings made locally, kept for a short time and cleared on profile change.
    final RecentRatings mRecentRatings = new RecentRatings();

    private ActionsServiceWrapper() {
        // Registering here means the listener exists only once instance() has been called.
        MediaServicePrefs.INSTANCE.addListener(this);
    }

    public static ActionsServiceWrapper instance() {
        if (sInstance == null) {
            sInstance = new ActionsServiceWrapper();
        }

        return sInstance;
    }

    /**
     * Returns null before instance() has ever run, for a null id, or when nothing unexpired is
     * stored.
     */
    public static Integer getRecentLikeStatus(String videoId) {
        return sInstance == null || videoId == null ? null : sInstance.mRecentRatings.get(videoId);
    }

    @Override
    public void onProfileChanged() {
        mRecentRatings.clear();
    }

    @Override
    public void subscribe(String channelId, String channelTitle) {
        super.subscribe(channelId, channelTitle);
        ChannelGroupServiceImpl.subscribe(true, channelId, channelTitle, null);
    }

    @Override
    public void unsubscribe(String channelId) {
        super.unsubscribe(channelId);
        ChannelGroupServiceImpl.subscribe(false, channelId, null, null);
    }

    @Override
    public void setLike(String videoId) {
        // Status codes recorded by these methods: 1 liked, 2 disliked, 0 neither.
        rate(videoId, MediaItemMetadata.LIKE_STATUS_LIKE, () -> super.setLike(videoId));
        // Reached only when the base call did not throw, since rate rethrows after rolling back.
        NotificationStorage.setLike(true);
    }

    @Override
    public void removeLike(String videoId) {
        rate(videoId, MediaItemMetadata.LIKE_STATUS_INDIFFERENT, () -> super.removeLike(videoId));
        NotificationStorage.setLike(false);
    }

    @Override
    public void setDislike(String videoId) {
        rate(videoId, MediaItemMetadata.LIKE_STATUS_DISLIKE, () -> super.setDislike(videoId));
        NotificationStorage.setLike(false);
    }

    @Override
    public void removeDislike(String videoId) {
        rate(videoId, MediaItemMetadata.LIKE_STATUS_INDIFFERENT, () -> super.removeDislike(videoId));
        NotificationStorage.setLike(true);
    }

    private void rate(String videoId, int likeStatus, Runnable rating) {
        // With no id there is nothing to key a record by, so the base call runs unrecorded.
        if (videoId == null) {
            rating.run();
            return;
        }
        mRecentRatings.rate(videoId, likeStatus, rating);
    }
}
