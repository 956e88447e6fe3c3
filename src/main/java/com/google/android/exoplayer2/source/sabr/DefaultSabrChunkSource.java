/*
 * Supplies the chunks for one track type of a SABR manifest period. getNextChunk returns one of
 * four results: a session-wait placeholder, an init chunk, a media chunk, or end of stream.
 * onChunkLoadCompleted and onChunkLoadError then react to how each load ended. Init and media
 * loads are POST requests whose protobuf bodies come from the manifest. One SabrStream is shared
 * by every extractor adapter of this instance and reports segment start times, sequence numbers
 * and server backoff. Fields such as the pending seek time, the init and live wait deadlines and
 * the prefetch counters are set by one callback and used by the next chunk creation. Side-loaded
 * captions without an extractor are fetched once with a plain GET.
 */
package com.google.android.exoplayer2.source.sabr;

import static com.google.android.exoplayer2.C.TIME_UNSET;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunkOutput;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkExtractorWrapper;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;
import com.google.android.exoplayer2.source.chunk.ContainerMediaChunk;
import com.google.android.exoplayer2.source.chunk.InitializationChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.source.chunk.SingleSampleMediaChunk;
import com.google.android.exoplayer2.source.sabr.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.sabr.manifest.RangedUri;
import com.google.android.exoplayer2.source.sabr.manifest.Representation;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.source.sabr.parser.adapter.SabrFragmentedMp4Adapter;
import com.google.android.exoplayer2.source.sabr.parser.adapter.SabrMatroskaAdapter;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.BrokenResponseError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.PoTokenError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrBackoffError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrProtocolError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrReloadPlayerError;
import com.google.android.exoplayer2.source.sabr.parser.models.AudioSelector;
import com.google.android.exoplayer2.source.sabr.parser.models.CaptionSelector;
import com.google.android.exoplayer2.source.sabr.parser.models.FormatSelector;
import com.google.android.exoplayer2.source.sabr.parser.models.VideoSelector;
import com.google.android.exoplayer2.source.sabr.protos.misc.FormatId;
import com.google.android.exoplayer2.source.sabr.protos.videostreaming.MediaHeader;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link SabrChunkSource} that loads media through SABR requests.
 */
public class DefaultSabrChunkSource implements SabrChunkSource {

  private static final String TAG = DefaultSabrChunkSource.class.getSimpleName();

  /**
   * Fallback segment length used by newMediaChunk when the stream reports no positive duration; it
   * only sizes the chunk end time.
   */
  private static final long DEFAULT_SEGMENT_DURATION_MS = 5000L;
  /**
   * Seeks at or past the period end are pulled back by this amount. For example, a 60 s period
   * clamps a 61 s seek to 59.5 s.
   */
  private static final long END_OF_STREAM_SEEK_TOLERANCE_US = 500000L;
  /**
   * Upper bound on the wait applied to the next init request after a server backoff.
   */
  private static final long MAX_INIT_WAIT_MS = 15000L;
  /**
   * Upper bound on the wait before the next live media request when the server asks for a backoff.
   */
  private static final long MAX_LIVE_WAIT_MS = 10000L;
  /**
   * Lower bound on the live wait when the server gives no backoff, so very short target durations
   * still pause briefly.
   */
  private static final long MIN_LIVE_WAIT_MS = 250L;
  /**
   * getNextChunk reports end of stream once the load position is within 0.7 s of the period
   * duration.
   */
  private static final long NEAR_END_TOLERANCE_US = 700000L;

  /**
   * Factory for {@link DefaultSabrChunkSource}.
   */
  public static final class Factory implements SabrChunkSource.Factory {

    private final DataSource.Factory dataSourceFactory;
    /**
     * Passed unchanged to every chunk source this factory creates.
     */
    private final int maxSegmentsPerLoad;

    public Factory(DataSource.Factory dataSourceFactory) {
      // Defaults to one segment per request.
      this(dataSourceFactory, 1);
    }

    /**
     * @param dataSourceFactory A {@link DataSource.Factory} to create {@link DataSource} instances
     *     for requesting chunks.
     * @param maxSegmentsPerLoad The maximum number of segments to combine into a single request.
     */
    public Factory(DataSource.Factory dataSourceFactory, int maxSegmentsPerLoad) {
      this.dataSourceFactory = dataSourceFactory;
      this.maxSegmentsPerLoad = maxSegmentsPerLoad;
    }

    @Override
    public SabrChunkSource createSabrChunkSource(
        LoaderErrorThrower manifestLoaderErrorThrower,
        SabrManifest manifest,
        int periodIndex,
        int[] adaptationSetIndices,
        ExoTrackSelection trackSelection,
        int trackType,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<Format> closedCaptionFormats,
        PlayerEmsgHandler.PlayerTrackEmsgHandler playerTrackEmsgHandler,
        @Nullable TransferListener transferListener) {
      // Each chunk source gets its own DataSource. The transfer listener is attached before any
      // chunk uses it, so every transfer is reported.
      DataSource dataSource = dataSourceFactory.createDataSource();
      if (transferListener != null) {
        dataSource.addTransferListener(transferListener);
      }
      DefaultSabrChunkSource chunkSource =
          new DefaultSabrChunkSource(
              manifestLoaderErrorThrower,
              manifest,
              periodIndex,
              adaptationSetIndices,
              trackSelection,
              trackType,
              dataSource,
              elapsedRealtimeOffsetMs,
              maxSegmentsPerLoad,
              enableEventMessageTrack,
              closedCaptionFormats,
              playerTrackEmsgHandler);
      // Prefetch is enabled after construction because it needs the factory to create extra
      // sources. enableLivePrefetch only takes effect for live streams with short segments.
      chunkSource.enableLivePrefetch(dataSourceFactory, transferListener);
      return chunkSource;
    }
  }

  /**
   * Pairs a representation with its period duration and extractor wrapper. A null extractorWrapper
   * marks a representation loaded as a single sample, such as a raw text caption file.
   */
  protected static final class RepresentationHolder {
    final ChunkExtractorWrapper extractorWrapper;
    private final long periodDurationUs;
    @SuppressWarnings("UnusedVariable")
    private final long segmentNumShift;

    public final Representation representation;

    RepresentationHolder(
        long periodDurationUs,
        int trackType,
        Representation representation,
        boolean enableEventMessageTrack,
        List<Format> closedCaptionFormats,
        @Nullable TrackOutput playerEmsgTrackOutput,
        @Nullable SabrStream sabrStream) {
      // Builds a fresh extractor for the representation, starting with a shift of zero.
      this(
          periodDurationUs,
          representation,
          createExtractorWrapper(
              trackType,
              representation,
              enableEventMessageTrack,
              closedCaptionFormats,
              playerEmsgTrackOutput,
              sabrStream),
          /* segmentNumShift= */ 0);
    }

