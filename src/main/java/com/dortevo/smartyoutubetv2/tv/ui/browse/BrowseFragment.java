/*
 * The classic browse screen: leanback's headers on the left (one per section) and, for the chosen
 * section, rows of cards (one row per group of videos, or the settings cards).
 */
package com.dortevo.smartyoutubetv2.tv.ui.browse;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.SinglePresenterSelector;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.common.app.models.data.BrowseSection;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsGroup;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.errors.ErrorFragmentData;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SplashPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.BrowseView;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.adapter.VideoGroupObjectAdapter;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.complexcardview.ComplexImageCardView;

import java.util.HashMap;
import java.util.Map;

public class BrowseFragment extends BrowseSupportFragment implements BrowseView {
    private final ArrayObjectAdapter mSections = new ArrayObjectAdapter(new ListRowPresenter());
    private final Map<Integer, VideoGroupObjectAdapter> mGroupAdapters = new HashMap<>();
    private final CardPresenter mCardPresenter = new CardPresenter();
    private BrowsePresenter mPresenter;
    private SectionFragment mSection;
    private int mSectionId = -1;
    private boolean mIsLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = BrowsePresenter.instance(getContext());
        mPresenter.setView(this);

        setTitle(getString(R.string.app_name));
        setHeadersState(HEADERS_ENABLED);
        setAdapter(mSections);
        getMainFragmentRegistry().registerFragment(PageRow.class, new BrowseSupportFragment.FragmentFactory<SectionFragment>() {
            @Override
            public SectionFragment createFragment(Object row) {
                mSection = new SectionFragment();
                // A page row's fragment doesn't get the browse fragment's listeners from leanback
                mSection.setOnItemViewClickedListener(getOnItemViewClickedListener());
                mSection.setOnItemViewSelectedListener(getOnItemViewSelectedListener());
                mSectionId = (int) ((PageRow) row).getHeaderItem().getId();
                mGroupAdapters.clear();
                mPresenter.onSectionFocused(mSectionId);
                return mSection;
            }
        });
        setOnItemViewClickedListener((holder, item, rowHolder, row) -> {
            if (item instanceof Video) {
                mPresenter.onVideoItemClicked((Video) item);
            } else if (item instanceof SettingsItem && ((SettingsItem) item).onClick != null) {
                ((SettingsItem) item).onClick.run();
            }
        });
        setOnItemViewSelectedListener((holder, item, rowHolder, row) -> {
            if (item instanceof Video) {
                mPresenter.onVideoItemSelected((Video) item);
                VideoGroupObjectAdapter adapter = (VideoGroupObjectAdapter) ((ListRow) row).getAdapter();
                if (adapter.indexOfAlt((Video) item) >= adapter.size() - 3) {
                    mPresenter.onScrollEnd((Video) adapter.get(adapter.size() - 1));
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter.onViewInitialized();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
        }
    }

    @Override
    public void addSection(int position, BrowseSection section) {
        PageRow row = new PageRow(new HeaderItem(section.getId(), section.getTitle()));
        mSections.add(position < 0 || position > mSections.size() ? mSections.size() : position, row);
    }

    @Override
    public void removeSection(BrowseSection section) {
        for (int i = 0; i < mSections.size(); i++) {
            if (((Row) mSections.get(i)).getHeaderItem().getId() == section.getId()) {
                mSections.removeItems(i, 1);
                return;
            }
        }
    }

    @Override
    public void removeAllSections() {
        mSections.clear();
    }

    @Override
    public void selectSection(int position, boolean focus) {
        if (position >= 0 && position < mSections.size()) {
            setSelectedPosition(position);
            if (focus) {
                startHeadersTransition(false);
            }
        }
    }

    @Override
    public void updateSection(VideoGroup group) {
        if (mSection == null || group.getSection() != null && group.getSection().getId() != mSectionId) {
            return;
        }

        if (group.getAction() == VideoGroup.ACTION_REPLACE && group.getPosition() <= 0) {
            clearSection(group.getSection());
        }

        VideoGroupObjectAdapter adapter = mGroupAdapters.get(group.getId());
        if (adapter == null) {
            if (group.getAction() == VideoGroup.ACTION_REMOVE) {
                return;
            }
            adapter = new VideoGroupObjectAdapter(group, new SinglePresenterSelector(mCardPresenter));
            mGroupAdapters.put(group.getId(), adapter);
            mSection.mRows.add(new ListRow(new HeaderItem(group.getId(), group.getTitle()), adapter));
        } else if (group.getAction() == VideoGroup.ACTION_REMOVE) {
            adapter.remove(group);
        } else if (group.getAction() == VideoGroup.ACTION_SYNC) {
            adapter.sync(group);
        } else {
            adapter.add(group);
        }
    }

    @Override
    public void updateSection(SettingsGroup group) {
        if (mSection != null) {
            ArrayObjectAdapter cards = new ArrayObjectAdapter(mCardPresenter);
            cards.addAll(0, group.getItems());
            mSection.mRows.clear();
            mSection.mRows.add(new ListRow(new HeaderItem(group.getCategory().getTitle()), cards));
        }
    }

    @Override
    public void clearSection(BrowseSection section) {
        if (mSection != null) {
            mSection.mRows.clear();
            mGroupAdapters.clear();
        }
    }

    @Override
    public void selectSectionItem(int itemPosition) {
        if (mSection != null && itemPosition >= 0 && itemPosition < mSection.mRows.size()) {
            mSection.setSelectedPosition(itemPosition);
        }
    }

    @Override
    public void selectSectionItem(Video item) {
        for (Map.Entry<Integer, VideoGroupObjectAdapter> entry : mGroupAdapters.entrySet()) {
            int index = entry.getValue().indexOfAlt(item);
            if (index != -1 && mSection != null) {
                mSection.setSelectedPosition(indexOfRow(entry.getKey()), true, new ListRowPresenter.SelectItemViewHolderTask(index));
                return;
            }
        }
    }

    @Override
    public void showError(ErrorFragmentData data) {
        if (mSection != null) {
            // The message as a card; its action (if any) runs on click
            SettingsItem card = new SettingsItem(data.getMessage().toString(),
                    data.getActionText(), data.getActionText() != null ? data::onAction : mPresenter::refresh, R.drawable.modern_ic_info);
            ArrayObjectAdapter cards = new ArrayObjectAdapter(mCardPresenter);
            cards.add(card);
            mSection.mRows.clear();
            mGroupAdapters.clear();
            mSection.mRows.add(new ListRow(new HeaderItem(""), cards));
        }
    }

    @Override
    public void showProgressBar(boolean show) {
        mIsLoading = show;
        if (getProgressBarManager() != null) {
            if (show) {
                getProgressBarManager().show();
            } else {
                getProgressBarManager().hide();
            }
        }
    }

    @Override
    public boolean isProgressBarShowing() {
        return mIsLoading;
    }

    @Override
    public void focusOnContent() {
        startHeadersTransition(false);
    }

    @Override
    public boolean isEmpty() {
        return mSection == null || mSection.mRows.size() == 0;
    }

    @Override
    public void updateBadge() {
        setBadgeDrawable(Utils.getDrawable(getContext(), SplashPresenter
                .instance(getContext()).getBridgePackageName(), "app_icon"));
    }

    private int indexOfRow(int groupId) {
        for (int i = 0; i < mSection.mRows.size(); i++) {
            if (((Row) mSection.mRows.get(i)).getHeaderItem().getId() == groupId) {
                return i;
            }
        }
        return 0;
    }

    /** The rows of the chosen section. */
    public static class SectionFragment extends RowsSupportFragment {
        private final ArrayObjectAdapter mRows = new ArrayObjectAdapter(new ListRowPresenter());

        public SectionFragment() {
            setAdapter(mRows);
        }
    }

    /** A card of a video (image, title, metadata) or of a settings entry (icon, title). */
    private final class CardPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ComplexImageCardView card = new ComplexImageCardView(parent.getContext());
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            int width = parent.getResources().getDimensionPixelSize(R.dimen.card_width);
            card.setMainImageDimensions(width, width * 9 / 16);
            card.setOnLongClickListener(v -> {
                if (v.getTag() instanceof Video) {
                    mPresenter.onVideoItemLongClicked((Video) v.getTag());
                }
                return true;
            });
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ComplexImageCardView card = (ComplexImageCardView) viewHolder.view;
            card.setTag(item);
            if (item instanceof Video) {
                Video video = (Video) item;
                card.setTitleText(video.getTitle());
                card.setContentText(video.getSecondTitle() != null ? video.getSecondTitle() : video.getAuthor());
                Glide.with(card.getContext()).load(video.getCardImageUrl()).into(card.getMainImageView());
            } else {
                SettingsItem settings = (SettingsItem) item;
                card.setTitleText(settings.title);
                card.setContentText(settings.getDescription());
                card.setMainImage(card.getContext().getDrawable(settings.imageResId));
            }
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ComplexImageCardView card = (ComplexImageCardView) viewHolder.view;
            Glide.with(card.getContext().getApplicationContext()).clear(card.getMainImageView());
            card.setMainImage(null);
        }
    }
}
