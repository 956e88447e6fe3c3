/*
 * Serves live DASH segment requests from memory when they were downloaded ahead of time, and
 * otherwise passes them to the upstream source. PrefetchingDataSource.open turns a request into a
 * SegmentId and claims a matching Segment through take, which also evicts out-of-range,
 * other-stream and stale entries. It then waits on the Segment's latch and serves its bytes, or
 * falls back to upstream. Either way it calls prefetchAfter, which registers the following
 * segments in mSegments under the object lock and hands them to the executor, where fetch
 * downloads them and onFetched publishes the result. mSegments, mKeptBytes and mHeadSeqNum are
 * shared by all data sources of one instance and guarded by its monitor.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.youtubeapi.formatbuilders.utils.MediaFormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prefetch the next N segments of a live DASH stream in parallel while the current one plays.
 */
public final class LiveSegmentPrefetcher implements DataSource.Factory {
    /** Number of segments to prefetch in front of the current one. */
    static final int PREFETCH_COUNT = 3;

    /**
     * Cap on entries in mSegments, in flight or finished; prefetchAfter stops adding at this size.
     */
    private static final int MAX_SEGMENTS = 12;
    /**
     * Only data of finished, untaken segments is counted, and the cap is checked before a fetch
     * starts, so downloads already in flight can push the total past it.
     */
    private static final long MAX_KEPT_BYTES = 16L * 1024 * 1024; // cap on bytes kept in memory
    /**
     * Passed to await; on timeout open reads the segment from upstream instead.
     */
    private static final long WAIT_MS = 20_000L; // never block a read longer than this on a download
    /**
     * Age is measured from Segment.createdMs, so a segment that finished long ago but was never
     * taken is dropped too.
     */
    private static final long STALE_MS = 20_000L; // a fetch older than this is abandoned
    /**
     * A download above this size fails in fetch, and the reader then falls back to upstream.
     */
    private static final int MAX_SEGMENT_BYTES = 8 * 1024 * 1024;
    private static final int READ_BUFFER_BYTES = 32 * 1024;
    /**
     * Response header read by onHeaders; its value raises mHeadSeqNum, which bounds how far
     * prefetchAfter reaches.
     */
    private static final String HEAD_SEQ_NUM = "X-Head-Seqnum";
    /**
     * Group 1 keeps the separator, "?" or "&", so withNum can put it back; group 2 is the seq num.
     */
    private static final Pattern SEGMENT_NUM = Pattern.compile("([?&])sq=(\\d+)");
    private static final Executor sExecutor = createExecutor();
    /**
     * Static and not final, so assigning it changes segment ages for every instance.
     */
    static Clock sClock = SystemClock::elapsedRealtime;

    private final DataSource.Factory mUpstreamFactory;
    private final Executor mExecutor;
    /**
     * Upper bound on seq nums for an ended stream, -1 when unknown; prefetchAfter uses it only
     * while no head header has been seen.
     */
    private final long mLastSeqNum;

    private final Map<String, Segment> mSegments = new HashMap<>(); // key() -> a segment prefetched or being fetched
    private long mKeptBytes;
    /**
     * Highest head seq num seen in any response; -1 until one arrives.
     */
    private long mHeadSeqNum = -1;

    LiveSegmentPrefetcher(DataSource.Factory upstreamFactory, Executor executor, long lastSeqNum) {
        mUpstreamFactory = upstreamFactory;
        mExecutor = executor;
        mLastSeqNum = lastSeqNum;
    }

    public LiveSegmentPrefetcher(DataSource.Factory upstreamFactory) {
        this(upstreamFactory, sExecutor);
    }

    LiveSegmentPrefetcher(DataSource.Factory upstreamFactory, Executor executor) {
        this(upstreamFactory, executor, -1);
    }

    /**
     * A prefetcher for an ended live stream ({@code null} when not needed), with the last
     * seq num derived from the stream's duration and segment length.
     */
    public static LiveSegmentPrefetcher ofEndedStream(MediaItemFormatInfo info, DataSource.Factory upstreamFactory) {
        int durationUs = getEndedStreamSegmentDurationUs(info);
        return !isNeeded(durationUs) ? null
                : new LiveSegmentPrefetcher(upstreamFactory, sExecutor, getLastSeqNum(info, durationUs));
    }

    /** Segment duration of an ended live stream, or 0 if this isn't one. */
    static int getEndedStreamSegmentDurationUs(MediaItemFormatInfo info) {
        List<MediaFormat> formats = info.getAdaptiveFormats();
        if (info.isLive() || formats == null) {
            return 0;
        }
        for (MediaFormat format : formats) {
            if (format == null || format.getUrl() == null || !MediaFormatUtils.isLiveMedia(format)) {
                continue;
            }
            int durationUs = info.getSegmentDurationUs();
            // Falls back to the format's target duration in seconds, e.g. 2 gives 2_000_000 us; a
            // negative target becomes 0, which isNeeded rejects.
            return durationUs > 0 ? durationUs : Math.max(format.getTargetDurationSec(), 0) * 1000 * 1000;
        }
        return 0;
    }

