package com.dortevo.youtubeapi.videoinfo.models;

import com.dortevo.googlecommon.common.models.V2.TextItem;
import com.dortevo.googlecommon.common.models.items.Thumbnail;
import com.dortevo.youtubeapi.browse.v2.gen.BrowseResult;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * Gson model of the next response: the video's details, its channel, the user's rating, the
 * related rows, the end screen and the info cards.
 */
public class NextResult {
    public PlayerResult.VideoDetails videoDetails;
    public String description;
    public TextItem viewCountText;
    public TextItem likeCountText;
    public long publishedMs;
    /** "LIKE", "DISLIKE" or "INDIFFERENT". */
    public String likeStatus;
    public Owner owner;
    public List<BrowseResult.Section> sections;
    public PlayerResult.EndScreen endscreen;
    /** Each card: {"cardRenderer": {...}} (see InfoCardElement). */
    public JsonArray cards;

    public static class Owner {
        public String channelId;
        public TextItem title;
        public String handle;
        public List<Thumbnail> thumbnails;
        public TextItem subscriberCountText;
        public boolean subscribed;
        public boolean notificationsEnabled;
    }
}
