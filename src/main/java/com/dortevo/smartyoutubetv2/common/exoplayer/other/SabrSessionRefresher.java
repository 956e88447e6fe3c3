/*
 * Answers a SABR manifest's request for a new session by reloading the video's player response and
 * fetching its formats again. `refresh` hands the work to `Utils.post`, and the result is parsed
 * into a session and given to the callback. The callback gets null on an error, for an unplayable
 * video or when no SABR formats are present. The listener hears of the new formats only when the
 * callback reports that it took the session.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifestParser;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

/**
 * Gets the formats of an already playing video again, when its SABR session has to be renewed.
 */
public final class SabrSessionRefresher implements SabrManifest.SessionRefresher {
    private static final String TAG = "SabrSessionRefresher";
    private final String mVideoId;
    private final Listener mListener;

    public interface Listener {
        void onStreamsRefreshed(MediaItemFormatInfo formatInfo);
    }

    public SabrSessionRefresher(String videoId, Listener listener) {
        mVideoId = videoId;
        mListener = listener;
    }

    @Override
    public void refresh(String playerTimeMs, SabrManifest.SessionCallback callback) {
        // `playerTimeMs` is passed through unchanged, as a string, to the reload.
        Utils.post(() -> fetchFormatInfo(playerTimeMs, callback));
    }

    private void fetchFormatInfo(String playerTimeMs, SabrManifest.SessionCallback callback) {
        Log.d(TAG, "Fetching the formats of %s again for a new SABR session", mVideoId);

        // Reload the player response in the service itself, so that the format info below is fresh.
        YouTubeServiceManager.instance().reloadPlayerResponse(mVideoId, playerTimeMs);

        RxHelper.execute(MediaServiceManager.getFormatInfoObserve(mVideoId),
                (OnResult<MediaItemFormatInfo>) formatInfo -> onFormatInfo(formatInfo, callback),
                error -> {
                    Log.e(TAG, "The formats of %s failed: %s", mVideoId, error.getMessage());
                    // The callback is answered with null on error as well, so every refresh gets
                    // exactly one `onSession` call.
                    callback.onSession(null);
                });
    }

    private void onFormatInfo(MediaItemFormatInfo formatInfo, SabrManifest.SessionCallback callback) {
        // The listener is called whenever `onSession` returns true, including when null was
        // passed; a null listener just skips the notification.
        if (callback.onSession(formatInfo.isUnplayable() || !formatInfo.containsSabrFormats() ? null : SabrManifestParser.parseSession(formatInfo)) && mListener != null) {
            mListener.onStreamsRefreshed(formatInfo);
        }
    }
}