    /** The stream's last seq num, from its duration and segment length ({@code -1} when unknown). */
    static long getLastSeqNum(MediaItemFormatInfo info, int segmentDurationUs) {
        long durationMs = info.getMediaDurationMs();
        if (durationMs <= 0 || segmentDurationUs <= 0) {
            return -1;
        }
        long durationUs = durationMs * 1000;
        // Example: 10_500 ms with 2_000_000 us segments gives (10_500_000 + 1_999_999) / 2_000_000
        // = 6 segments, so the last seq num is the start number plus 5.
        long segmentCount = (durationUs + segmentDurationUs - 1) / segmentDurationUs; // ceiling
        return info.getStartSegmentNum() + segmentCount - 1;
    }

    @Override
    public DataSource createDataSource() {
        // Every data source wraps its own upstream source but shares this instance's segment map
        // and byte count.
        return new PrefetchingDataSource(mUpstreamFactory.createDataSource());
    }

    /** Segments prefetched + fetched ahead, for tests. */
    synchronized int getPendingCount() {
        return mSegments.size();
    }

    /** Bytes of segments kept ready to play, for tests. */
    synchronized long getKeptBytes() {
        return mKeptBytes;
    }

    /** Returns the prefetched segment for @id (still in flight if need be), and drops the ones no longer useful. */
    @Nullable
    private synchronized Segment take(SegmentId id) {
        // Removing the entry means a prefetched segment is handed to one reader at most.
        Segment segment = mSegments.remove(id.key());

        if (segment != null) {
            segment.isTaken = true;
            // Once taken, the bytes belong to the reader and no longer count against
            // MAX_KEPT_BYTES.
            unkeep(segment);
        }

        // Drop segments out of the prefetch range, those of another stream of the same kind, and stale ones.
        long now = sClock.now();
        Iterator<Segment> iterator = mSegments.values().iterator();

        while (iterator.hasNext()) {
            Segment dropped = iterator.next();

            // Example: opening seq 100 keeps 101 to 103 of the same base and drops 99 or 104.
            boolean oldNum = id.base.equals(dropped.id.base) && (dropped.id.num < id.num || dropped.id.num > id.num + PREFETCH_COUNT);
            // A different base of the same media kind, say another video URL, will not be read
            // next; a null kind never matches, so such entries stay until stale.
            boolean wrongKind = !id.base.equals(dropped.id.base) && id.kind != null && id.kind.equals(dropped.id.kind);
            boolean stale = now - dropped.createdMs > STALE_MS;

            if (oldNum || wrongKind || stale) {
                unkeep(dropped);
                iterator.remove();
            }
        }

        return segment;
    }

    /** Prefetch the next {@value #PREFETCH_COUNT} segments after @afterId. Listeners are shared
     * with the stream. */
    private void prefetchAfter(SegmentId afterId, List<TransferListener> listeners) {
        List<Segment> toStart = new ArrayList<>();

        synchronized (this) {
            // With neither a head header nor an ended-stream bound both are -1, so the loop below
            // starts nothing; a live stream prefetches only after some response carried
            // X-Head-Seqnum.
            long headNum = mHeadSeqNum >= 0 ? mHeadSeqNum : mLastSeqNum;

            for (long num = afterId.num + 1; num <= afterId.num + PREFETCH_COUNT && num <= headNum; num++) {
                SegmentId id = afterId.withNum(num);

                if (mSegments.containsKey(id.key())) {
                    continue;
                }

                // Breaks rather than skips, so no later number is fetched once a limit is hit.
                if (mSegments.size() >= MAX_SEGMENTS || mKeptBytes >= MAX_KEPT_BYTES) {
                    break;
                }

                Segment segment = new Segment(id, sClock.now());
                // Registered before the download starts, so an open arriving meanwhile finds it in
                // flight and waits on its latch instead of fetching it again.
                mSegments.put(id.key(), segment);
                toStart.add(segment);
            }
        }

        // Submitted outside the lock so the monitor is not held while tasks are queued.
        for (Segment segment : toStart) {
            mExecutor.execute(() -> fetch(segment, listeners));
        }
    }

