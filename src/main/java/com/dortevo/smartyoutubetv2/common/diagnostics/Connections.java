/*
 * Records the timing of OkHttp calls and ExoPlayer data source openings while a video starts, in
 * three bounded static queues: connections, responses and openings. The factory in LISTENER gives
 * each call its own Listener, which creates a Connection at the call's first DNS or connect event,
 * records the lookup and each per-address attempt, and times each request from sending its headers
 * to the start of its body. OpeningTimer times every http or https open of a wrapped data source.
 * All state is static and guarded by the class lock, and callbacks reach it only through the
 * synchronized helpers. onPrepare marks the start of a media source, so getLookup and
 * getStuckConnection ignore older connections, while take turns everything in a time window into
 * VideoStart stages.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Timings of the HTTP connections, responses and openings made while a video starts: DNS lookups,
 * connect attempts per address, and the requests going through them.
 */
public final class Connections {
    // Tag of the prewarm request.
    public enum Prewarm {INSTANCE}

    /**
     * A lookup that has started but not ended this long after its connection started makes
     * getLookup report FAILING, even before the connection ends.
     */
    static final long LOOKUP_STUCK_MS = 5_000;

    /**
     * Queue caps: adding past a cap drops the oldest entry, so only the latest 8 connections and
     * the latest 16 responses and 16 openings are kept.
     */
    static final int MAX_CONNECTIONS = 8;
    static final int MAX_RESPONSES = 16;

    // Shorter requests are not reported, unless they failed.
    static final long MIN_RESPONSE_MS = 200;

    /**
     * Labels of what a request loads; describeLoad puts a track in front of the chunk labels, as
     * in "audio init chunk".
     */
    static final String LOAD_PREWARM = "prewarm";
    static final String LOAD_CHUNK = "chunk";
    static final String LOAD_INIT_CHUNK = "init chunk";
    static final String LOAD_MANIFEST = "manifest";

    // Name prefix of the threads ExoPlayer's Loader runs its loads on.
    private static final String LOADER_THREAD = "ExoPlayer:Loader:";

    // Failure of a request or attempt that was stopped rather than failed.
    static final String FAILURE_CANCELLED = "cancelled";

    /**
     * The label is chosen when the call's listener is created: a request tagged with Prewarm gets
     * "prewarm", and any other gets describeLoad of the current thread, which is null unless
     * that thread is an ExoPlayer loader thread loading chunks or a manifest.
     */
    public static final EventListener.Factory LISTENER =
            call -> new Listener(call.request().tag(Prewarm.class) == null ?
                    describeLoad(Thread.currentThread()) : LOAD_PREWARM);

    /**
     * Oldest first, since entries are added with addLast and dropped with removeFirst; the scans
     * in getLookup and getStuckConnection and the stages from take all follow this order.
     */
    private static final ArrayDeque<Connection> sConnections = new ArrayDeque<>();
    private static final ArrayDeque<TimedRequest> sResponses = new ArrayDeque<>();
    private static final ArrayDeque<TimedRequest> sOpenings = new ArrayDeque<>();

    // Replaceable by tests.
    static VideoStarts.Clock sClock = SystemClock::elapsedRealtime;

    // Start of the current media source: connections started before it are ignored by the checks.
    private static long sPreparedMs = -1;

    private Connections() {}

    /**
     * Until the first call, sPreparedMs is -1, so every recorded connection counts in the checks.
     */
    public static synchronized void onPrepare() {
        sPreparedMs = sClock.now();
    }

    /**
     * State of the lookups of the connections of the current media source.
     */
    public static synchronized Lookup getLookup() {
        // Any connection since prepare that has a successful attempt returns WORKING at once,
        // whatever failures come before or after it. Otherwise one failed lookup, one connection
        // whose every address failed, or one stuck lookup gives FAILING, and no connection gives
        // UNKNOWN. Example: if the first connection's DNS failed and the second connected, the
        // result is WORKING.
        long now = sClock.now();
        boolean failed = false;

        for (Connection connection : sConnections) {
            if (connection.startMs < sPreparedMs) {
                continue;
            }

            if (isConnected(connection)) {
                return Lookup.WORKING;
            }

            failed |= isLookupFailed(connection) || isEveryAddressFailed(connection) || isLookupStuck(connection, now);
        }

        return failed ? Lookup.FAILING : Lookup.UNKNOWN;
    }

