/*
 * Maps a throwable to one of a fixed set of short outage labels by walking its cause chain outward
 * and testing each link against socket, DNS and TLS exception types. The first link that
 * classifies wins, so an outer match hides any inner one. isConnectionError is only a null test on
 * that label, so the two methods always agree.
 */
package com.dortevo.googlecommon.common.helpers;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.net.ssl.SSLException;

/**
 * Classifies network exceptions as connection outages.
 *
 * <p>Only <b>connectivity</b> failures are matched (no reachable path, refused, timed out, broken,
 * name not resolved, TLS failure).
 *
 * <p>The transport failure may be wrapped, so {@link #describe(Throwable)} walks the cause
 * chain until something classifies. The walk stops at a self-referencing cause.
 */
public final class ConnectionErrors {
    public static final String TIMED_OUT = "timed out";
    public static final String UNREACHABLE = "unreachable";
    public static final String REFUSED = "refused";
    public static final String BROKEN = "connection broken";
    public static final String NO_ADDRESS = "name not resolved";
    public static final String TLS_FAILED = "TLS failed";

    private ConnectionErrors() {
    }

    /**
     * True when the throwable (or anything in its cause chain) is a network-connectivity failure.
     */
    public static boolean isConnectionError(Throwable t) {
        return describe(t) != null;
    }

    /**
     * A short, stable description of the network failure, or {@code null} if none is present.
     */
    public static String describe(Throwable t) {
        // A null argument returns null at once, because the loop body never runs. A cause seen
        // before ends the walk, so a chain that loops back stops.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = t; cause != null && seen.add(cause); cause = cause.getCause()) {
            String description = describeOne(cause);

            if (description != null) {
                return description;
            }
        }

        return null;
    }

    private static String describeOne(Throwable t) {
        // SocketTimeoutException is a subtype of InterruptedIOException, so it is checked first;
        // any other InterruptedIOException is not classified.
        if (t instanceof SocketTimeoutException)
            return TIMED_OUT;

        if (t instanceof InterruptedIOException)
            return null;

        if (t instanceof UnknownHostException)
            return NO_ADDRESS;

        if (t instanceof NoRouteToHostException)
            return UNREACHABLE;

        // A null message falls through to REFUSED; only a message containing ENETUNREACH, such as
        // "connect failed: ENETUNREACH", becomes UNREACHABLE instead.
        if (t instanceof ConnectException) {
            String msg = t.getMessage();

            return msg != null && msg.contains("ENETUNREACH") ? UNREACHABLE : REFUSED;
        }

        if (t instanceof SSLException)
            return TLS_FAILED;

        // ConnectException and NoRouteToHostException both extend SocketException, so they are
        // tested earlier to keep their more specific labels; every other socket-level failure
        // reaching here becomes BROKEN.
        if (t instanceof SocketException) {
            String msg = t.getMessage();

            // a bare socket close is not treated as an outage
            if ("Socket closed".equals(msg) || "Socket is closed".equals(msg))
                return null;
            return BROKEN;
        }

        return null; // not a connection error
    }
}
