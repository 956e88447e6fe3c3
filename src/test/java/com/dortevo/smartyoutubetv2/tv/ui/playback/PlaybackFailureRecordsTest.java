package com.dortevo.smartyoutubetv2.tv.ui.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.diagnostics.DataSubmitter;
import com.dortevo.smartyoutubetv2.common.diagnostics.LoadHolds;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlaybackHealth;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerFailure;
import com.dortevo.smartyoutubetv2.common.diagnostics.PlayerFailureLog;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStartLog;
import com.dortevo.smartyoutubetv2.common.exoplayer.TestDecoders;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.youtubeapi.common.helpers.ApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** The player's failure and start records, written while a stand-in video fails to play. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackFailureRecordsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        TestDecoders.install();
        Skins.setProvider(null); // no skin left by an earlier test's program start
        PlayerFailureLog.useForTesting(new File(mApp.getFilesDir(), "failures-test"));
        VideoStartLog.useForTesting(new File(mApp.getFilesDir(), "starts-test"));
        mServer = StubServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        mServer.stop();
        PlayerFailureLog.useForTesting(null);
        VideoStartLog.useForTesting(null);
    }

    @Test
    public void failingVideoWritesFailureAndStartRows() throws Exception {
        Video video = new Video();
        video.videoId = "codeTests03"; // its stand-in media stream answers with an error
        PlaybackPresenter.instance(mApp).openVideo(video);
        var activity = Robolectric.buildActivity(PlaybackActivity.class).setup();

        List<JSONObject> failures = null;
        for (int i = 0; i < 100 && (failures == null || failures.isEmpty()); i++) {
            idle(100);
            failures = PlayerFailureLog.instance(mApp).readAll();
        }
        assertTrue(!failures.isEmpty());
        assertEquals(PlayerFailure.KIND_ENGINE_ERROR, failures.get(0).optString("kind"));
        assertEquals("codeTests03", failures.get(0).optString("videoId"));

        // Leaving the player ends the start that never played
        idle(2_000);
        activity.pause().stop().destroy();
        List<JSONObject> starts = VideoStartLog.instance(mApp).readAll();
        assertEquals(1, starts.size());
        assertEquals("codeTests03", starts.get(0).optString("videoId"));
        assertTrue(starts.get(0).toString(), !"played".equals(starts.get(0).optString("outcome")));
    }

    /** While a video plays (here with no surface, so no frame shows) the health sampler, the decoder state and the load control's holds feed the report. */
    @Test
    public void playingVideoFeedsHealthDecoderAndLoadHoldRecords() throws Exception {
        Video video = new Video();
        video.videoId = "gardenTom01";
        PlaybackPresenter.instance(mApp).openVideo(video);
        var activity = Robolectric.buildActivity(PlaybackActivity.class).setup();
        for (int i = 0; i < 300 && (PlayerFailureLog.instance(mApp).readAll().isEmpty() || LoadHolds.getHeldMs() < 0); i++) {
            idle(100);
        }
        activity.pause().stop().destroy();

        String preview = DataSubmitter.previewObserve(mApp).blockingFirst();
        assertTrue(preview, preview.contains("\"kind\": \"" + PlaybackHealth.KIND_NO_VIDEO + "\""));
        assertTrue(preview, preview.contains("\"videoRenderedFrames\": 0"));
        assertTrue(preview, preview.contains("\"name\": \"loading held\""));
    }

    /** A video no client can play is recorded with each client's attempt. */
    @Test
    public void unplayableVideoRecordsItsClientAttempts() throws Exception {
        Video video = new Video();
        video.videoId = "codeMembr06"; // members only: a guest gets it from no client
        PlaybackPresenter.instance(mApp).openVideo(video);
        Robolectric.buildActivity(PlaybackActivity.class).setup();

        List<JSONObject> failures = null;
        for (int i = 0; i < 100 && (failures == null || failures.isEmpty()); i++) {
            idle(100);
            failures = PlayerFailureLog.instance(mApp).readAll();
        }
        assertEquals(PlayerFailure.KIND_UNPLAYABLE, failures.get(0).optString("kind"));
        assertEquals(3, failures.get(0).getJSONArray("clientAttempts").length());
        assertEquals("unplayable", failures.get(0).getJSONArray("clientAttempts").getJSONObject(0).optString("result"));
    }

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