    /**
     * The oldest unfinished, not yet connected connection of the current media source that has been
     * going for at least thresholdMs, described by its stage and duration.
     */
    public static synchronized String getStuckConnection(long thresholdMs) {
        // Ended and cancelled connections are skipped, and so are connections that started before
        // prepare. Among the rest, one that is not yet connected and has run at least thresholdMs
        // is kept if it started earliest.
        long now = sClock.now();
        Connection stuck = null;

        for (Connection connection : sConnections) {
            if (connection.startMs < sPreparedMs || connection.endMs >= 0 || connection.isCancelled) {
                continue;
            }

            if (!isConnected(connection) && now - connection.startMs >= thresholdMs &&
                    (stuck == null || connection.startMs < stuck.startMs)) {
                stuck = connection;
            }
        }

        if (stuck == null) {
            return null;
        }

        // The stage is "DNS" only while a lookup has begun and not ended; otherwise it is
        // "connect", including before any DNS event. Example: a start at 1000 with the lookup
        // unfinished at 4500 gives "DNS 3500 ms".
        boolean dns = stuck.isDnsStarted && stuck.dnsEndMs < 0;

        return (dns ? "DNS " : "connect ") + (now - stuck.startMs) + " ms";
    }

    /**
     * A finished attempt with no failure means connected; attempts closed as cancelled carry a
     * failure text, so they never count here.
     */
    private static boolean isConnected(Connection connection) {
        for (Attempt attempt : connection.attempts) {
            if (attempt.endMs >= 0 && attempt.failure == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * The connection ended while its lookup had started but never finished.
     */
    private static boolean isLookupFailed(Connection connection) {
        // Cancelled connections don't count.
        return connection.endMs >= 0 && !connection.isCancelled && connection.isDnsStarted && connection.dnsEndMs < 0;
    }

    /**
     * Measured from the connection's start rather than from the DNS start, and only while the
     * connection has not ended.
     */
    private static boolean isLookupStuck(Connection connection, long now) {
        return connection.endMs < 0 && connection.isDnsStarted && connection.dnsEndMs < 0 &&
                now - connection.startMs >= LOOKUP_STUCK_MS;
    }

    /**
     * An empty attempt list gives false, which leaves a connection that ended before any attempt
     * to isLookupFailed. A single unfinished or cancelled attempt is enough to give false.
     */
    private static boolean isEveryAddressFailed(Connection connection) {
        if (connection.endMs < 0 || connection.isCancelled || connection.attempts.isEmpty()) {
            return false;
        }

        for (Attempt attempt : connection.attempts) {
            if (attempt.endMs < 0 || attempt.failure == null || FAILURE_CANCELLED.equals(attempt.failure)) {
                return false;
            }
        }

        return true;
    }

    /**
     * An endMs of -1 marks a connection still going; the Listener always passes -1 and ends it
     * later through end.
     */
    static synchronized Connection add(long startMs, long endMs, String load) {
        Connection connection = new Connection(startMs, load);
        connection.endMs = endMs;

        sConnections.addLast(connection);

        if (sConnections.size() > MAX_CONNECTIONS) {
            sConnections.removeFirst();
        }

        return connection;
    }

    /**
     * Responses follow the same rule: -1 until ended, capped at MAX_RESPONSES.
     */
    static synchronized TimedRequest addResponse(long startMs, long endMs, String load) {
        TimedRequest response = new TimedRequest(startMs, endMs, load);

        sResponses.addLast(response);

        if (sResponses.size() > MAX_RESPONSES) {
            sResponses.removeFirst();
        }

        return response;
    }

    /**
     * Wraps the data source so that its network openings are timed.
     */
    public static DataSource timeOpenings(DataSource dataSource) {
        return new OpeningTimer(dataSource);
    }

    /**
     * Openings share the MAX_RESPONSES cap with responses but are kept in their own queue.
     */
    static synchronized TimedRequest addOpening(long startMs, long endMs, String load) {
        TimedRequest opening = new TimedRequest(startMs, endMs, load);

        sOpenings.addLast(opening);

        if (sOpenings.size() > MAX_RESPONSES) {
            sOpenings.removeFirst();
        }

        return opening;
    }

    /**
     * A null exception means success, which leaves failure null; otherwise describeFailure turns
     * the exception into a short text.
     */
    private static synchronized void end(TimedRequest timedRequest, IOException e) {
        timedRequest.endMs = sClock.now();
        timedRequest.failure = e != null ? describeFailure(e) : null;
    }

    private static synchronized void end(Connection connection) {
        connection.endMs = sClock.now();
    }

    private static synchronized void setCancelled(Connection connection) {
        connection.isCancelled = true;
    }

    private static synchronized void setHost(Connection connection, String host) {
        connection.host = host;
    }

    private static synchronized void setProtocol(Connection connection, Protocol protocol) {
        connection.protocol = protocol;
    }

    private static synchronized void startDns(Connection connection) {
        connection.isDnsStarted = true;
    }

    private static synchronized void endDns(Connection connection) {
        connection.dnsEndMs = sClock.now();
    }

    /**
     * Each call appends, so a retry of the same address gives a second Attempt.
     */
    private static synchronized void startAttempt(Connection connection, InetSocketAddress address) {
        connection.attempts.add(new Attempt(address, familyOf(address), sClock.now()));
    }

    /**
     * The search runs from the newest attempt, so the latest unfinished attempt to that address is
     * the one closed. A success also closes the other open attempts, even when no attempt matched
     * the address.
     */
    private static synchronized void endAttempt(Connection connection, InetSocketAddress address, String failure) {
        long now = sClock.now();

        for (int i = connection.attempts.size() - 1; i >= 0; i--) {
            Attempt attempt = connection.attempts.get(i);

            if (attempt.endMs < 0 && attempt.address.equals(address)) {
                attempt.endMs = now;
                attempt.failure = failure;
                break;
            }
        }

        if (failure != null) {
            return;
        }

        // Once connected, the other attempts still going count as cancelled.
        for (Attempt attempt : connection.attempts) {
            if (attempt.endMs < 0) {
                attempt.endMs = now;
                // This is the same text as FAILURE_CANCELLED, so isEveryAddressFailed does not
                // treat these attempts as failures.
                attempt.failure = "cancelled";
            }
        }
    }

    /**
     * An unresolved address has no InetAddress, and instanceof is false on null, so it gets
     * "address".
     */
    private static String familyOf(InetSocketAddress address) {
        InetAddress inetAddress = address.getAddress();

        if (inetAddress instanceof Inet6Address) {
            return "IPv6";
        }

        if (inetAddress instanceof Inet4Address) {
            return "IPv4";
        }

        return "address";
    }

    /**
     * The cause chain is walked from e outward, and the first matching type wins.
     * SocketTimeoutException extends InterruptedIOException, so it must be tested first or
     * timeouts would read as "cancelled". A ConnectException whose message contains ENETUNREACH
     * reads as "unreachable" and any other reads as "refused". The cancellation fallback checks
     * only e's own message, not its causes.
     */
    private static String describeFailure(IOException e) {
        String message = e.getMessage();

        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = e; cause != null && seen.add(cause); cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException) {
                return "timed out";
            }

            if (cause instanceof InterruptedIOException) {
                return "cancelled";
            }

            if (cause instanceof NoRouteToHostException) {
                return "unreachable";
            }

            if (cause instanceof ConnectException) {
                if (cause.getMessage() != null && cause.getMessage().contains("ENETUNREACH")) {
                    return "unreachable"; // No route to the network.
                }

                return "refused";
            }

            if (cause instanceof SSLException) {
                return "TLS failed";
            }
        }

        // A canceled call or a closed socket counts as cancelled.
        if ("canceled".equalsIgnoreCase(message) || e instanceof SocketException &&
                ("Socket closed".equals(message) || "Socket is closed".equals(message))) {
            return FAILURE_CANCELLED;
        }

        return "failed";
    }

    /**
     * Stages of the connections, responses and openings between startMs and endMs.
     */
    static synchronized List<VideoStart.Stage> take(long startMs, long endMs) {
        // A connection's stage is clipped to the window at both ends, and one still going runs to
        // endMs. Example: a connection from 900 to 1300 in a window from 1000 to 2000 gives a
        // stage from 1000 to 1300, while one that ended before 1000 has a length below 1 and is
        // skipped.
        List<VideoStart.Stage> stages = new ArrayList<>();

        for (Connection connection : sConnections) {
            long stageStartMs = Math.max(connection.startMs, startMs);
            boolean still = connection.endMs < 0;
            long stageEndMs = still ? endMs : Math.min(connection.endMs, endMs);

            if (stageEndMs - stageStartMs < 1) {
                continue;
            }

            // describe adds the host number only when it is above zero.
            stages.add(new VideoStart.Stage("connect", connection.describe(still, FormatAttempts.getHostNumber(connection.host)), 1, stageStartMs, stageEndMs));
        }

        addRequests(stages, sResponses, "response", startMs, endMs);
        addRequests(stages, sOpenings, "opening", startMs, endMs);

        return stages;
    }

    /**
     * Requests that started before the window are dropped rather than clipped. One that started
     * inside the window is kept if it lasted at least MIN_RESPONSE_MS up to the clipped end. A
     * real failure (not a cancellation) is also kept when it is shorter. Example: a success from
     * 1000 to 1150 is dropped, while a "refused" failure over the same span is kept as "chunk,
     * refused".
     */
    private static void addRequests(List<VideoStart.Stage> stages, ArrayDeque<TimedRequest> requests, String stage, long startMs, long endMs) {
        for (TimedRequest timedRequest : requests) {
            if (timedRequest.startMs < startMs) {
                continue;
            }

            boolean still = timedRequest.endMs < 0;
            long stageEndMs = still ? endMs : Math.min(timedRequest.endMs, endMs);
            boolean failed = !still && timedRequest.failure != null && !FAILURE_CANCELLED.equals(timedRequest.failure);

            // The length test on failures drops a request that started after the window's end,
            // because its clipped end then falls before its start.
            if (stageEndMs - timedRequest.startMs < MIN_RESPONSE_MS && !(failed && stageEndMs >= timedRequest.startMs)) {
                continue;
            }

            stages.add(new VideoStart.Stage(stage, describeRequest(timedRequest.load, still, failed ? timedRequest.failure : null), 1, timedRequest.startMs, stageEndMs));
        }
    }

    /**
     * Still going overrides any failure. With a null load, the result is the failure alone, or
     * null when there is no failure either.
     */
    private static String describeRequest(String load, boolean still, String failure) {
        failure = still ? "still going" : failure;

        if (failure == null) {
            return load;
        }

        return load != null ? load + ", " + failure : failure;
    }

    /**
     * What the ExoPlayer loader running on this thread loads, told by the thread's name
     * ("ExoPlayer:Loader:" and the loader's owner): chunks, manifests, or null for other threads.
     */
    static String describeLoad(Thread thread) {
        String name = thread.getName();
        if (!name.startsWith(LOADER_THREAD)) {
            return null;
        }
        return name.endsWith("ChunkSampleStream") ? LOAD_CHUNK :
                name.endsWith("MediaSource") || name.endsWith("PlaylistTracker") ? LOAD_MANIFEST : null;
    }

    /**
     * A null loadable fails both instanceof tests and gives null, which leaves the request
     * unlabelled.
     */
    static String describeLoad(Loader.Loadable loadable) {
        if (loadable instanceof Chunk) {
            Chunk chunk = (Chunk) loadable;
            String type = chunk.type == C.DATA_TYPE_MEDIA_INITIALIZATION ? LOAD_INIT_CHUNK : LOAD_CHUNK;
            String track = trackOf(chunk.trackFormat);

            return track != null ? track + " " + type : type;
        }

        if (loadable instanceof ParsingLoadable) {
            return LOAD_MANIFEST;
        }

        return null;
    }

    /**
     * The sample MIME type is tried first and the container MIME type only when it yields an
     * unknown track. Any other track type gives null, so the chunk label then has no track prefix.
     */
    private static String trackOf(Format format) {
        if (format == null) {
            return null;
        }

        int trackType = MimeTypes.getTrackType(format.sampleMimeType);

        if (trackType == C.TRACK_TYPE_UNKNOWN) {
            trackType = MimeTypes.getTrackType(format.containerMimeType);
        }

        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return "audio";
            case C.TRACK_TYPE_VIDEO:
                return "video";
            case C.TRACK_TYPE_TEXT:
                return "subtitle";
            default:
                return null;
        }
    }

