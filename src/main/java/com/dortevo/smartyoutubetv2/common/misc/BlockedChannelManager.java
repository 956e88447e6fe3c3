/*
 * Decides whether a video belongs to a blocked channel and lets the user block or unblock one.
 * When a hideable card has an author but no valid channel id, resolve() and block() run a lookup
 * by video id. The lookup stores the first returned value in an access-ordered cache, or null when
 * that value is not a channel id. getChannelId() prefers the cached id. isBlocked() also checks
 * the id that AiSListManager caches under the video's lookup key.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.prefs.BlockedChannelData;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import io.reactivex.Observable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Blocks channels by id or name. When a video has no real channel id, the id is resolved
 * through a channel handle lookup by the video id and cached.
 */
public class BlockedChannelManager {
    private static final String TAG = BlockedChannelManager.class.getSimpleName();
    private static BlockedChannelManager sInstance;
    private final static int MAX_PARALLEL_LOOKUPS = 4;
    private final static int MAX_VIDEOS = 1000;
    private static final Map<String, String> NO_HANDLES = Collections.emptyMap();
    private final Context mContext;
    /**
     * Access-ordered cache of resolved channel ids, limited to {@link #MAX_VIDEOS} entries.
     */
    private final Map<String, String> mChannelIdByVideoId = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Once a put pushes the size past 1000, the eldest entry is dropped; with access
            // order, entries read through get() stay longer.
            return size() > MAX_VIDEOS;
        }
    };
    /**
     * Holds lookups that are still running, keyed by video id, so concurrent callers share one
     * request. Each entry is removed when its lookup terminates.
     */
    private final Map<String, Observable<Map<String, String>>> mRunningLookups = new ConcurrentHashMap<>();
    private AiSListManager.HandleLookup mLookup;

    private BlockedChannelManager(Context context) {
        mContext = context;
        // Default lookup is the media item service's channel handle query; resetForTesting() can
        // swap it.
        mLookup = YouTubeServiceManager.instance().getMediaItemService()::getChannelHandlesObserve;
    }

    public static synchronized BlockedChannelManager instance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton never holds a shorter-lived context.
            sInstance = new BlockedChannelManager(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isEnabled() {
        return getData().hasChannelIds();
    }

    public static boolean isCandidate(Video item) {
        // Only these videos need a lookup: hideable cards with an author but without a valid
        // channel id.
        return VideoGroup.isHideableCard(item)
                && item.getAuthor() != null
                && !BlockedChannelData.isChannelId(item.channelId);
    }

    public Observable<Boolean> resolve(Collection<Video> videos) {
        BlockedChannelData data = getData();
        Set<String> candidates = new LinkedHashSet<>();

        // Skips videos already resolved (even to null) and videos whose name-lookup id and author
        // cannot match any blocklist entry, so only relevant lookups run.
        for (Video video : videos) {
            // Allow to search in-blocklist channels by nameId to show/hide them
            if (isCandidate(video) && !isFound(video.videoId) &&
                    data.mayContainChannel(getNameChannelId(video), video.getAuthor())) {
                candidates.add(video.videoId);
            }
        }

        if (candidates.isEmpty()) {
            // Emits true at once when there is nothing to resolve.
            return Observable.just(true);
        }

        // Runs at most 4 lookups at a time and emits a single true only after all finish. lookUp()
        // turns failures into an empty map, so this stream does not fail on lookup errors.
        return Observable.fromIterable(candidates)
                .flatMap(this::lookUp, MAX_PARALLEL_LOOKUPS)
                .toList()
                .map(list -> true)
                .toObservable();
    }

    public boolean isBlocked(Video video) {
        BlockedChannelData data = getData();

        // A null video or an empty blocklist is never blocked.
        if (video == null || data.isEmpty()) {
            return false;
        }

        String channelId = getChannelId(video);
        String channelName = video.getAuthor();

        if (data.containsChannel(channelId, channelName)) {
            return true;
        }

        if (!BlockedChannelData.isChannelId(channelId)) {
            // Fallback while the real id is unknown: match the id cached by the name lookup,
            // ignoring the name.
            if (isCandidate(video) && data.containsChannel(getNameChannelId(video), null)) {
                return true;
            }
        }

        return false;
    }

    public void block(Video video) {
        String channelName = video.getAuthor();
        String channelId = getChannelId(video);

        // Stores whatever id is known now, even if it is not a real channel id; the lookup below
        // may replace it.
        getData().addChannel(channelId, channelName);

        // Channel id is unknown yet. Need another look up...
        if (!BlockedChannelData.isChannelId(channelId) && isCandidate(video)) {
            // After the lookup fills the cache, getChannelId(video) returns the resolved id, which
            // is recorded under the channel name. If nothing valid was found, the cache holds null
            // and the video's own value is passed.
            RxHelper.execute(lookUp(video.videoId),
                    (OnResult<Map<String, String>>) map -> getData().setChannelId(channelName, getChannelId(video)),
                    error -> Log.e(TAG, "Can't block %s by its id: %s", channelName, error.getMessage()));
        }
    }

    public void unblock(Video video) {
        String channelId = getChannelId(video);

        getData().removeChannel(channelId, video.getAuthor());

        if (!BlockedChannelData.isChannelId(channelId) && isCandidate(video)) {
            // Also removes the entry under the name-lookup id, which isBlocked() checks.
            getData().removeChannel(getNameChannelId(video), null);
        }
    }

    public String getChannelId(Video video) {
        // Real ids and non-candidates are returned unchanged, with no cache access.
        if (BlockedChannelData.isChannelId(video.channelId) || !isCandidate(video)) {
            return video.channelId;
        }

        String channelId;

        // The map is locked because get() reorders an access-ordered LinkedHashMap and lookups
        // write to it from Rx callbacks.
        synchronized (mChannelIdByVideoId) {
            channelId = mChannelIdByVideoId.get(video.videoId);
        }

        // Use the resolved channel id if there is one, otherwise fall back to the video's own value.
        if (channelId != null) {
            return channelId;
        }

        return video.channelId;
    }

    /**
     * Channel id cached by the name/handle lookup.<br/><br/>
     * Used in scenarios when we search in the blocklist.
     */
    private String getNameChannelId(Video video) {
        return AiSListManager.instance(mContext).getCachedChannelId(AiSListManager.getLookupKey(video));
    }

    private boolean isFound(String videoId) {
        synchronized (mChannelIdByVideoId) {
            return mChannelIdByVideoId.containsKey(videoId);
        }
    }

    private Observable<Map<String, String>> lookUp(String videoId) {
        // cache() makes the lookup run once and replays its map to every subscriber of the shared
        // observable.
        return mRunningLookups.computeIfAbsent(videoId, id ->
                mLookup.getChannelHandles(videoId)
                    .onErrorReturn(error -> {
                        Log.e(TAG, "Can't find the channel of %s: %s", videoId, error.getMessage());
                        return NO_HANDLES;
                    })
                    .doOnNext(map -> {
                        String channelId = null;
                        if (!map.isEmpty()) {
                            // Only the first value of the returned map is used.
                            channelId = map.values().iterator().next();
                        }

                        synchronized (mChannelIdByVideoId) {
                            // Invalid results are stored as null, so isFound() is true and
                            // resolve() will not repeat the lookup, while getChannelId() falls
                            // back to the video's value.
                            mChannelIdByVideoId.put(videoId, BlockedChannelData.isChannelId(channelId) ? channelId : null);
                        }
                    })
                    .doFinally(() -> mRunningLookups.remove(videoId))
                    .cache()
        );
    }

    private BlockedChannelData getData() {
        return BlockedChannelData.instance(mContext);
    }

    /**
     * Replaces the lookup and clears both running lookups and cached ids.
     */
    void resetForTesting(AiSListManager.HandleLookup lookup) {
        mLookup = lookup;
        mRunningLookups.clear();
        synchronized (mChannelIdByVideoId) {
            mChannelIdByVideoId.clear();
        }
    }
}
