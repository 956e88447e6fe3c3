package com.dortevo.youtubeapi.service;

import com.dortevo.googlecommon.common.models.V2.TextItem;
import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.youtubeapi.browse.v2.BrowseService2Wrapper;
import com.dortevo.youtubeapi.browse.v2.HistoryShortsCache;
import com.dortevo.youtubeapi.browse.v2.gen.BrowseResult;
import com.dortevo.youtubeapi.channelfeed.ChannelFeedService;
import com.dortevo.youtubeapi.common.models.gen.ChannelRenderer;
import com.dortevo.youtubeapi.common.models.gen.ItemWrapper;
import com.dortevo.youtubeapi.common.models.gen.ItemWrapperKt;
import com.dortevo.youtubeapi.common.models.impl.mediagroup.ItemsMediaGroup;
import com.dortevo.youtubeapi.common.models.impl.mediagroup.MediaGroupOptions;
import com.dortevo.youtubeapi.notifications.NotificationFeed;
import com.dortevo.youtubeapi.playlist.PlaylistOrder;
import com.dortevo.youtubeapi.playlist.PlaylistService;
import com.dortevo.youtubeapi.playlistgroups.PlaylistGroupServiceImpl;
import com.dortevo.youtubeapi.search.SearchService;
import com.dortevo.youtubeapi.service.data.YouTubeMediaGroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;

/**
 * The browse sections, channels, playlists and search, as groups of cards with next pages.
 */
public class YouTubeContentService implements ContentService {
    private static YouTubeContentService sInstance;

    public static YouTubeContentService instance() {
        if (sInstance == null) {
            sInstance = new YouTubeContentService();
        }

        return sInstance;
    }

    @Override
    public Observable<List<MediaGroup>> getHomeObserve() {
        return RxHelper.fromCallable(() -> toGroups(BrowseService2Wrapper.browse(BrowseService2Wrapper.HOME), MediaGroup.TYPE_HOME));
    }

    @Override
    public Observable<MediaGroup> getSubscriptionsObserve() {
        return RxHelper.fromCallable(() -> first(BrowseService2Wrapper.SUBSCRIPTIONS, MediaGroup.TYPE_SUBSCRIPTIONS));
    }

    /** The watched videos, then the watched shorts as kept (see {@link HistoryShortsCache}). */
    @Override
    public Observable<List<MediaGroup>> getHistoryObserve() {
        return RxHelper.fromCallable(() -> {
            BrowseResult result = BrowseService2Wrapper.browse(BrowseService2Wrapper.HISTORY);
            List<MediaGroup> groups = new ArrayList<>();
            List<BrowseResult.Section> sections = result != null && result.getSections() != null ? result.getSections() : new ArrayList<>();
            for (BrowseResult.Section section : sections) {
                if (BrowseService2Wrapper.SHORTS.equals(section.getBrowseId())) {
                    HistoryShortsCache.Entry shorts = BrowseService2Wrapper.getHistoryShorts(section);
                    groups.add(toGroup(shorts.getShorts(), shorts.getNextKey(), MediaGroup.TYPE_HISTORY, text(section.getTitle())));
                } else {
                    groups.add(toGroup(section, MediaGroup.TYPE_HISTORY));
                }
            }
            return groups;
        });
    }

    @Override
    public Observable<MediaGroup> getShortsObserve() {
        return RxHelper.fromCallable(() -> first(BrowseService2Wrapper.SHORTS, MediaGroup.TYPE_SHORTS));
    }

    /** New videos of the subscribed channels whose bell is on. */
    @Override
    public Observable<MediaGroup> getNotificationsObserve() {
        return RxHelper.fromCallable(() -> {
            BrowseResult channels = BrowseService2Wrapper.browse(BrowseService2Wrapper.CHANNELS);
            Set<String> channelIds = new LinkedHashSet<>();
            for (ItemWrapper item : items(channels)) {
                ChannelRenderer channel = item.getChannelRenderer();
                if (channel != null && channel.getSubscribeButton() != null && Boolean.TRUE.equals(channel.getSubscribeButton().getNotificationsEnabled())) {
                    channelIds.add(channel.getChannelId());
                }
            }
            MediaGroup group = NotificationFeed.INSTANCE.getItems(channelIds);
            return group != null ? group : new YouTubeMediaGroup(MediaGroup.TYPE_NOTIFICATIONS);
        });
    }