    private RepresentationHolder(
        long periodDurationUs,
        Representation representation,
        ChunkExtractorWrapper extractorWrapper,
        long segmentNumShift) {
      this.periodDurationUs = periodDurationUs;
      this.representation = representation;
      this.segmentNumShift = segmentNumShift;
      this.extractorWrapper = extractorWrapper;
    }

    /**
     * Reuses the existing extractor wrapper, so sample formats already parsed survive a manifest
     * update and no new init chunk is requested for it.
     */
    RepresentationHolder copyWithNewRepresentation(
        long newPeriodDurationUs, Representation newRepresentation) throws BehindLiveWindowException {
      return new RepresentationHolder(
          newPeriodDurationUs,
          newRepresentation,
          extractorWrapper,
          segmentNumShift);
    }

    private static boolean mimeTypeIsWebm(String mimeType) {
      return mimeType.startsWith(MimeTypes.VIDEO_WEBM)
          || mimeType.startsWith(MimeTypes.AUDIO_WEBM)
          || mimeType.startsWith(MimeTypes.APPLICATION_WEBM);
    }

    private static boolean mimeTypeIsRawText(String mimeType) {
      return MimeTypes.isText(mimeType) || MimeTypes.APPLICATION_TTML.equals(mimeType);
    }

    /**
     * False when the container MIME type is null or is text/TTML. Such representations get no
     * extractor and are loaded by newMediaChunk as a single-sample chunk.
     */
    private static boolean needsExtractor(Representation representation) {
      String containerMimeType = representation.format.containerMimeType;
      return containerMimeType != null && !mimeTypeIsRawText(containerMimeType);
    }

    /**
     * Picks the extractor by container type: raw CC uses RawCcExtractor, any WebM type uses the
     * Matroska adapter, and everything else uses the fragmented MP4 adapter. The two SABR adapters
     * receive the shared stream so they can report what they parse.
     */
    private static ChunkExtractorWrapper createExtractorWrapper(
        int trackType,
        Representation representation,
        boolean enableEventMessageTrack,
        List<Format> closedCaptionFormats,
        @Nullable TrackOutput playerEmsgTrackOutput,
        @Nullable SabrStream sabrStream) {
      String containerMimeType = representation.format.containerMimeType;
      if (!needsExtractor(representation)) {
        // Callers treat a null wrapper as the single-sample path.
        return null;
      }

      Extractor extractor;
      if (mimeTypeIsWebm(containerMimeType)) {
        extractor = new SabrMatroskaAdapter(MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES, sabrStream);
      } else {
        int flags = enableEventMessageTrack ? FragmentedMp4Extractor.FLAG_ENABLE_EMSG_TRACK : 0;
        extractor =
            new SabrFragmentedMp4Adapter(
                flags,
                null,
                null,
                null, closedCaptionFormats, playerEmsgTrackOutput, sabrStream);
      }

      return new ChunkExtractorWrapper(extractor, trackType, representation.format);
    }

  }

  /**
   * One holder per track in the selection, indexed like trackSelection, so getSelectedIndex()
   * picks the holder directly.
   */
  protected final RepresentationHolder[] representationHolders;
  /**
   * Shared by every holder that needs an extractor. It stays null when no representation of this
   * source needs one.
   */
  @Nullable private final SabrStream sabrStream;
  /**
   * Drops samples already delivered once. It must be reset whenever queued chunks will be loaded
   * again, or replayed samples would be filtered out.
   */
  @Nullable private final SabrSampleDeduplicator sampleDeduplicator;

  private final LoaderErrorThrower manifestLoaderErrorThrower;
  private final int[] adaptationSetIndices;
  private final int trackType;
  private final DataSource dataSource;
  private final int maxSegmentsPerLoad;
  private final long elapsedRealtimeOffsetMs;
  private final @Nullable PlayerEmsgHandler.PlayerTrackEmsgHandler playerTrackEmsgHandler;
  /**
   * Built once in the constructor and attached to every SABR init, media and prefetch request.
   */
  private final Map<String, String> sabrHeaders;

  private SabrManifest manifest;
  private ExoTrackSelection trackSelection;
  private FormatSelector formatSelector;
  private int periodIndex;
  /**
   * Once set, getNextChunk returns without a chunk and maybeThrowError rethrows it.
   */
  private IOException fatalError;
  private boolean missingLastSegment;
  private long liveEdgeTimeUs;
  /**
   * Session id captured when the last init or media chunk was built. It is handed to
   * requestSessionRefresh on a reload error, and a change of id clears the prefetcher.
   */
  private int chunkSessionId;
  /**
   * Stream's request-policy count snapshotted at the last init request. maybeWaitForInit compares
   * against it to see whether a new policy arrived.
   */
  private int initRequestPolicyCount;

  /**
   * Reset to -1 on every seek and incremented for each media chunk, so it counts chunks since the
   * last seek starting at 0.
   */
  private int nextChunkIdx = -1;
  /**
   * Seek position that is re-sent until the stream reports a segment start time for the selected
   * format, or TIME_UNSET when no seek is pending.
   */
  private long pendingSeekTimeUs = TIME_UNSET;

  /** Elapsed realtime before which the next live media request is not opened, or
   * {@link C#TIME_UNSET} to open it immediately. */
  private long nextLiveLoadTimeMs = TIME_UNSET;

  /** Elapsed realtime before which the next init request is not opened, or
   * {@link C#TIME_UNSET} to open it immediately. */
  private long nextInitLoadTimeMs = TIME_UNSET;

  /** Live edge request state used to decide whether the next request must back off. */
  private int liveRequestItag = -1;

  /**
   * Last sequence number known when the live request was built, or -1 for a seek or when no start
   * time was known. A response must move past it to count as a new segment.
   */
  private long liveRequestSequenceNumber = -1;

  /** Number of segments observed per response; sizes the prefetch lookahead. */
  private int liveSegmentsPerResponse = 1;

  /**
   * Last sequence number observed at the previous prefetch decision. Used to compute how many
   * segments arrived since then.
   */
  private long livePrefetchSequenceNumber = -1;

  /** Optional live prefetcher, null when disabled. */
  @Nullable private SabrLivePrefetcher livePrefetcher;

