/*
 * A channel's page: its shelves from the service, a search inside the channel, the order of the
 * videos, and what a card click or long press does.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;
import android.util.Pair;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.interfaces.VideoGroupPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class ChannelPresenter extends BasePresenter<ChannelView> implements VideoGroupPresenter {
    private static final int SORT_NEWEST = 0;
    private static final int SORT_OLDEST = 1;
    private static ChannelPresenter sInstance;
    private final List<VideoGroup> mGroups = new ArrayList<>();
    private Video mOpened;
    private Video mChannel;
    private String mChannelId;
    private int mSortOrder = SORT_NEWEST;
    private Disposable mAction;
    private Disposable mScrollAction;

    private ChannelPresenter(Context context) {
        super(context);
    }

    public static ChannelPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new ChannelPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void openChannel(Video channel) {
        if (channel == null || channel.channelId == null) {
            return;
        }

        mOpened = channel;
        mChannelId = channel.channelId;
        mChannel = null;

        if (getView() != null) {
            loadChannel();
        }

        getViewManager().startView(ChannelView.class);
    }

    /** The channel's card, once its page is loaded. */
    public Video getChannel() {
        return mChannel;
    }

    public String getChannelId() {
        return mChannelId;
    }

    @Override
    public void onViewInitialized() {
        loadChannel();
    }

    @Override
    public void onFinish() {
        RxHelper.disposeActions(mAction, mScrollAction);
        mGroups.clear();
        mChannel = null;
        mChannelId = null;
    }

    /** Shows only the channel's videos that match the text. */
    public void onSearchSubmit(String query) {
        if (getView() == null || mChannelId == null) {
            return;
        }

        RxHelper.disposeActions(mAction);
        getView().clear();
        getView().showProgressBar(true);
        mAction = RxHelper.execute(MediaServiceManager.instance().getContentService().getSearchObserve(query, 0)
                        .concatMap(groups -> Observable.fromIterable(groups).concatMap(this::withNextPages).toList().toObservable()),
                mediaGroups -> {
                    List<Video> found = new ArrayList<>();
                    for (MediaGroup mediaGroup : mediaGroups) {
                        for (MediaItem item : mediaGroup.getMediaItems()) {
                            if (mChannelId.equals(item.getChannelId()) && item.getVideoId() != null) {
                                found.add(Video.from(item));
                            }
                        }
                    }
                    if (getView() != null) {
                        getView().update(VideoGroup.from(null, 0, query, found).setAction(VideoGroup.ACTION_REPLACE));
                    }
                },
                error -> {
                    if (getView() != null) {
                        getView().showProgressBar(false);
                    }
                },
                () -> {
                    if (getView() != null) {
                        getView().showProgressBar(false);
                    }
                });
    }

    /** The group and the pages after it, to the end of its list. */
    private Observable<MediaGroup> withNextPages(MediaGroup group) {
        return group.getNextPageKey() == null ? Observable.just(group) : Observable.just(group)
                .concatWith(MediaServiceManager.instance().getContentService().continueGroupObserve(group).concatMap(this::withNextPages));
    }

    /** The order of the channel's videos: newest or oldest first. */
    public void onSearchSettingsClicked() {
        Context context = getContext();
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        List<OptionItem> options = new ArrayList<>();
        options.add(UiOptionItem.from(context.getString(R.string.sort_newest), option -> sort(SORT_NEWEST), mSortOrder == SORT_NEWEST));
        options.add(UiOptionItem.from(context.getString(R.string.sort_oldest), option -> sort(SORT_OLDEST), mSortOrder == SORT_OLDEST));
        dialog.appendRadioCategory(context.getString(R.string.search_sorting), options);
        dialog.showDialog(context.getString(R.string.search_sorting));
    }

    @Override
    public void onVideoItemClicked(Video item) {
        BrowsePresenter.openItem(getContext(), item);
    }

    @Override
    public void onVideoItemSelected(Video item) {
        // Nothing is loaded on focus here
    }

    @Override
    public void onVideoItemLongClicked(Video item) {
        VideoMenuPresenter.instance(getContext()).showMenu(item);
    }

    @Override
    public void onScrollEnd(Video item) {
        if (!RxHelper.isAnyActionRunning(mScrollAction)) {
            mScrollAction = BrowsePresenter.continueGroup(item, next -> {
                if (mSortOrder == SORT_OLDEST) {
                    Collections.reverse(next.getVideos());
                }
                mGroups.add(next);
                if (getView() != null) {
                    getView().update(next);
                }
            });
        }
    }

    @Override
    public void onScrollNearEnd(Video item) {
        onScrollEnd(item);
    }

    private void loadChannel() {
        if (getView() == null || mChannelId == null) {
            return;
        }

        RxHelper.disposeActions(mAction, mScrollAction);
        mGroups.clear();
        getView().clear();
        getView().showProgressBar(true);
        mAction = RxHelper.execute(Observable.zip(getHeaderObserve(), MediaServiceManager.instance().getContentService().getChannelObserve(mChannelId), Pair::new),
                page -> {
                    mChannel = page.first;
                    for (MediaGroup mediaGroup : page.second) {
                        if (!mediaGroup.isEmpty()) {
                            VideoGroup group = VideoGroup.from(null, mGroups.size(), mediaGroup);
                            if (mSortOrder == SORT_OLDEST) {
                                Collections.reverse(group.getVideos());
                            }
                            mGroups.add(group);
                        }
                    }
                    showGroups();
                },
                error -> {
                    getView().showProgressBar(false);
                    MessageHelpers.showLongMessage(getContext(), error.toString());
                },
                () -> getView().showProgressBar(false));
    }

    /**
     * The channel card the page was opened with; opened with a video (from the player), a card made
     * from the channel page's header, so the header shows the channel's avatar and subscriber count.
     */
    private Observable<Video> getHeaderObserve() {
        if (mOpened.isChannel()) {
            return Observable.just(mOpened);
        }

        return MediaServiceManager.instance().getMediaItemService().getChannelMetadataObserve(mChannelId).map(metadata -> {
            Video channel = new Video();
            channel.itemType = Video.TYPE_CHANNEL;
            channel.channelId = mChannelId;
            channel.title = channel.author = metadata.getAuthor() != null ? metadata.getAuthor() : mOpened.getAuthor();
            channel.cardImageUrl = metadata.getAuthorImageUrl();
            channel.subscriberCount = metadata.getSubscriberCount();
            return channel;
        });
    }

    /** The service lists a channel's videos newest first; oldest first reverses each shelf. */
    private void sort(int sortOrder) {
        if (sortOrder != mSortOrder) {
            mSortOrder = sortOrder;
            for (VideoGroup group : mGroups) {
                Collections.reverse(group.getVideos());
            }
        }
        showGroups();
    }

    private void showGroups() {
        if (getView() == null) {
            return;
        }

        getView().clear();
        for (VideoGroup group : mGroups) {
            getView().update(group);
        }
    }
}
