package com.google.android.exoplayer2.source.sabr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunkOutput;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.BrokenResponseError;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrBackoffError;
import com.google.android.exoplayer2.source.sabr.parser.misc.Utils;
import com.google.android.exoplayer2.source.sabr.parser.models.FormatSelector;
import com.google.android.exoplayer2.source.sabr.parser.ump.UmpReader;
import com.google.android.exoplayer2.source.sabr.protos.ProtoReader;
import com.google.android.exoplayer2.source.sabr.protos.ProtoWriter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.SabrRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SabrRulesTest {
    private static final String URL = "http://127.0.0.1:1/videoplayback?id=v&rn=7";

    @Test
    public void umpVarIntsAndParts() throws IOException {
        // Worked values of the UMP varint: 1 to 5 bytes.
        long[][] values = {{22}, {150, 0x96, 0x02}, {20000, 0xC0, 0x71, 0x02}, {10_000_000, 0xE0, 0x68, 0x89, 0x09},
                {300_000_000, 0xF0, 0x00, 0xA3, 0xE1, 0x11}};
        for (long[] value : values) {
            byte[] bytes = new byte[Math.max(1, value.length - 1)];
            for (int i = 1; i < value.length; i++) {
                bytes[i - 1] = (byte) value[i];
            }
            if (value.length == 1) {
                bytes[0] = (byte) value[0];
            }
            assertEquals(value[0], UmpReader.readVarInt(bytes)[0]);
            assertEquals(bytes.length, UmpReader.readVarInt(bytes)[1]);
        }
        // MEDIA with header id 3 and 200 bytes (size 201), read one byte at a time, then MEDIA_END.
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(new byte[] {0x15, (byte) 0x89, 0x03, 0x03});
        response.write(new byte[200]);
        response.write(new byte[] {0x16, 0x01, 0x03});
        UmpReader reader = new UmpReader(oneByteAtATime(response.toByteArray()));
        UmpReader.Part media = reader.read();
        assertEquals(UmpReader.MEDIA, media.type);
        assertEquals(201, media.data.length);
        assertEquals(UmpReader.MEDIA_END, reader.read().type);
        assertNull(reader.read());
        // A response cut inside a part is broken.
        try {
            new UmpReader(oneByteAtATime(new byte[] {0x15, 0x05, 0x03})).read();
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void streamKeepsTheSelectedFormatsSegments() throws IOException {
        SabrManifest manifest = manifest();
        SabrStream stream = manifest.getSabrStream(C.TRACK_TYPE_VIDEO);
        stream.setFormatSelector(new FormatSelector("selected_video", false, format("133")));
        stream.setInitRequest(false);
        // Segment 5 of itag 133 (header 1) and of itag 140 (header 2), interleaved.
        assertNull(stream.process(header(1, 133, 5, 10_000, 2000, 3)));
        assertNull(stream.process(header(2, 140, 5, 10_000, 2000, 2)));
        assertNull(stream.process(media(1, 1, 2)));
        assertNull(stream.process(media(2, 9, 9)));
        assertNull(stream.process(media(1, 3)));
        assertNull(stream.process(end(2)));
        assertArrayEquals(new byte[] {1, 2, 3}, stream.process(end(1)));
        assertEquals(12_000, stream.getSegmentStartTimeMs(133));
        assertEquals(5, stream.getInitializedFormat(133).getSequenceNumber());
        assertTrue(!stream.hasSegmentStartTime(140));
        stream.onResponseEnd();
        // A segment whose bytes don't match its header's length.
        stream.process(header(3, 133, 6, 12_000, 2000, 5));
        stream.process(media(3, 1));
        try {
            stream.process(end(3));
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof BrokenResponseError);
        }
        // A media response with a back-off and no media fails with it; an init response waits.
        stream.setInitRequest(false);
        stream.process(new UmpReader.Part(UmpReader.NEXT_REQUEST_POLICY, new ProtoWriter().varint(4, 3000).toByteArray()));
        try {
            stream.onResponseEnd();
            fail();
        } catch (IOException e) {
            assertEquals(3000, ((SabrBackoffError) e.getCause()).backoffTimeMs);
        }
        stream.setInitRequest(true);
        stream.process(new UmpReader.Part(UmpReader.NEXT_REQUEST_POLICY, new ProtoWriter().varint(4, 3000).toByteArray()));
        stream.onResponseEnd();
        // A seek forgets where the segments ended.
        stream.reset(133);
        assertEquals(-1, stream.getSegmentStartTimeMs(133));
    }

    @Test
    public void requestsDescribeTheStream() throws IOException {
        SabrManifest manifest = manifest();
        SabrStream stream = manifest.getSabrStream(C.TRACK_TYPE_VIDEO);
        stream.setFormatSelector(new FormatSelector("selected_video", false, format("133")));
        assertTrue(manifest.getRequestUrl(C.TRACK_TYPE_VIDEO).endsWith("?id=v&rn=0"));
        // Init: the format is not initialized and all of it is buffered, so only its init segment comes.
        Request init = Request.of(manifest.createVideoPlaybackAbrRequest(C.TRACK_TYPE_VIDEO, true).toByteArray());
        assertEquals("[]", init.initialized.toString());
        assertEquals("[133:0+2147483647]", init.buffered.toString());
        assertEquals("[133]", init.preferredVideo.toString());
        assertEquals(2, init.trackTypes);
        // After the init segment and segment 0: initialized, buffered 0-2000, going on at 2000.
        stream.setInitRequest(true);
        stream.process(new UmpReader.Part(UmpReader.MEDIA_HEADER, new ProtoWriter().varint(1, 0).varint(3, 133).bool(8, true).toByteArray()));
        stream.setInitRequest(false);
        stream.process(header(1, 133, 0, 0, 2000, 0));
        stream.process(end(1));
        Request media = Request.of(manifest.createVideoPlaybackAbrRequest(C.TRACK_TYPE_VIDEO, false).toByteArray());
        assertEquals("[133]", media.initialized.toString());
        assertEquals("[133:0+2000]", media.buffered.toString());
        assertEquals(2000, media.playerTimeMs);
        // A seek asks for its start.
        Request seek = Request.of(manifest.createVideoPlaybackAbrRequest(C.TRACK_TYPE_VIDEO, false, 30_000_000).toByteArray());
        assertEquals(30_000, seek.playerTimeMs);
        assertEquals("[]", seek.buffered.toString());
    }

    @Test
    public void repeatedSamplesAreDroppedAcrossChunks() {
        SabrSampleDeduplicator deduplicator = new SabrSampleDeduplicator(null);
        SampleQueue queue = SampleQueue.createWithoutDrm(new DefaultAllocator(true, 1024));
        BaseMediaChunkOutput output = new BaseMediaChunkOutput(new int[] {C.TRACK_TYPE_VIDEO}, new SampleQueue[] {queue});
        write(deduplicator.wrap(null, output).track(0, C.TRACK_TYPE_VIDEO), 0, 66_000, 33_000);
        assertEquals(3, queue.getWriteIndex()); // reordered frames of one chunk pass
        write(deduplicator.wrap(null, output).track(0, C.TRACK_TYPE_VIDEO), 33_000, 66_000, 100_000);
        assertEquals(4, queue.getWriteIndex()); // only 100 ms is new
        deduplicator.reset();
        write(deduplicator.wrap(null, output).track(0, C.TRACK_TYPE_VIDEO), 66_000);
        assertEquals(5, queue.getWriteIndex());
    }

    /** A prefetched live reply is served to the chunk that asks for its segment; others go to the network. */
    @Test
    public void livePrefetchServesItsSegment() throws IOException {
        StubServer server = StubServer.start(0);
        try {
            String url = SabrRoutes.url(server.getBaseUrl(), "live1", 0, System.currentTimeMillis() - 60_000, null);
            byte[] body = new ProtoWriter().message(1, new ProtoWriter().varint(28, 20_000))
                    .message(17, new ProtoWriter().varint(1, 133)).toByteArray();
            SabrLivePrefetcher prefetcher = new SabrLivePrefetcher(new DefaultHttpDataSource.Factory(), null);
            prefetcher.prefetch(133, 10, new DataSpec.Builder().setUri(url).setHttpBody(body).build(), 1 << 20);
            DataSource network = new DefaultHttpDataSource.Factory().createDataSource();
            DataSource prefetched = prefetcher.dataSourceFor(133, 10, network);
            prefetched.open(new DataSpec(Uri.parse(url + "&rn=9")));
            assertTrue(DataSourceUtil.readToEnd(prefetched).length > 100);
            prefetched.close();
            assertEquals(1, server.getLog().size());
            DataSource missing = prefetcher.dataSourceFor(133, 11, network);
            missing.open(new DataSpec.Builder().setUri(url + "&rn=10").setHttpBody(body).build());
            missing.close();
            assertEquals(2, server.getLog().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void mediaHostsAndQueries() {
        String url = "https://rr3---sn-a.googlevideo.com/videoplayback?id=v&itag=133&mn=sn-a,sn-b&fvip=3&rn=1";
        assertEquals("https://rr3---sn-b.googlevideo.com/videoplayback?id=v&itag=133&mn=sn-a,sn-b&fvip=3&rn=1",
                GoogleVideoHosts.toFallbackUrl(url));
        assertEquals("https://redirector.googlevideo.com/videoplayback?id=v&itag=133&mn=sn-a,sn-b&fvip=3&rn=1",
                GoogleVideoHosts.toRedirectorUrl(url));
        assertTrue(GoogleVideoHosts.isSameMedia(url, GoogleVideoHosts.toFallbackUrl(url).replace("rn=1", "rn=2")));
        assertNull(GoogleVideoHosts.toFallbackUrl(URL));
        assertNull(GoogleVideoHosts.toRedirectorUrl(URL));
        assertEquals("http://h/p?id=v&rn=0&x=1", Utils.updateQuery("http://h/p?id=v&rn=5&x=1", "rn", 0));
    }

    private static void write(TrackOutput output, long... timesUs) {
        output.format(format("133"));
        for (long timeUs : timesUs) {
            output.sampleData(new ParsableByteArray(new byte[] {1, 2}), 2);
            output.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, 2, 0, null);
        }
    }

    private static SabrManifest manifest() {
        return new SabrManifest("v", 60_000, false, 0, null, Collections.emptyList(), Collections.emptyMap(),
                new SabrManifest.Session(URL, null, null, "1"));
    }

    private static Format format(String itag) {
        return new Format.Builder().setId(itag).setSampleMimeType(MimeTypes.VIDEO_H264).build();
    }

    private static UmpReader.Part header(int id, int itag, int sequence, long startMs, long durationMs, int length) {
        return new UmpReader.Part(UmpReader.MEDIA_HEADER, new ProtoWriter().varint(1, id).varint(3, itag)
                .varint(9, sequence).varint(11, startMs).varint(12, durationMs).varint(14, length).toByteArray());
    }

    private static UmpReader.Part media(int headerId, int... bytes) {
        byte[] data = new byte[bytes.length + 1];
        data[0] = (byte) headerId;
        for (int i = 0; i < bytes.length; i++) {
            data[i + 1] = (byte) bytes[i];
        }
        return new UmpReader.Part(UmpReader.MEDIA, data);
    }

    private static UmpReader.Part end(int headerId) {
        return new UmpReader.Part(UmpReader.MEDIA_END, new byte[] {(byte) headerId});
    }

    private static UmpReader.Input oneByteAtATime(byte[] data) {
        int[] position = new int[1];
        return (buffer, offset, length) -> {
            if (position[0] >= data.length) {
                return -1;
            }
            buffer[offset] = data[position[0]++];
            return 1;
        };
    }

    /** What the request says, as the server reads it. */
    private static final class Request {
        long playerTimeMs;
        int trackTypes;
        final List<Integer> initialized = new ArrayList<>();
        final List<String> buffered = new ArrayList<>();
        final List<Integer> preferredVideo = new ArrayList<>();

        static Request of(byte[] body) throws IOException {
            Request request = new Request();
            ProtoReader reader = new ProtoReader(body);
            while (reader.next()) {
                if (reader.field() == 1) {
                    ProtoReader state = new ProtoReader(reader.bytes());
                    while (state.next()) {
                        if (state.field() == 40) {
                            request.trackTypes = (int) state.varint();
                        } else {
                            state.skip();
                        }
                    }
                } else if (reader.field() == 2) {
                    request.initialized.add(itag(reader.bytes()));
                } else if (reader.field() == 3) {
                    ProtoReader range = new ProtoReader(reader.bytes());
                    int itag = 0;
                    long start = 0;
                    long duration = 0;
                    while (range.next()) {
                        if (range.field() == 1) {
                            itag = itag(range.bytes());
                        } else if (range.field() == 2) {
                            start = range.varint();
                        } else if (range.field() == 3) {
                            duration = range.varint();
                        } else {
                            range.skip();
                        }
                    }
                    request.buffered.add(itag + ":" + start + "+" + duration);
                } else if (reader.field() == 4) {
                    request.playerTimeMs = reader.varint();
                } else if (reader.field() == 17) {
                    request.preferredVideo.add(itag(reader.bytes()));
                } else {
                    reader.skip();
                }
            }
            return request;
        }

        private static int itag(byte[] formatId) throws IOException {
            ProtoReader reader = new ProtoReader(formatId);
            reader.next();
            return (int) reader.varint();
        }
    }
}