    @Override
    public Observable<MediaGroup> getPlaylistsObserve() {
        return RxHelper.fromCallable(this::getPlaylists);
    }

    /** The account's playlists and the ones kept on the device: Watch Later, Liked, then by title. */
    public MediaGroup getPlaylists() {
        List<ItemWrapper> items = new ArrayList<>();
        if (YouTubeSignInService.instance().isSigned()) {
            items.addAll(items(BrowseService2Wrapper.browse(BrowseService2Wrapper.PLAYLISTS)));
        }
        for (ItemGroup group : PlaylistGroupServiceImpl.getPlaylistGroups()) {
            items.add(ItemWrapperKt.toPlaylistItem(group));
        }
        YouTubeMediaGroup group = toGroup(items, null, MediaGroup.TYPE_USER_PLAYLISTS, null);
        group.setMediaItems(PlaylistOrder.sort(group.getMediaItems()));
        return group;
    }

    @Override
    public Observable<MediaGroup> getSubscribedChannelsObserve() {
        return RxHelper.fromCallable(() -> first(BrowseService2Wrapper.CHANNELS, MediaGroup.TYPE_SUBSCRIBED_CHANNELS));
    }

    @Override
    public Observable<List<MediaGroup>> getChannelObserve(String channelId) {
        return RxHelper.fromCallable(() -> {
            List<MediaGroup> groups = toGroups(BrowseService2Wrapper.browse(channelId), MediaGroup.TYPE_CHANNEL);
            for (MediaGroup group : groups) {
                ((YouTubeMediaGroup) group).setChannelId(channelId);
            }
            return groups;
        });
    }

    @Override
    public Observable<MediaGroup> getChannelsFeedObserve(List<String> channelIds) {
        return RxHelper.fromCallable(() -> {
            MediaGroup feed = ChannelFeedService.getFeed(channelIds, MediaGroup.TYPE_SUBSCRIPTIONS);
            if (feed == null) {
                throw new IllegalStateException("None of the channels could be read");
            }
            return feed;
        });
    }

    @Override
    public Observable<MediaGroup> getGroupObserve(MediaItem item) {
        return RxHelper.fromCallable(() -> getGroup(item));
    }

    /**
     * A playlist card's videos (kept on the device or from the service), a channel card's uploads,
     * or the playlist a video card plays in, from that video on.
     */
    public MediaGroup getGroup(MediaItem item) {
        ItemGroup kept = PlaylistGroupServiceImpl.findPlaylistGroupById(item.getPlaylistId());
        if (item.getType() == MediaItem.TYPE_PLAYLIST && kept != null) {
            List<ItemWrapper> items = new ArrayList<>();
            for (ItemGroup.Item video : kept.getItems()) {
                items.add(ItemWrapperKt.toVideoItem(video));
            }
            return toGroup(items, null, MediaGroup.TYPE_PLAYLIST, kept.getTitle());
        }
        if (item.getType() == MediaItem.TYPE_CHANNEL) {
            BrowseResult result = BrowseService2Wrapper.browse(item.getChannelId(), BrowseService2Wrapper.TAB_VIDEOS);
            YouTubeMediaGroup group = toGroup(result != null && result.getSections() != null && !result.getSections().isEmpty() ?
                    result.getSections().get(0) : null, MediaGroup.TYPE_CHANNEL_UPLOADS);
            group.setChannelId(item.getChannelId());
            return group;
        }
        if (item.getPlaylistId() == null) {
            return null;
        }
        PlaylistService.instance().onPlaylistLoaded(item.getPlaylistId());
        return toGroup(BrowseService2Wrapper.getPlaylist(item.getPlaylistId(), Math.max(item.getPlaylistIndex(), 0)), MediaGroup.TYPE_PLAYLIST);
    }

