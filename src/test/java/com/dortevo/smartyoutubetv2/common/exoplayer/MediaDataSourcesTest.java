package com.dortevo.smartyoutubetv2.common.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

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

    /** Two failed opens on a media host move the next requests to the other node the URL names. */
    @Test
    public void failingHostFallsBack() throws IOException {
        List<String> hosts = new ArrayList<>();
        DataSource source = MediaDataSources.wrap(() -> new HostDataSource(hosts)).createDataSource();
        for (int i = 0; i < 2; i++) {
            try {
                source.open(new DataSpec(Uri.parse(MEDIA_URL)));
                fail();
            } catch (HttpDataSource.HttpDataSourceException e) {
                source.close();
            }
        }
        assertEquals(4, source.open(new DataSpec(Uri.parse(MEDIA_URL))));
        source.close();
        assertEquals("[rr3---sn-down.googlevideo.com, rr3---sn-down.googlevideo.com, rr3---sn-up.googlevideo.com]",
                hosts.toString());
    }

    /** Answers 4 bytes, except on host sn-down, which can't be reached. */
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
            if (mUri.getHost().contains("sn-down")) {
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