  /**
   * Creates a new instance for the specified tracks.
   *
   * @param manifestLoaderErrorThrower Throws errors affecting loading of manifests.
   * @param manifest The initial SABR manifest.
   * @param periodIndex The index of the period in the manifest.
   * @param adaptationSetIndices The indices of the adaptation sets in the period.
   * @param trackSelection The track selection.
   * @param trackType The type of the tracks in the selection.
   * @param dataSource A {@link DataSource} suitable for loading the media data.
   * @param elapsedRealtimeOffsetMs If known, an estimate of the instantaneous difference between
   *     server-side unix time and {@link SystemClock#elapsedRealtime()} in milliseconds, specified
   *     as the server's unix time minus the local elapsed time. 0 if unknown.
   * @param maxSegmentsPerLoad The maximum number of segments to combine into a single request.
   * @param enableEventMessageTrack Whether to enable the event message track.
   * @param closedCaptionFormats The closed caption formats of the fragmented MP4 extractor.
   * @param playerTrackEmsgHandler Handler that receives `emsg` messages which should be
   *     propagated to app-level event listeners. May be null if delivery of events is not required.
   */
  public DefaultSabrChunkSource(
      LoaderErrorThrower manifestLoaderErrorThrower,
      SabrManifest manifest,
      int periodIndex,
      int[] adaptationSetIndices,
      ExoTrackSelection trackSelection,
      int trackType,
      DataSource dataSource,
      long elapsedRealtimeOffsetMs,
      int maxSegmentsPerLoad,
      boolean enableEventMessageTrack,
      List<Format> closedCaptionFormats,
      @Nullable PlayerEmsgHandler.PlayerTrackEmsgHandler playerTrackEmsgHandler) {

    this.manifestLoaderErrorThrower = manifestLoaderErrorThrower;
    this.manifest = manifest;
    this.adaptationSetIndices = adaptationSetIndices;
    this.trackSelection = trackSelection;
    // The format selector is built before the stream lookup below, because the stream is given
    // this selector.
    this.formatSelector = createFormatSelector(trackType, trackSelection);
    this.trackType = trackType;
    this.dataSource = dataSource;
    this.periodIndex = periodIndex;
    this.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;
    this.maxSegmentsPerLoad = maxSegmentsPerLoad;
    this.playerTrackEmsgHandler = playerTrackEmsgHandler;
    // Every holder shares this duration. It may be TIME_UNSET, which disables the end-of-stream
    // and seek clamping checks.
    long periodDurationUs = manifest.getPeriodDurationUs(periodIndex);
    liveEdgeTimeUs = C.TIME_UNSET;

    // Headers sent with SABR init and media requests.
    sabrHeaders = new HashMap<>();
    sabrHeaders.put("Content-Type", "application/x-protobuf");
    sabrHeaders.put("Accept", "application/vnd.yt-ump");

    // Representations of all chosen adaptation sets are concatenated in index order. The track
    // group indices from trackSelection index into this flattened list.
    ArrayList<Representation> representations = getRepresentations();
    representationHolders =
        new RepresentationHolder[trackSelection.length()];
    SabrStream sabrStream = null;
    for (int i = 0; i < representationHolders.length; i++) {
      Representation representation = representations.get(trackSelection.getIndexInTrackGroup(i));
      // The stream is fetched only when the first holder needs an extractor. A source whose
      // representations are all raw text keeps a null stream and no deduplicator.
      if (sabrStream == null && RepresentationHolder.needsExtractor(representation)) {
        sabrStream = manifest.getSabrStream(trackType);
        sabrStream.setFormatSelector(formatSelector);
      }
      representationHolders[i] =
          new RepresentationHolder(
              periodDurationUs,
              trackType,
              representation,
              enableEventMessageTrack,
              closedCaptionFormats,
              playerTrackEmsgHandler,
              sabrStream);
    }
    this.sabrStream = sabrStream;
    this.sampleDeduplicator = sabrStream != null ? new SabrSampleDeduplicator(sabrStream) : null;

  }

  void enableLivePrefetch(DataSource.Factory dataSourceFactory, @Nullable TransferListener transferListener) {
    // Prefetch applies only to live SABR streams whose target segment duration is at most 2 s.
    if (sabrStream != null && manifest.isLive() && manifest.liveSegmentTargetDurationSec <= 2) {
      livePrefetcher = new SabrLivePrefetcher(dataSourceFactory, transferListener);
    }
  }

  // SabrChunkSource implementation.

  @Override
  public void updateManifest(SabrManifest newManifest, int newPeriodIndex) {
    // trackSelection indices must still line up with the new manifest's representation order,
    // since each holder is replaced by position.
    try {
      manifest = newManifest;
      periodIndex = newPeriodIndex;
      long periodDurationUs = manifest.getPeriodDurationUs(periodIndex);
      List<Representation> representations = getRepresentations();
      for (int i = 0; i < representationHolders.length; i++) {
        Representation representation = representations.get(trackSelection.getIndexInTrackGroup(i));
        RepresentationHolder oldHolder = representationHolders[i];
        representationHolders[i] = oldHolder.copyWithNewRepresentation(periodDurationUs, representation);
      }
    } catch (BehindLiveWindowException e) {
      // The failure is not thrown here; it surfaces on the next maybeThrowError call and stops
      // chunk creation.
      fatalError = e;
    }
  }

  @Override
  public void updateTrackSelection(ExoTrackSelection trackSelection) {
    this.trackSelection = trackSelection;
    // The new selector supplies the itag that newMediaChunk and the live and seek checks use from
    // now on.
    this.formatSelector = createFormatSelector(trackType, trackSelection);
    if (sabrStream != null) {
      sabrStream.setFormatSelector(formatSelector);
    }
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    for (RepresentationHolder representationHolder : representationHolders) {
      if (representationHolder.periodDurationUs != C.TIME_UNSET
          && positionUs >= representationHolder.periodDurationUs) {
        return Math.max(0, representationHolder.periodDurationUs - END_OF_STREAM_SEEK_TOLERANCE_US);
      }
    }
    return positionUs;
  }

  @Override
  public void maybeThrowError() throws IOException {
    if (fatalError != null) {
      throw fatalError;
    }
    manifestLoaderErrorThrower.maybeThrowError();
  }

