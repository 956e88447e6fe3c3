package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;

/**
 * The video service's parts: content, media items and sign-in.
 */
public class YouTubeServiceManager {
    private static YouTubeServiceManager sInstance;

    public static YouTubeServiceManager instance() {
        if (sInstance == null) {
            sInstance = new YouTubeServiceManager();
        }

        return sInstance;
    }

    /** The player client whose response is being played, or null before the first one. */
    public static String getCurrentClientName() {
        return VideoInfoService.instance().getCurrentClientName();
    }

    public ContentService getContentService() {
        return YouTubeContentService.instance();
    }

    public MediaItemService getMediaItemService() {
        return YouTubeMediaItemService.instance();
    }

    public SignInService getSignInService() {
        return YouTubeSignInService.instance();
    }

    /**
     * The stream asked for a new player response (its urls or session ended): the kept one is
     * dropped, so that the next format info request fetches a fresh one.
     */
    public void reloadPlayerResponse(String videoId, String playerTimeMs) {
        VideoInfoService.instance().clear();
    }
}
