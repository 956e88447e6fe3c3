/*
 * Puts a title above the settings cards grid and, below it, the description of the focused card.
 * wrap builds the frame around the grid fragment's view, attach finds its parts once the view is
 * created, detach lets them go with the view.
 */
package com.dortevo.smartyoutubetv2.tv.ui.settingscards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.tv.R;

public final class SettingsCardsLayout {
    private TextView mTitle;
    private TextView mDescription;

    private SettingsCardsLayout(View root) {
        mTitle = root.findViewById(R.id.settings_cards_title);
        mDescription = root.findViewById(R.id.settings_cards_description);
    }

    public static View wrap(LayoutInflater inflater, ViewGroup container, View gridRoot) {
        View root = inflater.inflate(R.layout.settings_cards_layout, container, false);
        ((FrameLayout) root.findViewById(R.id.settings_cards_grid)).addView(gridRoot);
        return root;
    }

    /**
     * The grid is shortened so its last row stays above the description.
     */
    public static SettingsCardsLayout attach(View root, VerticalGridView grid) {
        grid.setPadding(grid.getPaddingLeft(), grid.getPaddingTop(), grid.getPaddingRight(),
                root.getResources().getDimensionPixelSize(R.dimen.settings_cards_description_height));
        return new SettingsCardsLayout(root);
    }

    public void setTitle(String title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Shows the card's description; anything but a settings card clears it.
     */
    public void setDescription(Object item) {
        if (mDescription != null) {
            mDescription.setText(item instanceof SettingsItem ? ((SettingsItem) item).getDescription() : null);
        }
    }

    public void detach() {
        mTitle = null;
        mDescription = null;
    }
}