    private void fetch(Segment segment, List<TransferListener> listeners) {
        DataSource upstream = mUpstreamFactory.createDataSource();

        for (TransferListener listener : listeners) {
            // The stream's listeners also receive the events of these background transfers.
            upstream.addTransferListener(listener);
        }

        try {
            upstream.open(new DataSpec(segment.id.uri, segment.id.flags));

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[READ_BUFFER_BYTES];
            int read;
            while ((read = upstream.read(chunk, 0, chunk.length)) != -1) {
                buffer.write(chunk, 0, read);
                // Checked after each chunk, so up to one extra chunk is read before the download
                // is rejected.
                if (buffer.size() > MAX_SEGMENT_BYTES) {
                    throw new IOException("Segment too big to keep: " + buffer.size());
                }
            }
            segment.data = buffer.toByteArray();
            segment.headers = upstream.getResponseHeaders();
            Uri upstreamUri = upstream.getUri();
            // Keeps the URI the upstream reports after opening, falling back to the requested one.
            segment.uri = upstreamUri != null ? upstreamUri : segment.id.uri;
        } catch (IOException | RuntimeException e) {
            segment.data = null; // the read that takes this segment falls back to upstream
        } finally {
            closeQuietly(upstream);
        }

        // Runs on success and on failure, so the latch is always released and a waiting open never
        // blocks for the full WAIT_MS on a failed download.
        onFetched(segment);
    }

    private synchronized void onFetched(Segment segment) {
        onHeaders(segment.headers);

        if (segment.data != null) {
            // Only a segment still in the map is counted as kept. A taken segment has left the map
            // but keeps its data for the reader; one evicted by take before finishing loses it.
            if (mSegments.get(segment.id.key()) == segment) {
                segment.isKept = true;
                mKeptBytes += segment.data.length;
            } else if (!segment.isTaken) {
                segment.data = null; // raced an eviction and nobody took it
            }
        }

        // Counted down after data, headers and uri are written, so a thread returning from await
        // sees them.
        segment.done.countDown();
    }

    private synchronized void onHeaders(@Nullable Map<String, List<String>> headers) {
        String headSeqNum = getHeader(headers, HEAD_SEQ_NUM);

        if (headSeqNum != null) {
            try {
                // Math.max keeps a response from an older segment from lowering the head.
                mHeadSeqNum = Math.max(mHeadSeqNum, Long.parseLong(headSeqNum.trim()));
            } catch (NumberFormatException e) {
                // ignore corrupted header
            }
        }
    }

    private void unkeep(Segment segment) {
        // Subtracts only what onFetched added, so calling this twice, or on an unfinished segment,
        // leaves mKeptBytes unchanged.
        if (segment.isKept && segment.data != null) {
            mKeptBytes -= segment.data.length;
        }
        segment.isKept = false;
    }

