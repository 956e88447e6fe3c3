/*
 * What the app knows of the AiSList blocklist: the handles of a video's channel (looked up through
 * the service, with the channel id kept under the video's lookup key), the handles known to be on
 * a list (seen on videos the service marks as listed), and the handles this user has reported,
 * kept across runs.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AiSListManager {
    private static final String PREFS_NAME = "aislist";
    private static final String REPORTED = "reported";
    private static final int MAX_CACHED = 1000;
    private static AiSListManager sInstance;
    private final SharedPreferences mPrefs;
    private final HandleLookup mLookup;
    private final Map<String, String> mChannelIds = Collections.synchronizedMap(new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_CACHED;
        }
    });
    private final Set<String> mBlocklisted = Collections.synchronizedSet(new HashSet<>());

    /** The service call that gives a video's channel handles (handle to channel id). */
    public interface HandleLookup {
        Observable<Map<String, String>> getChannelHandles(String videoId);
    }

    private AiSListManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mLookup = YouTubeServiceManager.instance().getMediaItemService()::getChannelHandlesObserve;
    }

    public static AiSListManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new AiSListManager(context.getApplicationContext());
        }

        return sInstance;
    }

    /** The key the channel of a video is cached under: the video's id. */
    public static String getLookupKey(Video video) {
        return video.videoId;
    }

    public String getCachedChannelId(String lookupKey) {
        return lookupKey != null ? mChannelIds.get(lookupKey) : null;
    }

    /**
     * The handles of the video's channel, looked up off the main thread and handed back on it.
     */
    public Observable<Map<String, String>> getChannelHandles(Video video) {
        return mLookup.getChannelHandles(video.videoId)
                .doOnNext(handles -> {
                    if (!handles.isEmpty()) {
                        mChannelIds.put(getLookupKey(video), handles.values().iterator().next());
                    }
                    // A video the service marks with a list belongs to a listed channel
                    if (video.aiMarkList != -1) {
                        mBlocklisted.addAll(handles.keySet());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public boolean isBlocklisted(String handle) {
        return mBlocklisted.contains(handle);
    }

    public boolean isReported(String handle) {
        return mPrefs.getStringSet(REPORTED, Collections.emptySet()).contains(handle);
    }

    public void onReported(String handle) {
        Set<String> reported = new HashSet<>(mPrefs.getStringSet(REPORTED, Collections.emptySet()));
        reported.add(handle);
        mPrefs.edit().putStringSet(REPORTED, reported).apply();
    }
}
