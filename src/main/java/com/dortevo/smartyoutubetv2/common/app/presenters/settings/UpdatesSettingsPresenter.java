/*
 * Builds the updates settings dialog with an auto-check switch, a manual update check and a
 * release notes entry, plus the release list and notes screens reached from it. Releases load in
 * the background through a static Disposable, so clicks while a load runs are ignored. When a
 * release's notes close, showOverMenu brings the list back: directly if a dialog is still shown,
 * otherwise by rebuilding the settings dialog with release notes focused and opening the list once
 * it starts. The nested title setting read at the first show is reused for that rebuild.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import androidx.webkit.WebViewCompat;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.QrCodePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.ReleaseNotesPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AppUpdatePresenter;
import com.dortevo.smartyoutubetv2.common.misc.GitHubReleases;
import com.dortevo.smartyoutubetv2.common.utils.Utils;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class UpdatesSettingsPresenter extends BasePresenter<Void> {
    /**
     * Static, so it is shared across the new instance each instance() call returns.
     */
    private static Disposable sReleasesAction;
    /**
     * Field initializers run after super(context), so getContext() already returns the context
     * here.
     */
    private final AppUpdateChecker mUpdateChecker = new AppUpdateChecker(getContext(), null);
    private boolean mIsNestedTitles;

    private UpdatesSettingsPresenter(Context context) {
        super(context);
    }

    public static UpdatesSettingsPresenter instance(Context context) {
        return new UpdatesSettingsPresenter(context);
    }

    public void show() {
        show(false);
    }

    /**
     * focusReleaseNotes is true only when showOverMenu rebuilds this dialog to hold the release
     * list.
     */
    private void show(boolean focusReleaseNotes) {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());

        appDialogPresenter.appendSingleSwitch(
                UiOptionItem.from(getContext().getString(R.string.check_updates_auto),
                        option -> mUpdateChecker.setUpdateCheckEnabled(option.isSelected()),
                        mUpdateChecker.isUpdateCheckEnabled()));

        appDialogPresenter.appendSingleButton(
                UiOptionItem.from(getContext().getString(R.string.check_for_updates),
                        option -> {
                            AppUpdatePresenter.instance(getContext()).start(true);
                        }));

        OptionItem releaseNotesItem = UiOptionItem.from(
                getContext().getString(R.string.release_notes), option -> loadReleases());
        appDialogPresenter.appendSingleButton(releaseNotesItem);

        if (focusReleaseNotes) {
            appDialogPresenter.setFocusedItem(releaseNotesItem);
        }

        appDialogPresenter.showDialog(getContext().getString(R.string.settings_updates));

        // Read after showDialog and kept so that showOverMenu can restore the same title style on
        // a rebuild.
        mIsNestedTitles = appDialogPresenter.isNestedTitlesEnabled();
    }

    private void loadReleases() {
        if (RxHelper.isAnyActionRunning(sReleasesAction)) {
            return;
        }

        // A successful load shows the list with nothing preselected; a failure shows the error
        // text only if a context is still available.
        sReleasesAction = RxHelper.execute(
                GitHubReleases.latestObserve(getContext()),
                (OnResult<List<GitHubReleases.Release>>) releases -> showReleases(releases, null),
                error -> {
                    Context context = getContext();
                    if (context != null) {
                        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                        MessageHelpers.showLongMessage(context, context.getString(R.string.release_notes_failed, message));
                    }
                }
        );
    }

    private void showReleases(List<GitHubReleases.Release> releases, GitHubReleases.Release selectedRelease) {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());

        // Skip if the dialog was closed while the releases were loading.
        if (!appDialogPresenter.isDialogShown()) {
            return;
        }

        // An empty list shows a short message and opens no dialog.
        if (releases.isEmpty()) {
            MessageHelpers.showMessage(getContext(), R.string.release_notes_none);
            return;
        }

        for (GitHubReleases.Release release : releases) {
            OptionItem item = UiOptionItem.from(release.version,
                    option -> showNotes(release, releases));
            appDialogPresenter.appendSingleButton(item);

            // Compared by reference, so only the exact Release object passed back from showNotes
            // gets focus.
            if (release == selectedRelease) {
                appDialogPresenter.setFocusedItem(item);
            }
        }

        appDialogPresenter.showDialog(getContext().getString(R.string.release_notes));
    }

    private void showNotes(GitHubReleases.Release release, List<GitHubReleases.Release> releases) {
        // Without a WebView provider the notes can't be shown in the app, so the dialog closes and
        // a QR code for the release page is shown.
        if (WebViewCompat.getCurrentWebViewPackage(getContext()) == null) {
            AppDialogPresenter.instance(getContext()).closeDialog();
            QrCodePresenter.instance(getContext()).show(release.pageUrl);
            return;
        }

        // The close callback restores the release list with this release focused.
        ReleaseNotesPresenter.instance(getContext()).show(
                release, () -> showOverMenu(() -> showReleases(releases, release)));
    }

    private void showOverMenu(Runnable action) {
        AppDialogPresenter appDialogPresenter = AppDialogPresenter.instance(getContext());

        if (appDialogPresenter.isDialogShown()) {
            action.run();
            return;
        }

        // The list is posted from onStart so it opens after the rebuilt settings dialog has
        // started and stacks on top of it.
        appDialogPresenter.setOnStart(() -> Utils.post(action));
        appDialogPresenter.enableNestedTitles(mIsNestedTitles);
        try {
            show(true);
        } finally {
            // The finally block resets nested titles even if show throws, so the setting does not
            // carry into other dialogs.
            appDialogPresenter.enableNestedTitles(false);
        }
    }
}
