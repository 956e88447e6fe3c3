/*
 * Shows a channel's uploads as a card grid with a centered spinner, driven by
 * ChannelUploadsPresenter through update, clear and showProgressBar. The layout is built in code
 * as a FrameLayout holding the grid, pushed down by the first-shelf offset, with the spinner laid
 * over it. The selected grid index is saved under the fragment's own bundle key and applied once,
 * after the presenter is told the view is ready. Resume and destroy are reported to the presenter
 * in the same way as on the channel page.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.channel;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SinglePresenterSelector;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelUploadsPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelUploadsView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CardHold;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.ModernGridView;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernSpinner;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernCardPresenter;

/**
 * Modern channel-uploads page: a card grid built from {@link ModernCardPresenter} cards in a
 * {@link ModernGridView}, with a centered progress spinner.
 */
public class ModernChannelUploadsFragment extends Fragment implements ChannelUploadsView {
    private static final String SELECTED_ITEM_INDEX = "SelectedItemIndex";
    private ModernGridView mGrid;
    private View mProgress;
    private ChannelUploadsPresenter mPresenter;
    private boolean mIsFragmentCreated;
    /**
     * Stays -1 when nothing was saved. onViewCreated passes it to the grid either way and then
     * resets it, so a later view recreation in the same instance starts from -1.
     */
    private int mRestoredItemIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State is restored manually from the saved grid position.
        super.onCreate(null);

        // The saved index is read from the real bundle even though the super call received null.
        mRestoredItemIndex = (savedInstanceState != null)
                ? savedInstanceState.getInt(SELECTED_ITEM_INDEX, -1)
                : -1;

        // True until the first onResume, so only later resumes reach onViewResumed.
        mIsFragmentCreated = true;
        mPresenter = ChannelUploadsPresenter.instance(getContext());
        mPresenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setBackgroundColor(ModernColorScheme.shelfBackground(requireContext()));

        ModernCardPresenter presenter = new ModernCardPresenter();
        presenter.enableImageHold(new CardHold());
        // A long press on a video card goes to the presenter, and other items are ignored.
        presenter.setOnItemViewLongPressedListener((holder, item) -> {
            if (item instanceof Video) mPresenter.onVideoItemLongClicked((Video) item);
        });

        mGrid = new ModernGridView(requireContext(), mPresenter, new SinglePresenterSelector(presenter));
        FrameLayout.LayoutParams gridLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The grid starts below the top by the first-shelf offset and fills the rest of the frame.
        gridLp.topMargin = getResources().getDimensionPixelSize(R.dimen.modern_first_shelf_y);
        root.addView(mGrid, gridLp);

        ProgressBar spinner = ModernSpinner.create(requireContext());
        spinner.setVisibility(View.GONE);
        int size = getResources().getDimensionPixelSize(R.dimen.modern_spinner_size);
        // The spinner has a fixed size, is centered over the grid and starts hidden until
        // showProgressBar turns it on.
        root.addView(spinner, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        mProgress = spinner;

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPresenter.onViewInitialized();

        // This runs after onViewInitialized, so the restored index is applied once the presenter
        // knows the view exists.
        mGrid.setPosition(mRestoredItemIndex);
        mRestoredItemIndex = -1;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The grid's current position is written under the same key that onCreate reads back.
        outState.putInt(SELECTED_ITEM_INDEX, mGrid.getPosition());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsFragmentCreated) {
            mPresenter.onViewResumed();
        }

        mIsFragmentCreated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When another view has replaced this one at the presenter, the presenter is not told, so
        // it keeps serving the new view.
        if (!mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
        }
    }

    public void onFinish() {
        mPresenter.onFinish();
    }

    @Override
    public void update(VideoGroup group) {
        mGrid.update(group);

        // Take focus only if the grid doesn't have it already.
        if (!mGrid.hasFocus()) {
            mGrid.focusContent();
        }
    }

    @Override
    public void showProgressBar(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void clear() {
        // The restored index was already used in onViewCreated, so clearing the grid leaves no
        // selection to re-apply.
        mGrid.clear();
    }
}
