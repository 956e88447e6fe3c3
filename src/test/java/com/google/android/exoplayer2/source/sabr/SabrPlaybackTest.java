package com.google.android.exoplayer2.source.sabr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.sabr.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.sabr.manifest.RangedUri;
import com.google.android.exoplayer2.source.sabr.manifest.Representation;
import com.google.android.exoplayer2.source.sabr.manifest.SabrManifest;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrProtocolError;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.SabrRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SabrPlaybackTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A 6 s video plays from the stand-in through DefaultSabrChunkSource: init, then every segment. */
    @Test
    public void playsVideoAndAudioToTheEnd() throws Exception {
        SabrManifest manifest = manifest("vid1", null);
        long[] video = play(manifest, 20_000);
        assertEquals(90, video[0]); // 3 segments of 30 frames
        assertTrue(video[1] >= 5_900_000);
        List<String> log = mServer.getLog();
        assertTrue(log.get(0), log.get(0).startsWith("POST /videoplayback?id=vid1") && log.get(0).contains("rn=0"));
    }

    /** A redirect, a back-off and a reload asked by the stand-in are followed, and the video plays on. */
    @Test
    public void followsRedirectBackoffAndReload() throws Exception {
        List<String> redirects = new ArrayList<>();
        SabrStream.setRedirectListener((fromUrl, toUrl) -> redirects.add(toUrl));
        assertEquals(90, play(manifest("vid2", "redirect"), 20_000)[0]);
        SabrStream.setRedirectListener(null);
        assertTrue(redirects.toString(), !redirects.isEmpty() && redirects.get(0).startsWith("http://127.0.0.2:"));

        int[] backoffs = new int[1];
        SabrStream.setBackoffListener(backoffMs -> backoffs[0]++);
        assertEquals(90, play(manifest("vid3", "backoff"), 20_000)[0]);
        SabrStream.setBackoffListener(null);
        assertTrue(backoffs[0] > 0);

        SabrManifest manifest = manifest("vid4", "reload");
        int[] refreshes = new int[1];
        manifest.setSessionRefresher((playerTimeMs, callback) -> {
            refreshes[0]++;
            callback.onSession(new SabrManifest.Session(SabrRoutes.url(mServer.getBaseUrl(), "vid4", 6000, false, "reload"), null, null, "1.0"));
        });
        assertEquals(90, play(manifest, 20_000)[0]);
        assertEquals(1, refreshes[0]);
    }

    /** A video the server refuses fails with its SABR error once the error policy gives up. */
    @Test
    public void refusedVideoFailsWithTheSabrError() throws Exception {
        try {
            play(manifest("vid5", "error"), 20_000);
            fail();
        } catch (IOException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SabrProtocolError);
        }
    }

    /** Plays the manifest's video and audio; returns the video's sample count and last sample time. */
    static long[] play(SabrManifest manifest, long timeoutMs) throws Exception {
        SabrMediaSource source = new SabrMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(manifest);
        source.prepareSource((mediaSource, timeline) -> {}, null, PlayerId.UNSET);
        MediaPeriod period = source.createPeriod(new MediaSource.MediaPeriodId(new Object()), new DefaultAllocator(true, 65536), 0);
        period.prepare(new MediaPeriod.Callback() {
            @Override
            public void onPrepared(MediaPeriod mediaPeriod) {}

            @Override
            public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {}
        }, 0);
        TrackGroupArray groups = period.getTrackGroups();
        ExoTrackSelection[] selections = new ExoTrackSelection[groups.length];
        for (int i = 0; i < groups.length; i++) {
            selections[i] = new FixedTrackSelection(groups.get(i), 0);
        }
        SampleStream[] streams = new SampleStream[groups.length];
        period.selectTracks(selections, new boolean[groups.length], streams, new boolean[groups.length], 0);
        long[] video = new long[2];
        boolean[] ended = new boolean[groups.length];
        FormatHolder formatHolder = new FormatHolder();
        DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!(ended[0] && ended[1]) && System.currentTimeMillis() < deadline) {
            period.continueLoading(video[1]);
            // Retries wait on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            period.maybeThrowPrepareError();
            for (int i = 0; i < streams.length; i++) {
                streams[i].maybeThrowError();
                int result;
                while ((result = streams[i].readData(formatHolder, buffer, 0)) != C.RESULT_NOTHING_READ) {
                    if (result == C.RESULT_BUFFER_READ && buffer.isEndOfStream()) {
                        ended[i] = true;
                        break;
                    }
                    if (result == C.RESULT_BUFFER_READ && i == 0) {
                        video[0]++;
                        video[1] = buffer.timeUs;
                    }
                    buffer.clear();
                }
            }
            Thread.sleep(2);
        }
        source.releasePeriod(period);
        return video;
    }

    /** The manifest of a 6 s stand-in video with one video and one audio format. */
    SabrManifest manifest(String videoId, String mark) {
        String url = SabrRoutes.url(mServer.getBaseUrl(), videoId, 6000, false, mark);
        Format video = new Format.Builder().setId("133").setContainerMimeType(MimeTypes.VIDEO_MP4)
                .setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(160).setHeight(90).build();
        Format audio = new Format.Builder().setId("140").setContainerMimeType(MimeTypes.AUDIO_MP4)
                .setSampleMimeType(MimeTypes.AUDIO_AAC).build();
        List<AdaptationSet> sets = Arrays.asList(
                new AdaptationSet(C.TRACK_TYPE_VIDEO, Collections.singletonList(new Representation(videoId, video, url, 0, RangedUri.INIT_REQUEST))),
                new AdaptationSet(C.TRACK_TYPE_AUDIO, Collections.singletonList(new Representation(videoId, audio, url, 0, RangedUri.INIT_REQUEST))));
        return new SabrManifest(videoId, 6000, false, 0, null, sets, Collections.emptyMap(),
                new SabrManifest.Session(url, null, null, "1.0"));
    }
}
