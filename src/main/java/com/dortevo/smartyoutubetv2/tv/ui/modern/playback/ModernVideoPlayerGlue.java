/*
 * Leanback player glue that swaps in Modern layouts and button presenters and keeps only transport
 * controls in the primary row. The row presenter gets the modern transport and control bar
 * layouts, an alignment offset, the accent progress color and no practical cap on secondary
 * controls. Non-transport actions are taken out while primary actions are built and are appended
 * when secondary actions are built, so the hand-off depends on primary creation running first.
 * performAction and isActionActive find actions by id in both rows.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ItemAlignmentFacet;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackRowPresenter;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tooltips.ControlButtonPresenterSelector;
import com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tweaks.PlaybackTransportRowPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.playback.other.VideoPlayerGlue;

import java.util.ArrayList;
import java.util.List;

/**
 * Player glue for the Modern chrome.
 */
public class ModernVideoPlayerGlue extends VideoPlayerGlue {
    /**
     * Holds the actions taken out of the primary row until onCreateSecondaryActions appends them,
     * and is emptied after each hand-off.
     */
    private List<Action> mMovedActions;

    public ModernVideoPlayerGlue(Context context, PlayerAdapter playerAdapter, VideoPlayerGlue.OnActionClickedListener actionClickedListener) {
        super(context, playerAdapter, actionClickedListener);
    }

    @Override
    protected ControlButtonPresenterSelector onCreateControlButtonPresenterSelector() {
        return new ModernControlButtonPresenterSelector(false);
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        PlaybackRowPresenter presenter = super.onCreateRowPresenter();
        // The extra setup applies only when the base class returns the tweaked transport
        // presenter. Otherwise the presenter is returned unchanged.
        if (presenter instanceof PlaybackTransportRowPresenter) {
            PlaybackTransportRowPresenter transportRowPresenter = (PlaybackTransportRowPresenter) presenter;
            transportRowPresenter.setLayouts(
                    R.layout.modern_playback_transport_row,
                    R.layout.modern_control_bar);

            // Places the row's alignment point at a fixed pixel offset from its top edge, with a 0
            // percent part.
            ItemAlignmentFacet facet = new ItemAlignmentFacet();
            ItemAlignmentFacet.ItemAlignmentDef alignmentDef = new ItemAlignmentFacet.ItemAlignmentDef();
            alignmentDef.setItemAlignmentOffset(getContext().getResources().getDimensionPixelSize(
                    R.dimen.modern_player_suggestions_top));
            alignmentDef.setItemAlignmentOffsetPercent(0);
            facet.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{alignmentDef});
            transportRowPresenter.setFacet(ItemAlignmentFacet.class, facet);
            transportRowPresenter.setProgressColor(ModernColorScheme.accent(getContext()));
            transportRowPresenter.setSecondaryProgressColor(
                    ContextCompat.getColor(getContext(), R.color.modern_white_30));

            // Integer.MAX_VALUE is used as the limit on secondary controls, so the number of moved
            // actions never reaches it.
            transportRowPresenter.setMaxSecondaryControls(Integer.MAX_VALUE);
        }
        return presenter;
    }

    /**
     * Goes through the same path as a click on the button. Returns false when no action has that
     * id or the controls row does not exist yet.
     */
    public boolean performAction(int actionId) {
        Action action = findAction(actionId);
        if (action == null) {
            return false;
        }
        onActionClicked(action);
        return true;
    }

    /**
     * False both when the action is missing and when it is inactive.
     */
    public boolean isActionActive(int actionId) {
        Action action = findAction(actionId);
        return action != null && ModernControlButtonPresenterSelector.isActive(action);
    }

    /**
     * Searches the primary row first, then the secondary row. The first id match wins, and
     * adapters that are not ArrayObjectAdapter are skipped.
     */
    private Action findAction(int actionId) {
        if (getControlsRow() == null) {
            return null;
        }
        ObjectAdapter[] rows = new ObjectAdapter[] {
                getControlsRow().getPrimaryActionsAdapter(),
                getControlsRow().getSecondaryActionsAdapter()
        };
        for (ObjectAdapter row : rows) {
            if (!(row instanceof ArrayObjectAdapter)) {
                continue;
            }
            ArrayObjectAdapter actions = (ArrayObjectAdapter) row;
            for (int i = 0; i < actions.size(); i++) {
                Action action = (Action) actions.get(i);
                if (action.getId() == actionId) {
                    return action;
                }
            }
        }
        return null;
    }

    // Non-transport actions are moved from the primary row to the secondary row
    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter);

        if (mMovedActions == null) {
            mMovedActions = new ArrayList<>();
        }

        // Walks backward so removing index i does not shift items still to be visited. Inserting
        // each moved item at position 0 keeps the original left-to-right order. Example: primary
        // [A, play, B] leaves [play] and moves [A, B].
        for (int i = primaryActionsAdapter.size() -1; i >= 0; i--) {
            Action item = (Action) primaryActionsAdapter.get(i);

            if (!ModernControlButtonPresenterSelector.isTransport(item)) {
                primaryActionsAdapter.removeItems(i, 1);

                mMovedActions.add(0, item);
            }
        }
    }
    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
        super.onCreateSecondaryActions(secondaryActionsAdapter);

        if (mMovedActions != null) {
            // add back all removed actions
            secondaryActionsAdapter.addAll(secondaryActionsAdapter.size(), mMovedActions);
            mMovedActions.clear();
        }
    }
}
