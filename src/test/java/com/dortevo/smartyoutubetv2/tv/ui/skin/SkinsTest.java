package com.dortevo.smartyoutubetv2.tv.ui.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.QrCodePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.YTSignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.MainUISettingsPresenter;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.browse.BrowseActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.ModernBrowseActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.signin.ModernSignInActivity;
import com.dortevo.smartyoutubetv2.tv.ui.qrcode.QrCodeActivity;
import com.dortevo.smartyoutubetv2.tv.ui.signin.SignInActivity;
import com.dortevo.youtubeapi.common.helpers.ApiClient;
import com.dortevo.smartyoutubetv2.tv.ui.playback.PlaybackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The skins from the program's start: each one picked in Settings > Interface re-roots the open screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SkinsTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        FreshStart.apply(BrowsePresenter.class, PlaybackPresenter.class, SignInPresenter.class, YTSignInPresenter.class, QrCodePresenter.class, AppDialogPresenter.class, MainUISettingsPresenter.class);
    }

    @After
    public void tearDown() {
        RunApp.closeAll();
        mServer.stop();
        Skins.setProvider(null);
    }

    /** The classic root shows leanback rows of cards filled from the service; a card click plays on the classic player. */
    @Test
    public void classicSkinShowsRowsOfCardsAndACardPlays() {
        RunApp.pickSkin("classic");
        Activity browse = RunApp.start(mServer);
        assertEquals(BrowseActivity.class, browse.getClass());

        RunApp.press(KeyEvent.KEYCODE_DPAD_RIGHT); // from the headers into the rows
        RunApp.idleUntil(() -> texts().contains("\"Recommended\" \"Ten years of telescope images\""), 20_000);
        RunApp.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Activity player = RunApp.idleUntil(() -> RunApp.current() != browse, 5_000);

        assertEquals(PlaybackActivity.class, player.getClass());
    }

    /** Modern to classic: the modern root closes and the classic root with its rows opens. */
    @Test
    public void pickingClassicReRootsToTheClassicBrowseScreen() throws Exception {
        Activity modern = startAndPick("Classic");
        Activity classic = RunApp.idleUntil(() -> RunApp.current() instanceof BrowseActivity, 5_000);

        assertEquals(BrowseActivity.class, classic.getClass());
        assertTrue(modern.isFinishing());
        RunApp.idleUntil(() -> texts().contains("\"Home\""), 10_000);
        assertTrue(texts(), texts().contains("\"Home\" \"Shorts\""));
    }

    /** Classic to modern, from the classic Settings row: the classic root gives way to the modern one. */
    @Test
    public void pickingModernFromTheClassicSettingsRowReRootsToTheModernScreen() throws Exception {
        RunApp.pickSkin("classic");
        Activity classic = RunApp.start(mServer);
        for (int i = 0; i < 12; i++) {
            RunApp.press(KeyEvent.KEYCODE_DPAD_DOWN); // down the headers to the last one, Settings
            RunApp.idle(100);
        }
        RunApp.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        RunApp.idleUntil(() -> texts().contains("\"Interface\""), 10_000);
        DialogScreen.click(classic, "Interface");
        Activity dialog = RunApp.idleUntil(() -> RunApp.current() instanceof AppDialogActivity, 5_000);
        DialogScreen.click(dialog, "Modern");
        Activity modern = RunApp.idleUntil(() -> RunApp.current() instanceof ModernBrowseActivity, 5_000);

        assertEquals(ModernBrowseActivity.class, modern.getClass());
        assertTrue(classic.isFinishing());
        // The new root keeps the section: the modern rail beside the settings list
        RunApp.idleUntil(() -> texts().contains("\"Interface\"") && texts().contains("\"Home\" \"Shorts\""), 10_000);
        assertTrue(texts(), texts().contains("\"Interface\"") && texts().contains("\"Home\" \"Shorts\""));
    }

    /** Modern to hybrid: the same screens, so the open one is only recreated in the hybrid colours once back on top. */
    @Test
    public void pickingHybridRecoloursTheOpenModernScreen() throws Exception {
        Activity modern = startAndPick("Hybrid");
        int modernColour = background(modern);
        AppDialogPresenter.instance(modern).closeDialog();
        Activity hybrid = RunApp.idleUntil(() -> RunApp.current() != modern && RunApp.current() instanceof ModernBrowseActivity, 5_000);

        assertNotSame(modern, hybrid);
        assertTrue(modern.isFinishing());
        assertTrue(Integer.toHexString(background(hybrid)), background(hybrid) != modernColour);
    }

    /** Each skin opens its own sign-in screen through ViewManager.startView; the modern skin paints the classic QR screen it keeps. */
    @Test
    public void eachSkinOpensItsScreensAndTheModernOneRestylesTheClassicScreens() throws Exception {
        System.setProperty(ApiClient.BASE_URL_PROPERTY, mServer.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        DialogScreen.useSkin(0);
        YTSignInPresenter.instance(app).start();
        try (ActivityController<SignInActivity> signIn = DialogScreen.openStarted(SignInActivity.class)) {
            assertEquals(SignInActivity.class, signIn.get().getClass());
        }
        QrCodePresenter.instance(app).show("http://localhost/link");
        int classic;
        try (ActivityController<QrCodeActivity> code = DialogScreen.openStarted(QrCodeActivity.class)) {
            classic = background(code.get());
        }

        DialogScreen.useSkin(1);
        YTSignInPresenter.instance(app).start();
        DialogScreen.openStarted(ModernSignInActivity.class).close();
        QrCodePresenter.instance(app).show("http://localhost/link");
        try (ActivityController<QrCodeActivity> code = DialogScreen.openStarted(QrCodeActivity.class)) {
            assertEquals(ModernColorScheme.background(code.get()), background(code.get()));
            assertTrue(Integer.toHexString(classic), classic != background(code.get()));
        }
    }

    /** Starts on the modern skin and picks a skin in Settings > Interface; returns the modern root. */
    private Activity startAndPick(String skin) {
        RunApp.start(mServer);
        Activity modern = RunApp.idleUntil(() -> texts().contains("Growing tomatoes"), 20_000);
        MainUISettingsPresenter.instance(modern).show();
        Activity dialog = RunApp.idleUntil(() -> RunApp.current() instanceof AppDialogActivity, 5_000);
        DialogScreen.click(dialog, skin);
        return modern;
    }

    private static int background(Activity activity) {
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    private static String texts() {
        return RunApp.texts(RunApp.current().getWindow().getDecorView(), new StringBuilder()).toString();
    }
}
