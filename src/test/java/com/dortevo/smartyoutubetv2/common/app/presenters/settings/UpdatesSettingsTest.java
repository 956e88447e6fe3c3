package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AppUpdatePresenter;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.qrcode.QrCodeActivity;
import com.dortevo.smartyoutubetv2.tv.ui.releasenotes.ReleaseNotesActivity;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the program's skins and screens
public class UpdatesSettingsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        System.setProperty("release_notes_url", mServer.getBaseUrl() + "/repos/dortevo/tvclient/releases");
        DialogScreen.useSkin(0);
    }

    @After
    public void tearDown() {
        AppDialogPresenter.instance(mApp).closeDialog();
        mServer.stop();
    }

    @Test
    public void listsReleasesFromTheFeedAndOpensTheirNotes() throws Exception {
        UpdatesSettingsPresenter.instance(mApp).show();
        AppDialogActivity dialog = DialogScreen.openStarted(AppDialogActivity.class).get();
        click(dialog, "Release notes");
        waitFor(() -> texts(dialog).contains("1.2.1"));
        // Newest first; drafts and the moving "latest" tag are left out
        List<String> shown = texts(dialog);
        assertEquals(List.of("Release notes", "1.3.0", "1.2.1", "1.2.0"), shown);

        // A device with a WebView shows the notes in the app
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        click(dialog, "1.2.1");
        ActivityController<ReleaseNotesActivity> notes = DialogScreen.openStarted(ReleaseNotesActivity.class);
        ViewGroup content = notes.get().findViewById(android.R.id.content);
        String page = shadowOf((WebView) content.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<li>Playlists backup reads older files</li>"));
        assertFalse(page.contains("Channel reports"));
    }

    @Test
    public void withoutWebViewTheReleasePageOpensAsQrCode() throws Exception {
        ShadowWebView.setCurrentWebViewPackage(null);
        UpdatesSettingsPresenter.instance(mApp).show();
        AppDialogActivity dialog = DialogScreen.openStarted(AppDialogActivity.class).get();
        click(dialog, "Release notes");
        waitFor(() -> texts(dialog).contains("1.3.0"));
        click(dialog, "1.3.0");
        assertTrue(dialog.isFinishing());
        QrCodeActivity qr = DialogScreen.openStarted(QrCodeActivity.class).get();
        // (the release list is cached for ten minutes, maybe from an earlier server of this run)
        assertTrue(texts(qr).get(0).matches("http://127.0.0.1:\\d+/releases/tag/1.3.0"));
    }

    /** The program's start looks for a newer release (here the installed app is older) while the switch is on. */
    @Test
    public void startShowsANewerReleaseOnlyWhileTheCheckIsOn() throws Exception {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.2.1";
        new AppUpdateChecker(mApp, null).setUpdateCheckEnabled(false);
        FreshStart.reset(BrowsePresenter.class);
        RunApp.start(mServer);
        assertFalse(RunApp.idle(1000) instanceof AppDialogActivity);

        new AppUpdateChecker(mApp, null).setUpdateCheckEnabled(true);
        FreshStart.reset(BrowsePresenter.class); // a new start of the program, with no check of an earlier test's left running
        Field running = AppUpdatePresenter.class.getDeclaredField("sCheckAction");
        running.setAccessible(true);
        running.set(null, null);
        RunApp.start(mServer);
        AppDialogActivity dialog = (AppDialogActivity) RunApp.idleUntil(() -> RunApp.current() instanceof AppDialogActivity, 10_000);
        assertTrue(texts(dialog).toString(), texts(dialog).contains(mApp.getString(com.dortevo.smartyoutubetv2.tv.R.string.update_found, "1.3.0")));
    }
}
