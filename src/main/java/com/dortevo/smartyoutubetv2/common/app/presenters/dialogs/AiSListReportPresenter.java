/*
 * Reports a video's channel handle to the AiSList blocklist service and can also block that
 * channel locally. report looks up the video's handles and then shows a warning, goes straight to
 * confirm, or lets the user choose one in pickChannel. confirm checks the local blocklisted and
 * reported state and asks the user to confirm. send posts the report, and onReport records it,
 * builds the message and may block the channel and run the callback. One Disposable, mAction,
 * holds whichever request is running, so starting a lookup or a send disposes the previous one.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.AiSListReport;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.misc.AiSListManager;
import com.dortevo.smartyoutubetv2.common.misc.BlockedChannelManager;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.AiSListFilterData;
import com.dortevo.smartyoutubetv2.common.prefs.BlockedChannelData;
import com.dortevo.smartyoutubetv2.common.utils.AppDialogUtil;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Report flow for adding a YouTube @handle to AiSList's blocklist.
 */
public class AiSListReportPresenter extends BasePresenter<Void> {
    private static final String TAG = AiSListReportPresenter.class.getSimpleName();
    private static final String VIDEO_URL = "https://www.youtube.com/watch?v=%s";
    /**
     * Sent as the username whenever no account name is used; see getUsername.
     */
    static final String ANONYMOUS = "Anonymous";

    private final AiSListManager mManager;
    private final AiSListFilterData mFilterData;
    private final MediaItemService mItemService;
    /**
     * Holds the current subscription, either the handle lookup or the report request; report and
     * send dispose it before replacing it.
     */
    private Disposable mAction;

    private AiSListReportPresenter(Context context) {
        super(context);
        mManager = AiSListManager.instance(context);
        mFilterData = AiSListFilterData.instance(context);
        mItemService = YouTubeServiceManager.instance().getMediaItemService();
    }

    /**
     * Every call builds a new presenter, so mAction only cancels requests started through the same
     * returned object.
     */
    public static AiSListReportPresenter instance(Context context) {
        return new AiSListReportPresenter(context);
    }

    /**
     * onBlocked runs only after an accepted report leads to a new local block, and it may be null;
     * calls without a videoId do nothing.
     */
    public void report(Video video, Runnable onBlocked) {
        if (video == null || video.videoId == null) { return; }

        // Disposing first means a second report call drops a lookup that is still running, so only
        // the latest video's handles reach the dialogs.
        RxHelper.disposeActions(mAction);
        mAction = mManager.getChannelHandles(video)
                .subscribe(
                        map -> {
                            // Map keys are the handles and the values are never read here; an
                            // empty map and a lookup error show the same message.
                            if (map.isEmpty()) {
                                MessageHelpers.showMessage(getContext(), R.string.aislist_report_no_handle);
                            } else if (map.size() == 1) {
                                confirm(video, map.keySet().iterator().next(), onBlocked);
                            } else {
                                // Several handles found: let the user choose
                                pickChannel(video, map, onBlocked);
                            }
                        },
                        e -> {
                            Log.e(TAG, "Can't find the handle: %s", e.getMessage());
                            MessageHelpers.showMessage(getContext(), R.string.aislist_report_no_handle);
                        }
                );
    }

    private void pickChannel(Video video, Map<String, String> channels, Runnable onBlocked) {
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        List<OptionItem> items = new ArrayList<>();
        for (String handle : channels.keySet()) {
            // Each option captures its own handle, so choosing it starts confirm for that handle
            // only.
            items.add(UiOptionItem.from(handle, optionItem -> confirm(video, handle, onBlocked)));
        }

        String title = getContext().getString(R.string.aislist_report_pick_channel);
        dialog.appendStringsCategory(title, items);
        dialog.showDialog(title);
    }