  @Override
  public int getPreferredQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
    // With one track there is nothing to re-evaluate, and after a fatal error the queue is left
    // untouched.
    if (fatalError != null || trackSelection.length() < 2) {
      return queue.size();
    }
    int preferredQueueSize = trackSelection.evaluateQueueSize(playbackPositionUs, queue);
    if (preferredQueueSize < queue.size() && sampleDeduplicator != null) {
      // Discarded chunks are loaded again, so their samples must not be dropped as duplicates.
      sampleDeduplicator.reset();
    }
    return preferredQueueSize;
  }

  @Override
  public void getNextChunk(
      long playbackPositionUs,
      long loadPositionUs,
      List<? extends MediaChunk> queue,
      ChunkHolder out) {
    if (fatalError != null) {
      return;
    }
    // While the manifest is refreshing the session, no SABR request is built. The placeholder's
    // load blocks until the refresh finishes.
    if (sabrStream != null && manifest.isSessionRefreshPending()) {
      // Wait in a placeholder chunk until the pending session refresh completes.
      out.chunk =
          new SessionWaitChunk(
              dataSource,
              trackSelection.getSelectedFormat(),
              trackSelection.getSelectionReason(),
              trackSelection.getSelectionData(),
              manifest);
      return;
    }
    long bufferedDurationUs = loadPositionUs - playbackPositionUs;
    // Returns TIME_UNSET unless the manifest is dynamic and a live edge time is known.
    long timeToLiveEdgeUs = resolveTimeToLiveEdgeUs(playbackPositionUs);
    // The presentation position is availability start plus period start plus the load position,
    // all converted to microseconds.
    long periodStartUs = C.msToUs(manifest.availabilityStartTimeMs) + C.msToUs(manifest.getPeriod(periodIndex).startMs);
    long presentationPositionUs = periodStartUs + loadPositionUs;

    // If the handler starts a manifest refresh, out is left empty and the loader asks again later.
    if (playerTrackEmsgHandler != null
        && playerTrackEmsgHandler.maybeRefreshManifestBeforeLoadingNextChunk(presentationPositionUs)) {
      return;
    }

    long nowUnixTimeUs = getNowUnixTimeUs();
    MediaChunk previous = queue.isEmpty() ? null : queue.get(queue.size() - 1);
    MediaChunkIterator[] chunkIterators = new MediaChunkIterator[trackSelection.length()];
    // The track selection picks the track using the buffered duration and the live-edge distance.
    trackSelection.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, timeToLiveEdgeUs, queue, chunkIterators);

    RepresentationHolder representationHolder = representationHolders[trackSelection.getSelectedIndex()];
    // The selection may have moved to another format: the stream must ask for and keep that one.
    updateTrackSelection(trackSelection);

    if (representationHolder.extractorWrapper == null && previous != null) {
      // There is only a single sample for sideloaded captions, and we have read it in a previous
      // call, so there is no more data to load.
      out.endOfStream = true;
      return;
    }

    if (representationHolder.extractorWrapper != null) {
      Representation selectedRepresentation = representationHolder.representation;
      // An init request is made only while the extractor has no parsed sample formats and the
      // representation declares an init URI. After formats are parsed, loading goes straight to
      // media chunks.
      RangedUri initSegment = representationHolder.extractorWrapper.getSampleFormats() == null ? selectedRepresentation.getInitializationUri() : null;
      if (initSegment != null) {
        out.chunk =
            newInitializationChunk(
                representationHolder,
                dataSource,
                trackSelection.getSelectedFormat(),
                trackSelection.getSelectionReason(),
                trackSelection.getSelectionData(),
                initSegment,
                null);
        return;
      }
    }

    long periodDurationUs = representationHolder.periodDurationUs;
    // For example, with a 30 s period and a load position of 29.4 s, 29.4 + 0.7 is at least 30, so
    // end of stream is reported.
    if (periodDurationUs != TIME_UNSET && loadPositionUs + NEAR_END_TOLERANCE_US >= periodDurationUs) {
      out.endOfStream = true;
      return;
    }

    if (!queue.isEmpty()) {
      // A chunk already exists in the queue: this request continues the stream and carries no
      // start position.
      loadPositionUs = C.TIME_UNSET;
    }
    if (queue.isEmpty()) {
      // Nothing is buffered: drop any pending live request delay.
      nextLiveLoadTimeMs = TIME_UNSET;
    }
    if (queue.isEmpty() && sampleDeduplicator != null) {
      // No buffered prefix remains. Reset duplicate tracking so the first restarted media chunk
      // is not rejected because a later sample was seen before.
      sampleDeduplicator.reset();
    }
    // Only SABR media requests carry a start position.
    if (sabrStream != null) {
      // Keep requesting the seek position until the stream reports a segment start time for the
      // selected format.
      if (loadPositionUs != C.TIME_UNSET) {
        // A start position is remembered so it can be re-sent if the response carries no segment
        // start time.
        pendingSeekTimeUs = loadPositionUs;
      } else if (pendingSeekTimeUs != C.TIME_UNSET) {
        FormatId selectedFormatId = formatSelector.getSelectedFormatId();
        int selectedItag =
            selectedFormatId != null ? selectedFormatId.getItag() : -1;
        // The selected format now has a known segment start, so the seek took effect and is
        // cleared.
        if (sabrStream.hasSegmentStartTime(selectedItag)) {
          pendingSeekTimeUs = C.TIME_UNSET;
        } else {
          Log.w(TAG, "Retrying the seek to " + C.usToMs(pendingSeekTimeUs) + "ms");
          loadPositionUs = pendingSeekTimeUs;
        }
      }
    }
    // A chunk index of -1 is passed, because SABR responses are not addressed by segment number.
    out.chunk = newMediaChunk(representationHolder, dataSource,
        trackType,
        trackSelection.getSelectedFormat(),
        trackSelection.getSelectionReason(),
        trackSelection.getSelectionData(),
        -1, loadPositionUs);

  }

  // ChunkSource implementation.

  @Override
  public void onChunkLoadCompleted(Chunk chunk) {
    // The placeholder loads no data, so there is nothing to record and no live or network checks
    // apply.
    if (chunk instanceof SessionWaitChunk) {
      return;
    }
    if (chunk instanceof InitializationChunk) {
      InitializationChunk initializationChunk = (InitializationChunk) chunk;
      // The init chunk's format locates its holder within the current selection.
      int trackIndex = trackSelection.indexOf(initializationChunk.trackFormat);
      RepresentationHolder representationHolder = representationHolders[trackIndex];
      maybeWaitForInit(representationHolder);
    }
    if (playerTrackEmsgHandler != null) {
      playerTrackEmsgHandler.onChunkLoadCompleted(chunk);
    }
    // Runs after every media chunk so the live request recorded by newMediaChunk is checked
    // exactly once.
    maybeWaitForLiveSegment(chunk);
    // A response that failed on the connection moves the remaining loads to the next media
    // network.
    IOException responseError = sabrStream != null ? sabrStream.pollResponseError() : null;
    if (responseError != null && isEndpointConnectionFailure(chunk, responseError)) {
      String requestUrl = chunk.dataSpec.uri.toString();
      // The switch happens only if the manifest accepts the failing request URL and has another
      // media network to move to.
      if (manifest.maybeUseNextCdn(requestUrl)) {
        Log.w(TAG, "Requesting the rest of the segment on an alternate media network");
      }
    }
  }

  @Override
  public boolean onChunkLoadError(
      Chunk chunk, boolean cancelable, Exception e, long blacklistDurationMs) {
    // SABR errors arrive as the cause of the exception the loader reports, so the cause is
    // inspected.
    Throwable cause = e.getCause();
    // Response details are attached to the error for reporting. A missing or non-numeric
    // Content-Length becomes LENGTH_UNSET.
    if (cause instanceof BrokenResponseError) {
      ((BrokenResponseError) cause).setResponse(
          getResponseHeader(chunk, "Content-Type"),
          getResponseHeader(chunk, "Content-Encoding"),
          parseLength(getResponseHeader(chunk, "Content-Length")),
          chunk.bytesLoaded());
    }
    Log.e(TAG, "Chunk load failed: " + e.getMessage());
    boolean reloadRequested = cause instanceof SabrReloadPlayerError;
    // The chunk is retried with a new session only when it can be canceled, a stream exists and
    // the manifest accepts the refresh for the session this chunk used. Returning true makes the
    // loader discard and re-request it.
    if (reloadRequested
        && cancelable
        && sabrStream != null
        && manifest.requestSessionRefresh(
            chunkSessionId, ((SabrReloadPlayerError) cause).reloadPlaybackToken)) {
      Log.w(TAG, "Loading the chunk again with a new SABR session");
      // The same samples will be delivered again, so duplicate tracking must forget them.
      resetSampleDeduplicator();
      return true;
    }
    boolean protocolError = cause instanceof SabrProtocolError;
    // The error is given the last request for this track and the session age.
    if (protocolError) {
      ((SabrProtocolError) cause).setRequest(manifest.getLastRequest(trackType), manifest.getSessionAgeMs());
    }
    // These errors, including a reload the manifest refused, are passed to the load error policy
    // instead of being retried here.
    if (reloadRequested
        || cause instanceof SabrBackoffError
        || cause instanceof PoTokenError
        || protocolError) {
      Log.e(TAG, "SABR control signal, letting the error policy decide: " + cause.getMessage());
      return false;
    }
    if (!cancelable) {
      return false;
    }
    // Connection-level failures of SABR requests can move to another media network. Single-sample
    // caption GETs are excluded.
    if (!(chunk instanceof SingleSampleMediaChunk) && isEndpointConnectionFailure(chunk, e)) {
      // Without a validated network, changing the media network would not help, so the current one
      // is kept.
      if (!ValidatedNetwork.isAvailable()) {
        Log.w(TAG, "No validated network, keeping the SABR media network");
        return false;
      }
      if (manifest.maybeUseNextCdn(chunk.dataSpec.uri.toString())) {
        Log.w(TAG, "Retrying SABR request on an alternate media network");
        resetSampleDeduplicator();
        return true;
      }
      return false;
    }
    // A manifest refresh started by the event-message handler also causes a reload, so duplicate
    // tracking is reset.
    if (playerTrackEmsgHandler != null
        && playerTrackEmsgHandler.maybeRefreshManifestOnLoadingError(chunk)) {
      resetSampleDeduplicator();
      return true;
    }
    // When the error policy gives a blacklist duration, the failing format is excluded for that
    // long. A successful blacklist triggers a reload, so duplicate tracking is reset then too.
    boolean blacklisted =
        blacklistDurationMs != C.TIME_UNSET
            && trackSelection.excludeTrack(trackSelection.indexOf(chunk.trackFormat), blacklistDurationMs);
    if (blacklisted) {
      resetSampleDeduplicator();
    }
    return blacklisted;
  }

  /**
   * Delays the next init request by the server's backoff when a non-live init request produced
   * no sample formats.
   */
  private void maybeWaitForInit(RepresentationHolder holder) {
    // The wait applies only to non-live SABR init chunks that ended without any sample formats.
    if (sabrStream == null
        || manifest.isLive()
        || holder.extractorWrapper == null
        || holder.extractorWrapper.getSampleFormats() != null) {
      return;
    }
    int backoffTimeMs = sabrStream.getBackoffTimeMs();
    // Wait only when a new request policy arrived since the init request and asked for a backoff.
    if (sabrStream.getNextRequestPolicyCount() == initRequestPolicyCount || backoffTimeMs <= 0) {
      return;
    }
    // For example, a 20000 ms backoff is capped at 15000 ms, while a 3000 ms backoff is used as
    // is. newInitializationChunk consumes the deadline once.
    long delayMs = Math.min(backoffTimeMs, MAX_INIT_WAIT_MS);
    nextInitLoadTimeMs = SystemClock.elapsedRealtime() + delayMs;
    Log.d(TAG, "No init segment: the next init request waits " + delayMs + " ms");
  }

  /**
   * After a live media response, decides whether the next live request must wait. It waits when
   * the response brought no segment newer than the one known when the request was built.
   */
  private void maybeWaitForLiveSegment(Chunk chunk) {
    if (!manifest.isLive() || sabrStream == null || !(chunk instanceof MediaChunk)) {
      return;
    }
    int requestItag = liveRequestItag;
    // -1 means no live request is outstanding, or the last one was already checked.
    if (requestItag == -1) {
      return;
    }
    // Cleared first so each live request is checked exactly once.
    liveRequestItag = -1;
    // For example, if 100 was recorded and the stream now reports 101, a new segment arrived and
    // there is no wait. After a seek, -1 was recorded, so any known sequence number passes.
    if (sabrStream.hasSegmentStartTime(requestItag)
        && getLastSequenceNumber(requestItag) > liveRequestSequenceNumber) {
      return;
    }

    long backoffTimeMs = sabrStream.getBackoffTimeMs();
    long delayMs;
    if (backoffTimeMs > 0) {
      delayMs = Math.min(backoffTimeMs, MAX_LIVE_WAIT_MS);
    } else {
      // Without a server backoff, wait a quarter of the target segment duration.
      delayMs = Math.max(MIN_LIVE_WAIT_MS, manifest.liveSegmentTargetDurationSec * C.MILLIS_PER_SECOND / 4);
    }
    // newMediaChunk consumes this deadline on the next request. An empty queue in getNextChunk
    // discards it.
    nextLiveLoadTimeMs = SystemClock.elapsedRealtime() + delayMs;
    Log.d(TAG, "No new live segment: the next request waits " + delayMs + " ms");
  }

  /**
   * When live prefetch is enabled and the request is not a seek, prefetches up to three following
   * responses and returns a {@link DataSource} that can serve the next segment from the
   * prefetcher. Returns {@link #dataSource} otherwise.
   */
  private DataSource maybePrefetch(int trackType, int itag, boolean seek) {
    if (livePrefetcher == null || sabrStream == null) {
      return dataSource;
    }
    // A seek makes earlier prefetches useless and restarts the estimate of segments per response.
    if (seek) {
      livePrefetcher.clear();
      liveSegmentsPerResponse = 1;
      livePrefetchSequenceNumber = -1;
      return dataSource;
    }
    MediaHeader lastHeader = sabrStream.getInitializedFormat(itag);
    // Prefetching needs the last received header with a sequence number and a known segment start
    // for the itag.
    if (lastHeader == null || !sabrStream.hasSegmentStartTime(itag) || !lastHeader.hasSequenceNumber()) {
      return dataSource;
    }
    updateLiveSegmentsPerResponse(lastHeader.getSequenceNumber());
    // The returned source is tied to the segment right after the last one received.
    DataSource wrappedDataSource = livePrefetcher.dataSourceFor(itag, lastHeader.getSequenceNumber() + 1, dataSource);
    long headSequence = sabrStream.getLiveHeadSequenceNumber();
    long segmentDurationMs = manifest.liveSegmentTargetDurationSec * C.MILLIS_PER_SECOND;
    int segmentCount = liveSegmentsPerResponse;
    // A byte budget for each prefetched response is derived from the selected bitrate, the target
    // segment duration and the segments per response.
    int bytesPerSegment = SabrLivePrefetcher.getMaxResponseBytes(trackSelection.getSelectedFormat().bitrate, segmentDurationMs, segmentCount);
    // For example, with last sequence 100, 2 segments per response and a head of 106, prefetches
    // start at 103 and 105. The third would start at 107, which is past the head, so the loop
    // stops. A negative head stops it at once.
    for (int i = 1; i <= 3; i++) {
      long offset = (long) i * segmentCount;
      long firstSequence = lastHeader.getSequenceNumber() + 1 + offset;
      if (headSequence < 0 || firstSequence > headSequence) {
        break;
      }
      // A synthetic header claims that firstSequence - 1 was the last received segment. Its start
      // is shifted by offset whole segments, so the manifest builds the request that would follow
      // it.
      MediaHeader initializedFormat =
          lastHeader.toBuilder()
              .setSequenceNumber((int) (firstSequence - 1))
              .setStartMs(lastHeader.getStartMs() + offset * segmentDurationMs)
              .build();
      DataSpec body = new DataSpec(
              Uri.parse(manifest.getRequestUrl(trackType)),
              DataSpec.HTTP_METHOD_POST,
              manifest.createLiveRequestAfter(trackType, initializedFormat).toByteArray(),
              0,
              0,
              C.LENGTH_UNSET,
              null,
              0,
              sabrHeaders);
      livePrefetcher.prefetch(itag, firstSequence, body, bytesPerSegment);
    }
    return wrappedDataSource;
  }

  /**
   * Tracks how many segments arrived since the previous prefetch decision, capped at four.
   */
  private void updateLiveSegmentsPerResponse(long sequenceNumber) {
    // For example, if the previous observation was 100 and the new one is 103, the estimate
    // becomes 3, while 110 would be capped at 4. A first observation, or a number that did not
    // increase, only records the value.
    long lastObservedSequence = livePrefetchSequenceNumber;
    livePrefetchSequenceNumber = sequenceNumber;
    if (lastObservedSequence == -1 || sequenceNumber <= lastObservedSequence) {
      return;
    }
    liveSegmentsPerResponse = (int) Math.min(sequenceNumber - lastObservedSequence, 4L);
  }

  private long getLastSequenceNumber(int itag) {
    // Returns -1 when there is no stream, no header for the itag, or no sequence number in it.
    MediaHeader format = sabrStream != null ? sabrStream.getInitializedFormat(itag) : null;
    return format != null && format.hasSequenceNumber() ? format.getSequenceNumber() : -1;
  }

  /**
   * Drops the duplicate-sample bookkeeping before a retry so re-delivered samples reach the
   * renderer.
   */
  private void resetSampleDeduplicator() {
    if (sampleDeduplicator != null) {
      sampleDeduplicator.reset();
    }
  }

  // Internal methods.

  /**
   * True when the error is an I/O failure without an HTTP response code that happened before any
   * data was loaded or was caused by a socket timeout.
   */
  private static boolean isEndpointConnectionFailure(Chunk chunk, Exception error) {
    // An HTTP status error means the server answered, so it never counts as a connection failure.
    if (!(error instanceof IOException) || error instanceof HttpDataSource.InvalidResponseCodeException) {
      return false;
    }
    // A failure before the first byte, or a socket timeout anywhere in the cause chain including
    // the error itself, counts.
    return chunk.bytesLoaded() == 0 || hasCause(error, SocketTimeoutException.class);
  }

  @Nullable
  private static String getResponseHeader(Chunk chunk, String name) {
    // Headers are matched case-insensitively and the first value wins. Null is returned when the
    // chunk has no headers or no non-empty match.
    Map<String, List<String>> headers = chunk.getResponseHeaders();
    if (headers == null) {
      return null;
    }
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      if (name.equalsIgnoreCase(entry.getKey())
          && entry.getValue() != null
          && !entry.getValue().isEmpty()) {
        return entry.getValue().get(0);
      }
    }
    return null;
  }

  private static long parseLength(@Nullable String header) {
    if (header == null) {
      return C.LENGTH_UNSET;
    }
    try {
      return Long.parseLong(header.trim());
    } catch (NumberFormatException e) {
      return C.LENGTH_UNSET;
    }
  }

  private static boolean hasCause(Throwable error, Class<? extends Throwable> causeType) {
    // Walks the cause chain starting with the error itself.
    for (Throwable cause = error; cause != null; cause = cause.getCause()) {
      if (causeType.isInstance(cause)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The order is significant: adaptation sets are concatenated in the order of
   * adaptationSetIndices, and track group indices refer to positions in the result.
   */
  private ArrayList<Representation> getRepresentations() {
    List<AdaptationSet> manifestAdaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
    ArrayList<Representation> representations = new ArrayList<>();
    for (int adaptationSetIndex : adaptationSetIndices) {
      AdaptationSet adaptationSet = manifestAdaptationSets.get(adaptationSetIndex);
      representations.addAll(adaptationSet.representations);
    }
    return representations;
  }

  private long resolveTimeToLiveEdgeUs(long presentationPositionUs) {
    // Without a dynamic manifest and a known live edge, TIME_UNSET tells the track selection that
    // the distance is unknown.
    boolean resolveTimeToLiveEdgePossible = manifest.dynamic && liveEdgeTimeUs != C.TIME_UNSET;
    return resolveTimeToLiveEdgePossible ? liveEdgeTimeUs - presentationPositionUs : C.TIME_UNSET;
  }

  private long getNowUnixTimeUs() {
    long nowUnixTimeUs;
    // A zero offset means the server clock is unknown, so the device wall clock is used.
    // Otherwise, for example, an elapsed realtime of 1000 ms with an offset of 5000 ms gives
    // 6_000_000 us.
    if (elapsedRealtimeOffsetMs != 0) {
      nowUnixTimeUs = (SystemClock.elapsedRealtime() + elapsedRealtimeOffsetMs) * 1000;
    } else {
      nowUnixTimeUs = System.currentTimeMillis() * 1000;
    }
    return nowUnixTimeUs;
  }

  protected Chunk newInitializationChunk(
      RepresentationHolder representationHolder,
      DataSource dataSource,
      Format trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      RangedUri initializationUri,
      RangedUri indexUri) {
    Representation representation = representationHolder.representation;
    // Recorded so that a reload error on this chunk refers to the session the request was sent in.
    this.chunkSessionId = manifest.getSessionId();

    // The URL and body come from the manifest's request for this track with the init flag set, and
    // the SABR headers are sent with them.
    DataSpec dataSpec = new DataSpec(
            Uri.parse(manifest.getRequestUrl(trackType)),
            DataSpec.HTTP_METHOD_POST,
            manifest.createVideoPlaybackAbrRequest(trackType, true).toByteArray(),
            0,
            0,
            C.LENGTH_UNSET,
            representation.getCacheKey(),
            /* flags= */ 0,
            sabrHeaders);
    Log.e(TAG, "Load init chunk: track=" + trackType + ", rn=" + manifest.getSabrRequestNumber());
    @Nullable SabrStream sabrStream = this.sabrStream;
    if (sabrStream != null) {
      // Marks the stream as serving an init request and snapshots the policy count that
      // maybeWaitForInit compares against.
      sabrStream.setInitRequest(true);
      initRequestPolicyCount = sabrStream.getNextRequestPolicyCount();
    }
    // Honor the wait set by maybeWaitForInit.
    DataSource sabrDataSource = dataSource;
    if (nextInitLoadTimeMs != TIME_UNSET) {
      // The init deadline is used once and then cleared.
      sabrDataSource = new DelayedOpenDataSource(dataSource, nextInitLoadTimeMs);
      nextInitLoadTimeMs = TIME_UNSET;
    }
    return new InitializationChunk(
            sabrDataSource,
            dataSpec,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            representationHolder.extractorWrapper);
  }

  protected Chunk newMediaChunk(
      RepresentationHolder representationHolder,
      DataSource dataSource,
      int trackType,
      Format trackFormat,
      int trackSelectionReason,
      Object trackSelectionData, long segmentNum, long start) {
    Representation representation = representationHolder.representation;
    // A representation without an extractor is fetched with a plain GET of its base URL, with the
    // visitor cookie when the manifest has one. The whole response is one sample spanning 0 to the
    // period duration.
    if (representationHolder.extractorWrapper == null) {
      DataSpec dataSpec = new DataSpec(
              Uri.parse(representation.baseUrl),
              DataSpec.HTTP_METHOD_GET,
              null,
              0,
              0,
              C.LENGTH_UNSET,
              representation.getCacheKey(),
              /* flags= */ 0,
              manifest.visitorCookie != null ? Collections.singletonMap("Cookie", manifest.visitorCookie) : Collections.emptyMap()
      );

      return new SingleSampleMediaChunk(
              dataSource,
              dataSpec,
              trackFormat,
              trackSelectionReason,
              trackSelectionData, 0,
              representationHolder.periodDurationUs,
              /* chunkIndex= */ 0,
              trackType,
              trackFormat);
    } else {
      // A holder only has an extractor if the constructor fetched the stream for it, so the stream
      // is non-null here.
      SabrStream sabrStream = Assertions.checkNotNull(this.sabrStream);
      sabrStream.setInitRequest(false);
      // Any error left from the previous response is discarded before the new request is sent.
      sabrStream.pollResponseError();
      FormatId selectedFormatId = formatSelector.getSelectedFormatId();
      int selectedItag =
          selectedFormatId != null ? selectedFormatId.getItag() : -1;
      boolean seekTimeSet = start != C.TIME_UNSET;
      // A seek resets the stream's state for the selected itag and the chunk counter.
      if (seekTimeSet) {
        sabrStream.reset(selectedItag);
        nextChunkIdx = -1;
      }
      nextChunkIdx++;
      long currentSegmentStartTimeMs = sabrStream.getSegmentStartTimeMs(selectedItag);
      long currentSegmentDurationMs = sabrStream.getSegmentDurationMs(selectedItag);
      if (currentSegmentDurationMs <= 0) {
        currentSegmentDurationMs = DEFAULT_SEGMENT_DURATION_MS;
      }
      long presentationTimeOffsetUs = representation.presentationTimeOffsetUs;
      // Stream times are in milliseconds of presentation time. For example, a start of 12000 ms
      // with an offset of 2_000_000 us gives a chunk start of 10_000_000 us.
      boolean hasCurrentSegmentStartTimeMs =
          currentSegmentStartTimeMs >= 0 && currentSegmentDurationMs > 0;
      long currentSegmentStartTimeUs =
          hasCurrentSegmentStartTimeMs
              ? currentSegmentStartTimeMs * 1000L - presentationTimeOffsetUs
              : C.TIME_UNSET;
      // With a non-zero offset and no start reported yet, the chunk starts at the seek position,
      // else at the pending seek, else at 0.
      if (presentationTimeOffsetUs != 0 && !sabrStream.hasSegmentStartTime(selectedItag)) {
        currentSegmentStartTimeUs = seekTimeSet
            ? start
            : (pendingSeekTimeUs != C.TIME_UNSET ? pendingSeekTimeUs : 0);
      }
      // The end time stays TIME_UNSET whenever the stream gave no start, even if a start was
      // substituted above.
      long currentSegmentEndTimeUs =
          hasCurrentSegmentStartTimeMs
              ? currentSegmentStartTimeUs + currentSegmentDurationMs * 1000L
              : C.TIME_UNSET;
      int currentChunkSessionId = manifest.getSessionId();
      // A new session makes responses prefetched under the old one unusable.
      if (currentChunkSessionId != chunkSessionId && livePrefetcher != null) {
        livePrefetcher.clear();
      }
      chunkSessionId = currentChunkSessionId;
      // Serve this segment from the live prefetcher when possible. Returns the same
      // {@code dataSource} when live prefetch is disabled or the current request is a seek.
      DataSource mediaChunkDataSource = maybePrefetch(trackType, selectedItag, seekTimeSet);
      // Delay the request until the live backoff has passed, unless the prefetcher serves it.
      if (nextLiveLoadTimeMs != TIME_UNSET) {
        // Only a request that goes to the network waits. A source served by the prefetcher is used
        // as is.
        if (mediaChunkDataSource == dataSource) {
          mediaChunkDataSource = new DelayedOpenDataSource(mediaChunkDataSource, nextLiveLoadTimeMs);
        }
        nextLiveLoadTimeMs = TIME_UNSET;
      }
      DataSpec dataSpec = new DataSpec(
              Uri.parse(manifest.getRequestUrl(trackType)),
              DataSpec.HTTP_METHOD_POST,
              manifest.createVideoPlaybackAbrRequest(trackType, /* initialization = */ false,
                  seekTimeSet ? start + presentationTimeOffsetUs : C.TIME_UNSET).toByteArray(),
              0,
              0,
              C.LENGTH_UNSET,
              representation.getCacheKey(),
              /* flags= */ 0,
              sabrHeaders);
      // Records what this live request knew, so maybeWaitForLiveSegment can tell whether the
      // response brought a newer segment.
      if (manifest.isLive()) {
        liveRequestItag = selectedItag;
        liveRequestSequenceNumber =
            seekTimeSet || !sabrStream.hasSegmentStartTime(selectedItag)
                ? -1
                : getLastSequenceNumber(selectedItag);
      }
      Log.e(TAG, "Load media chunk: track=" + trackType + ", rn=" + manifest.getSabrRequestNumber() + ", startTimeMs=" + currentSegmentStartTimeMs + ", backoffTimeMs=" + sabrStream.getBackoffTimeMs());

      return new ContainerMediaChunk(
              mediaChunkDataSource,
              dataSpec,
              trackFormat,
              trackSelectionReason,
              trackSelectionData,
              currentSegmentStartTimeUs, // startTimeUs
              currentSegmentEndTimeUs, // endTimeUs
              start, // clippedStartTimeUs
              TIME_UNSET, // clippedEndTimeUs
              segmentNum, // chunkIndex
              -1, // chunkCount
              -1 * presentationTimeOffsetUs, // sampleOffsetUs
              representationHolder.extractorWrapper) {
        @Override
        protected ChunkExtractorWrapper.TrackOutputProvider getTrackOutputProvider(
            BaseMediaChunkOutput output) {
          // Each chunk's output is wrapped so that samples already delivered by an earlier chunk
          // are dropped.
          return sampleDeduplicator != null ? sampleDeduplicator.wrap(this, output) : output;
        }
      };
    }
  }

  /**
   * Returns null for any track type other than audio. The video and caption variants below follow
   * the same pattern.
   */
  private static AudioSelector createAudioSelection(int trackType, ExoTrackSelection selection) {
    if (trackType != C.TRACK_TYPE_AUDIO) {
      return null;
    }
    Format selectedFormat = selection.getSelectedFormat();
    return new AudioSelector("selected_audio", false, selectedFormat);
  }

  private static VideoSelector createVideoSelection(int trackType, ExoTrackSelection selection) {
    if (trackType != C.TRACK_TYPE_VIDEO) {
      return null;
    }
    Format selectedFormat = selection.getSelectedFormat();
    return new VideoSelector("selected_video", false, selectedFormat);
  }

  private static CaptionSelector createCaptionSelection(int trackType, ExoTrackSelection selection) {
    if (trackType != C.TRACK_TYPE_TEXT) {
      return null;
    }
    Format selectedFormat = selection.getSelectedFormat();
    return new CaptionSelector("selected_caption", false, selectedFormat);
  }

  /**
   * Throws for any track type other than audio, video or text, so constructing a source for such a
   * type fails.
   */
  private static FormatSelector createFormatSelector(int trackType, ExoTrackSelection selection) {
    Format selectedFormat = selection.getSelectedFormat();
    switch (trackType) {
      case C.TRACK_TYPE_AUDIO:
        return new FormatSelector("selected_audio", false, selectedFormat);
      case C.TRACK_TYPE_VIDEO:
        return new FormatSelector("selected_video", false, selectedFormat);
      case C.TRACK_TYPE_TEXT:
        return new FormatSelector("selected_caption", false, selectedFormat);
      default:
        throw new IllegalStateException("Unknown track type");
    }
  }

  /**
   * Placeholder chunk used while {@link SabrManifest#isSessionRefreshPending()} is true. Its
   * {@link #load()} polls the manifest's pending flag until the refresh completes or the chunk
   * is canceled; the next {@link #getNextChunk} call then issues a real SABR request.
   */
  static final class SessionWaitChunk extends Chunk {

    /**
     * Interval between checks of the manifest's pending refresh flag.
     */
    private static final long POLL_MS = 50L;

    private final SabrManifest manifest;
    /**
     * Volatile because cancelLoad and load run on different threads.
     */
    private volatile boolean canceled;

    SessionWaitChunk(
        DataSource dataSource,
        Format trackFormat,
        int trackSelectionReason,
        Object trackSelectionData,
        SabrManifest manifest) {
      // The placeholder data spec with an empty URI is never opened. load only sleeps.
      super(
          dataSource,
          new DataSpec(Uri.EMPTY),
          C.DATA_TYPE_UNKNOWN,
          trackFormat,
          trackSelectionReason,
          trackSelectionData,
          C.TIME_UNSET,
          C.TIME_UNSET);
      this.manifest = manifest;
    }

    @Override
    public void cancelLoad() {
      canceled = true;
    }

    @Override
    public void load() throws InterruptedIOException {
      // Ends when the refresh completes or the loader cancels. An interrupt during the sleep ends
      // the load with InterruptedIOException.
      try {
        while (!canceled && manifest.isSessionRefreshPending()) {
          Thread.sleep(POLL_MS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Canceled while waiting for the SABR session");
      }
    }
  }

  /**
   * Opens its upstream source no earlier than {@link #openNotBeforeMs} (elapsed realtime). An
   * interrupt while waiting cancels the open.
   */
  static final class DelayedOpenDataSource implements DataSource {

    private final DataSource upstream;
    private final long openNotBeforeMs;

    DelayedOpenDataSource(DataSource upstream, long openNotBeforeMs) {
      this.upstream = upstream;
      this.openNotBeforeMs = openNotBeforeMs;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
      upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      // For example, with a deadline of 5000 ms and an elapsed realtime of 4200 ms, the open
      // sleeps 800 ms. A past deadline opens at once.
      long waitMs = openNotBeforeMs - SystemClock.elapsedRealtime();
      if (waitMs > 0) {
        try {
          Thread.sleep(waitMs);
        } catch (InterruptedException e) {
          // The interrupt flag is restored so the loader thread still sees the cancellation.
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Canceled while waiting to send the request");
        }
      }
      return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
      return upstream.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
      return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
      return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
      upstream.close();
    }

  }

}
