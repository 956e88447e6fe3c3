/*
 * The video menu (a card's long press, the shorts "more" button): one dialog with the actions the app offers on
 * a video. Play opens the player, channel the video's channel; like, dislike and subscribe go to the service; "add
 * to playlist" lists the account's playlists and adds the video to the picked one; report sends the channel to the
 * AiSList service; the filter exclusion lets the channel's videos through the section filters that hide content.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AiSListReportPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.FilterExclusionSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.misc.BlockedChannelManager;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.HiddenVideosData;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class VideoMenuPresenter extends BasePresenter<Void> {
    @SuppressLint("StaticFieldLeak")
    private static VideoMenuPresenter sInstance;

    private VideoMenuPresenter(Context context) {
        super(context);
    }

    public static VideoMenuPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoMenuPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void showMenu(Video video) {
        if (video == null) {
            return;
        }
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        if (video.videoId != null) {
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_play), option -> {
                dialog.closeDialog();
                PlaybackPresenter.instance(getContext()).openVideo(video);
            }));
            if (video.channelId != null) {
                dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_channel), option -> {
                    dialog.closeDialog();
                    ChannelPresenter.instance(getContext()).openChannel(video);
                }));
            }
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_like),
                    option -> run(getService().setLikeObserve(video.videoId), R.string.action_like)));
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_dislike),
                    option -> run(getService().setDislikeObserve(video.videoId), R.string.action_dislike)));
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_playlist_add),
                    option -> showPlaylists(video)));
            if (video.getGroup() != null && video.getGroup().getSection() != null) {
                dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_hide_video), option -> {
                    dialog.closeDialog();
                    HiddenVideosData.instance(getContext()).hide(video.getGroup().getSection().getId(), video.videoId);
                }));
            }
        }
        if (video.channelId != null) {
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_subscribe),
                    option -> run(getService().subscribeObserve(video.channelId, video.getAuthor()), R.string.action_subscribe)));
        }
        if (video.channelId != null || video.getAuthor() != null) {
            BlockedChannelManager blocked = BlockedChannelManager.instance(getContext());
            boolean isBlocked = blocked.isBlocked(video);
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(isBlocked ? R.string.action_unblock_channel : R.string.action_block_channel), option -> {
                dialog.closeDialog();
                if (isBlocked) {
                    blocked.unblock(video);
                } else {
                    blocked.block(video);
                }
            }));
        }
        if (video.videoId != null) {
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_report_channel), option -> {
                dialog.closeDialog();
                AiSListReportPresenter.instance(getContext()).report(video, null); // a block refreshes the sections itself
            }));
        }
        if (video.channelId != null && !FilterExclusionSettingsPresenter.getHidingFilters(getContext()).isEmpty()) {
            dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.action_filter_exclusion), option -> {
                dialog.closeDialog();
                FilterExclusionSettingsPresenter.instance(getContext()).show(video.channelId, video.getAuthor(),
                        BrowsePresenter.instance(getContext())::refresh);
            }));
        }
        dialog.showDialog(video.getTitle());
    }

    /** The add-to-playlist choice: the user's playlists, checked where the video is; a click adds or removes it. */
    public void showPlaylists(Video video) {
        RxHelper.execute(getService().getPlaylistsInfoObserve(video.videoId), playlists -> {
            AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
            List<OptionItem> items = new ArrayList<>();
            for (PlaylistInfo playlist : playlists) {
                items.add(UiOptionItem.from(playlist.getTitle(), option -> {
                    if (option.isSelected()) {
                        run(getService().addToPlaylistObserve(playlist.getPlaylistId(), video.videoId), R.string.action_playlist_add);
                    } else {
                        run(getService().removeFromPlaylistObserve(playlist.getPlaylistId(), video.videoId), R.string.action_playlist_add);
                    }
                }, playlist.isSelected()));
            }
            dialog.appendCheckedCategory(getContext().getString(R.string.action_playlist_add), items);
            dialog.showDialog(video.getTitle());
        }, error -> MessageHelpers.showMessage(getContext(), error.getMessage()));
    }

    private void run(Observable<Void> action, int doneMessage) {
        RxHelper.execute(action, error -> MessageHelpers.showMessage(getContext(), error.getMessage()),
                () -> MessageHelpers.showMessage(getContext(), getContext().getString(doneMessage)));
    }

    private static MediaItemService getService() {
        return MediaServiceManager.instance().getMediaItemService();
    }
}
