package com.dortevo.youtubeapi.notifications;

import com.dortevo.youtubeapi.service.internal.MediaServicePrefs;

/**
 * Whether the user's last rating in the app was a like, kept for the selected profile.
 */
public final class NotificationStorage {
    private static final String LAST_RATING_LIKE = "last_rating_like";

    private NotificationStorage() {
    }

    public static void setLike(boolean isLike) {
        MediaServicePrefs.INSTANCE.setProfileData(LAST_RATING_LIKE, String.valueOf(isLike));
    }

    public static boolean isLike() {
        return Boolean.parseBoolean(MediaServicePrefs.INSTANCE.getProfileData(LAST_RATING_LIKE));
    }
}
