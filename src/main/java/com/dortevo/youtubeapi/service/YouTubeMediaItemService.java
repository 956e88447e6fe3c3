package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.AiSListReport;
import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;
import com.dortevo.mediaserviceinterfaces.data.InfoCardItem;
import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;
import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;
import com.dortevo.googlecommon.common.converters.jsonpath.JsonPathConverter;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.youtubeapi.actions.ActionsServiceWrapper;
import com.dortevo.youtubeapi.browse.v2.BrowseService2Wrapper;
import com.dortevo.youtubeapi.browse.v2.HistoryShortsCache;
import com.dortevo.youtubeapi.browse.v2.gen.BrowseResult;
import com.dortevo.youtubeapi.common.models.gen.SubscribeButtonRenderer;
import com.dortevo.youtubeapi.channelgroups.models.ItemGroupImpl;
import com.dortevo.youtubeapi.channelgroups.models.ItemImpl;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.playlist.PlaylistService;
import com.dortevo.youtubeapi.playlistgroups.PlaylistFile;
import com.dortevo.youtubeapi.playlistgroups.PlaylistGroupServiceImpl;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItemFormatInfo;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItemMetadata;
import com.dortevo.youtubeapi.videocategory.VideoCategoryService;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;
import com.dortevo.youtubeapi.videoinfo.models.InfoCardElement;
import com.dortevo.youtubeapi.videoinfo.models.NextResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * Everything about one video (formats, metadata, cards, ratings, playlists), and the playlists
 * backup: export to a playlists file, read one, import it to the device or to the account.
 */
public class YouTubeMediaItemService implements MediaItemService {
    /** The AiSList service's address (a setting points runs and tests at the stand-in). */
    public static final String AISLIST_URL_PROPERTY = "aislist.url";
    private static final String AISLIST_URL = "https://aislist.org";
    private static final int MAX_EXPORTED_VIDEOS = 5000;
    private static YouTubeMediaItemService sInstance;

    public static YouTubeMediaItemService instance() {
        if (sInstance == null) {
            sInstance = new YouTubeMediaItemService();
        }

        return sInstance;
    }

