/*
 * A leanback vertical grid fragment that also gives its grid view and the selected position,
 * which VerticalGridSupportFragment keeps to itself.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mod.fragments;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.VerticalGridView;

public class GridFragment extends VerticalGridSupportFragment {
    private int mSelectedPosition;

    /**
     * The grid, once the view exists; null before.
     */
    public VerticalGridView getBrowseGrid() {
        return getView() != null ? getView().findViewById(androidx.leanback.R.id.browse_grid) : null;
    }

    @Override
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        super.setSelectedPosition(position);
    }

    /**
     * The focused card, or the last position set while the grid doesn't exist.
     */
    public int getSelectedPosition() {
        VerticalGridView grid = getBrowseGrid();
        return grid != null ? grid.getSelectedPosition() : mSelectedPosition;
    }
}
