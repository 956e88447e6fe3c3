/*
 * Lets the user save chosen playlists to a JSON file in a public Documents subfolder, then load
 * such a file and recreate its playlists either on the device or on the YouTube account. Export
 * gathers every playlist from the content service and shows a checklist split by where each
 * playlist is kept. The service serializes the checked ones and the text is written to storage.
 * Import gets storage access, opens a file picker and has the service parse the file into groups,
 * shown as switches. The chosen groups are then walked one at a time, asking for a new title on
 * each clash, before a title-to-group map goes back to the service. Every async step first
 * disposes the shared mAction subscription, so starting any step cancels whichever one was still
 * running.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import arte.programar.materialfile.MaterialFilePicker;
import arte.programar.materialfile.utils.FileUtils;

import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.helpers.DateHelper;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.helpers.PermissionHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.OnError;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.misc.BackupAndRestoreHelper;
import com.dortevo.smartyoutubetv2.common.misc.MediaStoreFile;
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exports user playlists into a single JSON file and imports them back.
 * The file is written into <code>Documents/SmartTubeBackup</code> and
 * can be restored later on this device or another one.
 */
public class PlaylistsBackupPresenter extends BasePresenter<Void> {
    private static final String TAG = PlaylistsBackupPresenter.class.getSimpleName();
    private static final int FILE_PICKER_REQUEST_CODE = 206;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 112;
    private static final String BACKUP_DIR_NAME = "SmartTubeBackup";
    private static final String RESULT_FILE_PATH = "result_file_path";
    /**
     * Single shared presenter; instance() creates it once and rebinds its context on every call.
     */
    private static PlaylistsBackupPresenter sInstance;
    /**
     * The only in-flight subscription; each step disposes it before reassigning, so a newer step
     * always replaces an older one.
     */
    private Disposable mAction;

    private PlaylistsBackupPresenter(Context context) {
        super(context);
    }