    private void confirm(Video video, String handle, Runnable onBlocked) {
        // The blocklisted check comes first, so a handle that is both blocklisted and reported
        // shows only the blocklisted message.
        if (mManager.isBlocklisted(handle)) {
            MessageHelpers.showMessage(getContext(), R.string.aislist_report_blocklisted, handle);
            return;
        }

        if (mManager.isReported(handle)) {
            MessageHelpers.showMessage(getContext(), R.string.aislist_report_already_reported, handle);
            return;
        }

        // The username is resolved before the dialog opens, so the name shown in the confirmation
        // text is the one that gets sent.
        String username = getUsername();
        AppDialogUtil.showConfirmationDialog(
                getContext(),
                getContext().getString(R.string.aislist_report_confirm, handle, username),
                () -> send(video, handle, username, onBlocked)
        );
    }

    private void send(Video video, String handle, String username, Runnable onBlocked) {
        // Closes the channel picker, if it was open, before the request starts.
        AppDialogPresenter.instance(getContext()).closeDialog();

        RxHelper.disposeActions(mAction);
        // The report carries the handle, the watch URL built from video.videoId, and the username.
        mAction = mItemService.reportAiSListChannelObserve(handle, String.format(VIDEO_URL, video.videoId), username)
                .subscribe(
                        report -> onReport(video, handle, report, onBlocked),
                        e -> {
                            Log.e(TAG, "Can't report %s: %s", handle, e.getMessage());
                            MessageHelpers.showMessage(getContext(), R.string.aislist_report_offline);
                        }
                );
    }

    private void onReport(Video video, String handle, AiSListReport report, Runnable onBlocked) {
        // A rejected report is not recorded with onReported, so the same handle can be confirmed
        // and sent again later.
        if (!report.isAccepted()) {
            MessageHelpers.showMessage(getContext(), getErrorMessage(report));
            return;
        }

        mManager.onReported(handle);

        // A message from the server takes priority over the local "sent" text.
        String message = report.getMessage() != null ?
                report.getMessage() : getContext().getString(R.string.aislist_report_sent, handle);

        // Thanks to the &&, block is skipped when the setting is off, and onBlocked fires only
        // when block returns true.
        if (mFilterData.isBlockOnReportEnabled() && block(video)) {
            message += "\n" + getContext().getString(R.string.channel_blocked);

            if (onBlocked != null) {
                onBlocked.run();
            }
        }

        MessageHelpers.showMessage(getContext(), message);
    }

    private boolean block(Video video) {
        BlockedChannelManager manager = BlockedChannelManager.instance(getContext());
        // Returns false without blocking when the video has no author or its channel is already
        // blocked, so the blocked note and onBlocked are not repeated for one channel.
        if (video.getAuthor() == null || manager.isBlocked(video)) {
            return false;
        }

        manager.block(video);

        // First blocked channel: show the blocked channels section
        if (BlockedChannelData.instance(getContext()).getChannelCount() == 1) {
            BrowsePresenter.instance(getContext()).enableSection(BrowseSection.ID_BLOCKED_CHANNELS, true);
        }

        return true;
    }

    private String getErrorMessage(AiSListReport report) {
        // Statuses 429 and 403 get their own texts, while 502, 503, 504 and 0 share the offline
        // text that send also shows on a request error; any other status falls through to the
        // server message, or to a generic failure text that includes the status number.
        switch (report.getStatus()) {
            case 429:
                return getContext().getString(R.string.aislist_report_rate_limited);
            case 403:
                return getContext().getString(R.string.aislist_report_banned);
            case 503:
            case 502:
            case 504:
            case 0:
                return getContext().getString(R.string.aislist_report_offline);
        }

        return report.getMessage() != null ?
                report.getMessage() : getContext().getString(R.string.aislist_report_failed, report.getStatus());
    }

    private String getUsername() {
        // Any reportAs value other than 1 reports anonymously without reading the account.
        if (mFilterData.getReportAs() != 1) {
            return ANONYMOUS;
        }

        Account account = MediaServiceManager.instance().getSelectedAccount();
        String username = account != null && account.getName() != null ? account.getName().trim() : null;

        // For example, an account name of "  " trims to empty, so ANONYMOUS is sent; a null
        // account or a null name gives the same result.
        return username == null || username.isEmpty() ? ANONYMOUS : username;
    }
}
