package com.google.android.exoplayer2.source.sabr;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.ResolvingDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Plays a {@link SabrManifest}: a single period, seekable unless live, whose tracks load through
 * SABR chunk sources. The manifest comes parsed from the video's formats, so there is nothing to
 * load before the period.
 */
public final class SabrMediaSource extends BaseMediaSource {

  public static final class Factory {

    private final SabrChunkSource.Factory chunkSourceFactory;
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

    public Factory(DataSource.Factory dataSourceFactory) {
      // A SABR request that is loaded again is a new request: its answer is read from the start,
      // not from where the failed one stopped.
      chunkSourceFactory = new DefaultSabrChunkSource.Factory(new ResolvingDataSource.Factory(dataSourceFactory,
          spec -> spec.httpMethod == DataSpec.HTTP_METHOD_POST ? spec.buildUpon().setPosition(0).build() : spec));
    }

    public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
      this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
      return this;
    }

    public SabrMediaSource createMediaSource(SabrManifest manifest) {
      MediaItem mediaItem = new MediaItem.Builder()
          .setMediaId(manifest.getVideoId())
          .setUri(Uri.parse("sabr://" + manifest.getVideoId()))
          .build();
      return new SabrMediaSource(manifest, mediaItem, chunkSourceFactory, loadErrorHandlingPolicy);
    }
  }

  private final SabrManifest manifest;
  private final MediaItem mediaItem;
  private final SabrChunkSource.Factory chunkSourceFactory;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  @Nullable private TransferListener transferListener;

  private SabrMediaSource(SabrManifest manifest, MediaItem mediaItem,
      SabrChunkSource.Factory chunkSourceFactory, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    this.manifest = manifest;
    this.mediaItem = mediaItem;
    this.chunkSourceFactory = chunkSourceFactory;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
    transferListener = mediaTransferListener;
    refreshSourceInfo(new SinglePeriodTimeline(
        manifest.getPeriodDurationUs(0),
        /* isSeekable= */ !manifest.isLive(),
        /* isDynamic= */ manifest.isLive(),
        /* useLiveConfiguration= */ false,
        manifest,
        mediaItem));
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() {
    // The manifest is given: nothing is loaded for it.
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    return new SabrMediaPeriod(manifest, chunkSourceFactory, transferListener,
        DrmSessionManager.DRM_UNSUPPORTED, createDrmEventDispatcher(id), loadErrorHandlingPolicy,
        createEventDispatcher(id), allocator);
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    ((SabrMediaPeriod) mediaPeriod).release();
  }

  @Override
  protected void releaseSourceInternal() {
    transferListener = null;
  }
}
