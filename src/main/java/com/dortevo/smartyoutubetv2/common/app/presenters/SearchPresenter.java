/*
 * The search screen: opens it (with a text to search or empty), searches the service with the
 * chosen filters, shows the results in rows with their next pages, and what a card does.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.search.MediaServiceSearchTagProvider;
import com.dortevo.smartyoutubetv2.common.app.models.search.vineyard.Tag;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.interfaces.VideoGroupPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SearchView;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

public class SearchPresenter extends BasePresenter<SearchView> implements VideoGroupPresenter {
    /** Upload date filters (the service's filter flags), then type filters. */
    private static final int[] UPLOAD_DATES = {1, 2, 4, 8, 16};
    private static final int[] UPLOAD_DATE_NAMES = {R.string.filter_last_hour, R.string.filter_today,
            R.string.filter_this_week, R.string.filter_this_month, R.string.filter_this_year};
    private static final int[] TYPES = {256, 512, 1024};
    private static final int[] TYPE_NAMES = {R.string.filter_videos, R.string.filter_channels, R.string.filter_playlists};
    private static SearchPresenter sInstance;
    private final MediaServiceSearchTagProvider mTagsProvider = new MediaServiceSearchTagProvider();
    private String mSearchText;
    private String mLastQuery;
    private Video mCurrentVideo;
    private int mUploadDate;
    private int mType;
    private Disposable mAction;
    private Disposable mScrollAction;

    private SearchPresenter(Context context) {
        super(context);
    }

    public static SearchPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SearchPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    /** Opens the search screen; with a text it's searched at once, null leaves an empty field. */
    public void startSearch(String searchText) {
        mSearchText = searchText;

        if (getView() != null) {
            getView().startSearch(searchText);
        }

        getViewManager().startView(SearchView.class);
    }

    @Override
    public void onViewInitialized() {
        if (getView() == null) {
            return;
        }

        getView().setTagsProvider(mTagsProvider);
        getView().setSearchOptionsActive(mUploadDate != 0 || mType != 0);
        getView().startSearch(mSearchText);
        mSearchText = null;
    }

    @Override
    public void onFinish() {
        RxHelper.disposeActions(mAction, mScrollAction);
        mLastQuery = null;
        mCurrentVideo = null;
    }

    public void onSearch(String query) {
        if (getView() == null || query == null || query.trim().isEmpty()) {
            return;
        }

        mLastQuery = query;
        RxHelper.disposeActions(mAction, mScrollAction);
        getView().clearSearch();
        getView().showProgressBar(true);
        mAction = RxHelper.execute(MediaServiceManager.instance().getContentService().getSearchObserve(query, mUploadDate | mType),
                mediaGroups -> {
                    if (getView() == null) {
                        return;
                    }
                    int id = 0;
                    for (MediaGroup mediaGroup : mediaGroups) {
                        if (!mediaGroup.isEmpty()) {
                            getView().updateSearch(VideoGroup.from(null, id++, mediaGroup));
                        }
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

    /** A long press on a suggestion removes it from the shown ones. */
    public void onTagLongClicked(Tag tag) {
        if (getView() != null) {
            getView().removeSearchTag(tag);
        }
    }

    /** The filters: upload date and type; the last search runs again with them. */
    public void onSearchSettingsClicked() {
        Context context = getContext();
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        dialog.appendRadioCategory(context.getString(R.string.filter_upload_date), options(UPLOAD_DATES, UPLOAD_DATE_NAMES, true));
        dialog.appendRadioCategory(context.getString(R.string.filter_type), options(TYPES, TYPE_NAMES, false));
        dialog.showDialog(context.getString(R.string.search_filters), () -> {
            if (getView() != null) {
                getView().setSearchOptionsActive(mUploadDate != 0 || mType != 0);
            }
            onSearch(mLastQuery);
        });
    }

    public Video getCurrentVideo() {
        return mCurrentVideo;
    }

    @Override
    public void onVideoItemClicked(Video item) {
        BrowsePresenter.openItem(getContext(), item);
    }

    @Override
    public void onVideoItemSelected(Video item) {
        mCurrentVideo = item;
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
                    getView().updateSearch(next);
                }
            });
        }
    }

    @Override
    public void onScrollNearEnd(Video item) {
        onScrollEnd(item);
    }

    /** "Any" first, then each filter; picking one replaces the group's filter. */
    private List<OptionItem> options(int[] flags, int[] names, boolean uploadDate) {
        Context context = getContext();
        int current = uploadDate ? mUploadDate : mType;
        List<OptionItem> options = new ArrayList<>();
        options.add(UiOptionItem.from(context.getString(R.string.filter_any), option -> setFilter(uploadDate, 0), current == 0));
        for (int i = 0; i < flags.length; i++) {
            int flag = flags[i];
            options.add(UiOptionItem.from(context.getString(names[i]), option -> setFilter(uploadDate, flag), current == flag));
        }
        return options;
    }

    private void setFilter(boolean uploadDate, int flag) {
        if (uploadDate) {
            mUploadDate = flag;
        } else {
            mType = flag;
        }
    }
}
