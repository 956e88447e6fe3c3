package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.click;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.texts;
import static com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.AppDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.dialogs.DialogScreen;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.youtubeapi.playlistgroups.PlaylistGroupServiceImpl;
import com.dortevo.youtubeapi.service.YouTubeSignInService;
import com.dortevo.smartyoutubetv2.tv.MainApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Request;
import java.util.ArrayList;
import java.util.List;

import arte.programar.materialfile.ui.FilePickerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the program's skins and screens
public class PlaylistsBackupTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private static final String ALL_FILES_ACCESS = "android:manage_external_storage";
    @Rule
    public final DialogScreen.ServiceStandIn mServiceStandIn = new DialogScreen.ServiceStandIn();

    /** The device's media store, as far as files in shared folders go (the host's part here). */
    public static class MediaFiles extends ContentProvider {
        private final List<File> mFiles = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String[] path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);
            File dir = new File(Environment.getExternalStoragePublicDirectory(path[0]), path[1]);
            dir.mkdirs();
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            mFiles.add(file);
            Uri fileUri = ContentUris.withAppendedId(uri, mFiles.size() - 1);
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(fileUri, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            return fileUri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {mFiles.get((int) ContentUris.parseId(uri)).getName()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(MediaFiles.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void exportedPlaylistsImportBackToTheDevice() throws Exception {
        signIn("ann@example.com");
        MediaServiceManager.instance().getMediaItemService().setLikeObserve("trailAlps01").blockingSubscribe();
        PlaylistsBackupPresenter.instance(mApp).exportPlaylists();
        AppDialogActivity export = DialogScreen.openStarted(AppDialogActivity.class).get();
        click(export, "Liked videos");
        click(export, "Export playlists");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Playlists saved to "));
        File saved = new File(PlaylistsBackupPresenter.getBackupDir(), ShadowToast.getTextOfLatestToast().substring("Playlists saved to ".length()));
        assertTrue(saved.getName().endsWith(".json") && saved.length() > 0);

        // Import, as a guest (no account playlist names to clash with), from a dialog of the app:
        // all-files access first, then the picker in the backup folder
        MediaServiceManager.instance().selectAccount(null);
        AppDialogActivity screen = Robolectric.buildActivity(AppDialogActivity.class).setup().get();
        AppOpsManager appOps = mApp.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(ALL_FILES_ACCESS, android.os.Process.myUid(), mApp.getPackageName(), AppOpsManager.MODE_IGNORED);
        PlaylistsBackupPresenter.instance(screen).importPlaylists();
        Intent access = nextForResult(screen, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        // The user grants it on the system screen
        shadowOf(appOps).setMode(ALL_FILES_ACCESS, android.os.Process.myUid(), mApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(access, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = nextForResult(screen, null);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int position = texts(picker).indexOf(saved.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The file's playlists, as switches, over the open dialog
        waitFor(() -> texts(screen).contains("Import to this device"));
        assertTrue(texts(screen).contains("Liked videos\n3 videos"));
        // A guest can't make playlists on the account: that button is off, with the reason
        assertFalse(DialogScreen.find(screen, "Import to the account").isEnabled());
        click(screen, "Import to this device");
        waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        List<String> titles = new ArrayList<>();
        for (ItemGroup group : PlaylistGroupServiceImpl.getPlaylistGroups()) {
            titles.add(group.getTitle());
        }
        assertEquals(List.of("Liked videos"), titles);
        List<String> videoIds = new ArrayList<>();
        for (ItemGroup.Item item : PlaylistGroupServiceImpl.getPlaylistGroups().get(0).getItems()) {
            videoIds.add(item.getVideoId());
        }
        assertEquals(3, videoIds.size());
        assertTrue(videoIds.contains("trailAlps01"));
    }

    /** The next Activity the screen started for a result, with that action (null: by class name, the picker). */
    private static Intent nextForResult(Activity screen, String action) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if (action != null ? action.equals(started.intent.getAction())
                    : started.intent.getComponent().getClassName().equals(FilePickerActivity.class.getName())) {
                return started.intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private void signIn(String email) throws Exception {
        YouTubeSignInService service = YouTubeSignInService.instance();
        YouTubeSignInService.DeviceCode code = service.getDeviceCodeObserve().blockingFirst();
        Request approve = new Request.Builder().url(code.getVerificationUrl() + "?user_code=" + code.getUserCode() + "&account=" + email).build();
        OkHttpManager.instance().getClient().newCall(approve).execute().close();
        service.signInObserve(code).blockingFirst();
    }
}
