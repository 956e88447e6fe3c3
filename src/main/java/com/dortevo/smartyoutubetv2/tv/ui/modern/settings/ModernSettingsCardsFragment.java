/*
 * Shows a settings page as a vertical list of inflated rows, plus a preview pane for the focused
 * item's title, description and icon. SettingsCardsPresenter drives it: the fragment registers in
 * onCreate, asks for content once its views exist, and gets each page through update, which
 * rebuilds every row and restores focus. Focus changes keep mSelectedPosition current. That index
 * goes back to the presenter on state save or when the activity is replaced. Clicks and long
 * presses run item actions with the page's cards title set as the dialog title prefix.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SettingsCardsPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SettingsLinksPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SettingsCardsView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernIcons;
import com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs.ModernDialogActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernText;
import com.dortevo.smartyoutubetv2.tv.ui.settingscards.SettingsCardLongPress;

import java.util.ArrayList;
import java.util.List;

public class ModernSettingsCardsFragment extends Fragment implements SettingsCardsView {
    private SettingsCardsPresenter mPresenter;
    /**
     * A copy of the items last passed to update, in row order, so item i matches child i of mList.
     */
    private final List<SettingsItem> mItems = new ArrayList<>();
    private LinearLayout mList;
    private View mPreview;
    private ImageView mPreviewIcon;
    private TextView mTitle;
    private TextView mPreviewTitle;
    private TextView mPreviewDescription;
    private String mCardsTitle;
    /**
     * Index of the focused row; clamped in update and rewritten by each row's focus listener.
     */
    private int mSelectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is registered before any layout exists, so update can arrive early; the null
        // check in update covers that.
        mPresenter = SettingsCardsPresenter.instance(getContext());
        mPresenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page is inflated into a new frame that wraps it, and all view fields are filled
        // before returning.
        ViewGroup root = new FrameLayout(requireContext());
        inflater.inflate(R.layout.modern_settings_page, root, true);
        mTitle = root.findViewById(R.id.modern_settings_title);
        mList = root.findViewById(R.id.modern_settings_list);
        mPreview = root.findViewById(R.id.modern_settings_preview);
        mPreviewIcon = root.findViewById(R.id.modern_settings_preview_icon);
        mPreviewTitle = root.findViewById(R.id.modern_settings_preview_title);
        mPreviewDescription = root.findViewById(R.id.modern_settings_preview_description);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Content is requested only after onCreateView has set every view field that update uses.
        mPresenter.onViewInitialized();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPresenter.onViewSaved(getSelectedPosition());
    }

    @Override
    public void update(String title, String cardsTitle, List<SettingsItem> items, int selectedPosition) {
        // An update that arrives before the views exist is dropped, not queued.
        if (mList == null) {
            return;
        }

        mCardsTitle = cardsTitle;
        mTitle.setText(title);
        // Old items and rows are thrown away and rebuilt in full, with no diffing.
        mItems.clear();
        mItems.addAll(items);
        mList.removeAllViews();

        for (SettingsItem item : mItems) {
            mList.addView(createRow(item));
        }

        // Example: selectedPosition 7 with 3 items gives 2, and -1 gives 0. With an empty list it
        // gives 0, but the child count check below keeps it from being used.
        mSelectedPosition = Math.max(0, Math.min(selectedPosition, mItems.size() - 1));
        if (mList.getChildCount() > 0) {
            // The preview is also filled directly, so it does not depend on the focus listener
            // firing.
            mList.getChildAt(mSelectedPosition).requestFocus();
            showPreview(mItems.get(mSelectedPosition));
        }
    }

    @Override
    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void saveSelectedPosition() {
        mPresenter.onViewSaved(getSelectedPosition());
    }

    public boolean goBack() {
        return mPresenter.goBack();
    }

    private View createRow(SettingsItem item) {
        // mList is passed for layout params only; update adds the row itself.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.modern_settings_row, mList, false);
        ((TextView) row.findViewById(R.id.modern_settings_row_text)).setText(item.title);
        row.setOnClickListener(view -> open(item));

        // The long press callback yields false when the item has no links, and true once the links
        // presenter has been shown.
        SettingsCardLongPress.attach(row, () -> !item.getLinks().isEmpty() &&
                openWithTitles(() -> SettingsLinksPresenter.instance(getContext()).show(item)));

        row.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // The position comes from the row's real child index, so it matches mItems after
                // each rebuild.
                mSelectedPosition = mList.indexOfChild(view);
                showPreview(item);
            }
        });

        return row;
    }

    private void open(SettingsItem item) {
        // Items without an action ignore clicks.
        if (item.onClick == null) {
            return;
        }

        openWithTitles(item.onClick);
    }

    /**
     * The title prefix and nested titles apply only while the action runs. The finally block
     * resets them even if run throws, so later dialogs do not inherit this page's title. It always
     * returns true, so it can serve as the long press result.
     */
    private boolean openWithTitles(Runnable onClick) {
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        dialog.setTitlePrefix(mCardsTitle);
        dialog.enableNestedTitles(true);
        ModernDialogActivity.requestPage();

        try {
            onClick.run();
        } finally {
            dialog.setTitlePrefix(null);
            dialog.enableNestedTitles(false);
        }

        return true;
    }

    private void showPreview(SettingsItem item) {
        mPreviewTitle.setText(ModernText.sentenceCase(item.title));
        mPreviewDescription.setText(item.getDescription());

        // A modern icon mapping takes priority; 0 means none, so the item's own resource is used.
        // Any value that is not positive hides the icon.
        int icon = ModernIcons.forSettings(item.imageResId);
        if (icon == 0) {
            icon = item.imageResId;
        }
        if (icon > 0) {
            mPreviewIcon.setImageResource(icon);
            mPreviewIcon.setVisibility(View.VISIBLE);
        } else {
            mPreviewIcon.setVisibility(View.GONE);
        }

        // Each change of preview fades the pane from 0.6 to full opacity over 150 ms.
        mPreview.setAlpha(0.6f);
        mPreview.animate().alpha(1f).setDuration(150);
    }
}
