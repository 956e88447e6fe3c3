/*
 * Keeps a bounded, least-recently-used memory map from video id to a streamed flag, filled from a
 * tab-separated file at startup and from a remote lookup for ids not yet known. resolve waits on
 * mRestored until the file has been merged, then looks up only the missing ids and merges the
 * answers; isStreamed reads the map synchronously and treats unknown ids as not streamed. Each
 * merge posts a delayed save that rewrites the whole file, and all map access synchronizes on the
 * map itself.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import com.dortevo.sharedutils.helpers.FileHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache of per-video "streamed" flags.
 *
 * Flags are persisted in {@code streamed/videos.tsv} inside the files dir
 * ({@code id\t0|1} per line) across restarts. The memory map keeps at most
 * {@link #MAX_VIDEOS} most recently used entries.
 */
public class StreamedManager {
    private static final String TAG = "StreamedManager";
    private static StreamedManager sInstance;
    private static final long SAVE_DELAY_MS = 10_000;
    private static final int MAX_VIDEOS = 5000;
    private static final String VIDEOS_FILE = "streamed/videos.tsv";
    private static final String STREAMED = "1";
    private static final String NOT_STREAMED = "0";
    /**
     * With accessOrder true, get moves an entry to the recent end (so isStreamed refreshes an id)
     * while containsKey does not; when a put makes the size 5001, removeEldestEntry drops the
     * least recently accessed entry, leaving 5000.
     */
    private final Map<String, Boolean> mIsStreamedById = new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > MAX_VIDEOS;
        }
    };
    /**
     * Emits true once the saved flags are merged, or on reset in tests; a BehaviorSubject replays
     * that value, so resolve calls made later proceed at once and earlier ones wait.
     */
    private final BehaviorSubject<Boolean> mRestored = BehaviorSubject.create();
    private Lookup mLookup;
    private final File mVideosFile;
    private final Context mContext;
    /**
     * The same Runnable instance is posted after every merge; when it runs, it moves the file
     * write off the posting thread through RxHelper.runAsync.
     */
    private final Runnable mSaveVideos = () -> RxHelper.runAsync(this::saveVideos);

    interface Lookup {
        Observable<Map<String, Boolean>> getStreamed(List<String> videoIds);
    }

    private StreamedManager(Context context) {
        mContext = context;
        // The method reference fixes the media item service at construction; tests replace the
        // whole Lookup through resetForTesting.
        mLookup = YouTubeServiceManager.instance().getMediaItemService()::getStreamedObserve;

        mVideosFile = new File(FileHelpers.getFilesDir(context), VIDEOS_FILE);

        // Reading the file asynchronously keeps construction from blocking; resolve calls made in
        // the meantime wait on mRestored.
        RxHelper.runAsync(this::restoreVideos);
    }

    public static synchronized StreamedManager instance(Context context) {
        if (sInstance == null) {
            // Holding the application context keeps the singleton from pinning whichever context
            // first asked for it.
            sInstance = new StreamedManager(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isLookedUp(int videoType) {
        return videoType == 3 && StreamedData.instance(mContext).isEnabled(videoType);
    }

    public static boolean isCandidate(Video video) {
        return video != null && video.videoId != null
                && !video.isChapter && !video.isLive && !video.isUpcoming && !video.isShorts;
    }

    /**
     * Make sure flags are known for all given ids. Waits for the saved
     * flags to be restored, then looks up only the unknown ids.
     */
    public Observable<Boolean> resolve(Collection<String> videoIds) {
        if (videoIds == null || videoIds.isEmpty()) {
            return Observable.just(true);
        }

        // take(1) reacts only to the first restored signal, so later onNext calls from tests do
        // not rerun the lookup for an existing subscriber.
        return mRestored
                .take(1)
                .concatMap(restored -> {
                    List<String> unknownIds = getUnknownVideoIds(videoIds);

                    if (unknownIds.isEmpty()) {
                        return Observable.just(true);
                    }

                    return mLookup
                            .getStreamed(unknownIds)
                            .map(found -> {
                                onResolved(found);
                                return true;
                            })
                            .onErrorReturn(error -> {
                                Log.e(TAG, "Can't find the live streams: %s", error.getMessage());
                                return true;
                            });
                });
    }

    private List<String> getUnknownVideoIds(Collection<String> videoIds) {
        // A LinkedHashSet drops duplicates but keeps input order: ids a, b, a, null with b already
        // known give [a].
        Set<String> result = new LinkedHashSet<>();

        synchronized (mIsStreamedById) {
            for (String videoId : videoIds) {
                if (videoId != null && !mIsStreamedById.containsKey(videoId)) {
                    result.add(videoId);
                }
            }
        }

        return new ArrayList<>(result);
    }

    private void onResolved(Map<String, Boolean> found) {
        if (found == null || found.isEmpty()) {
            return;
        }

        synchronized (mIsStreamedById) {
            // Fresh answers overwrite any flag already stored for the same id.
            mIsStreamedById.putAll(found);
        }

        Utils.postDelayed(mSaveVideos, SAVE_DELAY_MS);
    }

    public boolean isStreamed(String videoId) {
        if (videoId == null) {
            return false;
        }

        synchronized (mIsStreamedById) {
            return Boolean.TRUE.equals(mIsStreamedById.get(videoId));
        }
    }

    void resetForTesting(Lookup lookup) {
        mLookup = lookup;
        synchronized (mIsStreamedById) {
            mIsStreamedById.clear();
        }
        mRestored.onNext(true);
    }

    File getVideosFileForTesting() {
        return mVideosFile;
    }

    void saveVideosForTesting() {
        saveVideos();
    }

    void restoreVideosForTesting() {
        synchronized (mIsStreamedById) {
            mIsStreamedById.clear();
        }
        restoreVideos();
    }

    private void restoreVideos() {
        Map<String, Boolean> videos = new LinkedHashMap<>();

        try {
            String data = FileHelpers.getFileContents(mVideosFile);
            String[] lines = data != null ? data.split("\n") : new String[0];

            for (String line : lines) {
                String[] parts = line.split("\t", -1);

                // The -1 limit keeps trailing empty fields, so "abc\t" splits into two parts and
                // is then rejected by the 0/1 check; "abc\t1" stores abc as streamed, while lines
                // with an extra tab or an empty id are skipped.
                if (parts.length != 2 || parts[0].isEmpty()) {
                    continue;
                }

                if (STREAMED.equals(parts[1]) || NOT_STREAMED.equals(parts[1])) {
                    videos.put(parts[0], STREAMED.equals(parts[1]));
                }
            }
        } catch (RuntimeException error) {
            // Catching the failure lets the code below still emit the restored signal; without
            // that signal, resolve would never emit.
            Log.e(TAG, "Can't read %s: %s", mVideosFile, error.getMessage());
        }

        Utils.post(() -> {
            synchronized (mIsStreamedById) {
                for (Map.Entry<String, Boolean> entry : videos.entrySet()) {
                    // Only absent ids are added, so flags resolved while the file was being read
                    // take precedence over saved ones.
                    if (!mIsStreamedById.containsKey(entry.getKey())) {
                        mIsStreamedById.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            mRestored.onNext(true);
        });
    }

    private void saveVideos() {
        StringBuilder content = new StringBuilder();

        synchronized (mIsStreamedById) {
            // Iteration runs from least to most recently used, so restoring the lines in file
            // order into an empty map rebuilds the same recency order.
            for (Map.Entry<String, Boolean> entry : mIsStreamedById.entrySet()) {
                // A key containing a tab or newline would break the line format, so it is left out
                // of the file.
                if (entry.getValue() == null || entry.getKey().contains("\t") || entry.getKey().contains("\n")) {
                    continue;
                }

                content.append(entry.getKey())
                        .append('\t')
                        .append(entry.getValue() ? STREAMED : NOT_STREAMED)
                        .append('\n');
            }
        }

        File videosDir = mVideosFile.getParentFile();

        // The streamed directory is created on the first save; if it cannot be made, nothing is
        // written.
        if (videosDir != null && (videosDir.exists() || videosDir.mkdirs())) {
            FileHelpers.stringToFile(content.toString(), mVideosFile);
        }
    }
}
