package com.dortevo.smartyoutubetv2.common.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.exoplayer.ExoPlayerController;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.audio.AudioSink;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubserver.SubmitRoutes;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsRulesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final SubmitStandIn mSubmitStandIn = new SubmitStandIn();

    @Test(timeout = 10_000)
    public void causeChainThatLoopsBackEnds() {
        Exception first = new Exception("first");
        Exception second = new Exception("second", first);
        first.initCause(second);
        assertEquals("Exception", LoadErrors.describeError(second));

        IOException outer = new IOException("outer", new SocketTimeoutException("slow"));
        assertEquals("timed out", LoadErrors.describeError(outer));
    }

    @Test
    public void identicalFailuresWithinAMinuteCollapseIntoOneSummary() {
        for (int i = 0; i < 3; i++) {
            PlayerFailure.create(mApp, PlayerFailure.KIND_STALL).videoId("vid").position(1_000, 60_000).record();
        }
        PlayerFailure.create(mApp, PlayerFailure.KIND_ENGINE_ERROR).videoId("vid").error(new IOException("boom")).record();

        List<JSONObject> rows = PlayerFailureLog.instance(mApp).readAll();
        assertEquals(3, rows.size());
        // The first stall is written at once, the other two as one summary row
        int stalls = 0;
        int repeats = 0;
        for (JSONObject row : rows) {
            if (PlayerFailure.KIND_STALL.equals(row.optString("kind"))) {
                stalls++;
                repeats += row.optInt("repeats");
            }
        }
        assertEquals(2, stalls);
        assertEquals(1, repeats);
    }

    @Test
    public void autoSubmitSendsNewFailuresAfterTheClockWasSetBack() throws IOException {
        long ahead = System.currentTimeMillis() + 3_600_000;
        DebuggingData.instance(mApp).setLastSubmission("earlier", ahead, ahead, ahead);
        PlayerFailure.create(mApp, PlayerFailure.KIND_UNPLAYABLE).videoId("vid").recordNow();
        int before = SubmitRoutes.getReports().size();

        assertNotNull(DataSubmitter.submit(mApp, true));
        assertEquals(before + 1, SubmitRoutes.getReports().size());
        // Nothing new since: the worker sends nothing
        assertEquals(null, DataSubmitter.submit(mApp, true));
    }

    @Test
    public void refusalKeepsTheServerCodeAndMessage() throws IOException {
        SubmitRoutes.setUnavailable(true);
        try {
            DataSubmitter.submit(DataSubmitter.getUrl(mApp), new JSONObject());
            fail();
        } catch (DataSubmitter.SubmitException e) {
            assertEquals(503, e.code);
            assertEquals("HTTP 503: unavailable", e.getMessage());
        }
    }

    /** The audio sink's failed AudioTrack, as the player hands it on, is recorded with the audio output probe's facts, which the report preview shows. */
    @Test
    public void audioOutputFailureIsRecordedWithTheProbesFacts() throws Exception {
        AudioOutputProbe.sLogSource = sinceMs -> Collections.singletonList("E/AudioTrack( 4321): AudioFlinger could not create track, status: -12");
        Format format = new Format.Builder().setSampleMimeType("audio/mp4a-latm").build();
        AudioSink.InitializationException sinkError = new AudioSink.InitializationException(AudioTrack.STATE_UNINITIALIZED,
                48000, AudioFormat.CHANNEL_OUT_STEREO, 15360, format, false, null);
        try {
            new ExoPlayerController(mApp, PlaybackPresenter.instance(mApp)).onPlayerError(ExoPlaybackException.createForRenderer(sinkError,
                    "MediaCodecAudioRenderer", 1, format, C.FORMAT_HANDLED, false, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED));
            for (int i = 0; i < 100 && PlayerFailureLog.instance(mApp).readAll().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } finally {
            AudioOutputProbe.resetForTesting();
        }

        String preview = DataSubmitter.previewObserve(mApp).blockingFirst();
        assertTrue(preview, preview.contains("\"nativeStatus\": -12"));
        assertTrue(preview, preview.contains("\"trackAsPlayer\": \"ok\""));
    }
}
