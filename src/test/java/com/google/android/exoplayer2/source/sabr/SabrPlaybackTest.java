package com.google.android.exoplayer2.source.sabr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.smartyoutubetv2.common.exoplayer.MediaDataSources;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.sabr.parser.SabrStream;
import com.google.android.exoplayer2.source.sabr.parser.exceptions.SabrProtocolError;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SabrPlaybackTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
        GlobalPreferences.instance(RuntimeEnvironment.getApplication());
        VideoInfoService.instance().clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A video whose format info offers SABR plays from the stand-in through DefaultSabrChunkSource. */
    @Test
    public void playsVideoAndAudio() throws Exception {
        long[] video = play("gardenTom01", 5_900_000);
        assertEquals(90, video[0]); // 3 segments of 30 frames
        List<String> log = mServer.getLog();
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("POST /videoplayback?id=gardenTom01") && line.contains("rn=0")));
    }

    /** A seek asks the stand-in for the segment at its position, and the samples go on from there. */
    @Test
    public void seeksToTheAskedSegment() throws Exception {
        long[] video = play("gardenSoil2", 64_000_000, 60_000_000);
        assertEquals(60_000_000, video[2]); // the keyframe that starts segment 30
        assertTrue(video[0] >= 60);
    }

    /**
     * A live item starts at the head its stream gave when the format info was fetched: it went on
     * air after its publish date, which alone would put the start past the head.
     */
    @Test
    public void playsLiveFromTheHeadItsStreamGives() throws Exception {
        long[] video = play("gardenLive5", 1_000_000);
        assertTrue(video[0] > 0);
        assertTrue(video[2] + " us", video[2] >= 0 && video[2] < 4_000_000); // first sample, from the start position
    }

    /** A redirect, a back-off and a reload asked by the stand-in are followed, and the video plays on. */
    @Test
    public void followsRedirectBackoffAndReload() throws Exception {
        List<String> redirects = new ArrayList<>();
        SabrStream.setRedirectListener((fromUrl, toUrl) -> redirects.add(toUrl));
        assertEquals(90, play("trailShoe02", 5_900_000)[0]);
        SabrStream.setRedirectListener(null);
        assertTrue(redirects.toString(), !redirects.isEmpty() && redirects.get(0).startsWith("http://127.0.0.2:"));

        int[] backoffs = new int[1];
        SabrStream.setBackoffListener(backoffMs -> backoffs[0]++);
        assertEquals(90, play("trailAlps01", 5_900_000)[0]);
        SabrStream.setBackoffListener(null);
        assertTrue(backoffs[0] > 0);

        int playerRequests = playerRequests();
        assertEquals(90, play("kitchKnife3", 5_900_000)[0]);
        assertEquals(2, playerRequests() - playerRequests); // the first, and the one the reload asked for
    }

    /** A video the server refuses fails with its SABR error once the error policy gives up. */
    @Test
    public void refusedVideoFailsWithTheSabrError() throws Exception {
        try {
            play("codeTests03", 5_900_000);
            fail();
        } catch (IOException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SabrProtocolError);
        }
    }

    private int playerRequests() {
        return (int) mServer.getLog().stream().filter(line -> line.contains("/player")).count();
    }

    /**
     * Plays the video's SABR source as the player gets it, until its video reaches the time or ends.
     * Returns the video's sample count, last and first sample time.
     */
    static long[] play(String videoId, long untilUs) throws Exception {
        return play(videoId, untilUs, C.TIME_UNSET);
    }

    /** Plays, seeking once the video has played a second when seekUs is set; the first sample counts from the seek. */
    static long[] play(String videoId, long untilUs, long seekUs) throws Exception {
        MediaItemFormatInfo formatInfo = MediaServiceManager.getFormatInfoObserve(videoId).blockingFirst();
        assertTrue(formatInfo.containsSabrFormats());
        MediaSource source = MediaDataSources.createSabrSource(formatInfo, MediaDataSources.wrap(MediaDataSources.createHttpFactory(RuntimeEnvironment.getApplication())), null);
        MediaSource.MediaSourceCaller caller = (mediaSource, timeline) -> {};
        source.prepareSource(caller, null, PlayerId.UNSET);
        MediaPeriod period = source.createPeriod(new MediaSource.MediaPeriodId(new Object()), new DefaultAllocator(true, 65536), 0);
        period.prepare(new MediaPeriod.Callback() {
            @Override
            public void onPrepared(MediaPeriod mediaPeriod) {}

            @Override
            public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {}
        }, 0);
        TrackGroupArray groups = period.getTrackGroups();
        ExoTrackSelection[] selections = new ExoTrackSelection[2]; // the video and the audio group
        for (int i = 0; i < 2; i++) {
            selections[i] = new FixedTrackSelection(groups.get(i), 0);
        }
        SampleStream[] streams = new SampleStream[2];
        period.selectTracks(selections, new boolean[2], streams, new boolean[2], 0);
        long[] video = {0, 0, C.TIME_UNSET};
        boolean[] ended = new boolean[2];
        FormatHolder formatHolder = new FormatHolder();
        DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        long deadline = System.currentTimeMillis() + 20_000; // moved on by each sample: a loaded machine is slow, not stuck
        while (!(ended[0] && ended[1]) && video[1] < untilUs && System.currentTimeMillis() < deadline) {
            if (seekUs != C.TIME_UNSET && video[1] >= 1_000_000 && video[1] < seekUs) {
                period.seekToUs(seekUs);
                video = new long[] {0, seekUs, C.TIME_UNSET};
            }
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
                    if (result == C.RESULT_BUFFER_READ && groups.get(i).type == C.TRACK_TYPE_VIDEO) {
                        video[0]++;
                        video[1] = buffer.timeUs;
                        video[2] = video[2] == C.TIME_UNSET ? buffer.timeUs : video[2];
                        deadline = System.currentTimeMillis() + 20_000;
                    }
                    buffer.clear();
                }
            }
            Thread.sleep(2);
        }
        source.releasePeriod(period);
        source.releaseSource(caller);
        return video;
    }
}
