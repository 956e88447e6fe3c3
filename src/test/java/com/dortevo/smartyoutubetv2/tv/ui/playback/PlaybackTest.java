package com.dortevo.smartyoutubetv2.tv.ui.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.diagnostics.SilenceDetector;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.CensoredWordsData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.prefs.SentenceSubtitlesData;
import com.dortevo.smartyoutubetv2.common.prefs.CaptionStylesData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.playback.ModernPlaybackActivity;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.startgraph.StartGraphView;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.endscreen.EndScreenView;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.infocard.InfoCardView;
import com.dortevo.smartyoutubetv2.common.exoplayer.TestDecoders;
import com.google.android.exoplayer2.audio.AudioTrackCounts;
import com.google.android.exoplayer2.audio.CountingAudioSink;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.google.android.exoplayer2.Player;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private StubServer mServer;
    private ActivityController<PlaybackActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        TestDecoders.install();
        Skins.setProvider(null); // no skin left by an earlier test's program start
        mServer = StubServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        if (mActivity != null) {
            mActivity.pause().stop().destroy();
        }
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        mServer.stop();
    }

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void waitFor(PlaybackView view, int state) throws InterruptedException {
        PlaybackFragment fragment = (PlaybackFragment) view;
        for (int i = 0; i < 200 && getState(fragment) != state; i++) {
            idle(100);
        }
    }

    private static int getState(PlaybackFragment fragment) {
        return fragment.isEngineInitialized() ? fragment.getPlayer().getPlaybackState() : Player.STATE_IDLE;
    }

    @Test
    public void videoPlaysFromTheStandInMedia() throws Exception {
        Video video = new Video();
        video.videoId = "gardenTom01";
        video.title = "Growing tomatoes on a balcony";
        video.secondTitle = "Garden Works • 48.2K views";
        int built = AudioTrackCounts.getBuilt();
        long soundBuffers = SilenceDetector.getSoundBuffers();
        PlaybackPresenter presenter = PlaybackPresenter.instance(RuntimeEnvironment.getApplication());
        presenter.openVideo(video);
        mActivity = Robolectric.buildActivity(PlaybackActivity.class).setup();
        PlaybackView view = presenter.getView();
        assertNotNull(view);

        waitFor(view, Player.STATE_READY);
        assertEquals(Player.STATE_READY, getState((PlaybackFragment) view));
        // the controls row describes the video: its title and info line
        assertEquals(video.title, ((TextView) mActivity.get().findViewById(R.id.lb_details_description_title)).getText().toString());
        assertEquals(video.secondTitle, ((TextView) mActivity.get().findViewById(R.id.lb_details_description_body)).getText().toString());
        long start = view.getPositionMs();
        // the position and the audio clock's playhead move on as the player thread plays
        for (int i = 0; i < 100 && (view.getPositionMs() <= start || CountingAudioSink.CLOCK_INFO.playheadMs <= 0); i++) {
            idle(100);
        }
        assertTrue("position advances: " + view.getPositionMs(), view.getPositionMs() > start);
        // the renderers' hooks: an AudioTrack counted, the audio went through the silence detector
        assertTrue(AudioTrackCounts.getBuilt() > built);
        assertTrue(SilenceDetector.getSilentMs() > 0 || SilenceDetector.getSoundBuffers() > soundBuffers);
        // the audio clock of the playing track: its playhead moved on
        assertTrue(CountingAudioSink.CLOCK_INFO.playheadMs > 0);
        // The service offers SABR: the media comes through the SABR chunk source.
        assertTrue(mServer.getLog().toString(), mServer.getLog().toString().contains("POST /videoplayback?id=gardenTom01"));
    }

    private String captionAfter(boolean sentences, long ms) throws InterruptedException {
        SentenceSubtitlesData.instance(RuntimeEnvironment.getApplication()).setEnabled(sentences);
        Video video = new Video();
        video.videoId = "gardenTom01";
        PlaybackPresenter presenter = PlaybackPresenter.instance(RuntimeEnvironment.getApplication());
        presenter.openVideo(video);
        mActivity = Robolectric.buildActivity(PlaybackActivity.class).setup();
        waitFor(presenter.getView(), Player.STATE_READY);
        TextView captions = mActivity.get().findViewById(R.id.captions);
        for (int i = 0; i < 100 && captions.getText().length() == 0; i++) {
            idle(100);
        }
        while (presenter.getView().getPositionMs() < ms) {
            idle(100);
        }
        return captions.getText().toString();
    }

    /** The video's captions (WebVTT from the stand-in) show with the video, line by line. */
    @Test
    public void captionsShow() throws Exception {
        assertEquals("Growing tomatoes on a balcony", captionAfter(false, 500));
    }

    /** In sentence mode the caption lines are joined and shown a sentence at a time. */
    @Test
    public void sentenceModeJoinsLinesIntoSentences() throws Exception {
        String caption = captionAfter(true, 500);
        assertTrue(caption, caption.startsWith("Growing tomatoes on a balcony Welcome to Garden Works"));
    }

    private static boolean hasStyle(CharSequence text) {
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0;
    }

    /** The caption styles setting: off, a styled top caption (bold word) shows plain at the bottom; on, at the top in its style. */
    @Test
    public void captionStylesSettingDecidesWhatTheCaptionsShow() throws Exception {
        CaptionStylesData styles = CaptionStylesData.instance(RuntimeEnvironment.getApplication());
        styles.setEnabled(false);
        PlaybackPresenter presenter = play("synthNight1");
        TextView captions = mActivity.get().findViewById(R.id.captions);
        for (int i = 0; i < 100 && captions.getText().length() == 0; i++) {
            idle(100);
        }
        assertEquals("Night drive mix", captions.getText().toString());
        assertFalse(hasStyle(captions.getText()));

        styles.setEnabled(true);
        presenter.getView().setPositionMs(100);
        TextView top = mActivity.get().findViewById(R.id.captions_top);
        for (int i = 0; i < 100 && !hasStyle(top.getText()); i++) {
            idle(100);
        }
        assertEquals("Night drive mix", top.getText().toString());
        assertTrue(hasStyle(top.getText()));
        assertEquals(View.GONE, captions.getVisibility());
    }

    /**
     * A seek far from the keyframe before it (1.9 s into a 60 fps segment: 114 frames to pace) resumes at the keyframe,
     * the segment's start.
     */
    @Test
    public void farSeekResumesAtTheKeyframe() throws Exception {
        PlaybackView view = play("spaceRock02").getView();
        view.setPositionMs(3_900);
        for (int i = 0; i < 100 && view.getPositionMs() >= 3_900; i++) {
            idle(100);
        }
        assertTrue("resumed at the segment's start: " + view.getPositionMs(), view.getPositionMs() >= 2_000 && view.getPositionMs() < 3_900);
    }

    private ObjectAdapter row(PlaybackFragment fragment, String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ObjectAdapter rows = fragment.getAdapter();
            for (int r = 0; r < rows.size(); r++) {
                Object row = rows.get(r);
                if (row instanceof ListRow && title.equals(((ListRow) row).getHeaderItem().getName())) {
                    return ((ListRow) row).getAdapter();
                }
            }
            idle(100);
        }
        return null;
    }

    /** The description's time codes show as chapters that seek; the videos it links open at the link's time. */
    @Test
    public void descriptionChaptersSeekAndLinkedVideosOpen() throws Exception {
        PlaybackPresenter presenter = play("synthNight1");
        PlaybackFragment fragment = (PlaybackFragment) presenter.getView();
        ObjectAdapter chapters = row(fragment, "Chapters");
        assertNotNull(chapters);
        // the time code past the video's end (1:30:00 of 1:00:20) is left out
        assertEquals(3, chapters.size());
        Video chapter = (Video) chapters.get(1);
        assertEquals("0:04 Neon highway", chapter.getTitle());
        presenter.onSuggestionItemClicked(chapter);
        assertEquals("synthNight1", presenter.getVideo().videoId);
        assertEquals(4_000, fragment.getPositionMs());

        ObjectAdapter videos = row(fragment, "In the description");
        assertEquals(1, videos.size());
        presenter.onSuggestionItemClicked((Video) videos.get(0));
        assertEquals("synthPatch2", presenter.getVideo().videoId);
        waitFor(fragment, Player.STATE_READY);
        assertTrue("starts at the link's time: " + fragment.getPositionMs(), fragment.getPositionMs() >= 3_000);
    }

    private PlaybackPresenter play(String videoId) throws InterruptedException {
        Video video = new Video();
        video.videoId = videoId;
        PlaybackPresenter presenter = PlaybackPresenter.instance(RuntimeEnvironment.getApplication());
        presenter.openVideo(video);
        mActivity = Robolectric.buildActivity(PlaybackActivity.class).setup();
        waitFor(presenter.getView(), Player.STATE_READY);
        return presenter;
    }

    private void press(int keyCode) throws InterruptedException {
        mActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mActivity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(100);
    }

    /** Near the end the end-screen cards show; picking the first one (a video) plays it. */
    @Test
    public void endScreenShowsNearTheEndAndOpensTheNextVideo() throws Exception {
        PlaybackPresenter presenter = play("gardenTom01");
        // the stand-in times the cards on its 6 s clip: from 3 s to the end
        presenter.getView().setPositionMs(3_500);
        EndScreenView endScreen = mActivity.get().findViewById(R.id.end_screen);
        for (int i = 0; i < 200 && !endScreen.hasCards(); i++) {
            idle(100);
        }
        assertTrue(endScreen.hasCards());
        ((PlaybackFragment) presenter.getView()).hideControlsOverlay(false);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(endScreen.isActive());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(presenter.getVideo().videoId, !"gardenTom01".equals(presenter.getVideo().videoId));
    }

    /** An info-card teaser shows while the video plays. */
    @Test
    public void infoCardTeaserShows() throws Exception {
        play("gardenTom01");
        InfoCardView infoCard = mActivity.get().findViewById(R.id.info_card);
        for (int i = 0; i < 200 && !infoCard.hasCard(); i++) {
            idle(100);
        }
        assertTrue(infoCard.hasCard());
    }

    /** The controls: the play/pause key pauses and plays again, like reaches the service, "next" plays the next video of the row. */
    @Test
    public void playPauseAndNextFromTheControls() throws Exception {
        Video first = new Video();
        first.videoId = "gardenTom01";
        Video second = new Video();
        second.videoId = "gardenSoil2";
        VideoGroup.from(null, 0, "Row", Arrays.asList(first, second));
        PlaybackPresenter presenter = PlaybackPresenter.instance(RuntimeEnvironment.getApplication());
        presenter.openVideo(first);
        mActivity = Robolectric.buildActivity(PlaybackActivity.class).setup();
        PlaybackFragment fragment = (PlaybackFragment) presenter.getView();
        waitFor(fragment, Player.STATE_READY);

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(fragment.getPlayWhenReady());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(fragment.getPlayWhenReady());

        presenter.onButtonClicked(R.id.action_thumbs_up, 1); // the like button reaches the service
        assertServerAsked("like/like", 5000);

        fragment.onNextClicked();
        assertEquals("gardenSoil2", presenter.getVideo().videoId);
        assertServerAsked("id=gardenSoil2", 10000);
    }

    /** The playlist-add button asks the stand-in for the video's playlists, the video menu's choice. */
    @Test
    public void playlistAddButtonAsksForThePlaylists() throws Exception {
        PlaybackPresenter presenter = play("gardenTom01");
        ((PlaybackFragment) presenter.getView()).onActionClicked(R.id.action_playlist_add, 1);
        assertServerAsked("get_add_to_playlist", 5000);
    }

    /** The repeat button on "repeat the video": at its end the video plays again from the start. */
    @Test
    public void repeatModePlaysTheVideoAgain() throws Exception {
        PlaybackPresenter presenter = play("gardenTom01");
        presenter.onButtonClicked(R.id.action_repeat, 3);
        try {
            presenter.getView().setPositionMs(presenter.getView().getDurationMs() - 1_500);
            idle(200);
            for (int i = 0; i < 100 && presenter.getView().getPositionMs() >= 3_000; i++) {
                idle(100);
            }
            assertTrue("played again: " + presenter.getView().getPositionMs(), presenter.getView().getPositionMs() < 3_000);
            assertEquals("gardenTom01", presenter.getVideo().videoId);
        } finally {
            PlayerData.instance(RuntimeEnvironment.getApplication()).setPlaybackMode(PlayerData.PLAYBACK_MODE_ALL);
        }
    }

    /** A seek key held on the seek bar: its repeats, a second or more apart, seek further each time. */
    @Test
    public void heldSeekKeyStepsGrow() throws Exception {
        PlaybackFragment fragment = (PlaybackFragment) play("gardenTom01").getView();
        fragment.setPlayWhenReady(false);
        fragment.showControlsOverlay(false);
        mActivity.get().findViewById(R.id.playback_progress).requestFocus();
        long[] steps = new long[3];
        for (int repeat = 0; repeat < steps.length; repeat++) {
            long before = fragment.getPositionMs();
            mActivity.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
            idle(1_100);
            steps[repeat] = fragment.getPositionMs() - before;
        }
        assertTrue(Arrays.toString(steps), steps[0] > 0 && steps[1] > steps[0] && steps[2] > steps[1]);
    }

    /** With censored-word muting on, the player is muted over the "[ __ ]" of the automatic captions only. */
    @Test
    public void censoredWordMutesItsRange() throws Exception {
        CensoredWordsData.instance(RuntimeEnvironment.getApplication()).setMuteEnabled(true);
        PlaybackFragment fragment = (PlaybackFragment) play("gardenSoil2").getView();
        // the stand-in times the marked word of the second line from 3.2 s to 3.6 s: muted from 3.05 s to 3.7 s
        boolean mutedBefore = false;
        boolean mutedInside = false;
        for (long pos; (pos = fragment.getPositionMs()) < 4_200; idle(50)) {
            boolean muted = fragment.getPlayer().getVolume() == 0;
            mutedBefore |= pos < 2_900 && muted;
            mutedInside |= pos >= 3_050 && pos < 3_700 && muted;
        }
        assertFalse(mutedBefore);
        assertTrue(mutedInside);
        assertEquals(1f, fragment.getPlayer().getVolume(), 0);
    }

    /** With the start graph enabled in the debugging settings, the stats button shows it over the video. */
    @Test
    public void startGraphShowsWhenEnabled() throws Exception {
        DebuggingData.instance(RuntimeEnvironment.getApplication()).setStartGraphShown(true);
        PlaybackPresenter presenter = play("gardenTom01");
        presenter.getView().setButtonState(R.id.action_video_stats, 1);
        presenter.onButtonClicked(R.id.action_video_stats, 1);
        idle(1000);
        StartGraphView graph = mActivity.get().findViewById(R.id.start_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
    }

    /** A video with a title plays on the modern player (the title's line spacing is set once, not on every layout). */
    @Test
    public void videoPlaysOnTheModernPlayer() throws Exception {
        Video video = new Video();
        video.videoId = "gardenTom01";
        video.title = "Growing tomatoes on a balcony";
        PlaybackPresenter presenter = PlaybackPresenter.instance(RuntimeEnvironment.getApplication());
        presenter.openVideo(video);
        ActivityController<ModernPlaybackActivity> modern = Robolectric.buildActivity(ModernPlaybackActivity.class).setup();
        try {
            waitFor(presenter.getView(), Player.STATE_READY);
            assertEquals(Player.STATE_READY, getState((PlaybackFragment) presenter.getView()));
        } finally {
            modern.pause().stop().destroy();
        }
    }

    /** A short plays on the modern player in its own layout: the shorts overlay shows beside the video. */
    @Test
    public void shortPlaysWithTheShortsOverlay() throws Exception {
        Video video = new Video();
        video.videoId = "gardenShrt4";
        video.isShorts = true;
        PlaybackPresenter presenter = PlaybackPresenter.instance(RuntimeEnvironment.getApplication());
        presenter.openVideo(video);
        ActivityController<ModernPlaybackActivity> modern = Robolectric.buildActivity(ModernPlaybackActivity.class).setup();
        try {
            waitFor(presenter.getView(), Player.STATE_READY);
            View overlay = modern.get().findViewById(R.id.modern_shorts_panel);
            assertNotNull(overlay);
            assertTrue(overlay.isShown());
        } finally {
            modern.pause().stop().destroy();
        }
    }

    /** Waits up to that long for the stand-in's log to hold the part, then asserts it does. */
    private void assertServerAsked(String part, long maxMs) throws InterruptedException {
        for (long waited = 0; waited < maxMs && !mServer.getLog().toString().contains(part); waited += 100) {
            idle(100);
        }
        assertTrue(mServer.getLog().toString(), mServer.getLog().toString().contains(part));
    }
}