    /**
     * Forgets everything measured; for tests.
     */
    public static synchronized void resetForTesting() {
        // Resetting to -1 makes the checks count every connection again.
        sPreparedMs = -1;
        sConnections.clear();
        sResponses.clear();
        sOpenings.clear();
    }

    public enum Lookup {UNKNOWN, WORKING, FAILING}

    /**
     * A connection's fields are changed only through the outer class's synchronized helpers. An
     * endMs or dnsEndMs of -1 means not yet set.
     */
    static final class Connection {
        final long startMs;
        final String load;
        boolean isDnsStarted;
        long endMs = -1;
        long dnsEndMs = -1;
        String host;
        Protocol protocol;
        boolean isCancelled;
        final List<Attempt> attempts = new ArrayList<>(2);

        Connection(long startMs, String load) {
            this.startMs = startMs;
            this.load = load;
        }

        /**
         * Example: load "video chunk", server 2, DNS ended 30 ms after the start, one IPv4 attempt
         * of 50 ms and protocol HTTP/2 give "video chunk, server 2, DNS 30 ms, IPv4 50 ms, h2".
         * The DNS time counts from the connection's start.
         */
        String describe(boolean still, int server) {
            List<String> details = new ArrayList<>(attempts.size() + 5);

            if (load != null) {
                details.add(load);
            }

            if (server > 0) {
                details.add("server " + server);
            }

            // With nothing beyond the load and the server, only the load is returned.
            int context = details.size();

            if (dnsEndMs >= 0) {
                details.add("DNS " + (dnsEndMs - startMs) + " ms");
            } else if (isDnsStarted) {
                // On an ended connection, an unfinished lookup reads as failed, and its time is
                // the connection's whole duration.
                details.add(still ? "DNS" : "DNS failed after " + (endMs - startMs) + " ms");
            }

            for (Attempt attempt : attempts) {
                details.add(attempt.describe());
            }

            if (protocol != null) {
                details.add(protocol.toString());
            }

            if (still) {
                details.add("still going");
            }

            if (details.size() <= context) {
                return load;
            }

            return TextUtils.join(", ", details);
        }
    }