    @Override
    public Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId) {
        return RxHelper.fromCallable(() -> VideoInfoService.instance().getFormatInfo(videoId));
    }

    @Override
    public Observable<MediaItemFormatInfo> prefetchFormatInfoObserve(String videoId) {
        return RxHelper.fromCallable(() -> VideoInfoService.instance().prefetchFormatInfo(videoId));
    }

    @Override
    public Observable<MediaItemMetadata> getMetadataObserve(String videoId, String playlistId, int playlistIndex) {
        return RxHelper.fromCallable(() -> new YouTubeMediaItemMetadata(getNext(videoId, playlistId, playlistIndex)));
    }

    /** The channel page's header, its subscribe button (subscribed, bell) and its tabs. */
    @Override
    public Observable<MediaItemMetadata> getChannelMetadataObserve(String channelId) {
        return RxHelper.fromCallable(() -> {
            BrowseResult page = BrowseService2Wrapper.browse(channelId);
            SubscribeButtonRenderer button = BrowseService2Wrapper.getSubscribeButton(page);
            NextResult channel = new NextResult();
            channel.owner = new NextResult.Owner();
            channel.owner.channelId = channelId;
            if (page != null && page.getHeader() != null) {
                channel.owner.title = page.getHeader().getTitle();
                channel.owner.handle = page.getHeader().getHandle();
                channel.owner.thumbnails = page.getHeader().getThumbnails();
                channel.owner.subscriberCountText = page.getHeader().getSubscriberCountText();
            }
            channel.owner.subscribed = button != null && Boolean.TRUE.equals(button.getSubscribed());
            channel.owner.notificationsEnabled = button != null && Boolean.TRUE.equals(button.getNotificationsEnabled());
            channel.sections = page != null ? page.getSections() : null;
            return new YouTubeMediaItemMetadata(channel);
        });
    }

    @Override
    public Observable<List<EndScreenItem>> getEndScreenObserve(String videoId) {
        return RxHelper.fromCallable(() -> {
            NextResult next = getNext(videoId, null, -1);
            List<EndScreenItem> items = next.endscreen != null && next.endscreen.endscreenRenderer != null ?
                    YouTubeMediaItemFormatInfo.toEndScreen(next.endscreen.endscreenRenderer.elements) : null;
            return items != null ? items : Collections.emptyList();
        });
    }

    @Override
    public Observable<List<InfoCardItem>> getInfoCardsObserve(String videoId) {
        return RxHelper.fromCallable(() -> {
            List<InfoCardItem> items = new ArrayList<>();
            NextResult next = getNext(videoId, null, -1);
            if (next.cards != null) {
                for (JsonElement card : next.cards) {
                    InfoCardItem item = card.isJsonObject() ? JsonPathConverter.convert(card.getAsJsonObject().get("cardRenderer"), InfoCardElement.class) : null;
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            return items;
        });
    }

    @Override
    public Observable<Map<String, Boolean>> getStreamedObserve(List<String> videoIds) {
        return RxHelper.fromCallable(() -> VideoCategoryService.getStreamed(videoIds));
    }

    @Override
    public Observable<Map<String, String>> getChannelHandlesObserve(String videoId) {
        return RxHelper.fromCallable(() -> {
            NextResult.Owner owner = getNext(videoId, null, -1).owner;
            return owner != null && owner.handle != null && owner.channelId != null ?
                    Collections.singletonMap(owner.handle, owner.channelId) : Collections.<String, String>emptyMap();
        });
    }

    @Override
    public Observable<AiSListReport> reportAiSListChannelObserve(String handle, String videoUrl, String username) {
        return RxHelper.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("handle", handle);
            body.addProperty("videoUrl", videoUrl);
            body.addProperty("username", username);
            JsonObject result = ApiClient.postToUrl(ApiClient.getUrl(AISLIST_URL_PROPERTY, AISLIST_URL) + "/api/report", body);
            return new AiSListReport() {
                /** A 2xx answer that doesn't say it refused. */
                @Override
                public boolean isAccepted() {
                    return getStatus() / 100 == 2 && (!result.has("accepted") || result.get("accepted").getAsBoolean());
                }

                /** The HTTP status of the answer. */
                @Override
                public int getStatus() {
                    return result.get("httpStatus").getAsInt();
                }

                @Override
                public String getMessage() {
                    return result.has("message") && !result.get("message").isJsonNull() ? result.get("message").getAsString() : null;
                }
            };
        });
    }

    @Override
    public Observable<Void> setLikeObserve(String videoId) {
        return action(() -> ActionsServiceWrapper.instance().setLike(videoId));
    }

    @Override
    public Observable<Void> removeLikeObserve(String videoId) {
        return action(() -> ActionsServiceWrapper.instance().removeLike(videoId));
    }

    @Override
    public Observable<Void> setDislikeObserve(String videoId) {
        return action(() -> ActionsServiceWrapper.instance().setDislike(videoId));
    }

    @Override
    public Observable<Void> removeDislikeObserve(String videoId) {
        return action(() -> ActionsServiceWrapper.instance().removeDislike(videoId));
    }

    @Override
    public Observable<Void> subscribeObserve(String channelId, String channelTitle) {
        return action(() -> ActionsServiceWrapper.instance().subscribe(channelId, channelTitle));
    }

    @Override
    public Observable<Void> unsubscribeObserve(String channelId) {
        return action(() -> ActionsServiceWrapper.instance().unsubscribe(channelId));
    }

    /** The kept shorts of History lose the removed one too. */
    @Override
    public Observable<Void> removeFromHistoryObserve(String feedbackToken) {
        return action(() -> {
            JsonArray tokens = new JsonArray();
            tokens.add(feedbackToken);
            JsonObject body = new JsonObject();
            body.add("feedbackTokens", tokens);
            ApiClient.post("feedback", body);
            HistoryShortsCache.remove(feedbackToken);
        });
    }

    @Override
    public Observable<List<PlaylistInfo>> getPlaylistsInfoObserve(String videoId) {
        return RxHelper.fromCallable(() -> PlaylistService.instance().getPlaylistsInfo(videoId));
    }

    @Override
    public Observable<Void> addToPlaylistObserve(String playlistId, String videoId) {
        return action(() -> PlaylistService.instance().add(playlistId, videoId));
    }

    @Override
    public Observable<Void> removeFromPlaylistObserve(String playlistId, String videoId) {
        return action(() -> PlaylistService.instance().remove(playlistId, videoId));
    }

    /** A playlist card of a playlist kept on the device rather than on the account. */
    public boolean isKeptOnDevice(MediaItem item) {
        return item.getType() == MediaItem.TYPE_PLAYLIST && PlaylistGroupServiceImpl.findPlaylistGroupById(item.getPlaylistId()) != null;
    }

    /** The playlists file (see {@link PlaylistFile}) of the given playlist cards and their videos. */
    public Observable<String> exportPlaylistsObserve(List<MediaItem> playlists) {
        return RxHelper.fromCallable(() -> {
            List<ItemGroup> groups = new ArrayList<>();
            for (MediaItem playlist : playlists) {
                ItemGroup kept = PlaylistGroupServiceImpl.findPlaylistGroupById(playlist.getPlaylistId());
                groups.add(kept != null ? kept : new ItemGroupImpl(playlist.getPlaylistId(), playlist.getTitle(), null,
                        getPlaylistVideos(playlist), group -> kotlin.Unit.INSTANCE));
            }
            return PlaylistFile.write(groups);
        });
    }

    public Observable<List<ItemGroup>> readPlaylistsObserve(File file) {
        return RxHelper.fromCallable(() -> PlaylistFile.read(file));
    }

    /** Titles of the user's playlists, on the account and on the device. */
    public Observable<Set<String>> getPlaylistTitlesObserve() {
        return RxHelper.fromCallable(() -> {
            Set<String> titles = new LinkedHashSet<>();
            if (YouTubeSignInService.instance().isSigned()) {
                MediaGroup playlists = YouTubeContentService.instance().getPlaylists();
                for (MediaItem item : playlists.getMediaItems()) {
                    titles.add(item.getTitle());
                }
            }
            for (ItemGroup group : PlaylistGroupServiceImpl.getPlaylistGroups()) {
                titles.add(group.getTitle());
            }
            return titles;
        });
    }

    /** Makes a playlist of each group under its title, on the account or on the device. */
    public Observable<Void> importPlaylistsObserve(Map<String, ItemGroup> titleToGroup, boolean onYouTube) {
        return action(() -> {
            for (Map.Entry<String, ItemGroup> entry : titleToGroup.entrySet()) {
                List<ItemGroup.Item> items = entry.getValue().getItems();
                if (onYouTube) {
                    List<String> videoIds = new ArrayList<>();
                    for (ItemGroup.Item item : items) {
                        videoIds.add(item.getVideoId());
                    }
                    PlaylistService.instance().create(entry.getKey(), videoIds);
                } else {
                    PlaylistGroupServiceImpl.addItems(entry.getKey(), items);
                }
            }
        });
    }

    private List<ItemGroup.Item> getPlaylistVideos(MediaItem playlist) {
        List<ItemGroup.Item> items = new ArrayList<>();
        MediaGroup group = YouTubeContentService.instance().getGroup(playlist);
        while (group != null && items.size() < MAX_EXPORTED_VIDEOS) {
            for (MediaItem item : group.getMediaItems()) {
                if (item.getVideoId() != null) {
                    items.add(new ItemImpl(item.getChannelId(), item.getTitle(), item.getCardImageUrl(), item.getVideoId(),
                            item.getAuthor(), item.getBadgeText()));
                }
            }
            group = group.getNextPageKey() != null ? YouTubeContentService.instance().continueGroup(group) : null;
        }
        return items;
    }

    private static NextResult getNext(String videoId, String playlistId, int playlistIndex) {
        JsonObject body = new JsonObject();
        body.addProperty("videoId", videoId);
        if (playlistId != null) {
            body.addProperty("playlistId", playlistId);
            body.addProperty("playlistIndex", playlistIndex);
        }
        return ApiClient.post("next", body, NextResult.class);
    }

    private static Observable<Void> action(Runnable action) {
        return Completable.fromRunnable(action).toObservable();
    }
}