    @Nullable
    private static String getHeader(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }

        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are matched without regard to case, and only the first value is used.
            if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }

        return null;
    }

    private static void closeQuietly(DataSource dataSource) {
        try {
            dataSource.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /** Shared pool of daemon threads for parallel downloads. */
    private static Executor createExecutor() {
        // Fixed-size pool with an unbounded queue, so execute never rejects; idle threads end
        // after 30 seconds, and daemon threads do not keep the process alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                7, 7, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread thread = new Thread(r, "LiveSegmentPrefetcher");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Whether live-segment prefetching is used for segments of this duration (only short ones, under 3s).
     */
    public static boolean isNeeded(int durationUs) {
        // Example: 2_000_000 passes; 3_000_000 and 0 do not.
        return durationUs > 0 && durationUs < 3 * 1000 * 1000;
    }

    /** A live DASH segment request, identified by its URL without the sq parameter and its seq num. */
    static final class SegmentId {
        final String base;
        final long num;
        final Uri uri;
        final int flags;
        final String kind; // the mime type's top-level part (video/audio), when known

        private SegmentId(String base, long num, Uri uri, int flags, String kind) {
            this.base = base;
            this.num = num;
            this.uri = uri;
            this.flags = flags;
            this.kind = kind;
        }

        /** Plain GET requests for a whole segment with a single sq parameter only; {@code null} otherwise. */
        @Nullable
        static SegmentId of(DataSpec spec) {
            // Only requests for the whole resource from its start qualify, since served bytes
            // always begin at offset 0; ranges, bodies and custom headers go upstream.
            if (spec.httpMethod != DataSpec.HTTP_METHOD_GET || spec.httpBody != null
                    || spec.position != 0 || spec.length != C.LENGTH_UNSET || !spec.httpRequestHeaders.isEmpty()) {
                return null;
            }
            String url = spec.uri.toString();
            Matcher matcher = SEGMENT_NUM.matcher(url);
            if (!matcher.find()) {
                return null; // no segment number
            }
            long num;
            try {
                num = Long.parseLong(matcher.group(2));
            } catch (NumberFormatException e) {
                return null;
            }
            // Cuts out the separator and parameter, e.g. "a?x=1&sq=5&y=2" gives base "a?x=1&y=2"
            // and num 5; taken before the second find moves the matcher.
            String base = url.substring(0, matcher.start()) + url.substring(matcher.end());
            if (matcher.find()) {
                return null; // ambiguous: more than one sq
            }
            String mime = spec.uri.getQueryParameter("mime");
            // "video/mp4" gives "video"; a mime with no slash or a leading slash gives null.
            String kind = mime != null && mime.indexOf('/') > 0 ? mime.substring(0, mime.indexOf('/')) : null;
            return new SegmentId(base, num, spec.uri, spec.flags, kind);
        }

        SegmentId withNum(long newNum) {
            // Rewrites only the first sq parameter and keeps its separator, so the new URI differs
            // from the old one only in the number.
            String url = SEGMENT_NUM.matcher(uri.toString()).replaceFirst("$1sq=" + newNum);
            return new SegmentId(base, newNum, Uri.parse(url), flags, kind);
        }

        String key() {
            // Two requests share a key only when they share both the seq num and the URL without
            // sq.
            return num + "|" + base;
        }
    }

    /** A clock to calculate segment age. */
    interface Clock {
        long now();
    }

    private static final class Segment {
        final SegmentId id;
        final long createdMs;
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because a pool thread writes these and the reading thread reads them.
         */
        volatile byte[] data;
        volatile Map<String, List<String>> headers;
        volatile Uri uri;
        /**
         * isKept and isTaken are changed only while holding the prefetcher's lock.
         */
        boolean isKept; // data counted in mKeptBytes
        boolean isTaken;

        Segment(SegmentId id, long createdMs) {
            this.id = id;
            this.createdMs = createdMs;
        }
    }

    private final class PrefetchingDataSource implements DataSource {
        private final DataSource mUpstream;
        private final List<TransferListener> mListeners = new ArrayList<>(); // the stream's, to share them
        /**
         * Set when reading from upstream; mServed is set when serving from memory, and close
         * clears both.
         */
        private DataSource mOpened;
        private Segment mServed;
        private int mReadPosition;

        PrefetchingDataSource(DataSource upstream) {
            mUpstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            mUpstream.addTransferListener(transferListener);
            mListeners.add(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            SegmentId id = SegmentId.of(dataSpec);

            if (id == null) {
                mOpened = mUpstream;
                return mOpened.open(dataSpec);
            }

            Segment segment = take(id);

            // await returns false on timeout, and data is null when the download failed; either
            // way the request goes upstream.
            if (segment != null && await(segment) && segment.data != null) {
                mServed = segment;
                mReadPosition = 0;
                // A copy, so listeners added later do not change the list used by fetch tasks
                // already queued.
                prefetchAfter(id, new ArrayList<>(mListeners));
                return segment.data.length;
            }

            // No usable prefetch (missing, failed or timed out): read from upstream,
            // and prefetch the following segments anyway.
            mOpened = mUpstream;
            long length = mOpened.open(dataSpec);
            // Upstream responses also carry the head header, which is how a live stream gets its
            // first head value and starts prefetching.
            onHeaders(mUpstream.getResponseHeaders());
            prefetchAfter(id, new ArrayList<>(mListeners));
            return length;
        }

        private boolean await(Segment segment) throws InterruptedIOException {
            try {
                return segment.done.await(WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            Segment segment = mServed;

            if (segment == null) {
                if (mOpened != null) {
                    return mOpened.read(buffer, offset, length);
                }
                throw new IOException("Not opened");
            }

            byte[] data = segment.data;

            // A zero-length read returns 0 before the end-of-input check, even at the end of the
            // data.
            if (length == 0) {
                return 0;
            }

            if (mReadPosition >= data.length) {
                return C.RESULT_END_OF_INPUT;
            }

            // Example: 100 bytes left and 32_768 requested copies 100; the next call returns end
            // of input.
            int bytesRead = Math.min(length, data.length - mReadPosition);
            System.arraycopy(data, mReadPosition, buffer, offset, bytesRead);
            mReadPosition += bytesRead;
            return bytesRead;
        }

        @Nullable
        @Override
        public Uri getUri() {
            if (mServed != null) {
                return mServed.uri;
            }
            return mOpened != null ? mOpened.getUri() : null;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            if (mServed != null) {
                // A failed or header-less fetch leaves headers null, so an empty map is returned
                // instead.
                return mServed.headers != null ? mServed.headers : Collections.emptyMap();
            }
            return mOpened != null ? mOpened.getResponseHeaders() : Collections.emptyMap();
        }

        @Override
        public void close() throws IOException {
            // The served segment was removed from the map when taken, so dropping this reference
            // releases its bytes here.
            mServed = null;
            DataSource source = mOpened;
            mOpened = null;
            if (source != null) {
                source.close();
            }
        }
    }
}
