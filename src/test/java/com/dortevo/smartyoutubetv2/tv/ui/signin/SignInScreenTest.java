package com.dortevo.smartyoutubetv2.tv.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.AccountSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.misc.Skins;
import com.dortevo.smartyoutubetv2.tv.MainApplication;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.RunApp;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.modern.FreshStart;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.signin.ModernSignInActivity;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.dortevo.youtubeapi.service.YouTubeSignInService;
import com.dortevo.youtubeapi.service.internal.MediaServiceData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/** Sign-in on the modern and classic screens, and the account picker, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SignInScreenTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        FreshStart.apply(BrowsePresenter.class, SignInPresenter.class);
        mServer = StubServer.start(0);
        signOutAll();
    }

    @After
    public void tearDown() {
        AppDialogPresenter.instance(RuntimeEnvironment.getApplication()).closeDialog();
        signOutAll();
        mServer.stop();
        Skins.setProvider(null);
    }

    /**
     * Modern skin: the guest's Subscriptions asks for a sign-in; the rail's account entry opens the
     * picker, whose "Add account" opens the sign-in screen with the stand-in's code; once the code is
     * approved there the section fills for the account. With a second account the picker switches
     * between them and to guest, and the shown section follows; a tile's settings open the accounts dialog.
     */
    @Test
    public void modernSignInFromThePickerAndAccountSwitch() throws Exception {
        RunApp.start(mServer);
        Activity browse = RunApp.idleUntil(() -> texts(RunApp.current()).contains("Growing tomatoes"), 20_000);
        String signIn = browse.getString(R.string.signin_view_title);
        DialogScreen.click(browse, "Subscriptions");
        RunApp.idleUntil(() -> texts(browse).contains(signIn), 10_000);

        addAccount(browse, "Add account", "ann@example.com");
        RunApp.idleUntil(() -> texts(browse).contains("Growing tomatoes") && texts(browse).contains("\"Ann Example\""), 20_000);
        assertTrue(texts(browse), texts(browse).contains("\"Ann Example\"") && !texts(browse).contains("Night drive mix"));

        addAccount(browse, "Ann Example", "bob@example.com");
        RunApp.idleUntil(() -> texts(browse).contains("Night drive mix") && texts(browse).contains("\"Bob Example\""), 20_000);
        assertFalse(texts(browse), texts(browse).contains("Growing tomatoes"));

        DialogScreen.click(browse, "Bob Example"); // the rail's entry opens the picker
        RunApp.idleUntil(() -> texts(browse).contains("\"Guest\""), 5_000);
        pick(browse, "Ann Example");
        RunApp.idleUntil(() -> texts(browse).contains("Growing tomatoes") && texts(browse).contains("\"Ann Example\""), 20_000);
        assertEquals("ann@example.com", MediaServiceManager.instance().getSelectedAccount().getEmail());

        DialogScreen.click(browse, "Ann Example");
        RunApp.idleUntil(() -> texts(browse).contains("\"Guest\""), 5_000);
        DialogScreen.click(browse, "Guest");
        RunApp.idleUntil(() -> texts(browse).contains(signIn) && texts(browse).contains("\"Add account\""), 20_000);
        assertNull(MediaServiceManager.instance().getSelectedAccount());
        assertEquals(2, MediaServiceManager.instance().getAccounts().size());

        // A tile's settings bubble opens the accounts dialog
        DialogScreen.click(browse, "Add account");
        RunApp.idleUntil(() -> texts(browse).contains("\"Guest\""), 5_000);
        ((View) DialogScreen.find(browse, "Bob Example").getParent()).findViewById(R.id.modern_account_settings).performClick();
        Activity accounts = RunApp.idleUntil(() -> RunApp.current() instanceof ModernDialogActivity, 10_000);
        assertTrue(texts(accounts), texts(accounts).contains("Ann Example") && texts(accounts).contains("Bob Example"));
    }

    /** Classic skin: the accounts dialog's "Add account" opens the classic sign-in screen with the code and its QR; the token is kept over a restart; sign-out. */
    @Test
    public void classicSignInKeptTokenAndSignOut() throws Exception {
        DialogScreen.useSkin(0);
        Activity root = RunApp.start(mServer);
        AccountSettingsPresenter.instance(root).show(); // as the settings' "Accounts" does
        Activity dialog = RunApp.idleUntil(() -> RunApp.current() instanceof AppDialogActivity, 10_000);
        DialogScreen.click(dialog, "Add account");
        Activity screen = RunApp.idleUntil(() -> RunApp.current() instanceof SignInActivity && code(RunApp.current()) != null, 10_000);
        assertNotNull(((SignInFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(
                ((SignInActivity) screen).getSupportFragmentManager())).getGuidanceStylist().getIconView().getDrawable()); // the QR
        approve(code(screen), "ann@example.com");
        RunApp.idleUntil(screen::isFinishing, 10_000);

        assertEquals("ann@example.com", MediaServiceManager.instance().getSelectedAccount().getEmail());
        String header = YouTubeSignInService.instance().getAuthorization();
        assertNotNull(header);
        FreshStart.reset(MediaServiceData.class, YouTubeSignInService.class, YouTubeServiceManager.class, MediaServiceManager.class);
        assertEquals("ann@example.com", MediaServiceManager.instance().getSelectedAccount().getEmail());
        assertEquals(header, YouTubeSignInService.instance().getAuthorization());

        AccountSettingsPresenter.instance(root).show();
        Activity accounts = RunApp.idleUntil(() -> RunApp.current() != dialog && RunApp.current() instanceof AppDialogActivity, 10_000);
        DialogScreen.click(accounts, "Sign out");
        assertNull(MediaServiceManager.instance().getSelectedAccount());
        assertTrue(MediaServiceManager.instance().getAccounts().isEmpty());
    }

    /** From the rail entry with that label: the picker's add tile, the sign-in screen's code approved at the stand-in for the account. */
    private void addAccount(Activity browse, String railLabel, String email) throws Exception {
        DialogScreen.click(browse, railLabel);
        RunApp.idleUntil(() -> texts(browse).contains("\"Guest\""), 5_000);
        pick(browse, browse.getString(R.string.modern_add_account));
        Activity screen = RunApp.idleUntil(() -> RunApp.current() instanceof ModernSignInActivity && code(RunApp.current()) != null, 10_000);
        assertTrue(texts(screen), texts(screen).contains(mServer.getBaseUrl() + "/device"));
        approve(code(screen), email);
        RunApp.idleUntil(screen::isFinishing, 10_000);
        assertTrue(screen.isFinishing());
    }

    /** Clicks the picker's tile with that name (its avatar takes the click). */
    private static void pick(Activity browse, String name) {
        ((View) DialogScreen.find(browse, name).getParent()).findViewById(R.id.modern_account_avatar_frame).performClick();
    }

    /** The person at the stand-in's page enters the code and picks the account. */
    private void approve(String code, String email) throws Exception {
        Request request = new Request.Builder().url(mServer.getBaseUrl() + "/device?user_code=" + code + "&account=" + email).build();
        try (Response response = OkHttpManager.instance().getClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    /** The code the screen shows (four digits, a dash, four more), null before it came. */
    private static String code(Activity screen) {
        for (String text : DialogScreen.texts(screen)) {
            if (text.matches("\\d{4}-\\d+")) {
                return text;
            }
        }
        return null;
    }

    private static void signOutAll() {
        MediaServiceManager manager = MediaServiceManager.instance();
        for (Account account : manager.getAccounts()) {
            manager.selectAccount(account);
            manager.signOut();
        }
    }

    private static String texts(Activity activity) {
        return RunApp.texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
    }
}
