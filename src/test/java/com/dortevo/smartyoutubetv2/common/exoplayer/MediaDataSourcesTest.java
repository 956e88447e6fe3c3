package com.dortevo.smartyoutubetv2.common.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.utils.NetworkEngineFallback;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.TransferListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.SabrRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaDataSourcesTest {
    private static final String MEDIA_URL = "https://rr3---sn-down.googlevideo.com/videoplayback?id=v1&itag=133&mn=sn-down,sn-up&fvip=3";

    /** A media GET that gets no answer in time is asked again on a second connection, which wins. */
    @Test
    public void stalledOpenIsHedged() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            String url = SabrRoutes.url(server.getBaseUrl(), "v1", 60_000, 0, "stall") + "&sq=2&mime=video/mp4";
            DataSource source = MediaDataSources.wrap(new DefaultHttpDataSource.Factory()).createDataSource();
            long startMs = System.currentTimeMillis();
            source.open(new DataSpec(Uri.parse(url)));
            byte[] segment = DataSourceUtil.readToEnd(source);
            source.close();
            long tookMs = System.currentTimeMillis() - startMs;
            assertTrue(tookMs + " ms", tookMs >= HedgedDataSource.HEDGE_AFTER_MS && tookMs < 3500);
            assertTrue(segment.length > 100);
            assertEquals(2, server.getLog().size());
        } finally {
            server.stop();
        }
    }

    /** A live item that offers a DASH manifest plays through the DASH source; its next segments are downloaded ahead. */
    @Test
    public void dashLiveStreamPlaysWithSegmentsFetchedAhead() throws Exception {
        StubServer server = StubServer.start(0);
        SimpleExoPlayer player = null;
        try {
            Context context = RuntimeEnvironment.getApplication();
            System.setProperty(ApiClient.BASE_URL_PROPERTY, server.getBaseUrl());
            GlobalPreferences.instance(context);
            VideoInfoService.instance().clear();
            MediaItemFormatInfo info = MediaServiceManager.getFormatInfoObserve("synthLive03").blockingFirst();
            List<String> opens = Collections.synchronizedList(new ArrayList<>()); // "thread sq" of each video segment opened
            DataSource.Factory http = new DefaultHttpDataSource.Factory().setTransferListener(new TransferListener() {
                @Override
                public void onTransferInitializing(DataSource source, DataSpec spec, boolean isNetwork) {
                    String sq = spec.uri.getQueryParameter("sq");
                    if (sq != null && "133".equals(spec.uri.getQueryParameter("itag"))) {
                        opens.add(Thread.currentThread().getName() + " " + sq);
                    }
                }

                @Override
                public void onTransferStart(DataSource source, DataSpec spec, boolean isNetwork) {
                }

                @Override
                public void onBytesTransferred(DataSource source, DataSpec spec, boolean isNetwork, int bytes) {
                }

                @Override
                public void onTransferEnd(DataSource source, DataSpec spec, boolean isNetwork) {
                }
            });
            TestDecoders.install();
            player = new SimpleExoPlayer.Builder(context).build();
            player.setMediaSource(MediaDataSources.createDashSource(info, http));
            player.prepare();
            player.play();
            long startMs = -1; // the period position (a live window's start moves on) when ready
            long atMs = -1;
            for (int i = 0; i < 300 && (startMs < 0 || atMs < startMs + 1000); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                if (player.getPlaybackState() == Player.STATE_READY) {
                    atMs = player.getCurrentTimeline().getWindow(0, new Timeline.Window()).getPositionInFirstPeriodMs()
                            + player.getCurrentPosition();
                    startMs = startMs < 0 ? atMs : startMs;
                }
            }
            assertTrue(startMs + " ms, then " + atMs, startMs >= 0 && atMs >= startMs + 1000);
            assertTrue(opens.toString(), opens.stream().anyMatch(open -> open.startsWith("LiveSegmentPrefetcher")));
            assertEquals(opens.toString(), opens.stream().map(open -> open.split(" ")[1]).distinct().count(), opens.size());
        } finally {
            if (player != null) {
                player.release();
            }
            server.stop();
        }
    }

    /** Over OkHttp, the stalled call of a canceled load is canceled, so its loader thread is freed at once. */
    @Test
    public void canceledLoadCancelsItsCall() throws Exception {
        StubServer server = StubServer.start(0);
        Loader loader = new Loader("test");
        try {
            Context context = RuntimeEnvironment.getApplication();
            GlobalPreferences.instance(context);
            NetworkEngineFallback.useOkHttpFor("v2"); // the player's engine is OkHttp for this video
            MediaDataSources.init(context);
            DataSource source = MediaDataSources.createHttpFactory(context).createDataSource();
            String url = SabrRoutes.url(server.getBaseUrl(), "v2", 60_000, 0, "stall") + "&sq=1&mime=video/mp4";
            CountDownLatch ended = new CountDownLatch(1);
            loader.startLoading(new Loader.Loadable() {
                @Override
                public void cancelLoad() {
                }

                @Override
                public void load() throws IOException {
                    try {
                        source.open(new DataSpec(Uri.parse(url)));
                        DataSourceUtil.readToEnd(source);
                    } finally {
                        source.close();
                        ended.countDown();
                    }
                }
            }, new Loader.Callback<Loader.Loadable>() {
                @Override
                public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
                }

                @Override
                public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                }

                @Override
                public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs,
                                                          IOException error, int errorCount) {
                    return Loader.DONT_RETRY;
                }
            }, 0);
            Thread.sleep(500);
            loader.cancelLoading();
            assertTrue(ended.await(SabrRoutes.STALL_MS / 2, TimeUnit.MILLISECONDS));
        } finally {
            NetworkEngineFallback.resetForTesting();
            loader.release();
            server.stop();
        }
    }

    /**
     * Two failed opens on a media host move the next requests to the other node the URL names, while
     * the network is validated; without a validated network the host is kept.
     */
    @Test
    public void failingHostFallsBack() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        MediaDataSources.init(context);
        List<String> hosts = new ArrayList<>();
        assertEquals(4, openThirdTime(hosts, MEDIA_URL));
        assertEquals("[rr3---sn-down.googlevideo.com, rr3---sn-down.googlevideo.com, rr3---sn-up.googlevideo.com]",
                hosts.toString());

        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        hosts.clear();
        try {
            openThirdTime(hosts, MEDIA_URL.replace("sn-down", "sn-off").replace("sn-up", "sn-on"));
            fail();
        } catch (HttpDataSource.HttpDataSourceException e) {
            assertEquals(3, hosts.stream().filter(host -> host.contains("sn-off")).count());
        }
    }

    private static long openThirdTime(List<String> hosts, String url) throws IOException {
        DataSource source = MediaDataSources.wrap(() -> new HostDataSource(hosts)).createDataSource();
        for (int i = 0; i < 2; i++) {
            try {
                source.open(new DataSpec(Uri.parse(url)));
                fail();
            } catch (HttpDataSource.HttpDataSourceException e) {
                source.close();
            }
        }
        long length = source.open(new DataSpec(Uri.parse(url)));
        source.close();
        return length;
    }

    /** Answers 4 bytes, except on hosts sn-down and sn-off, which can't be reached. */
    private static final class HostDataSource extends BaseDataSource {
        private final List<String> mHosts;
        private Uri mUri;
        private int mLeft;

        HostDataSource(List<String> hosts) {
            super(true);
            mHosts = hosts;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            mUri = dataSpec.uri;
            mHosts.add(mUri.getHost());
            if (mUri.getHost().contains("sn-down") || mUri.getHost().contains("sn-off")) {
                throw new HttpDataSource.HttpDataSourceException(new ConnectException(), dataSpec,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
            }
            mLeft = 4;
            return mLeft;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            if (mLeft == 0) {
                return -1;
            }
            int read = Math.min(length, mLeft);
            mLeft -= read;
            return read;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public void close() {
            mUri = null;
        }
    }
}
