package com.dortevo.smartyoutubetv2.tv.ui.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.common.prefs.BlockedChannelData;
import com.dortevo.smartyoutubetv2.common.prefs.SectionFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.ModernBrowseActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.channel.ModernChannelActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.playback.ModernPlaybackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.concurrent.FutureTask;

import stubserver.StubServer;

/** The start and the browse screen's rail and sections, through the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class BrowseScreenTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        FreshStart.apply(BrowsePresenter.class);
        mServer = StubServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
        Context context = RuntimeEnvironment.getApplication();
        AppDialogPresenter.instance(context).closeDialog();
        BlockedChannelData.instance(context).removeChannel("UCgardenworks000000000001", "Garden Works");
        StreamedData.instance(context).setMode(SectionFilterData.MODE_OFF);
        WatchLaterData.instance(context).setMode(SectionFilterData.MODE_OFF);
        // The skin registry is a static that outlives this test's Application: later tests open their screens unskinned
        Skins.setProvider(null);
    }

    /** The launcher hands over to the modern root, whose rail lists the sections and whose Home is filled from the stand-in. */
    @Test
    public void launcherOpensTheModernBrowseScreenFilledFromTheService() {
        RunApp.start(mServer);
        Activity activity = RunApp.idleUntil(() -> texts(RunApp.current()).contains("Growing tomatoes"), 20_000);

        assertTrue(activity.getClass().getSimpleName(), activity instanceof ModernBrowseActivity);
        String texts = texts(activity);
        assertTrue(texts, texts.contains("\"Home\"") && texts.contains("\"Subscriptions\"") && texts.contains("\"Settings\""));
        assertTrue(texts, texts.contains("Growing tomatoes on a balcony"));
    }

    /** Moving focus down the rail switches the section body (Home shelves to the Shorts grid). */
    @Test
    public void railFocusSwitchesSections() {
        RunApp.start(mServer);
        Activity activity = RunApp.idleUntil(() -> texts(RunApp.current()).contains("Growing tomatoes"), 20_000);
        ViewGroup content = activity.findViewById(R.id.modern_browse_content);
        View home = content.getChildAt(0);

        RunApp.press(KeyEvent.KEYCODE_DPAD_LEFT); // from the content's start edge to the rail
        RunApp.press(KeyEvent.KEYCODE_DPAD_DOWN);
        RunApp.idleUntil(() -> content.getChildAt(0) != home, 5_000);

        assertEquals("ModernGridView", content.getChildAt(0).getClass().getSimpleName());
        assertTrue(home != content.getChildAt(0));
    }

    /** A video card plays, a long press opens the video menu, whose "Block channel" lists the channel in its section, where the channel card opens the channel. */
    @Test
    public void cardsPlayOpenTheirChannelAndOfferTheMenu() {
        Activity browse = openHome();
        card(browse, "Growing tomatoes on a balcony").performClick();
        assertEquals("gardenTom01", PlaybackPresenter.instance(browse).getVideo().videoId);
        assertEquals(ModernPlaybackActivity.class.getName(), nextStarted());

        card(browse, "Growing tomatoes on a balcony").performLongClick();
        Activity menu = RunApp.idleUntil(() -> RunApp.current() instanceof ModernDialogActivity, 10_000);
        assertTrue(texts(menu), texts(menu).contains("\"Growing tomatoes on a balcony\""));
        DialogScreen.click(menu, menu.getString(R.string.action_block_channel));
        RunApp.idleUntil(() -> texts(browse).contains("\"Blocked channels\""), 10_000);
        DialogScreen.click(browse, "Blocked channels");
        RunApp.idleUntil(() -> texts(browse).contains("\"Garden Works\""), 10_000);

        card(browse, "Garden Works").performClick();
        assertEquals(ModernChannelActivity.class.getName(), nextStarted());
    }

    /** The top bar's language button opens the language dialog; the quick toggle flips its one filter, or opens a dialog of several. */
    @Test
    public void topBarLanguageAndQuickToggle() throws Exception {
        Activity browse = openHome();
        browse.findViewById(R.id.modern_top_bar_language).performClick();
        Activity language = RunApp.idleUntil(() -> RunApp.current() instanceof ModernDialogActivity, 10_000);
        assertTrue(texts(language), texts(language).contains("\"" + language.getString(R.string.settings_language) + "\""));

        View quickToggle = browse.findViewById(R.id.modern_top_bar_quick_toggle);
        assertEquals(View.GONE, quickToggle.getVisibility());
        StreamedData streamed = StreamedData.instance(browse);
        FutureTask<Void> sync = new FutureTask<>(() -> streamed.setMode(SectionFilterData.MODE_MARK), null);
        new Thread(sync).start(); // a sync or an account switch tells the data off the main thread
        sync.get();
        RunApp.idleUntil(() -> quickToggle.getVisibility() == View.VISIBLE, 5_000);
        assertEquals(View.VISIBLE, quickToggle.getVisibility());
        quickToggle.performClick();
        assertEquals(SectionFilterData.MODE_HIDE, streamed.getMode());
        assertEquals("Hide streamed: On", quickToggle.getContentDescription().toString());

        WatchLaterData.instance(browse).setMode(SectionFilterData.MODE_MARK);
        quickToggle.performClick();
        Activity dialog = RunApp.idleUntil(() -> RunApp.current() != language && RunApp.current() instanceof ModernDialogActivity, 10_000);
        assertTrue(texts(dialog), texts(dialog).contains("\"" + dialog.getString(R.string.quick_toggles) + "\""));
    }

    /** A section that can't load shows the error page; "Try again" loads it once the service answers. */
    @Test
    public void tryAgainReloadsTheSection() throws Exception {
        int port = URI.create(mServer.getBaseUrl()).getPort();
        mServer.stop();
        RunApp.start(mServer);
        Activity browse = RunApp.idleUntil(() -> texts(RunApp.current()).contains("\"Try again\""), 20_000);
        assertFalse(texts(browse).contains("Growing tomatoes"));

        mServer = StubServer.start(port);
        DialogScreen.click(browse, "Try again");
        RunApp.idleUntil(() -> texts(browse).contains("Growing tomatoes"), 20_000);
        assertFalse(texts(browse), texts(browse).contains("\"Try again\""));
    }

    private Activity openHome() {
        RunApp.start(mServer);
        return RunApp.idleUntil(() -> texts(RunApp.current()).contains("Growing tomatoes"), 20_000);
    }

    /** The card showing the title: its clickable frame. */
    private static View card(Activity activity, String title) {
        View view = DialogScreen.find(activity, title);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The Activity the app started last (not opened). */
    private static String nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private static String texts(Activity activity) {
        return RunApp.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }
}
