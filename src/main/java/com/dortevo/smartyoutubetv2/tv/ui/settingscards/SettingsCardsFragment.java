/*
 * Shows settings as a grid of cards driven by SettingsCardsPresenter, which pushes titles, cards
 * and the selection through update and is told when the view is ready, saved or asked to go back.
 * Clicks and long presses open dialogs through openWithTitles, which sets the dialog title prefix
 * only for the duration of the call. A SettingsCardsLayout wraps the grid, shows the title and the
 * selected card's description, and exists only between onViewCreated and onDestroyView, so every
 * use checks it for null.
 */
package com.dortevo.smartyoutubetv2.tv.ui.settingscards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SettingsCardsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SettingsLinksPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SettingsCardsView;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.SettingsCardPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.browse.video.GridFragmentHelper;
import com.dortevo.smartyoutubetv2.tv.ui.mod.fragments.GridFragment;

import java.util.List;

public class SettingsCardsFragment extends GridFragment implements SettingsCardsView {
    private SettingsCardsPresenter mPresenter;
    private ArrayObjectAdapter mCardsAdapter;
    private String mTitle;
    private SettingsCardsLayout mCardsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = SettingsCardsPresenter.instance(getContext());
        mPresenter.setView(this);

        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false);
        gridPresenter.enableChildRoundedCorners(MainUIData.instance(getContext()).isUiTweakEnabled(1L));
        // The column count comes from how many cards of the settings_card_width size fit.
        gridPresenter.setNumberOfColumns(GridFragmentHelper.getMaxColsNum(getContext(), R.dimen.settings_card_width));
        setGridPresenter(gridPresenter);

        SettingsCardPresenter cardPresenter = new SettingsCardPresenter();
        // A long press on a card with no links returns false and leaves the event unconsumed;
        // otherwise the card's links open under the current title prefix.
        cardPresenter.setOnCardLongPressedListener(item -> !item.getLinks().isEmpty()
                && openWithTitles(() -> SettingsLinksPresenter.instance(getContext()).show(item)));
        mCardsAdapter = new ArrayObjectAdapter(cardPresenter);
        setAdapter(mCardsAdapter);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof SettingsItem) {
                    openWithTitles(((SettingsItem) item).onClick);
                }
            }
        });
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (mCardsLayout != null) {
                mCardsLayout.setDescription(item);
            }
        });
    }

    /**
     * Always returns true, so its result can serve directly as the handled flag of a long press.
     */
    private boolean openWithTitles(Runnable action) {
        AppDialogPresenter dlgPresenter = AppDialogPresenter.instance(getContext());

        dlgPresenter.setTitlePrefix(mTitle);
        dlgPresenter.enableNestedTitles(true);
        // The finally block resets the prefix and nested titles even if the action throws, so
        // dialogs opened later elsewhere do not carry this screen's title.
        try {
            action.run();
        } finally {
            dlgPresenter.setTitlePrefix(null);
            dlgPresenter.enableNestedTitles(false);
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return SettingsCardsLayout.wrap(inflater, container, super.onCreateView(inflater, container, savedInstanceState));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridFragmentHelper.enableDownToShorterRow(getBrowseGrid(), getGridPresenter().getNumberOfColumns());
        // View state saving is off here; the selected position is kept by the presenter through
        // onViewSaved instead.
        getBrowseGrid().setSaveEnabled(false);

        mCardsLayout = SettingsCardsLayout.attach(view, getBrowseGrid());
    }

    @Override
    public void onDestroyView() {
        // The layout is detached before super tears down the view and then nulled, so late update
        // or selection callbacks skip it.
        if (mCardsLayout != null) {
            mCardsLayout.detach();
            mCardsLayout = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter is notified only after the activity exists, and it fills the grid by
        // calling update.
        mPresenter.onViewInitialized();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mPresenter.onViewSaved(getSelectedPosition());
    }

    @Override
    public void update(String title, String titlePrefix, List<SettingsItem> cards, int selectedPosition) {
        // mTitle keeps the prefix rather than the shown title, because openWithTitles passes it on
        // to dialogs.
        mTitle = titlePrefix;
        if (mCardsLayout != null) {
            mCardsLayout.setTitle(title);
        }

        mCardsAdapter.clear();

        for (SettingsItem card : cards) {
            mCardsAdapter.add(card);
        }

        // Clamps into the card range: with 5 cards, 7 becomes 4 and -1 becomes 0; with no cards,
        // min gives -1 and max lifts it to 0.
        int actualPosition = Math.max(0, Math.min(selectedPosition, cards.size() - 1));
        setSelectedPosition(actualPosition);

        if (mCardsLayout != null) {
            // For an empty list the description is cleared instead of indexing card 0.
            mCardsLayout.setDescription(cards.isEmpty() ? null : cards.get(actualPosition));
        }
    }

    @Override
    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Called from the activity's onReplaced and reports the same position as onSaveInstanceState.
     */
    public void saveSelectedPosition() {
        mPresenter.onViewSaved(getSelectedPosition());
    }

    public boolean goBack() {
        // True means the presenter handled Back, and the activity then stays open.
        return mPresenter.goBack();
    }
}
