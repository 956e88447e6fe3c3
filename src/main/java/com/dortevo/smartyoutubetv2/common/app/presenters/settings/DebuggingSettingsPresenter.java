/*
 * Builds the debugging settings dialog, where the user can upload recorded diagnostics, preview
 * the payload, re-show the last submission as a QR code and toggle related preferences. show()
 * counts unsent failures and video starts on a background thread, and showPanel then builds the
 * dialog under the shared DEBUGGING_ID. submit() and preview() keep their running work in static
 * Disposables, so a second tap while one is still running is ignored. A finished upload either
 * rebuilds the open panel with the new id or shows only the QR dialog. Every UI step re-checks
 * getContext(), because results arrive asynchronously.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.diagnostics.DataSubmitter;
import com.dortevo.smartyoutubetv2.common.diagnostics.JsonHighlighter;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;

import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.util.Date;

public class DebuggingSettingsPresenter extends BasePresenter<Void> {
    private static final String TAG = DebuggingSettingsPresenter.class.getSimpleName();
    /**
     * The debugging panel is tagged with this id. onSubmitted compares the current
     * dialog's id against it to tell whether the debugging panel is the one on screen.
     */
    private static final int DEBUGGING_ID = 151;
    // Tags the preview and QR dialogs, so they are not taken for the panel.
    private static final int DEBUGGING_DETAILS_ID = DEBUGGING_ID + 1;
    // Cap on the preview text that is highlighted and shown in the dialog.
    private static final int MAX_PREVIEW_CHARS = 20_000;
    /**
     * These are static because instance() makes a new presenter on every call. An instance field
     * would lose the running action, and a second tap could start a duplicate upload or preview.
     */
    private static Disposable sSubmitAction;
    private static Disposable sPreviewAction;
    private final DebuggingData mDebuggingData;

    private DebuggingSettingsPresenter(Context context) {
        super(context);
        mDebuggingData = DebuggingData.instance(context);
    }

    public static DebuggingSettingsPresenter instance(Context context) {
        return new DebuggingSettingsPresenter(context);
    }

    public void show() {
        show(null);
    }

    /**
     * submissionId is null for a plain open. It is non-null only when called after an upload
     * finishes, which makes the rebuilt panel replace the open one and then shows the QR on top.
     */
    private void show(String submissionId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Count the unsent data off the main thread, then build the panel.
        final Context appContext = context.getApplicationContext();
        // If reading the unsent data fails, the panel still opens, with both counts shown as zero.
        RxHelper.execute(
                RxHelper.fromCallable(() -> DataSubmitter.Unsent.read(appContext)),
                (OnResult<DataSubmitter.Unsent>) unsent -> showPanel(unsent.failures.size(), unsent.videoStarts.size(), submissionId),
                error -> showPanel(0, 0, submissionId));
    }

    private void showPanel(int failureCount, int startCount, String submissionId) {
        // The context may be gone since the count was requested.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Only the host part of the configured submit URL goes into the description, not the full
        // path. It is wrapped in Object[] so it is passed as the single format argument.
        Object[] endpointHost = {Uri.parse(DataSubmitter.getUrl(context)).getHost()};
        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(context);
        String summary = context.getString(R.string.submit_data_desc, endpointHost)
                + "\n" + context.getString(R.string.submit_data_recorded, failureCount, startCount);
        // The last-submission line, and the button that re-shows its QR, appear only when an id
        // was stored by an earlier upload.
        String lastSubmissionId = mDebuggingData.getLastSubmissionId();
        if (lastSubmissionId != null) {
            // The stored time is formatted with the default locale's short date and short time
            // styles.
            Object[] lastArgs = {lastSubmissionId, DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT).format(new Date(mDebuggingData.getLastSubmissionTime()))};
            summary += "\n" + context.getString(R.string.submit_data_last, lastArgs);
        }
        settingsPresenter.appendSingleButton(UiOptionItem.from(
                context.getString(R.string.submit_data), summary, optionItem -> submit()));
        if (lastSubmissionId != null) { // re-show the QR for the last submitted report
            settingsPresenter.appendSingleButton(UiOptionItem.from(
                    context.getString(R.string.submit_data_last_qr),
                    context.getString(R.string.submit_data_last_qr_desc, lastSubmissionId),
                    optionItem -> showSubmitted(lastSubmissionId)));
        }
        settingsPresenter.appendSingleButton(UiOptionItem.from(
                context.getString(R.string.submit_data_preview),
                context.getString(R.string.submit_data_preview_desc),
                optionItem -> preview()));
        settingsPresenter.appendSingleSwitch(UiOptionItem.from(
                context.getString(R.string.submit_data_include_video_ids),
                context.getString(R.string.submit_data_include_video_ids_desc),
                optionItem -> mDebuggingData.setVideoIdsIncluded(optionItem.isSelected()),
                mDebuggingData.isVideoIdsIncluded()));
        settingsPresenter.appendSingleSwitch(UiOptionItem.from(
                context.getString(R.string.start_graph),
                context.getString(R.string.start_graph_desc),
                optionItem -> mDebuggingData.setStartGraphShown(optionItem.isSelected()),
                mDebuggingData.isStartGraphShown()));
        settingsPresenter.appendSingleSwitch(UiOptionItem.from(
                context.getString(R.string.submit_data_on_startup),
                context.getString(R.string.submit_data_on_startup_desc),
                optionItem -> {
                    // The new flag is stored before DataSubmitter.autoSubmit is called, so that
                    // call runs after the preference has changed.
                    mDebuggingData.setAutoSubmitEnabled(optionItem.isSelected());
                    DataSubmitter.autoSubmit(context);
                },
                mDebuggingData.isAutoSubmitEnabled()));

        // Replace mode is on only for the re-show after a submission, so the refreshed panel swaps
        // out the open one. A normal open keeps the default.
        settingsPresenter.enableReplace(submissionId != null); // replace the open panel when re-shown after a submission
        settingsPresenter.setId(DEBUGGING_ID);
        settingsPresenter.showDialog(context.getString(R.string.settings_debugging));

        // The QR dialog is opened after the panel, so it appears above it.
        if (submissionId != null) { // a submission just finished: surface the new QR
            showSubmitted(submissionId);
        }
    }

    private void submit() {
        // A tap while an earlier upload is still running does nothing: no second message and no
        // second request.
        if (RxHelper.isAnyActionRunning(sSubmitAction)) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Let the user know the upload has started.
        MessageHelpers.showMessage(context, R.string.submit_data_sending);

        // Tracks whether a submission id was emitted, to tell when there was nothing new to send.
        boolean[] emitted = {false};
        // The flag is a one-element array because the lambdas can only capture effectively final
        // locals, yet the result callback must set it for the completion callback to read.
        sSubmitAction = RxHelper.execute(DataSubmitter.submitObserve(context),
                submissionId -> {
                    emitted[0] = true;
                    onSubmitted(submissionId);
                },
                error -> {
                    Context ctx = getContext();
                    if (ctx == null) {
                        return;
                    }

                    // When the exception has no message, its class name is used, so the failure
                    // toast always shows some reason.
                    String reason = error.getMessage() != null ? error.getMessage()
                            : error.getClass().getSimpleName();
                    MessageHelpers.showLongMessage(ctx, ctx.getString(R.string.submit_data_failed, reason));
                },
                () -> {
                    // Completed without a new submission: point to the last one.
                    Context ctx = getContext();
                    String lastId = mDebuggingData.getLastSubmissionId();
                    // The nothing-new toast appears only if no id was emitted and an earlier id
                    // exists. If nothing was ever submitted, an empty completion shows no message
                    // at all.
                    if (!emitted[0] && ctx != null && lastId != null) {
                        MessageHelpers.showLongMessage(ctx, ctx.getString(R.string.submit_data_nothing_new, lastId));
                    }
                });
    }

    private void onSubmitted(String submissionId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // If our panel is open, re-show it with fresh counts and the new id; otherwise show only the QR.
        AppDialogPresenter presenter = AppDialogPresenter.instance(context);
        // The panel counts as open only if a dialog is shown and it carries DEBUGGING_ID.
        // Otherwise the upload result is shown as a standalone QR dialog.
        if (presenter.isDialogShown() && presenter.getId() == DEBUGGING_ID) {
            show(submissionId);
        } else {
            showSubmitted(submissionId);
        }
    }

    private void preview() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Built off the main thread; skip while a previous build is still running.
        if (RxHelper.isAnyActionRunning(sPreviewAction)) {
            return;
        }

        // A failed build is only logged and shows nothing to the user. Because of the running
        // check above, repeated taps start no parallel builds.
        sPreviewAction = RxHelper.execute(DataSubmitter.previewObserve(context), (OnResult<String>) this::showPreview,
                error -> Log.e(TAG, "Can't build the preview: %s", error.getMessage()));
    }

    private void showPreview(String body) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // For example, a 25,000-char body is cut to its first 20,000 chars before highlighting,
        // and a plural line reporting the remaining 5,000 is appended.
        boolean truncated = body.length() > MAX_PREVIEW_CHARS;
        CharSequence highlighted = JsonHighlighter.highlight(
                truncated ? body.substring(0, MAX_PREVIEW_CHARS) : body,
                ContextCompat.getColor(context, R.color.json_key),
                ContextCompat.getColor(context, R.color.json_string),
                ContextCompat.getColor(context, R.color.json_number),
                ContextCompat.getColor(context, R.color.json_literal));
        // Say how much was cut off.
        CharSequence text = truncated
                ? TextUtils.concat(highlighted, "\n" + context.getResources().getQuantityString(
                R.plurals.submit_data_preview_more, body.length() - MAX_PREVIEW_CHARS,
                body.length() - MAX_PREVIEW_CHARS))
                : highlighted;

        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(context);
        settingsPresenter.appendLongTextCategory(context.getString(R.string.submit_data_preview),
                UiOptionItem.from(text), false);
        settingsPresenter.setId(DEBUGGING_DETAILS_ID);
        settingsPresenter.showDialog(context.getString(R.string.submit_data_preview));
    }

    private void showSubmitted(String submissionId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(context);
        // The QR code encodes the issue URL built from the submission id. Its label joins the done
        // message and the QR hint on two lines.
        settingsPresenter.appendQrCode(context.getString(R.string.submit_data_done, submissionId)
                        + "\n" + context.getString(R.string.submit_data_issue_qr),
                getIssueUrl(context, submissionId));
        settingsPresenter.enableExpandable(false);
        settingsPresenter.setId(DEBUGGING_DETAILS_ID);
        settingsPresenter.showDialog(context.getString(R.string.submit_data));
    }

    /**
     * The issue body containing the id is URI-encoded before it is put into the URL template, so
     * spaces and line breaks in the body do not break the link.
     */
    private static String getIssueUrl(Context context, String submissionId) {
        return context.getString(R.string.submit_data_issue_url,
                Uri.encode(context.getString(R.string.submit_data_issue_body, submissionId)));
    }
}
