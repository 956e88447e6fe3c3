package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.common.prefs.CategoryFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.CollaborationsData;
import com.dortevo.smartyoutubetv2.common.prefs.DuplicatesData;
import com.dortevo.smartyoutubetv2.common.prefs.FilterExclusionData;
import com.dortevo.smartyoutubetv2.common.prefs.HiddenVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.MembersData;
import com.dortevo.smartyoutubetv2.common.prefs.OldVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.SectionFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;
import com.dortevo.youtubeapi.channelfeed.RelativeDate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;

/**
 * The content filters of one load of a browse section. The settings that switch them on hide the
 * cards of blocked channels, of channels in the channel groups, repeated cards, videos hidden from
 * the section, videos a year old or older, collaborations, videos in the account's Watch later list,
 * past live streams (the last three unless the channel is excluded from that filter), members-only
 * videos and videos whose title holds a word of the keyword filter; a category filter hides the
 * home rows of its kind.
 */
public class ContentFilters {
    /** The account's synced slot of the keyword filter's words. */
    public static final String KEYWORD_FILTER_DATA = "keyword_filter_data";
    private static final long OLD_VIDEO_MS = 365L * 24 * 60 * 60 * 1000;
    private final Context mContext;
    private final int mSectionId;
    private final DuplicateFilter mDuplicates = new DuplicateFilter();
    private final List<String> mKeywords = new ArrayList<>();

    public ContentFilters(Context context, int sectionId) {
        mContext = context;
        mSectionId = sectionId;
        String words = AppPrefs.instance(context).getProfileData(KEYWORD_FILTER_DATA);
        for (String word : words != null && !words.isEmpty() ? Helpers.splitData(words) : new String[0]) {
            mKeywords.add(word.toLowerCase());
        }
    }

    /** The row kinds of the categories hidden on Home. */
    public static Set<Integer> getHiddenKinds(Context context) {
        Set<Integer> kinds = new HashSet<>();
        for (CategoryFilterData category : CategoryFilterData.all(context)) {
            if (isHiding(category, BrowseSection.ID_HOME)) {
                kinds.add(category.getRowKind());
            }
        }
        return kinds;
    }

    /**
     * Looks up what the filters need to know of these groups (the ids of blocked channels known by
     * name, which videos were live streams, the Watch later list, the account's memberships), then
     * hands them on.
     */
    public Observable<List<MediaGroup>> resolve(List<MediaGroup> groups) {
        List<Video> videos = new ArrayList<>();
        List<String> videoIds = new ArrayList<>();
        for (MediaGroup group : groups) {
            for (MediaItem item : group != null && group.getMediaItems() != null ? group.getMediaItems() : new ArrayList<MediaItem>()) {
                Video video = Video.from(item);
                videos.add(video);
                if (StreamedManager.isCandidate(video)) {
                    videoIds.add(video.videoId);
                }
            }
        }

        BlockedChannelManager blocked = BlockedChannelManager.instance(mContext);
        MembershipManager memberships = MembershipManager.instance(mContext);
        return Observable.concat(
                blocked.isEnabled() ? blocked.resolve(videos) : Observable.just(true),
                isHiding(StreamedData.instance(mContext), mSectionId) ? StreamedManager.instance(mContext).resolve(videoIds) : Observable.just(true),
                isHiding(WatchLaterData.instance(mContext), mSectionId) ? WatchLaterManager.instance().resolve() : Observable.just(true),
                memberships.isNeededFor(groups) ? memberships.resolve() : Observable.just(true))
                .ignoreElements()
                .andThen(Observable.just(groups));
    }

    /** Drops the hidden cards from the group. */
    public VideoGroup apply(VideoGroup group) {
        group.getVideos().removeIf(this::isHidden);
        return group;
    }

    private boolean isHidden(Video video) {
        if (!VideoGroup.isHideableCard(video)) {
            return false;
        }

        return BlockedChannelManager.instance(mContext).isBlocked(video)
                || ChannelGroupFilter.isHidden(mContext, mSectionId, video.channelId, video.getAuthor())
                || DuplicatesData.instance(mContext).isSectionEnabled(mSectionId) && mDuplicates.isDuplicate(video)
                || HiddenVideosData.instance(mContext).isHidden(mSectionId, video.videoId)
                || isHiding(OldVideosData.instance(mContext), mSectionId) && isOld(video)
                || isHiding(FilterExclusionData.FILTER_COLLABORATIONS, CollaborationsData.instance(mContext), video) && isCollaboration(video)
                || isHiding(FilterExclusionData.FILTER_WATCH_LATER, WatchLaterData.instance(mContext), video) && WatchLaterManager.instance().contains(video.videoId)
                || isHiding(FilterExclusionData.FILTER_STREAMED, StreamedData.instance(mContext), video)
                        && StreamedManager.isCandidate(video) && StreamedManager.instance(mContext).isStreamed(video.videoId)
                || isMembersHidden(video)
                || hasKeyword(video.getTitle());
    }

    private boolean hasKeyword(String title) {
        for (String word : mKeywords) {
            if (title != null && title.toLowerCase().contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** The filter hides in this section, and the video's channel isn't excluded from it. */
    private boolean isHiding(int filter, SectionFilterData data, Video video) {
        return isHiding(data, mSectionId) && !FilterExclusionData.instance(mContext).isExcluded(filter, video.channelId, video.getAuthor());
    }

    /** The date under the title ("1 year ago") tells a year or more. */
    private static boolean isOld(Video video) {
        long now = System.currentTimeMillis();
        Long time = RelativeDate.getTimeMs(video.getSecondTitle(), now);
        return time != null && now - time >= OLD_VIDEO_MS;
    }

    /** The card names several authors, and the name wasn't found to be one channel's own. */
    private boolean isCollaboration(Video video) {
        String author = video.getAuthor();
        return CollaborationManager.isCandidate(author) && !Boolean.FALSE.equals(CollaborationManager.instance(mContext).getCachedResult(author));
    }

    private boolean isMembersHidden(Video video) {
        MembersData data = MembersData.instance(mContext);
        return MembersVideos.isHidden(mContext, video)
                || data.getMode() == MembersData.MODE_MEMBERSHIPS && MembersVideos.isMembers(video) && !data.isMemberOf(video.channelId);
    }

    private static boolean isHiding(SectionFilterData data, int sectionId) {
        return data.isEnabled(sectionId) && data.getMode() == SectionFilterData.MODE_HIDE;
    }
}
