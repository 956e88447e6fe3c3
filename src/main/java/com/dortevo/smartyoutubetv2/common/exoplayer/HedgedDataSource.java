/*
 * Races up to two opens of the same DataSpec on a shared daemon thread pool. The caller's thread
 * waits on a queue for the first Attempt to finish, starts a second Attempt from the factory once
 * the hedge delay passes, and keeps whichever opens successfully as mOpened for read, getUri,
 * headers and close. mPrimary is the long-lived source that gets the transfer listeners, while
 * hedge sources never get them. The losing Attempt is abandoned and closes its own source once its
 * open ends. Requests that are not hedged skip all of this and open mPrimary on the calling
 * thread.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.dortevo.sharedutils.mylogger.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A DataSource that asks again on another connection when opening a request gets no answer in time.
 *
 * <p>When this DataSource doesn't get an answer in {@link #HEDGE_AFTER_MS}, it asks again on another
 * connection. The connection that answers first is used, and the other one is disconnected.
 *
 * <p>This only happens for GET requests that carry the hedging flag.
 */
final class HedgedDataSource implements DataSource {
    private static final String TAG = HedgedDataSource.class.getSimpleName();

    /**
     * How long the first connection may take to open before another one is started.
     */
    static final long HEDGE_AFTER_MS = 1500;

    /**
     * The cached pool runs each concurrent open on its own thread and reuses idle ones. Daemon
     * threads don't keep the process alive, and the pool is shared by every instance and never
     * shut down.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HedgedOpen");
        thread.setDaemon(true);
        return thread;
    });

    private final DataSource.Factory mFactory;
    private final long mHedgeAfterMs;
    /**
     * Kept so that a replacement primary can be given the same listeners.
     */
    private final List<TransferListener> mListeners = new ArrayList<>();

    /**
     * The source that keeps the transfer listener references, and gets replaced when it is left behind
     * while still being opened.
     */
    private DataSource mPrimary;

    /**
     * The source that answered and is being read from. null when nothing is open.
     */
    private DataSource mOpened;

    private HedgedDataSource(DataSource.Factory factory, long hedgeAfterMs) {
        mFactory = factory;
        mHedgeAfterMs = hedgeAfterMs;
        // Created up front so that addTransferListener can forward to it straight away.
        mPrimary = factory.createDataSource();
    }

    /**
     * Wraps a factory of media DataSources, so that a media whose host doesn't answer is asked again
     * on another connection.
     */
    static DataSource.Factory wrap(DataSource.Factory upstreamFactory) {
        // The factory is passed, not a single source, so that a fresh source can be created for
        // each hedge.
        return () -> new HedgedDataSource(upstreamFactory, HEDGE_AFTER_MS);
    }

