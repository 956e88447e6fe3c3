package com.google.android.exoplayer2.source.sabr;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.CompositeSequenceableLoader;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.SequenceableLoader;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.ChunkSampleStream;
import com.google.android.exoplayer2.source.sabr.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The period of a {@link SabrMediaSource}: a track group per adaptation set, and for each selected
 * group a {@link ChunkSampleStream} fed by a SABR chunk source.
 */
final class SabrMediaPeriod
    implements MediaPeriod, SequenceableLoader.Callback<ChunkSampleStream<SabrChunkSource>> {

  private final SabrManifest manifest;
  private final SabrChunkSource.Factory chunkSourceFactory;
  @Nullable private final TransferListener transferListener;
  private final DrmSessionManager drmSessionManager;
  private final DrmSessionEventListener.EventDispatcher drmEventDispatcher;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private final MediaSourceEventListener.EventDispatcher mediaSourceEventDispatcher;
  private final Allocator allocator;
  private final LoaderErrorThrower manifestLoaderErrorThrower = new LoaderErrorThrower.Placeholder();
  private final TrackGroupArray trackGroups;

  private List<ChunkSampleStream<SabrChunkSource>> sampleStreams = new ArrayList<>();
  private SequenceableLoader compositeSequenceableLoader = new CompositeSequenceableLoader(new SequenceableLoader[0]);
  @Nullable private Callback callback;

  SabrMediaPeriod(SabrManifest manifest, SabrChunkSource.Factory chunkSourceFactory,
      @Nullable TransferListener transferListener, DrmSessionManager drmSessionManager,
      DrmSessionEventListener.EventDispatcher drmEventDispatcher, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
      MediaSourceEventListener.EventDispatcher mediaSourceEventDispatcher, Allocator allocator) {
    this.manifest = manifest;
    this.chunkSourceFactory = chunkSourceFactory;
    this.transferListener = transferListener;
    this.drmSessionManager = drmSessionManager;
    this.drmEventDispatcher = drmEventDispatcher;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.mediaSourceEventDispatcher = mediaSourceEventDispatcher;
    this.allocator = allocator;
    List<AdaptationSet> adaptationSets = manifest.getPeriod(0).adaptationSets;
    TrackGroup[] groups = new TrackGroup[adaptationSets.size()];
    for (int i = 0; i < groups.length; i++) {
      List<com.google.android.exoplayer2.source.sabr.manifest.Representation> representations =
          adaptationSets.get(i).representations;
      Format[] formats = new Format[representations.size()];
      for (int j = 0; j < formats.length; j++) {
        formats[j] = representations.get(j).format;
      }
      groups[i] = new TrackGroup(String.valueOf(i), formats);
    }
    trackGroups = new TrackGroupArray(groups);
  }

  @Override
  public void prepare(Callback callback, long positionUs) {
    this.callback = callback;
    callback.onPrepared(this);
  }

  @Override
  public void maybeThrowPrepareError() throws IOException {
    manifestLoaderErrorThrower.maybeThrowError();
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return trackGroups;
  }

  @SuppressWarnings("unchecked")
  @Override
  public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
      SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
    List<ChunkSampleStream<SabrChunkSource>> selected = new ArrayList<>();
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] instanceof ChunkSampleStream) {
        ChunkSampleStream<SabrChunkSource> stream = (ChunkSampleStream<SabrChunkSource>) streams[i];
        if (selections[i] == null || !mayRetainStreamFlags[i]) {
          stream.release();
          streams[i] = null;
        } else {
          stream.getChunkSource().updateTrackSelection(selections[i]);
          selected.add(stream);
        }
      }
      if (streams[i] == null && selections[i] != null) {
        ChunkSampleStream<SabrChunkSource> stream = buildSampleStream(selections[i], positionUs);
        streams[i] = stream;
        streamResetFlags[i] = true;
        selected.add(stream);
      }
    }
    sampleStreams = selected;
    compositeSequenceableLoader = new CompositeSequenceableLoader(selected.toArray(new SequenceableLoader[0]));
    return positionUs;
  }

  private ChunkSampleStream<SabrChunkSource> buildSampleStream(ExoTrackSelection selection, long positionUs) {
    int groupIndex = trackGroups.indexOf(selection.getTrackGroup());
    int trackType = manifest.getPeriod(0).adaptationSets.get(groupIndex).type;
    SabrChunkSource chunkSource = chunkSourceFactory.createSabrChunkSource(manifestLoaderErrorThrower,
        manifest, 0, new int[] {groupIndex}, selection, trackType, 0, false,
        Collections.emptyList(), null, transferListener);
    return new ChunkSampleStream<>(trackType, null, null, chunkSource, this, allocator, positionUs,
        drmSessionManager, drmEventDispatcher, loadErrorHandlingPolicy, mediaSourceEventDispatcher);
  }

  @Override
  public void discardBuffer(long positionUs, boolean toKeyframe) {
    for (ChunkSampleStream<SabrChunkSource> stream : sampleStreams) {
      stream.discardBuffer(positionUs, toKeyframe);
    }
  }

  @Override
  public long readDiscontinuity() {
    return C.TIME_UNSET;
  }

  @Override
  public long seekToUs(long positionUs) {
    for (ChunkSampleStream<SabrChunkSource> stream : sampleStreams) {
      stream.seekToUs(positionUs);
    }
    return positionUs;
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    for (ChunkSampleStream<SabrChunkSource> stream : sampleStreams) {
      if (stream.primaryTrackType == C.TRACK_TYPE_VIDEO) {
        return stream.getAdjustedSeekPositionUs(positionUs, seekParameters);
      }
    }
    return positionUs;
  }

  @Override
  public long getBufferedPositionUs() {
    return compositeSequenceableLoader.getBufferedPositionUs();
  }

  @Override
  public long getNextLoadPositionUs() {
    return compositeSequenceableLoader.getNextLoadPositionUs();
  }

  @Override
  public boolean continueLoading(long positionUs) {
    return compositeSequenceableLoader.continueLoading(positionUs);
  }

  @Override
  public boolean isLoading() {
    return compositeSequenceableLoader.isLoading();
  }

  @Override
  public void reevaluateBuffer(long positionUs) {
    compositeSequenceableLoader.reevaluateBuffer(positionUs);
  }

  @Override
  public void onContinueLoadingRequested(ChunkSampleStream<SabrChunkSource> source) {
    if (callback != null) {
      callback.onContinueLoadingRequested(this);
    }
  }

  void release() {
    for (ChunkSampleStream<SabrChunkSource> stream : sampleStreams) {
      stream.release();
    }
    sampleStreams = new ArrayList<>();
    callback = null;
  }
}