    @Override
    public Observable<MediaGroup> continueGroupObserve(MediaGroup group) {
        return RxHelper.fromCallable(() -> continueGroup(group));
    }

    /** The next page of a group; History's shorts go on along their kept chain. */
    public MediaGroup continueGroup(MediaGroup group) {
        String key = group.getNextPageKey();
        YouTubeMediaGroup next;
        HistoryShortsCache.Entry shorts = HistoryShortsCache.INSTANCE.get();
        if (group.getType() == MediaGroup.TYPE_HISTORY && shorts != null && key.equals(shorts.getNextKey())) {
            HistoryShortsCache.Entry page = BrowseService2Wrapper.continueHistoryShorts(key);
            next = toGroup(page != null ? page.getShorts() : null, page != null ? page.getNextKey() : null, group.getType(), group.getTitle());
        } else {
            BrowseResult result = BrowseService2Wrapper.continueBrowse(key);
            next = toGroup(result != null && result.getSections() != null && !result.getSections().isEmpty() ?
                    result.getSections().get(0) : null, group.getType());
            next.setTitle(group.getTitle());
        }
        next.setChannelId(group.getChannelId());
        next.setRowKind(group.getRowKind());
        return next;
    }

    @Override
    public Observable<List<MediaGroup>> getSearchObserve(String query, int filterIds) {
        return RxHelper.fromCallable(() -> toGroups(SearchService.search(query, filterIds), MediaGroup.TYPE_SEARCH));
    }

    @Override
    public Observable<List<String>> getSearchTagsObserve(String query) {
        return RxHelper.fromCallable(() -> SearchService.getSuggestions(query));
    }

    @Override
    public Observable<List<String>> getMembershipChannelIdsObserve() {
        return RxHelper.fromCallable(() -> {
            List<String> channelIds = new ArrayList<>();
            for (ItemWrapper item : items(BrowseService2Wrapper.browse(BrowseService2Wrapper.MEMBERSHIPS))) {
                String channelId = ItemWrapperKt.getChannelId(item);
                if (channelId != null) {
                    channelIds.add(channelId);
                }
            }
            return channelIds;
        });
    }

    private static YouTubeMediaGroup first(String browseId, int type) {
        BrowseResult result = BrowseService2Wrapper.browse(browseId);
        return toGroup(result != null && result.getSections() != null && !result.getSections().isEmpty() ?
                result.getSections().get(0) : null, type);
    }

    private static List<MediaGroup> toGroups(BrowseResult result, int type) {
        List<MediaGroup> groups = new ArrayList<>();
        if (result != null && result.getSections() != null) {
            for (BrowseResult.Section section : result.getSections()) {
                groups.add(toGroup(section, type));
            }
        }
        return groups;
    }

    private static YouTubeMediaGroup toGroup(BrowseResult.Section section, int type) {
        YouTubeMediaGroup group = toGroup(section != null ? section.getItems() : null, section != null ? section.getContinuation() : null,
                type, section != null ? text(section.getTitle()) : null);
        if (section != null && section.getKind() != null) {
            group.setRowKind(section.getKind());
        }
        return group;
    }

    private static YouTubeMediaGroup toGroup(List<ItemWrapper> items, String nextKey, int type, String title) {
        YouTubeMediaGroup group = new ItemsMediaGroup(items, MediaGroupOptions.create(type).title(title));
        group.setNextPageKey(nextKey);
        return group;
    }

    private static List<ItemWrapper> items(BrowseResult result) {
        List<ItemWrapper> items = new ArrayList<>();
        if (result != null && result.getSections() != null) {
            for (BrowseResult.Section section : result.getSections()) {
                if (section.getItems() != null) {
                    items.addAll(section.getItems());
                }
            }
        }
        return items;
    }

    private static String text(TextItem text) {
        return text != null ? text.toString() : null;
    }
}
