package com.google.android.exoplayer2.source.sabr;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends the SABR requests of the next live segments ahead of time and keeps each whole UMP reply,
 * keyed by itag and first sequence number, until the chunk source asks for that segment. A reply
 * that is still on its way is waited for; one that failed, grew past its byte budget or is
 * missing lets the chunk's own request go to the network.
 */
public final class SabrLivePrefetcher {

  private static final long WAIT_MS = 10_000;
  private static final int MIN_RESPONSE_BYTES = 1024 * 1024;
  private static final int MAX_RESPONSE_BYTES = 16 * 1024 * 1024;
  private static final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
    Thread thread = new Thread(runnable, "SabrLivePrefetcher");
    thread.setDaemon(true);
    return thread;
  });

  private final DataSource.Factory dataSourceFactory;
  @Nullable private final TransferListener transferListener;
  private final Map<String, Response> responses = new HashMap<>();

  public SabrLivePrefetcher(DataSource.Factory dataSourceFactory, @Nullable TransferListener transferListener) {
    this.dataSourceFactory = dataSourceFactory;
    this.transferListener = transferListener;
  }

  /**
   * The byte budget of one reply: twice what the bitrate gives for its segments, within 1 and
   * 16 MiB. For example 2 Mbit/s, 2 s segments, 1 segment: 1 MB, raised to 1 MiB.
   */
  public static int getMaxResponseBytes(int bitrate, long segmentDurationMs, int segmentCount) {
    long bytes = bitrate > 0 ? 2L * bitrate / C.BITS_PER_BYTE * segmentDurationMs / C.MILLIS_PER_SECOND * segmentCount : 0;
    return (int) Math.min(Math.max(bytes, MIN_RESPONSE_BYTES), MAX_RESPONSE_BYTES);
  }

  public void prefetch(int itag, long firstSequence, DataSpec postRequest, int maxBytes) {
    Response response = new Response();
    synchronized (this) {
      String key = key(itag, firstSequence);
      if (responses.containsKey(key)) {
        return;
      }
      responses.put(key, response);
    }
    executor.execute(() -> fetch(response, postRequest, maxBytes));
  }

  public synchronized void clear() {
    responses.clear();
  }

  /** A source that serves the reply prefetched for the segment, or else opens {@code fallback}. */
  public DataSource dataSourceFor(int itag, long sequenceNumber, DataSource fallback) {
    return new PrefetchedDataSource(key(itag, sequenceNumber), fallback);
  }

  @Nullable
  private synchronized Response take(String key) {
    return responses.remove(key);
  }

  private void fetch(Response response, DataSpec request, int maxBytes) {
    DataSource source = dataSourceFactory.createDataSource();
    if (transferListener != null) {
      source.addTransferListener(transferListener);
    }
    try {
      source.open(request);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[32 * 1024];
      int read;
      while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
        data.write(buffer, 0, read);
        if (data.size() > maxBytes) {
          throw new IOException("Prefetched reply over " + maxBytes + " bytes");
        }
      }
      response.headers = source.getResponseHeaders();
      response.data = data.toByteArray();
    } catch (IOException | RuntimeException e) {
      response.data = null;
    } finally {
      try {
        source.close();
      } catch (IOException e) {
        // The reply is complete or dropped already.
      }
      response.done.countDown();
    }
  }

  private static String key(int itag, long sequenceNumber) {
    return itag + ":" + sequenceNumber;
  }

  private static final class Response {
    final CountDownLatch done = new CountDownLatch(1);
    volatile byte[] data;
    volatile Map<String, List<String>> headers;
  }

  private final class PrefetchedDataSource implements DataSource {

    private final String key;
    private final DataSource fallback;
    @Nullable private byte[] served;
    @Nullable private Map<String, List<String>> servedHeaders;
    @Nullable private Uri servedUri;
    private int position;

    PrefetchedDataSource(String key, DataSource fallback) {
      this.key = key;
      this.fallback = fallback;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
      fallback.addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      Response response = take(key);
      if (response != null) {
        try {
          response.done.await(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
      }
      if (response == null || response.data == null) {
        return fallback.open(dataSpec);
      }
      served = response.data;
      servedHeaders = response.headers;
      servedUri = dataSpec.uri;
      position = 0;
      return served.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      byte[] data = served;
      if (data == null) {
        return fallback.read(buffer, offset, length);
      }
      if (length == 0) {
        return 0;
      }
      if (position >= data.length) {
        return C.RESULT_END_OF_INPUT;
      }
      int read = Math.min(length, data.length - position);
      System.arraycopy(data, position, buffer, offset, read);
      position += read;
      return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
      return served != null ? servedUri : fallback.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
      if (served != null) {
        return servedHeaders != null ? servedHeaders : Collections.emptyMap();
      }
      return fallback.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
      if (served != null) {
        served = null;
        return;
      }
      fallback.close();
    }
  }
}
