package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.AiSListReport;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;
import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

/**
 * Everything about one video: formats, metadata, cards, ratings, playlists.
 */
public interface MediaItemService {
    Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId);
    /** Formats ahead of playback, kept apart for {@link #getFormatInfoObserve} to take. */
    Observable<MediaItemFormatInfo> prefetchFormatInfoObserve(String videoId);
    Observable<MediaItemMetadata> getMetadataObserve(String videoId, String playlistId, int playlistIndex);
    /** A channel's header, subscription and tabs (as the suggestions). */
    Observable<MediaItemMetadata> getChannelMetadataObserve(String channelId);
    Observable<List<EndScreenItem>> getEndScreenObserve(String videoId);
    Observable<List<InfoCardItem>> getInfoCardsObserve(String videoId);
    /** videoId to "was streamed" for each id the service knows. */
    Observable<Map<String, Boolean>> getStreamedObserve(List<String> videoIds);
    /** Handle to channel id of the video's channel (and its collaborators). */
    Observable<Map<String, String>> getChannelHandlesObserve(String videoId);
    Observable<AiSListReport> reportAiSListChannelObserve(String handle, String videoUrl, String username);
    Observable<Void> setLikeObserve(String videoId);
    Observable<Void> removeLikeObserve(String videoId);
    Observable<Void> setDislikeObserve(String videoId);
    Observable<Void> removeDislikeObserve(String videoId);
    Observable<Void> subscribeObserve(String channelId, String channelTitle);
    Observable<Void> unsubscribeObserve(String channelId);
    /** Removes a video from the history, by the feedback token of its history card. */
    Observable<Void> removeFromHistoryObserve(String feedbackToken);
    Observable<List<PlaylistInfo>> getPlaylistsInfoObserve(String videoId);
    Observable<Void> addToPlaylistObserve(String playlistId, String videoId);
    Observable<Void> removeFromPlaylistObserve(String playlistId, String videoId);
}