    public static PlaylistsBackupPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlaylistsBackupPresenter(context);
        }

        // Runs on every call so dialogs, toasts and permission listeners use the caller's current
        // context, not the one passed first.
        sInstance.setContext(context);

        return sInstance;
    }

    public void exportPlaylists() {
        // Items from every emitted group go into one list and the dialog opens only on completion,
        // so it sees all groups at once; groups with a null item list are skipped, and an error
        // ends the stream with no dialog.
        RxHelper.disposeActions(mAction);

        List<MediaItem> items = new ArrayList<>();
        mAction = RxHelper.execute(getContentService().getPlaylistsObserve(),
                group -> {
                    if (group.getMediaItems() != null) {
                        items.addAll(group.getMediaItems());
                    }
                },
                this::showError,
                () -> showExportDialog(items));
    }

    private void showExportDialog(List<MediaItem> items) {
        if (items.isEmpty()) {
            MessageHelpers.showMessage(getContext(), R.string.nothing_found);
            return;
        }

        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        // Parallel to items by index; each option's callback writes its own slot through the
        // captured index, so splitting options into two categories does not break the mapping. All
        // options start unchecked.
        boolean[] selected = new boolean[items.size()];
        List<OptionItem> youtubeItems = new ArrayList<>();
        List<OptionItem> deviceItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            final int index = i;
            OptionItem option = UiOptionItem.from(item.getTitle(),
                    item.getBadgeText(),
                    opt -> selected[index] = opt.isSelected(),
                    false);

            // Playlists the service keeps locally go under the device heading, all others under
            // the YouTube heading.
            if (YouTubeMediaItemService.instance().isKeptOnDevice(item)) {
                deviceItems.add(option);
            } else {
                youtubeItems.add(option);
            }
        }

        // A category with no playlists is left out of the dialog entirely.
        if (!youtubeItems.isEmpty()) {
            dialog.appendCheckedCategory(getContext().getString(R.string.playlists_on_youtube),
                    youtubeItems);
        }
        if (!deviceItems.isEmpty()) {
            dialog.appendCheckedCategory(getContext().getString(R.string.playlists_on_this_device),
                    deviceItems);
        }

        dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.export_playlists),
                opt -> {
                    // Rebuilds the choice in the original list order from the flags, e.g. items A,
                    // B, C with B and C checked gives [B, C].
                    List<MediaItem> subset = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        if (selected[i]) {
                            subset.add(items.get(i));
                        }
                    }
                    if (subset.isEmpty()) {
                        MessageHelpers.showMessage(getContext(), R.string.no_playlists_picked);
                        return;
                    }
                    dialog.goBack();
                    exportPlaylists(subset);
                }));
        dialog.showDialog(getContext().getString(R.string.export_playlists));
    }

    private void exportPlaylists(List<MediaItem> items) {
        // Below Q the file is written straight to shared storage, which needs the runtime
        // permission; once it is granted the same call is retried with the same subset. From Q on
        // the MediaStore path needs no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionHelpers.hasStoragePermissions(getContext())) {
            requestStoragePermissions(() -> exportPlaylists(items));
            return;
        }

        MessageHelpers.showMessage(getContext(), R.string.loading);

        RxHelper.disposeActions(mAction);
        // The service turns the items into text, and flatMap runs the file write as a further step
        // of the same chain, so a write failure reaches showError like any other error; the
        // returned file name fills the success message.
        mAction = RxHelper.execute(YouTubeMediaItemService.instance().exportPlaylistsObserve(items)
                        .flatMap(content -> RxHelper.fromCallable(() -> writeExportFile(content))),
                (OnResult<String>) fileName -> MessageHelpers.showLongMessage(getContext(),
                        getContext().getString(R.string.playlists_exported, fileName)),
                this::showError);
    }

    private String writeExportFile(String content) throws IOException {
        // Name is built from the package name and a timestamp, e.g.
        // "<package>_playlists_<timestamp>.json".
        String filename = String.format("%s_playlists_%s.json",
                getContext().getPackageName(),
                DateHelper.createTimestamp());
        byte[] data = content.getBytes(StandardCharsets.UTF_8);

        // From Q on the file goes through MediaStoreFile under BACKUP_DIR_NAME; a null stream
        // becomes an IOException. The name reported by storeFile is returned when present,
        // otherwise the requested one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStoreFile storeFile = new MediaStoreFile(getContext(), filename, BACKUP_DIR_NAME);
            try (OutputStream stream = storeFile.openOutputStream()) {
                if (stream != null) {
                    stream.write(data);
                } else {
                    throw new IOException("Can't create " + filename);
                }
            }
            String storedName = storeFile.getStoredName();
            return storedName != null ? storedName : filename;
        } else {
            File backupDir = getBackupDir();
            // The backup folder is created on first use; if it is missing and cannot be made, the
            // export fails with an IOException.
            if (!backupDir.exists() && !backupDir.mkdirs()) {
                throw new IOException("Can't create " + backupDir.getAbsolutePath());
            }
            File backupFile = new File(backupDir, filename);
            try (OutputStream stream = new FileOutputStream(backupFile)) {
                stream.write(data);
            }
            return backupFile.getName();
        }
    }

    public void importPlaylists() {
        // Below R the ordinary storage permission is enough; from R on all-files access is checked
        // instead. When requestAllFilesAccess returns true, the picker waits for its callback,
        // posted via Utils.post; when access is already held or the request returns false, the
        // picker opens at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (PermissionHelpers.hasStoragePermissions(getContext())) {
                runFilePicker();
            } else {
                requestStoragePermissions(this::runFilePicker);
            }
        } else {
            BackupAndRestoreHelper helper = new BackupAndRestoreHelper(getContext());
            if (!helper.hasAllFilesAccess() && helper.requestAllFilesAccess(() -> Utils.post(this::runFilePicker))) {
                // NOP
            } else {
                runFilePicker();
            }
        }
    }

    private void runFilePicker() {
        // The picker and its result callback need a MotherActivity; with any other context, or no
        // storage root, the method only logs and returns.
        MotherActivity activity = getContext() instanceof MotherActivity ? (MotherActivity) getContext() : null;
        File root = activity != null ? FileUtils.getFile(activity, null) : null;

        if (root == null) {
            Log.e(TAG, "Storage device is unavailable");
            return;
        }

        // The listener is registered before the picker starts, and acts only on this request code,
        // RESULT_OK and a non-null path in the RESULT_FILE_PATH extra.
        activity.addOnResult((requestCode, resultCode, data) -> {
            String filePath = data != null ? data.getStringExtra(RESULT_FILE_PATH) : null;

            if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK && filePath != null) {
                readPlaylists(new File(filePath));
            }
        });

        MaterialFilePicker picker = new MaterialFilePicker()
                .withActivity(activity)
                .withTitle(activity.getString(R.string.import_playlists))
                .withRootPath(root.getAbsolutePath());

        // The picker opens in the backup folder when it exists, otherwise at the storage root.
        if (getBackupDir().isDirectory()) {
            picker.withPath(getBackupDir().getAbsolutePath());
        }

        picker.start(FILE_PICKER_REQUEST_CODE);
    }

    private void readPlaylists(File file) {
        RxHelper.disposeActions(mAction);
        // The service parses the file into groups off the UI path; the resulting list goes
        // straight to the import dialog.
        mAction = RxHelper.execute(YouTubeMediaItemService.instance().readPlaylistsObserve(file),
                (OnResult<List<ItemGroup>>) this::showImportDialog,
                this::showError);
    }

    private void showImportDialog(List<ItemGroup> groups) {
        if (groups.isEmpty()) {
            MessageHelpers.showMessage(getContext(), R.string.nothing_found);
            return;
        }

        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        boolean[] selected = new boolean[groups.size()];
        // All switches start on, so by default every group in the file is imported.
        Arrays.fill(selected, true);

        for (int i = 0; i < groups.size(); i++) {
            ItemGroup group = groups.get(i);
            final int index = i;
            // Drives the plural subtitle, e.g. a count of 1 picks the singular form of the video
            // count text.
            int count = group.getItems().size();
            dialog.appendSingleSwitch(UiOptionItem.from(group.getTitle(),
                    getContext().getResources().getQuantityString(R.plurals.playlist_videos, count, count),
                    opt -> selected[index] = opt.isSelected(),
                    true));
        }

        dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.import_to_device),
                opt -> importPlaylists(groups, selected, false)));

        // The YouTube button is disabled with a reason: not signed in gives the signed-users text,
        // signed in without a channel gives the channel-required text, and only a null reason
        // leaves it enabled.
        Account account = getSignInService().isSigned() ? getSignInService().getSelectedAccount() : null;
        String youtubeReason = account == null ? getContext().getString(R.string.msg_signed_users_only) :
                !account.hasChannel() ? getContext().getString(R.string.create_playlist_requires_channel) : null;
        OptionItem youtubeOption = UiOptionItem.from(getContext().getString(R.string.import_to_youtube),
                youtubeReason,
                opt -> importPlaylists(groups, selected, true));
        youtubeOption.setEnabled(youtubeReason == null);
        dialog.appendSingleButton(youtubeOption);

        dialog.showDialog(getContext().getString(R.string.import_playlists));
    }

    private void importPlaylists(List<ItemGroup> groups, boolean[] selected, boolean onYouTube) {
        // Keeps the groups whose switch is on, in file order, before closing the dialog.
        List<ItemGroup> subset = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            if (selected[i]) {
                subset.add(groups.get(i));
            }
        }

        if (subset.isEmpty()) {
            MessageHelpers.showMessage(getContext(), R.string.no_playlists_picked);
            return;
        }

        AppDialogPresenter.instance(getContext()).closeDialog();

        RxHelper.disposeActions(mAction);
        // Current playlist titles are fetched first so clashes can be checked before anything is
        // created.
        mAction = RxHelper.execute(YouTubeMediaItemService.instance().getPlaylistTitlesObserve(),
                (OnResult<Set<String>>) existingTitles -> pickTitles(subset, 0, existingTitles, new LinkedHashMap<>(), onYouTube),
                this::showError);
    }

    /**
     * Checks playlist titles one by one, asking the user to rename them when a playlist with the
     * same title already exists or an earlier playlist in the batch has claimed the title.
     */
    private void pickTitles(List<ItemGroup> groups, int startIndex, Set<String> existingTitles,
                            Map<String, ItemGroup> selections, boolean onYouTube) {
        // Stops at the first clashing title, shows the rename dialog and returns; the dialog's
        // final callback resumes the loop at nextIndex with selections already holding the renamed
        // group. E.g. existing {"Music"} and a batch "Music", "Mix", "Mix": "Music" prompts, then
        // the first "Mix" is stored and the second "Mix" prompts because selections already holds
        // it. Matching is exact and case-sensitive after trimming.
        for (int i = startIndex; i < groups.size(); i++) {
            ItemGroup group = groups.get(i);
            String title = group.getTitle().trim();

            if (isTaken(title, existingTitles, selections)) {
                int nextIndex = i + 1;
                SimpleEditDialog.show(getContext(),
                        getContext().getString(R.string.playlist_exists_rename, title),
                        getContext().getString(R.string.rename_playlist),
                        title,
                        newTitle -> {
                            // A blank or still-taken title is refused by returning false; an
                            // accepted title is stored with this group before the continuation
                            // runs.
                            String cleanTitle = newTitle.trim();
                            if (cleanTitle.isEmpty()) {
                                return false;
                            }
                            if (isTaken(cleanTitle, existingTitles, selections)) {
                                MessageHelpers.showMessage(getContext(),
                                        getContext().getString(R.string.playlist_exists, cleanTitle));
                                return false;
                            }
                            selections.put(cleanTitle, group);
                            return true;
                        },
                        () -> pickTitles(groups, nextIndex, existingTitles, selections, onYouTube));
                return;
            }

            // Non-clashing titles are stored trimmed; the LinkedHashMap keeps batch order for the
            // service.
            selections.put(title, group);
        }

        // With nothing chosen the service is never called.
        if (selections.isEmpty()) {
            return;
        }

        MessageHelpers.showMessage(getContext(), R.string.loading);

        RxHelper.disposeActions(mAction);
        // The playlists section is refreshed after both success and error.
        mAction = RxHelper.execute(YouTubeMediaItemService.instance().importPlaylistsObserve(selections, onYouTube),
                (OnError) error -> {
                    showError(error);
                    refreshPlaylistsSection();
                },
                () -> {
                    MessageHelpers.showMessage(getContext(), R.string.msg_done);
                    refreshPlaylistsSection();
                });
    }

    private static boolean isTaken(String title, Set<String> existingTitles, Map<String, ItemGroup> selections) {
        // A title counts as taken if it exists already or an earlier group in this batch claimed
        // it.
        return existingTitles.contains(title) || selections.containsKey(title);
    }

    private void refreshPlaylistsSection() {
        BrowsePresenter presenter = BrowsePresenter.instance(getContext());
        // Refreshes only when the browse screen is showing the playlists section.
        if (presenter.isPlaylistsSection()) {
            presenter.refresh();
        }
    }

    private void requestStoragePermissions(Runnable callback) {
        // With a context that is not a MotherActivity no permission is asked for and the callback
        // never runs.
        if (!(getContext() instanceof MotherActivity)) {
            return;
        }

        MotherActivity activity = (MotherActivity) getContext();
        // Registered before the request is made; the callback runs only for this request code and
        // when the first result is granted.
        activity.addOnPermissions((requestCode, permissions, grantResults) -> {
            if (requestCode == STORAGE_PERMISSION_REQUEST_CODE &&
                    grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.run();
            }
        });

        PermissionHelpers.verifyStoragePermissions(activity);
    }

    private void showError(Throwable error) {
        // The same error message is logged and shown to the user as a long toast.
        Log.e(TAG, error.getMessage());
        MessageHelpers.showLongMessage(getContext(), error.getMessage());
    }

    /**
     * Package-visible; the same folder is the write target below Q and the picker's starting
     * folder.
     */
    static File getBackupDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                BACKUP_DIR_NAME);
    }
}