    static DataSource create(DataSource.Factory factory, long hedgeAfterMs) {
        return new HedgedDataSource(factory, hedgeAfterMs);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        mListeners.add(transferListener);
        mPrimary.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // mOpened is set before the open, so close still reaches the source when the open throws.
        if (!isHedged(dataSpec)) {
            mOpened = mPrimary;
            return mOpened.open(dataSpec);
        }

        // Each Attempt adds itself to this queue when its open ends, with or without an error. The
        // queue is new for every open, so answers from earlier calls can't be taken here.
        BlockingQueue<Attempt> answers = new LinkedBlockingQueue<>();
        Attempt primary = Attempt.start(mPrimary, dataSpec, answers);
        Attempt hedged = null;
        // active counts the started attempts whose answer has not yet been taken from the queue.
        int active = 1;

        try {
            // Any answer within the delay, even a failure, means no hedge is started. A primary
            // that fails at 200 ms is therefore thrown at once and never asked again.
            Attempt answer = answers.poll(mHedgeAfterMs, TimeUnit.MILLISECONDS);
            if (answer == null) {
                // No answer yet: ask again on another connection
                Log.d(TAG, "No answer in %s ms: asking again on another connection", mHedgeAfterMs);
                hedged = Attempt.start(mFactory.createDataSource(), dataSpec, answers);
                active++;
            }

            IOException primaryError = null;
            // Example with 1500 ms: the primary hangs and the hedge starts at 1500 ms and opens at
            // 1800 ms. take returns the hedge, active drops from 2 to 1, and onAnswer returns the
            // hedge's length.
            while (active > 0) {
                if (answer == null) {
                    answer = answers.take();
                }
                active--;

                if (answer.error == null) {
                    return onAnswer(answer, primary, hedged);
                }

                if (answer == primary) {
                    primaryError = answer.error;
                }
                answer = null;
            }

            // All requests failed: report the primary's error first
            if (hedged != null) {
                // Every attempt has ended by now, so abandon closes the hedge source at once.
                hedged.abandon();
            }
            // The failed primary stays as mOpened, so the caller's close reaches it, as it does
            // after a direct open.
            mOpened = mPrimary;
            throw primaryError != null ? primaryError : hedged.error;
        } catch (InterruptedException e) {
            // On an interrupt both attempts are abandoned, so each closes its source once its open
            // ends. The interrupt flag is restored and an InterruptedIOException is thrown.
            primary.abandon();
            if (hedged != null) {
                hedged.abandon();
            }
            replacePrimaryIfOpening(primary);
            mOpened = null;
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // mOpened is read once into a local, so the null check and the call use the same source.
        DataSource opened = mOpened;
        if (opened == null) {
            throw new IOException("Not opened");
        }
        return opened.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        DataSource opened = mOpened;
        return opened != null ? opened.getUri() : null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        DataSource opened = mOpened;
        // Before any open, the headers come from the primary.
        return opened != null ? opened.getResponseHeaders() : mPrimary.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        DataSource opened = mOpened;
        // mOpened is cleared before closing, so later reads fail with "Not opened" even if close
        // throws.
        mOpened = null;
        if (opened != null) {
            opened.close();
        }
    }

    private long onAnswer(Attempt answer, Attempt primary, Attempt hedged) {
        // Disconnect the request that is left behind, it closes itself when (if) it answers
        Attempt other = answer == primary ? hedged : primary;
        if (other != null) {
            other.abandon();
        }

        if (answer != primary) {
            Log.d(TAG, "The request asked again answered first");
            // If the primary already ended, the abandon call above closed it and it stays as
            // mPrimary for the next open. Only a primary that is still opening is replaced.
            replacePrimaryIfOpening(primary);
        }

        // A winning hedge source carries no transfer listeners, so its transfer is not reported to
        // them.
        mOpened = answer.source;
        return answer.length;
    }

    /**
     * A primary source that is still being opened belongs to its abandoned attempt, so a new one with
     * the same transfer listeners takes its place.
     */
    private void replacePrimaryIfOpening(Attempt primary) {
        if (!primary.isEnded()) {
            mPrimary = mFactory.createDataSource();
            for (TransferListener listener : mListeners) {
                mPrimary.addTransferListener(listener);
            }
        }
    }

    /**
     * Only GET requests with flag 16 set are hedged.
     */
    private static boolean isHedged(DataSpec dataSpec) {
        // Both conditions are required. Anything else goes straight to mPrimary with no hedging.
        return dataSpec.isFlagSet(MediaDataSources.FLAG_HEDGED) && dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET;
    }

    /**
     * Opens one connection, and disconnects it as soon as it is known to not be used.
     */
    private static final class Attempt {
        final DataSource source;
        long length;
        IOException error;
        /**
         * Both flags are guarded by the Attempt's monitor, so whichever of run and abandon comes
         * second closes the source.
         */
        private boolean mIsEnded;
        private boolean mIsAbandoned;

        private Attempt(DataSource source) {
            this.source = source;
        }

        static Attempt start(DataSource source, DataSpec dataSpec, BlockingQueue<Attempt> answers) {
            Attempt attempt = new Attempt(source);
            sExecutor.execute(() -> attempt.run(dataSpec, answers));
            return attempt;
        }

        /**
         * Runs on a pool thread. length and error are written before the queue add, and the
         * BlockingQueue makes them visible to the thread that takes the answer.
         */
        private void run(DataSpec dataSpec, BlockingQueue<Attempt> answers) {
            try {
                length = source.open(dataSpec);
            } catch (IOException e) {
                error = e;
            } catch (RuntimeException e) {
                // A RuntimeException is wrapped so that the waiting thread always has an
                // IOException to throw.
                error = new IOException(e);
            }

            synchronized (this) {
                mIsEnded = true;
                if (mIsAbandoned) {
                    closeQuietly();
                }
            }
            // An abandoned attempt is still queued. Its queue belongs only to the open call that
            // started it, so the answer may never be taken.
            answers.add(this);
        }

        synchronized boolean isEnded() {
            return mIsEnded;
        }

        synchronized void abandon() {
            mIsAbandoned = true;
            if (mIsEnded) {
                closeQuietly();
            }
        }

        private void closeQuietly() {
            // Errors are dropped because nothing reads from this source any more.
            try {
                source.close();
            } catch (IOException | RuntimeException e) {
                // ignored: the source is being dropped
            }
        }
    }
}
