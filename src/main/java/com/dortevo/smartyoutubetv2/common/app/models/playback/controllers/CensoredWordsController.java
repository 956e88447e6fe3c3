/*
 * Mutes censored words during playback by downloading the video's original-language automatic
 * caption, finding the time ranges of censored words in it and passing those ranges to the player.
 * Format info chooses the caption URL and starts a background fetch. Video loads, audio track
 * changes and preference changes then re-apply whatever ranges are cached. Ranges are kept per
 * video id and dropped when the id changes, so each video is fetched once unless a fetch fails.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import com.dortevo.googlecommon.common.helpers.DefaultHeaders;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.querystringparser.UrlQueryString;
import com.dortevo.sharedutils.querystringparser.UrlQueryStringFactory;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.BasePlayerController;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.CensoredWords;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.smartyoutubetv2.common.prefs.CensoredWordsData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

/**
 * Coordinates mute ranges for censored words. Finds censored-word regions in the video's
 * <b>automatic caption</b> and asks the player to mute those words while the original audio plays.
 */
public class CensoredWordsController extends BasePlayerController implements DataChangeBase.OnDataChange {
    private static final String TAG = CensoredWordsController.class.getSimpleName();

    private static final String TYPE_ASR = "asr";
    private static final String PARAM_TRANSLATED = "tlang=";
    private static final String PARAM_VARIANT_DUB = "variant=timing-optimized";

    private CensoredWordsData mData;
    private Disposable mRangesAction;
    private String mVideoId;
    private String mCaptionUrl;
    private List<CensoredWords.Range> mRanges;
    /**
     * Set from the selected audio track's language label. While it is true, muting is turned off,
     * since the ranges are timed to the original audio.
     */
    private boolean mIsDubbedAudio;

    @Override
    public void onInit() {
        mData = CensoredWordsData.instance(getContext());
        // Registers this controller so that preference toggles reach onDataChange.
        mData.setOnChange(this);
    }

    public void onFormatInfo(Video video, MediaItemFormatInfo mfi) {
        // On a new video, cancel any fetch still running and forget the old ranges so they are
        // never applied to the wrong video.
        if (!Helpers.equals(mVideoId, video.videoId)) {
            RxHelper.disposeActions(mRangesAction);
            mVideoId = video.videoId;
            mRanges = null;
        }

        // Live streams get no caption URL, so loadRanges does nothing for them.
        mCaptionUrl = mfi.isLive() ? null : findCaptionUrl(mfi.getSubtitles());

        loadRanges();
    }

    @Override
    public void onVideoLoaded(Video item) {
        applyRanges();
    }

    @Override
    public void onTrackChanged(FormatItem formatItem) {
        if (formatItem == null || formatItem.getType() != FormatItem.TYPE_AUDIO) { // audio track only
            return;
        }

        // Other track types return early above and leave this flag unchanged.
        mIsDubbedAudio = Helpers.contains(formatItem.getLanguage(), "dubbed");

        applyRanges();
    }

    @Override
    public void onDataChange() {
        // Loading comes first, so turning mute on starts a fetch and turning it off clears the
        // player at once.
        loadRanges();
        applyRanges();
    }

    private void loadRanges() {
        // Skips when mute is off, there is no caption, ranges are already cached or a fetch is
        // running. Repeated calls therefore never start a duplicate request.
        if (mData == null || !mData.isMuteEnabled() || mCaptionUrl == null || mRanges != null ||
            RxHelper.isAnyActionRunning(mRangesAction)) {
            return;
        }

        // Captured so the callback can tell whether the user moved to another video while the
        // request ran.
        String videoId = mVideoId;
        String captionUrl = mCaptionUrl;

        // On error the ranges stay null, so the next onFormatInfo or onDataChange call retries the
        // fetch.
        mRangesAction = RxHelper.fromCallable(() -> fetchRanges(captionUrl))
                .subscribe(
                        ranges -> {
                            if (!Helpers.equals(videoId, mVideoId)) { // video changed?
                                return;
                            }

                            Log.d(TAG, "%s: %s censored words", videoId, ranges.size());

                            mRanges = ranges;
                            applyRanges();
                        },
                        error -> Log.e(TAG, "%s: can't load the automatic captions: %s", videoId, error.getMessage())
                );
    }

    private void applyRanges() {
        PlaybackView player = getPlayer();
        Video video = getVideo();

        if (mData == null || player == null) {
            return;
        }

        if (!mData.isMuteEnabled() || mIsDubbedAudio) {
            player.setMuteRanges(null);
        } else if (video != null && Helpers.equals(video.videoId, mVideoId)) {
            player.setMuteRanges(mRanges);
        }
    }

    private static List<CensoredWords.Range> fetchRanges(String captionUrl) throws Exception {
        try (Response response = OkHttpManager.instance().doGetRequest(
                captionUrl, Collections.singletonMap("User-Agent", DefaultHeaders.APP_USER_AGENT))) {
            // A failed status is turned into an exception so it reaches the subscriber's error
            // handler.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            String body = response.body().string();

            return CensoredWords.findRanges(body);
        }
    }

    /**
     * Pick the original-language automatic caption (not translated, not the dub timing variant).
     */
    private static String findCaptionUrl(List<MediaSubtitle> subtitles) {
        if (subtitles == null) {
            return null;
        }

        for (MediaSubtitle subtitle : subtitles) {
            String url = subtitle.getBaseUrl();
            // Skips non-ASR tracks, translated tracks and the dub timing variant, then takes the
            // first remaining match.
            if (!TYPE_ASR.equals(subtitle.getType()) || url == null || url.contains(PARAM_TRANSLATED) || url.contains(PARAM_VARIANT_DUB)) {
                continue;
            }

            UrlQueryString urlParamsObj = UrlQueryStringFactory.parse(url);

            // Request the json3 format
            urlParamsObj.set("fmt", "json3");

            return urlParamsObj.toString();
        }

        // No suitable caption leaves mCaptionUrl null, and no ranges are ever loaded for this
        // video.
        return null;
    }
}
