/*
 * Each instance wraps one upstream DataSource and owns its own GoogleVideoFallback, so fallback
 * state is per source and not shared between sources. open passes the URL through resolve, opens
 * the possibly rewritten spec upstream and reports success. Failures in open and in read go
 * through onError, which reports a host failure only after isHostFailure and the network check
 * both pass. The resolved URL and the GET flag are kept from open so that a later read failure is
 * reported against the URL actually opened. Every error is rethrown unchanged, so the caller still
 * handles each failure.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.source.sabr.ValidatedNetwork;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.dortevo.sharedutils.mylogger.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

/**
 * A DataSource that can leave a Google media host which doesn't answer.
 *
 * <p>Every URL goes through {@link GoogleVideoFallback#resolve} before it is opened. When a request fails to
 * reach the media host, {@link GoogleVideoFallback} is told about it, so the next requests can go to another
 * media host.
 *
 * <p>Host failures are only reported while a {@link ValidatedNetwork} is available, so that a lost
 * connection doesn't move the playback away from a working host.
 */
final class GoogleVideoFallbackDataSource implements DataSource {
    private static final String TAG = GoogleVideoFallbackDataSource.class.getSimpleName();

    private final GoogleVideoFallback mFallback = new GoogleVideoFallback();
    private final DataSource mUpstream;
    private String mRequestedUrl;
    private boolean mIsGet;

    private GoogleVideoFallbackDataSource(DataSource upstream) {
        mUpstream = upstream;
    }

    /**
     * Wraps a factory of media DataSources, so that every one of them can leave a media host which
     * doesn't answer.
     */
    static DataSource.Factory wrap(DataSource.Factory upstreamFactory) {
        return () -> new GoogleVideoFallbackDataSource(upstreamFactory.createDataSource());
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        mUpstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String url = dataSpec.uri.toString();
        // The GET flag is stored because onError needs it after open has returned, when the
        // DataSpec is no longer at hand.
        mIsGet = dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET;
        mRequestedUrl = mFallback.resolve(url, mIsGet);

        // When resolve returns the same URL, the original spec is reused as is. Otherwise only the
        // URI is swapped, and position, length, flags and headers are kept.
        DataSpec spec = mRequestedUrl.equals(url) ? dataSpec : dataSpec.withUri(Uri.parse(mRequestedUrl));

        try {
            long length = mUpstream.open(spec);
            // Reached only when the upstream open returned without throwing.
            mFallback.onSuccess();
            return length;
        } catch (IOException e) {
            // isOpening is true here, so a connection-level HttpDataSourceException counts as a
            // host failure even when it is not a timeout.
            onError(e, true);
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            return mUpstream.read(buffer, offset, length);
        } catch (IOException e) {
            // During read only a timeout counts, because isHostFailure returns true for a read
            // error only when a SocketTimeoutException is in its cause chain.
            onError(e, false);
            throw e;
        }
    }

    @Override
    public Uri getUri() {
        return mUpstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return mUpstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        mUpstream.close();
    }

    private void onError(IOException e, boolean isOpening) {
        // mRequestedUrl is null if read fails before any open. An error on an interrupted thread
        // is never blamed on the host.
        if (mRequestedUrl == null || Thread.currentThread().isInterrupted() || !isHostFailure(e, isOpening)) {
            return;
        }

        if (!ValidatedNetwork.isAvailable()) {
            Log.w(TAG, "No validated network, keeping the media host");
            return;
        }

        // A non-null return is the host that later requests go to, and here it is only logged.
        String fallback = mFallback.onHostFailure(mRequestedUrl, hasCause(e, SocketTimeoutException.class), mIsGet);
        if (fallback != null) {
            Log.w(TAG, "Media host %s didn't answer, the next request goes to %s", Uri.parse(mRequestedUrl).getHost(), Uri.parse(fallback).getHost());
        }
    }

    /**
     * The errors that mean a media host doesn't answer, as opposed to the errors a host answers to.
     */
    static boolean isHostFailure(IOException e, boolean isOpening) {
        // The host answered
        if (e instanceof HttpDataSource.InvalidResponseCodeException || e instanceof HttpDataSource.InvalidContentTypeException) {
            return false;
        }

        // Only HttpDataSourceException subtypes other than the two above can mean the host didn't
        // answer. For example, a 404 InvalidResponseCodeException gives false, and so does a plain
        // IOException.
        if (!(e instanceof HttpDataSource.HttpDataSourceException)) {
            return false;
        }

        // This is checked before the interrupt test because SocketTimeoutException is a subclass
        // of InterruptedIOException, so a timeout during open would otherwise be excluded.
        if (hasCause(e, SocketTimeoutException.class)) {
            return true;
        }

        // The connection couldn't be opened, and not because the thread was interrupted
        if (isOpening && !hasCause(e, InterruptedIOException.class)) {
            return true;
        }

        return false;
    }

    /**
     * Walks getCause from the exception itself until it reaches null. For example, an
     * HttpDataSourceException that wraps a SocketTimeoutException matches on the second step.
     */
    private static boolean hasCause(Throwable throwable, Class<? extends Throwable> causeType) {
        while (throwable != null) {
            if (causeType.isInstance(throwable)) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }
}
