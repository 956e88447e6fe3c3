/*
 * A batch of cards for one section (or one shelf of a section) and what the screen should do with
 * it: append, replace, remove, remove the author's cards or sync changed cards. The service group
 * it came from is kept for the next page.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class VideoGroup {
    public static final int ACTION_APPEND = 0;
    public static final int ACTION_REPLACE = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_REMOVE_AUTHOR = 3;
    public static final int ACTION_SYNC = 4;

    private int mId;
    private String mTitle;
    private final List<Video> mVideos = new ArrayList<>();
    private BrowseSection mSection;
    private int mAction = ACTION_APPEND;
    /** Shelf index to insert at, -1 = append. */
    private int mPosition = -1;
    private boolean mIsShorts;
    /** The service's group, asked for the next page. */
    private MediaGroup mMediaGroup;

    public static VideoGroup from(BrowseSection section, List<Video> videos) {
        return from(section, section != null ? section.getId() : 0, section != null ? section.getTitle() : null, videos);
    }

    public static VideoGroup from(BrowseSection section, int id, String title, List<Video> videos) {
        VideoGroup group = new VideoGroup();
        group.mSection = section;
        group.mId = id;
        group.mTitle = title;
        group.mIsShorts = section != null && section.getType() == BrowseSection.TYPE_SHORTS_GRID;
        if (videos != null) {
            for (Video video : videos) {
                group.add(video);
            }
        }
        return group;
    }

    /** The service's group as one list of cards (with its next page key). */
    public static VideoGroup from(BrowseSection section, int id, MediaGroup mediaGroup) {
        VideoGroup group = from(section, id, mediaGroup.getTitle(), null);
        group.mMediaGroup = mediaGroup;
        group.mIsShorts |= mediaGroup.getType() == MediaGroup.TYPE_SHORTS;
        if (mediaGroup.getMediaItems() != null) {
            for (MediaItem item : mediaGroup.getMediaItems()) {
                group.add(Video.from(item));
            }
        }
        return group;
    }

    /** Only cards of videos can be hidden by the channel filters. */
    public static boolean isHideableCard(Video video) {
        return video != null && video.hasVideo() && !video.isChapter;
    }

    public void add(Video video) {
        video.setGroup(this);
        mVideos.add(video);
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    public Video get(int index) {
        return mVideos.get(index);
    }

    public int size() {
        return mVideos.size();
    }

    public boolean isEmpty() {
        return mVideos.isEmpty();
    }

    public boolean isShorts() {
        return mIsShorts;
    }

    public void setShorts(boolean shorts) {
        mIsShorts = shorts;
    }

    public BrowseSection getSection() {
        return mSection;
    }

    public int getAction() {
        return mAction;
    }

    public VideoGroup setAction(int action) {
        mAction = action;
        return this;
    }

    public int getPosition() {
        return mPosition;
    }

    public VideoGroup setPosition(int position) {
        mPosition = position;
        return this;
    }

    public MediaGroup getMediaGroup() {
        return mMediaGroup;
    }
}
