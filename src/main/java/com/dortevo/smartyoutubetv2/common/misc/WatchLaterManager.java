package com.dortevo.smartyoutubetv2.common.misc;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.oauth.Account;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.Observable;

/**
 * Per-account keys for the data kept about an account's lists, and the videos of the account's
 * Watch later list (the watch-later filter hides them from the sections).
 */
public final class WatchLaterManager {
    private static final String WATCH_LATER_ID = "WL";
    private static WatchLaterManager sInstance;
    private volatile Set<String> mVideoIds = Collections.emptySet();

    private WatchLaterManager() {
    }

    public static synchronized WatchLaterManager instance() {
        if (sInstance == null) {
            sInstance = new WatchLaterManager();
        }

        return sInstance;
    }

    /**
     * Key of the account's own data, or null when no account is signed in.
     */
    public static String getAccountKey(Account account) {
        return account != null ? account.getProfileName() : null;
    }

    /**
     * Reads the Watch later list of the account (its first page); no list (a guest) or a failed
     * read leaves it empty. Emits true when done.
     */
    public Observable<Boolean> resolve() {
        ContentService service = MediaServiceManager.instance().getContentService();
        return service.getPlaylistsObserve()
                .concatMap(playlists -> {
                    MediaItem watchLater = find(playlists);
                    return watchLater != null ? service.getGroupObserve(watchLater) : Observable.<MediaGroup>empty();
                })
                .map(WatchLaterManager::getVideoIds)
                .first(Collections.emptySet())
                .onErrorReturnItem(Collections.emptySet())
                .map(ids -> {
                    mVideoIds = ids;
                    return true;
                })
                .toObservable();
    }

    public boolean contains(String videoId) {
        return mVideoIds.contains(videoId);
    }

    private static MediaItem find(MediaGroup playlists) {
        for (MediaItem item : playlists.getMediaItems() != null ? playlists.getMediaItems() : Collections.<MediaItem>emptyList()) {
            if (WATCH_LATER_ID.equals(item.getPlaylistId())) {
                return item;
            }
        }
        return null;
    }

    private static Set<String> getVideoIds(MediaGroup group) {
        Set<String> ids = new HashSet<>();
        for (MediaItem item : group.getMediaItems() != null ? group.getMediaItems() : Collections.<MediaItem>emptyList()) {
            ids.add(item.getVideoId());
        }
        return ids;
    }
}
