/*
 * Drives the browse screen: the rail of sections, the data of the focused section from the service
 * (shelves, grids, shorts, the channels split view, the settings list), next pages at the end of a
 * list, error and empty pages, and what a card click or long press does.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;
import android.util.Pair;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.ItemGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsGroup;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.errors.CategoryEmptyError;
import com.dortevo.smartyoutubetv2.common.app.models.errors.SignInError;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AppUpdatePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.providers.channelgroup.ChannelGroupServiceWrapper;
import com.dortevo.smartyoutubetv2.common.app.presenters.interfaces.VideoGroupPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.AccountSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.LanguageSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.MainUISettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SystemSettingsCards;
import com.dortevo.smartyoutubetv2.common.app.views.BrowseView;
import com.dortevo.smartyoutubetv2.common.misc.ContentFilters;
import com.dortevo.smartyoutubetv2.common.misc.HomeRowOrderer;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.prefs.BlockedChannelData;
import com.dortevo.smartyoutubetv2.common.prefs.CollaborationsData;
import com.dortevo.smartyoutubetv2.common.prefs.HiddenVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.HomeRowsData;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.common.prefs.OldVideosData;
import com.dortevo.smartyoutubetv2.common.prefs.StreamedData;
import com.dortevo.smartyoutubetv2.common.prefs.WatchLaterData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class BrowsePresenter extends BasePresenter<BrowseView> implements VideoGroupPresenter {
    /** Position of the channel column and of the uploads grid in the channels section. */
    private static final int COLUMN_CHANNELS = 0;
    private static final int COLUMN_UPLOADS = 1;
    /** Group ids of a section's shelves: section id * this + shelf index. */
    private static final int SHELF_IDS = 1000;
    private static final String TAG = BrowsePresenter.class.getSimpleName();
    private static BrowsePresenter sInstance;
    private final List<BrowseSection> mSections = new ArrayList<>();
    private final Set<Integer> mDisabledSections = new HashSet<>();
    private BrowseSection mCurrentSection;
    private Video mCurrentVideo;
    private Disposable mUpdateAction;
    private Disposable mScrollAction;
    private Disposable mUploadsAction;
    private boolean mUpdateChecked;

    private BrowsePresenter(Context context) {
        super(context);
    }

    public static BrowsePresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new BrowsePresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    /** A card click: a video plays, a channel or a playlist opens its screen. */
    public static void openItem(Context context, Video item) {
        if (item.hasVideo()) {
            PlaybackPresenter.instance(context).openVideo(item);
        } else if (item.isChannel() && !item.isPlaylistAsChannel()) {
            ChannelPresenter.instance(context).openChannel(item);
        } else if (item.hasPlaylist() || item.mediaItem != null) {
            ChannelUploadsPresenter.instance(context).openChannel(item);
        }
    }

    @Override
    public void onViewInitialized() {
        if (getView() == null) {
            return;
        }

        initSections();
        getView().removeAllSections();

        int index = 0;
        for (BrowseSection section : mSections) {
            if (!mDisabledSections.contains(section.getId())) {
                getView().addSection(index++, section);
            }
        }

        int selected = mCurrentSection != null ? indexOf(mCurrentSection.getId()) : 0;
        getView().selectSection(Math.max(selected, 0), false);

        if (!mUpdateChecked) { // the automatic update check, once per start of the program
            mUpdateChecked = true;
            AppUpdatePresenter.instance(getContext()).start(false);
        }
    }

    @Override
    public void onViewDestroyed() {
        super.onViewDestroyed();
        RxHelper.disposeActions(mUpdateAction, mScrollAction, mUploadsAction);
    }

    public void onSectionFocused(int sectionId) {
        BrowseSection section = findSection(sectionId);

        if (section == null) {
            return;
        }

        mCurrentSection = section;
        updateSection(section);
    }

    /** A long press on a rail entry offers to reload that section. */
    public void onSectionLongPressed(int sectionId) {
        BrowseSection section = findSection(sectionId);

        if (section == null || section.getType() == BrowseSection.TYPE_SETTINGS_GRID) {
            return;
        }

        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        dialog.appendSingleButton(UiOptionItem.from(getContext().getString(R.string.refresh), option -> {
            dialog.closeDialog();
            mCurrentSection = section;
            updateSection(section);
        }));
        dialog.showDialog(section.getTitle());
    }

    /** Reloads the shown section. */
    public void refresh() {
        if (mCurrentSection != null) {
            updateSection(mCurrentSection);
        }
    }

    public boolean isPlaylistsSection() {
        return mCurrentSection != null && mCurrentSection.getId() == BrowseSection.ID_PLAYLISTS;
    }

    /** Shows or hides a rail entry (e.g. the blocked channels once there are some). */
    public void enableSection(int sectionId, boolean enable) {
        boolean changed = enable ? mDisabledSections.remove(sectionId) : mDisabledSections.add(sectionId);

        if (changed && getView() != null) {
            onViewInitialized();
        }
    }

    public Video getCurrentVideo() {
        return mCurrentVideo;
    }

    @Override
    public void onVideoItemClicked(Video item) {
        if (isChannelsSection() && item.isChannel() && !MainUIData.instance(getContext()).isUploadsAutoLoadEnabled()) {
            loadUploads(item);
            return;
        }

        openItem(getContext(), item);
    }

    @Override
    public void onVideoItemSelected(Video item) {
        mCurrentVideo = item;

        if (isChannelsSection() && item.isChannel() && MainUIData.instance(getContext()).isUploadsAutoLoadEnabled()) {
            loadUploads(item);
        }
    }

    @Override
    public void onVideoItemLongClicked(Video item) {
        VideoMenuPresenter.instance(getContext()).showMenu(item);
    }

    @Override
    public void onScrollEnd(Video item) {
        loadNextPage(item);
    }

    @Override
    public void onScrollNearEnd(Video item) {
        loadNextPage(item);
    }

    private void initSections() {
        if (!mSections.isEmpty()) {
            return;
        }

        Context context = getContext();
        mSections.add(new BrowseSection(BrowseSection.ID_HOME, context.getString(R.string.header_home), BrowseSection.TYPE_ROW));
        mSections.add(new BrowseSection(BrowseSection.ID_SHORTS, context.getString(R.string.header_shorts), BrowseSection.TYPE_SHORTS_GRID));
        mSections.add(new BrowseSection(BrowseSection.ID_SUBSCRIPTIONS, context.getString(R.string.header_subscriptions), BrowseSection.TYPE_GRID));
        mSections.add(new BrowseSection(BrowseSection.ID_CHANNELS, context.getString(R.string.header_channels), BrowseSection.TYPE_MULTI_GRID));
        mSections.add(new BrowseSection(BrowseSection.ID_HISTORY, context.getString(R.string.header_history), BrowseSection.TYPE_ROW));
        mSections.add(new BrowseSection(BrowseSection.ID_NOTIFICATIONS, context.getString(R.string.header_notifications), BrowseSection.TYPE_GRID));
        mSections.add(new BrowseSection(BrowseSection.ID_PLAYLISTS, context.getString(R.string.header_playlists), BrowseSection.TYPE_GRID));
        mSections.add(new BrowseSection(BrowseSection.ID_BLOCKED_CHANNELS, context.getString(R.string.header_blocked_channels), BrowseSection.TYPE_GRID));
        BlockedChannelData.instance(context).setOnChange(() -> Utils.post(this::onBlockedChange)); // a profile switch may tell it off the main thread
        onBlockedChange();
        for (DataChangeBase filter : new DataChangeBase[] {HiddenVideosData.instance(context), OldVideosData.instance(context),
                CollaborationsData.instance(context), WatchLaterData.instance(context), StreamedData.instance(context)}) {
            filter.setOnChange(() -> Utils.post(this::refresh)); // the section shows what the filters let through now
        }
        mSections.add(new BrowseSection(BrowseSection.ID_SETTINGS, context.getString(R.string.header_settings), BrowseSection.TYPE_SETTINGS_GRID));
    }

    private void updateSection(BrowseSection section) {
        RxHelper.disposeActions(mUpdateAction, mScrollAction, mUploadsAction);

        if (getView() == null) {
            return;
        }

        if (section.getType() == BrowseSection.TYPE_SETTINGS_GRID) {
            getView().updateSection(new SettingsGroup(getSettingsItems(), section));
            return;
        }

        if (section.getId() == BrowseSection.ID_BLOCKED_CHANNELS) {
            getView().updateSection(VideoGroup.from(section, getBlockedChannels()).setAction(VideoGroup.ACTION_REPLACE));
            return;
        }

        if (section.getId() != BrowseSection.ID_HOME && section.getId() != BrowseSection.ID_SHORTS
                && !MediaServiceManager.instance().isSigned()) {
            getView().showError(new SignInError(getContext(), () -> YTSignInPresenter.instance(getContext()).start()));
            return;
        }

        getView().showProgressBar(true);
        List<VideoGroup> groups = new ArrayList<>();
        ContentFilters filters = new ContentFilters(getContext(), section.getId());
        mUpdateAction = RxHelper.execute(getGroupsObserve(section).concatMap(filters::resolve),
                mediaGroups -> {
                    for (MediaGroup mediaGroup : mediaGroups) {
                        VideoGroup group = mediaGroup != null ? filters.apply(VideoGroup.from(section, section.getId() * SHELF_IDS + groups.size(), mediaGroup)) : null;
                        if (group != null && !group.isEmpty()) {
                            group.setAction(groups.isEmpty() ? VideoGroup.ACTION_REPLACE : VideoGroup.ACTION_APPEND);
                            if (section.getId() == BrowseSection.ID_CHANNELS) {
                                group.setPosition(COLUMN_CHANNELS);
                            }
                            groups.add(group);
                            getView().updateSection(group);
                        }
                    }
                },
                error -> {
                    getView().showProgressBar(false);
                    getView().showError(new CategoryEmptyError(getContext(), error));
                },
                () -> {
                    getView().showProgressBar(false);
                    if (groups.isEmpty()) {
                        getView().showError(new CategoryEmptyError(getContext(), null));
                    }
                });
    }

    private Observable<List<MediaGroup>> getGroupsObserve(BrowseSection section) {
        ContentService service = MediaServiceManager.instance().getContentService();

        switch (section.getId()) {
            case BrowseSection.ID_HOME:
                return HomeRowOrderer.order(ContentFilters.getHiddenKinds(getContext()), HomeRowsData.instance(getContext()).getRows(),
                        service.getHomeObserve(), row -> getChannelGroupFeed(service, row.groupId));
            case BrowseSection.ID_HISTORY:
                return service.getHistoryObserve();
            case BrowseSection.ID_SHORTS:
                return service.getShortsObserve().map(Collections::singletonList);
            case BrowseSection.ID_SUBSCRIPTIONS:
                return service.getSubscriptionsObserve().map(Collections::singletonList);
            case BrowseSection.ID_CHANNELS:
                return service.getSubscribedChannelsObserve().map(Collections::singletonList);
            case BrowseSection.ID_NOTIFICATIONS:
                return service.getNotificationsObserve().map(Collections::singletonList);
            default:
                return service.getPlaylistsObserve().map(Collections::singletonList);
        }
    }

    /** An added home row: the feed of the channels of a channel group, null without the group. */
    private Observable<MediaGroup> getChannelGroupFeed(ContentService service, String groupId) {
        ItemGroup group = ChannelGroupServiceWrapper.instance(getContext()).findChannelGroupById(groupId);
        if (group == null) {
            return null;
        }
        List<String> channelIds = new ArrayList<>();
        for (ItemGroup.Item item : group.getItems()) {
            channelIds.add(item.getChannelId());
        }
        return service.getChannelsFeedObserve(channelIds);
    }

    /** The blocked channels section shows once a channel is blocked; what is shown follows the list. */
    private void onBlockedChange() {
        enableSection(BrowseSection.ID_BLOCKED_CHANNELS, !BlockedChannelData.instance(getContext()).isEmpty());
        refresh();
    }

    private List<Video> getBlockedChannels() {
        List<Video> channels = new ArrayList<>();
        for (Pair<String, String> channel : BlockedChannelData.instance(getContext()).getChannelList()) {
            Video video = new Video();
            video.itemType = Video.TYPE_CHANNEL;
            video.channelId = channel.first;
            video.title = channel.second;
            video.author = channel.second;
            channels.add(video);
        }
        return channels;
    }

    /** The channels section: the uploads of the chosen channel beside the channel column. */
    private void loadUploads(Video channel) {
        BrowseSection section = mCurrentSection;

        if (channel.mediaItem == null || getView() == null) {
            return;
        }

        RxHelper.disposeActions(mUploadsAction);
        getView().showProgressBar(true);
        mUploadsAction = RxHelper.execute(MediaServiceManager.instance().getContentService().getGroupObserve(channel.mediaItem),
                mediaGroup -> {
                    getView().showProgressBar(false);
                    VideoGroup uploads = VideoGroup.from(section, section.getId() * SHELF_IDS + COLUMN_UPLOADS, mediaGroup);
                    getView().updateSection(uploads.setAction(VideoGroup.ACTION_REPLACE).setPosition(COLUMN_UPLOADS));
                },
                error -> {
                    getView().showProgressBar(false);
                    getView().showError(new CategoryEmptyError(getContext(), error));
                });
    }

    /** The next page of the card's list, appended to it (one page at a time). */
    private void loadNextPage(Video item) {
        if (!RxHelper.isAnyActionRunning(mScrollAction) && getView() != null) {
            mScrollAction = continueGroup(item, next -> {
                if (getView() != null) {
                    getView().updateSection(next);
                }
            });
        }
    }

    /**
     * Loads the page after the one the card came in. The cards of the old page then lead to the
     * page after the new one, so the same page isn't asked for twice. Null when there is none.
     */
    static Disposable continueGroup(Video item, OnResult<VideoGroup> onNext) {
        VideoGroup group = item != null ? item.getGroup() : null;

        if (group == null || group.getMediaGroup() == null || group.getMediaGroup().getNextPageKey() == null) {
            return null;
        }

        return RxHelper.execute(MediaServiceManager.instance().getContentService().continueGroupObserve(group.getMediaGroup()),
                mediaGroup -> {
                    VideoGroup next = VideoGroup.from(group.getSection(), group.getId(), mediaGroup);
                    next.setPosition(group.getPosition());
                    for (Video video : group.getVideos()) {
                        video.setGroup(next);
                    }
                    if (!next.isEmpty()) {
                        onNext.onResult(next);
                    }
                },
                error -> Log.e(TAG, "Next page failed: %s", error.getMessage()));
    }

    /** One item per settings screen. */
    private List<SettingsItem> getSettingsItems() {
        Context context = getContext();
        List<SettingsItem> items = new ArrayList<>();
        items.add(new SettingsItem(context.getString(R.string.settings_accounts),
                () -> AccountSettingsPresenter.instance(getContext()).show(), R.drawable.settings_account));
        items.add(new SettingsItem(context.getString(R.string.settings_language),
                () -> LanguageSettingsPresenter.instance(getContext()).show(), R.drawable.settings_language));
        items.add(new SettingsItem(context.getString(R.string.settings_interface),
                () -> MainUISettingsPresenter.instance(getContext()).show(), R.drawable.settings_main_ui));
        items.add(new SettingsItem(context.getString(R.string.settings_system),
                () -> SettingsCardsPresenter.instance(getContext()).show(new SystemSettingsCards()), R.drawable.settings_app));
        return items;
    }

    private boolean isChannelsSection() {
        return mCurrentSection != null && mCurrentSection.getId() == BrowseSection.ID_CHANNELS;
    }

    private BrowseSection findSection(int sectionId) {
        for (BrowseSection section : mSections) {
            if (section.getId() == sectionId) {
                return section;
            }
        }
        return null;
    }

    private int indexOf(int sectionId) {
        int index = 0;
        for (BrowseSection section : mSections) {
            if (section.getId() == sectionId) {
                return index;
            }
            if (!mDisabledSections.contains(section.getId())) {
                index++;
            }
        }
        return -1;
    }
}
