package com.dortevo.smartyoutubetv2.common.storage;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dortevo.sharedutils.helpers.FileHelpers;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SettingsCardsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SystemSettingsCards;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.common.prefs.CensoredWordsData;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.smartyoutubetv2.tv.ui.settingscards.SettingsCardsActivity;
import com.dortevo.smartyoutubetv2.tv.MainApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.NsdHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w960dp-h540dp-land-television-mdpi") // the System cards all in view
public class StorageSyncTest {
    private static final String SCOPE = "account:" + AccountKeys.SIGNED_OUT;
    private Context mContext;
    private StubServer mServer;
    private ActivityController<?> mCards;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        StorageSync.resetInstanceForTesting();
        mServer = StubServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        AppDialogPresenter.instance(mContext).closeDialog();
        if (mCards != null) {
            mCards.pause().stop().destroy();
        }
        StorageSync.resetInstanceForTesting();
        mServer.stop();
    }

    /** From the storage dialog: find the server on the network, authorize with the code, both ways of a change, forget. */
    @Test
    public void findsAuthorizesSyncsBothWaysAndForgets() throws Exception {
        String url = mServer.getBaseUrl();
        Thread host = NsdHost.announce(mContext, "_eestorage._tcp", "Living room", Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        DialogScreen.useSkin(0);
        SettingsCardsPresenter.instance(mContext).show(new SystemSettingsCards());
        mCards = DialogScreen.openStarted(SettingsCardsActivity.class);
        click(mCards.get(), "Settings sync");
        AppDialogActivity dialog = DialogScreen.openStarted(AppDialogActivity.class).get();
        click(dialog, "Settings sync\nKeeps the settings in step with your own storage server");
        click(dialog, "Server\nNone");
        await(() -> texts(dialog).contains("Stand-in storage\n" + url));
        host.interrupt();
        click(dialog, "Stand-in storage\n" + url);
        await(() -> texts(dialog).contains("Authorize\nAsks the server for a code to approve"));
        click(dialog, "Authorize\nAsks the server for a code to approve");
        await(() -> sync().getConfig().getPairingCode() != null && texts(dialog).contains(
                "Code: " + sync().getConfig().getPairingCode() + "\nApprove this code at the server. Click to cancel"));

        http("POST", "/admin/approve/" + sync().getConfig().getPairingCode(), "");
        await(() -> texts(dialog).contains("Group: Home\nThis device is authorized\nForget the server"));
        await(() -> ShadowToast.showedToast("Authorized in the group Home")); // a later toast may follow it
        click(dialog, "Signed out");
        CensoredWordsData data = CensoredWordsData.instance(mContext);
        data.setMuteEnabled(!data.isMuteEnabled());
        await(() -> String.valueOf(data.isMuteEnabled()).equals(serverValues().optString("filters.censoredWords")));

        boolean atServer = !data.isMuteEnabled();
        http("PUT", "/admin/values/" + SCOPE + "/filters.censoredWords", JSONObject.quote(String.valueOf(atServer)));
        await(() -> data.isMuteEnabled() == atServer);

        click(dialog, "Group: Home\nThis device is authorized\nForget the server");
        click(dialog, mContext.getString(android.R.string.ok));
        await(() -> texts(dialog).contains("Authorize\nAsks the server for a code to approve"));
        assertTrue(mServer.getLog().contains("DELETE /api/v1/device"));
        data.setMuteEnabled(!atServer);
        Thread.sleep(3000); // two pulls of the stand-in
        assertEquals(String.valueOf(atServer), serverValues().optString("filters.censoredWords"));
    }

    /** Joining: the group's values win, and the values the group lacks are offered to it. */
    @Test
    public void joinTakesTheGroupsValuesAndOffersTheMissingOnes() throws Exception {
        AppPrefs prefs = AppPrefs.instance(mContext);
        prefs.setProfileData("CensoredWordsData", "true");
        prefs.setProfileData("general_data", "null%OB%null%OB%null%OB%2");
        http("PUT", "/admin/values/" + SCOPE + "/filters.censoredWords", "\"false\"");

        authorize(mServer.getBaseUrl());
        await(() -> serverValues().has("general.appExitShortcut"));

        assertEquals("false", prefs.getProfileData("CensoredWordsData"));
        assertEquals(2, serverValues().getInt("general.appExitShortcut"));
        assertEquals("false", serverValues().getString("filters.censoredWords"));
    }

    /**
     * An edit still pending from before is pushed on its base revision: the group's later value
     * wins over an older edit and is written here, a later edit replaces the group's value.
     */
    @Test
    public void pendingEditsAgainstTheGroupsChanges() throws Exception {
        AppPrefs prefs = AppPrefs.instance(mContext);
        authorize(mServer.getBaseUrl());
        long base = http("PUT", "/admin/values/" + SCOPE + "/filters.duplicates", "\"a\"").getLong("revision");
        await(() -> "a".equals(prefs.getProfileData("DuplicatesData")));
        StorageSync.resetInstanceForTesting();

        http("PUT", "/admin/values/" + SCOPE + "/filters.duplicates", "\"theirs\"");
        http("PUT", "/admin/values/" + SCOPE + "/filters.oldVideos", "\"theirs\"");
        prefs.setProfileData("DuplicatesData", "older");
        prefs.setProfileData("OldVideosData", "later");
        SyncState state = new SyncState(new File(FileHelpers.getFilesDir(mContext), StorageConfig.DIR));
        edit(state.scope(SCOPE).key("filters.duplicates"), base, "\"older\"", System.currentTimeMillis() - 60_000);
        edit(state.scope(SCOPE).key("filters.oldVideos"), base, "\"later\"", System.currentTimeMillis() + 60_000);
        state.save();

        sync().start();
        await(() -> "theirs".equals(prefs.getProfileData("DuplicatesData")) && "later".equals(serverValues().optString("filters.oldVideos")));
        assertEquals("later", prefs.getProfileData("OldVideosData"));
    }

    /** A slot emptied here is erased at the server (the push sends no value). */
    @Test
    public void emptiedSlotIsErasedAtTheServer() throws Exception {
        AppPrefs prefs = AppPrefs.instance(mContext);
        prefs.setProfileData("MembersData", "kept");
        authorize(mServer.getBaseUrl());
        await(() -> "kept".equals(serverValues().optString("filters.members")));

        prefs.setProfileData("MembersData", "");
        await(() -> serverValues().isNull("filters.members"));
    }

    /** The server's refusals: a denied code, then a device the server no longer knows. */
    @Test
    public void deniedCodeAndRevokedDevice() throws Exception {
        StorageSettings.setEnabled(mContext, true);
        StorageSettings.setServer(mContext, mServer.getBaseUrl());
        StorageSettings.requestAuthorization(mContext);
        http("POST", "/admin/deny/" + sync().getConfig().getPairingCode(), "");
        await(() -> sync().getStatus().state == StorageSync.State.NOT_AUTHORIZED);
        assertEquals("denied", sync().getStatus().detail);
        assertNull(sync().getConfig().getPairingCode());

        authorize(mServer.getBaseUrl());
        new StorageClient(mServer.getBaseUrl(), sync().getConfig().getToken()).deleteDevice();
        sync().wake();
        await(() -> sync().getStatus().state == StorageSync.State.NOT_AUTHORIZED);
        assertEquals("revoked", sync().getStatus().detail);
        assertFalse(sync().getConfig().isAuthorized());
    }

    private void authorize(String url) throws Exception {
        StorageSettings.setEnabled(mContext, true);
        StorageSettings.setServer(mContext, url);
        StorageSettings.setAccountSynced(mContext, AccountKeys.SIGNED_OUT, true);
        StorageSettings.requestAuthorization(mContext);
        http("POST", "/admin/approve/" + sync().getConfig().getPairingCode(), "");
        await(() -> sync().getStatus().state == StorageSync.State.SYNCED);
    }

    private static void edit(SyncState.Key key, long base, String value, long at) {
        key.base = base;
        key.value = value;
        key.dirtyAt = at;
    }

    private StorageSync sync() {
        return StorageSync.instance(mContext);
    }

    private JSONObject serverValues() throws IOException {
        return http("GET", "/admin/values/" + SCOPE, null);
    }

    private JSONObject http(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void await(ThrowingCondition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.get()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private interface ThrowingCondition {
        boolean get() throws Exception;
    }
}
