/*
 * The player controller: owns the ExoPlayer engine of the player screen, turns the format info of the service
 * layer into media sources (a muxed progressive format, else the best adaptive video and audio formats merged;
 * the captions side-loaded) and reports the engine's events to PlaybackPresenter: engine initialized/released,
 * first ready state (video loaded), the end, errors and track changes. Mute ranges go through RangeMuter.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.diagnostics.AudioOutputProbe;
import com.dortevo.smartyoutubetv2.common.diagnostics.Connections;
import com.dortevo.smartyoutubetv2.common.diagnostics.FormatAttempts;
import com.dortevo.smartyoutubetv2.common.diagnostics.LoadErrors;
import com.dortevo.smartyoutubetv2.common.diagnostics.LoadHolds;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlaybackHealthSampler;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerCommands;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerFailure;
import com.dortevo.smartyoutubetv2.common.diagnostics.Plays;
import com.dortevo.smartyoutubetv2.common.diagnostics.RecordingLoadControl;
import com.dortevo.smartyoutubetv2.common.diagnostics.RendererWaits;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoDecoderState;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStarts;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.CensoredWords;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.FrameDropCodecs;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.RangeMuter;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.TunnelingFallback;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExoPlayerController implements Player.Listener, RangeMuter.Listener {
    private static final String TAG = ExoPlayerController.class.getSimpleName();
    /** The AudioTrack an audio sink's InitializationException tells of in its message: sample rate, channel config, buffer size */
    private static final Pattern TRACK_CONFIG = Pattern.compile("Config\\((\\d+), (\\d+), (\\d+)\\)");
    private final Context mContext;
    private final PlaybackPresenter mPresenter;
    private final RangeMuter mRangeMuter = new RangeMuter(this);
    private final Map<Integer, String> mSelectedTracks = new HashMap<>();
    private SimpleExoPlayer mPlayer;
    private DefaultTrackSelector mTrackSelector;
    private String mVideoDecoderName;
    private boolean mIsLoaded;
    private PlaybackHealthSampler mHealthSampler;

    public ExoPlayerController(Context context, PlaybackPresenter presenter) {
        mContext = context.getApplicationContext();
        mPresenter = presenter;
        MediaDataSources.init(mContext);
    }

    /** Creates the engine once; the presenter hears of it. */
    public SimpleExoPlayer initPlayer() {
        if (mPlayer == null) {
            PlayerRenderersFactory renderers = new PlayerRenderersFactory(mContext);
            // captions in the app's language are shown
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(mContext);
            // tunneled playback when set, unless it had to be turned off
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setPreferredTextLanguage(Locale.getDefault().getLanguage())
                    .setTunnelingEnabled(PlayerTweaksData.instance(mContext).isTunneledPlaybackEnabled()
                            && !TunnelingFallback.isOff(mContext)));
            mTrackSelector = trackSelector;
            mPlayer = new SimpleExoPlayer.Builder(mContext, renderers)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(new RecordingLoadControl())
                    .build();
            renderers.getSentenceSubtitles().setPlayer(mPlayer);
            renderers.setPlayer(mPlayer);
            mPlayer.addListener(this);
            mPlayer.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onLoadError(EventTime eventTime, LoadEventInfo load, MediaLoadData data, IOException error, boolean wasCanceled) {
                    LoadErrors.onLoadError(load.elapsedRealtimeMs - load.loadDurationMs, load.elapsedRealtimeMs,
                            data.dataType, data.trackType, error);
                }

                @Override
                public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
                                                      long initializationDurationMs) {
                    mVideoDecoderName = decoderName;
                }

                @Override
                public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                    Format format = mPlayer != null ? mPlayer.getVideoFormat() : null;
                    if (mVideoDecoderName != null && format != null) {
                        FrameDropCodecs.add(mContext, mVideoDecoderName,
                                FrameDropCodecs.kindOf(format.sampleMimeType, format.height, format.frameRate));
                    }
                }
            });
            mRangeMuter.setPlayer(mPlayer);
            mHealthSampler = new PlaybackHealthSampler(mContext, mPlayer);
            mPresenter.onEngineInitialized();
        }
        return mPlayer;
    }

    public SimpleExoPlayer getPlayer() {
        return mPlayer;
    }

    public boolean isEngineInitialized() {
        return mPlayer != null;
    }

    public void openFormatInfo(MediaItemFormatInfo formatInfo) {
        MediaSource source = createMediaSource(formatInfo);
        if (source == null) {
            mPresenter.onPlayerError(new IllegalStateException("No playable formats: " + formatInfo.getVideoId()));
            return;
        }
        SimpleExoPlayer player = initPlayer();
        mIsLoaded = false;
        mSelectedTracks.clear();
        mRangeMuter.reset();
        player.setMediaSource(source);
        VideoStarts.onPrepare();
        FormatAttempts.onPrepare();
        LoadErrors.onPrepare(formatInfo.getVideoId());
        Connections.onPrepare();
        RendererWaits.onPrepare();
        player.prepare();
        player.setPlayWhenReady(true);
    }

    MediaSource createMediaSource(MediaItemFormatInfo formatInfo) {
        DataSource.Factory dataSource = createDataSourceFactory();
        if (formatInfo.containsSabrFormats()) {
            return MediaDataSources.createSabrSource(formatInfo, dataSource, null);
        }
        if (formatInfo.getDashManifestUrl() != null) {
            return MediaDataSources.createDashSource(formatInfo, dataSource);
        }
        List<MediaSource> sources = new ArrayList<>();
        MediaFormat muxed = findBest(formatInfo.getUrlFormats(), null);
        if (muxed != null) {
            sources.add(progressive(dataSource, muxed.getUrl()));
        } else {
            MediaFormat video = findBest(formatInfo.getAdaptiveFormats(), "video/");
            MediaFormat audio = findBest(formatInfo.getAdaptiveFormats(), "audio/");
            if (video != null) {
                sources.add(progressive(dataSource, video.getUrl()));
            }
            if (audio != null) {
                sources.add(progressive(dataSource, audio.getUrl()));
            }
        }
        if (sources.isEmpty()) {
            return null;
        }
        if (formatInfo.getSubtitles() != null) {
            for (MediaSubtitle subtitle : formatInfo.getSubtitles()) {
                if (subtitle.getBaseUrl() != null) {
                    sources.add(subtitles(dataSource, subtitle));
                }
            }
        }
        return sources.size() == 1 ? sources.get(0) : new MergingMediaSource(sources.toArray(new MediaSource[0]));
    }

    private DataSource.Factory createDataSourceFactory() {
        return MediaDataSources.wrap(MediaDataSources.createHttpFactory(mContext));
    }

    private static MediaSource progressive(DataSource.Factory dataSource, String url) {
        return new ProgressiveMediaSource.Factory(dataSource).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
    }

    private static MediaSource subtitles(DataSource.Factory dataSource, MediaSubtitle subtitle) {
        String mime = subtitle.getMimeType() != null ? subtitle.getMimeType() : MimeTypes.TEXT_VTT;
        MediaItem.SubtitleConfiguration config = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.getBaseUrl()))
                .setMimeType(mime)
                .setLanguage(subtitle.getLanguageCode())
                .setLabel(subtitle.getName())
                .setId(subtitle.getType())
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build();
        return new SingleSampleMediaSource.Factory(dataSource).createMediaSource(config, C.TIME_UNSET);
    }

    /** The format with the highest bitrate whose mime type starts with the prefix (any when null). */
    static MediaFormat findBest(List<MediaFormat> formats, String mimePrefix) {
        MediaFormat best = null;
        if (formats == null) {
            return null;
        }
        for (MediaFormat format : formats) {
            if (format.getUrl() == null || mimePrefix != null && (format.getMimeType() == null || !format.getMimeType().startsWith(mimePrefix))) {
                continue;
            }
            if (best == null || format.getBitrate() > best.getBitrate()) {
                best = format;
            }
        }
        return best;
    }

    public long getPositionMs() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public void setPositionMs(long positionMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionMs);
            mRangeMuter.onSeek();
        }
    }

    public long getDurationMs() {
        long duration = mPlayer != null ? mPlayer.getDuration() : C.TIME_UNSET;
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public boolean getPlayWhenReady() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public void setPlayWhenReady(boolean play) {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(play);
        }
    }

    public void setMuteRanges(List<CensoredWords.Range> ranges) {
        mRangeMuter.setRanges(ranges);
    }

    @Override
    public void onMuteChanged(boolean isMuted) {
        if (mPlayer != null) {
            mPlayer.setVolume(isMuted ? 0 : 1);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        PlayerCommands.onState(state, getPositionMs());
        VideoStarts.onPlayerState(state == Player.STATE_READY, getPlayWhenReady());
        if (state == Player.STATE_READY && !mIsLoaded) {
            mIsLoaded = true;
            mPresenter.onVideoLoaded();
        } else if (state == Player.STATE_ENDED) {
            Plays.onEnded(getPositionMs());
            mPresenter.onPlayEnd();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            VideoStarts.onPlaying(true);
        }
        FormatAttempts.onPlaying(isPlaying);
        Plays.onPlaying(isPlaying, getPositionMs());
    }

    @Override
    public void onRenderedFirstFrame() {
        VideoStarts.onFirstFrame();
        FormatAttempts.onVideoRendered();
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            mRangeMuter.onSeek();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "Playback error: %s", error.getMessage());
        if (mTrackSelector != null && mTrackSelector.getParameters().tunnelingEnabled && TunnelingFallback.turnOff(mContext)) {
            // the retry plays without tunneling
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setTunnelingEnabled(false));
        }
        ExoPlaybackException engineError = error instanceof ExoPlaybackException ? (ExoPlaybackException) error : null;
        PlayerFailure failure = PlayerFailure.create(mContext, PlayerFailure.KIND_ENGINE_ERROR).videoId(FormatAttempts.getVideoId())
                .playback(getPositionMs(), getDurationMs(), mIsLoaded)
                .engineError(engineError != null ? engineError.type : -1, engineError != null ? engineError.rendererIndex : -1, error);
        VideoDecoderState.addDetails(failure);
        LoadHolds.addDetails(failure);
        if (error.getCause() instanceof AudioSink.InitializationException || error.getCause() instanceof AudioSink.WriteException) {
            // the audio output probe reads the app's log, so it runs in the background; the failure is recorded here after it
            Matcher config = TRACK_CONFIG.matcher(error.getCause().getMessage());
            int[] track = config.find() ? new int[] {Integer.parseInt(config.group(1)), Integer.parseInt(config.group(2)),
                    Integer.parseInt(config.group(3))} : new int[3];
            RxHelper.runAsync(() -> {
                JSONObject audioOutput = AudioOutputProbe.probe(mContext, track[0], track[1], track[2]);
                Utils.post(() -> failure.detail("audioOutput", audioOutput).record());
            });
        } else {
            failure.record();
        }
        mPresenter.onPlayerError(error);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        for (Tracks.Group group : tracks.getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSelected(i)) {
                    continue;
                }
                Format format = group.getTrackFormat(i);
                String previous = mSelectedTracks.put(group.getType(), format.id + "/" + format.label);
                if (previous == null || !previous.equals(format.id + "/" + format.label)) {
                    mPresenter.onTrackChanged(FormatItem.from(format));
                }
            }
        }
    }

    public void release() {
        if (mPlayer != null) {
            mRangeMuter.setPlayer(null);
            mHealthSampler.release();
            mPlayer.removeListener(this);
            mPlayer.release();
            mPlayer = null;
            mPresenter.onEngineReleased();
        }
    }
}