    /**
     * endMs is -1 while the request is going; failure is null on success or holds a
     * describeFailure text.
     */
    static final class TimedRequest {
        final long startMs;
        final String load;
        long endMs;
        String failure;

        TimedRequest(long startMs, long endMs, String load) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.load = load;
        }
    }

    /**
     * Every call is passed straight to the wrapped source; only open is timed.
     */
    private static final class OpeningTimer implements DataSource {
        private final DataSource mDataSource;

        OpeningTimer(DataSource dataSource) {
            mDataSource = dataSource;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            mDataSource.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Openings of other schemes are not recorded. The entry is added before the wrapped
            // open runs, so an open that hangs shows as still going in take.
            TimedRequest opening = isNetwork(dataSpec) ? addOpening(
                    sClock.now(), -1, describeLoad(Thread.currentThread())) : null;

            IOException failure = null;

            // The finally block ends the opening on both paths, and the catch notes the exception
            // before rethrowing it unchanged.
            try {
                return mDataSource.open(dataSpec);
            } catch (IOException e) {
                failure = e;
                throw e;
            } finally {
                if (opening != null) {
                    end(opening, failure);
                }
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return mDataSource.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return mDataSource.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return mDataSource.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            mDataSource.close();
        }

        /**
         * A null scheme matches neither test, since equalsIgnoreCase returns false for null.
         */
        private static boolean isNetwork(DataSpec dataSpec) {
            String scheme = dataSpec.uri.getScheme();

            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }
    }

    /**
     * One Listener serves one call. mConnection lives from the first DNS or connect event until
     * the connect ends or the call ends. mResponse lives from the start of the request headers
     * until the response body starts or the request fails. The fields are volatile so that writes
     * on one thread are seen on another.
     */
    private static final class Listener extends EventListener {
        private final String mLoad;
        private volatile Connection mConnection;
        private volatile TimedRequest mResponse;

        Listener(String load) {
            mLoad = load;
        }

        /**
         * The guard lets a DNS start, and then one or more connect starts, share one Connection. A
         * call that gets a pooled connection fires neither event, so no Connection is recorded for
         * it.
         */
        private void onStart(Call call) {
            if (mConnection != null) {
                return;
            }

            mConnection = add(sClock.now(), -1, mLoad);

            setHost(mConnection, call.request().url().host());
        }

        /**
         * Clearing the field stops later events of the same call from touching the ended
         * connection; a later DNS or connect event starts a new one.
         */
        private void onEnd() {
            if (mConnection != null) {
                end(mConnection);
                mConnection = null;
            }
        }

        private void onResponseEnd() {
            onResponseEnd(null);
        }

        private void onResponseEnd(IOException e) {
            if (mResponse != null) {
                end(mResponse, e);
                mResponse = null;
            }
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            onStart(call);
            // onStart has just made sure mConnection is set.
            startDns(mConnection);
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            if (mConnection != null) {
                endDns(mConnection);
            }
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            onStart(call);
            startAttempt(mConnection, inetSocketAddress);
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
            if (mConnection != null) {
                endAttempt(mConnection, inetSocketAddress, describeFailure(ioe));
            }
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            // Ending the attempt as a success also closes the other open attempts as cancelled,
            // and onEnd then ends the connection.
            if (mConnection != null) {
                setProtocol(mConnection, protocol);
                endAttempt(mConnection, inetSocketAddress, null);
            }

            onEnd();
        }

        /**
         * Any earlier response of the same call is ended first, so a follow-up request starts its
         * own timing. The response time runs up to the first body event.
         */
        @Override
        public void requestHeadersStart(Call call) {
            onResponseEnd();

            mResponse = addResponse(sClock.now(), -1, mLoad);
        }

        @Override
        public void responseBodyStart(Call call) {
            onResponseEnd();
        }

        @Override
        public void requestFailed(Call call, IOException ioe) {
            onResponseEnd(ioe);
        }

        @Override
        public void responseFailed(Call call, IOException ioe) {
            onResponseEnd(ioe);
        }

        @Override
        public void callEnd(Call call) {
            // The call's connection and its response are both closed when the call ends.
            onEnd();
            onResponseEnd();
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            // A cancelled call is marked so that it doesn't count as a failure.
            if (mConnection != null && FAILURE_CANCELLED.equals(describeFailure(ioe))) {
                setCancelled(mConnection);
            }

            // Any failure other than a cancellation leaves the connection uncancelled, so it can
            // count in isLookupFailed and isEveryAddressFailed.
            onEnd();
            onResponseEnd(ioe);
        }
    }

    /**
     * Example: an IPv6 attempt refused after 120 ms reads "IPv6 refused after 120 ms", and an
     * unfinished one reads just "IPv6".
     */
    static final class Attempt {
        final InetSocketAddress address;
        final long startMs;
        final String family;
        long endMs = -1;
        String failure;

        Attempt(InetSocketAddress address, String family, long startMs) {
            this.address = address;
            this.family = family;
            this.startMs = startMs;
        }

        String describe() {
            if (endMs < 0) {
                return family;
            }

            long durationMs = endMs - startMs;

            return failure != null ? family + " " + failure + " after " + durationMs + " ms" : family + " " + durationMs + " ms";
        }
    }
}
