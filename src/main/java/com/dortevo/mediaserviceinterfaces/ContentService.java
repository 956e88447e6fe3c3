package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.List;

import io.reactivex.Observable;

/**
 * The browse sections, channels, playlists and search of the service.
 */
public interface ContentService {
    Observable<List<MediaGroup>> getHomeObserve();
    Observable<MediaGroup> getSubscriptionsObserve();
    /** The watched videos and the watched shorts, one group each. */
    Observable<List<MediaGroup>> getHistoryObserve();
    Observable<MediaGroup> getShortsObserve();
    Observable<MediaGroup> getNotificationsObserve();
    /** The user's playlists, as playlist cards. */
    Observable<MediaGroup> getPlaylistsObserve();
    /** The subscribed channels, as channel cards. */
    Observable<MediaGroup> getSubscribedChannelsObserve();
    /** A channel's tabs (videos, shorts, live, playlists), one group each. */
    Observable<List<MediaGroup>> getChannelObserve(String channelId);
    /** One feed of the newest videos of several channels (a channel group), live ones first. */
    Observable<MediaGroup> getChannelsFeedObserve(List<String> channelIds);
    /** Videos of a channel (uploads) or of a playlist card. */
    Observable<MediaGroup> getGroupObserve(MediaItem item);
    Observable<MediaGroup> continueGroupObserve(MediaGroup group);
    Observable<List<MediaGroup>> getSearchObserve(String query, int filterIds);
    Observable<List<String>> getSearchTagsObserve(String query);
    Observable<List<String>> getMembershipChannelIdsObserve();
}
