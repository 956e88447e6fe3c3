/*
 * The video's description under the player. Once the formats arrive (they give the duration), the description of
 * the video's metadata becomes two rows: its time codes as chapters (DescriptionTimestamps; a click seeks there) and
 * the videos it links (DescriptionVideoLinks; a click opens that video, at the link's time when it gives one).
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.BasePlayerController;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.misc.DescriptionTimestamps;
import com.dortevo.smartyoutubetv2.common.misc.DescriptionVideoLinks;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class DescriptionController extends BasePlayerController {
    private static final String TAG = DescriptionController.class.getSimpleName();
    /** The position of each card of the rows (chapters share their video's id, so by identity). */
    private final Map<Video, Long> mPositions = new IdentityHashMap<>();
    private Disposable mMetadataAction;
    /** A linked video being opened, to start at mStartMs once loaded. */
    private Video mStartVideo;
    private long mStartMs;

    @Override
    public void onNewVideo(Video item) {
        RxHelper.disposeActions(mMetadataAction);
        mPositions.clear();
        PlaybackView player = getPlayer();
        if (player != null) {
            player.setDescriptionRows(Collections.emptyList(), Collections.emptyList());
        }
    }

    @Override
    public void onFormatInfo(Video item, MediaItemFormatInfo formatInfo) {
        RxHelper.disposeActions(mMetadataAction);
        long durationMs = formatInfo.getMediaDurationMs();
        mMetadataAction = RxHelper.execute(getMediaItemService().getMetadataObserve(item.videoId, item.playlistId, item.playlistIndex),
                metadata -> show(item, metadata.getDescription(), durationMs),
                error -> Log.e(TAG, "%s: can't load the description: %s", item.videoId, error.getMessage()));
    }

    private void show(Video video, String description, long durationMs) {
        PlaybackView player = getPlayer();
        if (player == null || video != getVideo()) {
            return;
        }
        mPositions.clear();
        List<Video> chapters = new ArrayList<>();
        for (DescriptionTimestamps.Timestamp timestamp : DescriptionTimestamps.parse(description, durationMs)) {
            Video chapter = new Video();
            chapter.videoId = video.videoId;
            chapter.title = timestamp.text;
            chapter.cardImageUrl = video.cardImageUrl;
            chapter.isChapter = true;
            chapters.add(chapter);
            mPositions.put(chapter, timestamp.positionMs);
        }
        List<Video> videos = new ArrayList<>();
        for (DescriptionVideoLinks.VideoLink link : DescriptionVideoLinks.parse(description, video.videoId)) {
            Video linked = new Video();
            linked.videoId = link.videoId;
            linked.title = link.text;
            videos.add(linked);
            mPositions.put(linked, link.positionMs);
        }
        player.setDescriptionRows(chapters, videos);
    }

    /** A card of the description rows: a chapter seeks to it, a linked video opens. False for any other card. */
    public boolean onItemClicked(Video item) {
        Long positionMs = mPositions.get(item);
        PlaybackView player = getPlayer();
        if (positionMs == null || player == null) {
            return false;
        }
        if (item.isChapter) {
            player.setPositionMs(positionMs);
        } else {
            mStartVideo = item;
            mStartMs = positionMs;
            getMainController().onSuggestionItemClicked(item);
        }
        return true;
    }

    @Override
    public void onVideoLoaded(Video item) {
        PlaybackView player = getPlayer();
        if (item == mStartVideo && mStartMs > 0 && player != null) {
            player.setPositionMs(mStartMs);
        }
        mStartVideo = null;
    }
}
