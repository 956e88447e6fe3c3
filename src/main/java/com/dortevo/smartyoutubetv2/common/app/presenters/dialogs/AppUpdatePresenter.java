/*
 * Looks for a newer release in the release feed (GitHubReleases) and, when there is one, shows a
 * dialog with its notes, a button for the full notes screen and one for the release page (as a QR
 * code, since the TV installs nothing from a page by itself). A forced check also tells when the
 * app is up to date or the feed can't be read; an automatic one stays silent then, and runs only
 * while the update check is enabled.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import android.content.Context;
import android.text.Html;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.sharedutils.helpers.AppInfoHelpers;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.QrCodePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.ReleaseNotesPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.misc.GitHubReleases;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class AppUpdatePresenter extends BasePresenter<Void> {
    private static Disposable sCheckAction;
    private final AppUpdateChecker mUpdateChecker;

    private AppUpdatePresenter(Context context) {
        super(context);
        mUpdateChecker = new AppUpdateChecker(context, null);
    }

    public static AppUpdatePresenter instance(Context context) {
        return new AppUpdatePresenter(context);
    }

    public void start(boolean forceCheck) {
        if ((!forceCheck && !mUpdateChecker.isUpdateCheckEnabled()) || RxHelper.isAnyActionRunning(sCheckAction)) {
            return;
        }

        sCheckAction = RxHelper.execute(GitHubReleases.latestObserve(getContext()),
                (OnResult<List<GitHubReleases.Release>>) releases -> {
                    GitHubReleases.Release newer = findNewer(releases, AppInfoHelpers.getAppVersionName(getContext()));
                    if (newer != null) {
                        showUpdate(newer);
                    } else if (forceCheck) {
                        MessageHelpers.showMessage(getContext(), R.string.update_not_found);
                    }
                },
                error -> {
                    if (forceCheck) {
                        MessageHelpers.showLongMessage(getContext(), R.string.update_check_failed, String.valueOf(error.getMessage()));
                    }
                });
    }

    /**
     * The newest release whose version is above the installed one, or null. The feed lists the
     * newest first.
     */
    static GitHubReleases.Release findNewer(List<GitHubReleases.Release> releases, String installed) {
        for (GitHubReleases.Release release : releases) {
            if (compareVersions(release.version, installed) > 0) {
                return release;
            }
        }
        return null;
    }

    /**
     * Compares the numbers in two versions in order: "v1.10.0" is above "1.9", and "1.2" equals
     * "1.2.0". A missing version counts as 0.
     */
    static int compareVersions(String first, String second) {
        String[] a = numbers(first);
        String[] b = numbers(second);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0;
            long y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static String[] numbers(String version) {
        String digits = version == null ? "" : version.replaceAll("[^0-9]+", " ").trim();
        return digits.isEmpty() ? new String[0] : digits.split(" ");
    }

    private void showUpdate(GitHubReleases.Release release) {
        Context context = getContext();
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        dialog.appendLongTextCategory(context.getString(R.string.release_notes),
                UiOptionItem.from(Html.fromHtml(release.bodyHtml, Html.FROM_HTML_MODE_COMPACT)), true);
        dialog.appendSingleButton(UiOptionItem.from(context.getString(R.string.release_notes),
                option -> ReleaseNotesPresenter.instance(context).show(release, null)));
        dialog.appendSingleButton(UiOptionItem.from(context.getString(R.string.update_open_page),
                option -> QrCodePresenter.instance(context).show(release.pageUrl)));
        dialog.showDialog(context.getString(R.string.update_found, release.version));
    }
}
