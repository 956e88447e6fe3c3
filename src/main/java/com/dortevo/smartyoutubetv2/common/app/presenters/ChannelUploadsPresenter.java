/*
 * A grid of one playlist's or channel's videos, with its next pages.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.interfaces.VideoGroupPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelUploadsView;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;

import io.reactivex.disposables.Disposable;

public class ChannelUploadsPresenter extends BasePresenter<ChannelUploadsView> implements VideoGroupPresenter {
    private static final String TAG = ChannelUploadsPresenter.class.getSimpleName();
    private static ChannelUploadsPresenter sInstance;
    private Video mItem;
    private Disposable mAction;
    private Disposable mScrollAction;

    private ChannelUploadsPresenter(Context context) {
        super(context);
    }

    public static ChannelUploadsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new ChannelUploadsPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    /** Opens the grid of a playlist (or a channel's uploads) card. */
    public void openChannel(Video item) {
        if (item == null || item.mediaItem == null) {
            return;
        }

        mItem = item;

        if (getView() != null) {
            load();
        }

        getViewManager().startView(ChannelUploadsView.class);
    }

    @Override
    public void onViewInitialized() {
        load();
    }

    @Override
    public void onFinish() {
        RxHelper.disposeActions(mAction, mScrollAction);
        mItem = null;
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

    private void load() {
        if (getView() == null || mItem == null) {
            return;
        }

        RxHelper.disposeActions(mAction, mScrollAction);
        getView().clear();
        getView().showProgressBar(true);
        mAction = RxHelper.execute(MediaServiceManager.instance().getContentService().getGroupObserve(mItem.mediaItem),
                mediaGroup -> getView().update(VideoGroup.from(null, 0, mediaGroup).setAction(VideoGroup.ACTION_REPLACE)),
                error -> {
                    Log.e(TAG, "Can't load the group: %s", error.getMessage());
                    getView().showProgressBar(false);
                    MessageHelpers.showLongMessage(getContext(), error.toString());
                },
                () -> getView().showProgressBar(false));
    }
}
