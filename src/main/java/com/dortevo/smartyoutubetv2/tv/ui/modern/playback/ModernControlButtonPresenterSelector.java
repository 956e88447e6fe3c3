/*
 * Supplies one shared presenter for every control-button slot and styles each button when it is
 * bound to a leanback Action. On bind it asks ModernActionStyle for a group and shape from the
 * action id, and stores id, group, label, transport order and play/pause flag as tags on the root
 * view. It then resizes the button, picks its background and icon, and installs a focus listener
 * that re-tints the icon. The static helpers sort actions into transport or utility, active or
 * not, and rank them Previous, Play, Next, then the rest. applyIcon must run before applyFocus,
 * because the tint decision reads the tag that applyIcon sets on the icon.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.Presenter;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tooltips.ControlButtonPresenterSelector;

/**
 * Styles the player-control buttons.
 * <p>
 * A single presenter serves every slot, and its view holders are recycled across bindings, so
 * {@link ModernControlButtonPresenter#onBindViewHolder} re-applies size, background, icon and tags
 * on every bind.
 */
public class ModernControlButtonPresenterSelector extends ControlButtonPresenterSelector {

    /**
     * The only presenter instance, and every getter below returns it, so primary and secondary
     * slots render identically.
     */
    private final ModernControlButtonPresenter mPresenter = new ModernControlButtonPresenter();
    /**
     * Built once, so getPresenters returns the same one-element array on every call, listing
     * exactly the presenter the other getters hand out.
     */
    private final Presenter[] mPresenters = new Presenter[]{mPresenter};

    public ModernControlButtonPresenterSelector(boolean firstRow) {
        super(firstRow, R.layout.modern_control_button, R.layout.modern_control_button);
    }

    @Override
    public Presenter getPrimaryPresenter() {
        return mPresenter;
    }

    @Override
    public Presenter getSecondaryPresenter() {
        return mPresenter;
    }

    @Override
    public Presenter getPresenter(Object item) {
        // Ignores the item: every action type gets the shared presenter, and per-action
        // differences come only from onBindViewHolder.
        return mPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        return mPresenters;
    }

    /**
     * Tells the transport actions (previous, play/pause, next) apart from the utility buttons.
     */
    static boolean isTransport(Action action) {
        return action instanceof PlaybackControlsRow.PlayPauseAction
                || action instanceof PlaybackControlsRow.SkipNextAction
                || action instanceof PlaybackControlsRow.SkipPreviousAction;
    }

    /**
     * Canonical order of the transport cluster: Previous · Play · Next, everything else after.
     */
    static int transportOrder(Action action) {
        if (action instanceof PlaybackControlsRow.SkipPreviousAction) return 0;
        if (action instanceof PlaybackControlsRow.PlayPauseAction) return 1;
        if (action instanceof PlaybackControlsRow.SkipNextAction) return 2;
        // Any non-transport action ranks 3, so ordering by this value, stored as a view tag on
        // bind, keeps Previous (0), Play (1) and Next (2) in front.
        return 3;
    }

    /**
     * A multi-state action past its first state counts as active. {@code PlayPauseAction} is a
     * {@code MultiAction} too, so it is excluded explicitly.
     */
    static boolean isActive(Action action) {
        if (action instanceof PlaybackControlsRow.PlayPauseAction) return false;
        // For example, a MultiAction at index 1 is active and one at index 0 is not; a plain
        // Action is never active.
        return action instanceof PlaybackControlsRow.MultiAction
                && ((PlaybackControlsRow.MultiAction) action).getIndex() > 0;
    }

    private static final class ModernControlButtonPresenter
            extends ControlButtonPresenterSelector.ControlButtonPresenter {

        ModernControlButtonPresenter() {
            super(R.layout.modern_control_button);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
            // The base bind runs first, so the styling below is applied last and wins on any view
            // property both touch.
            super.onBindViewHolder(vh, item);

            Action action = (Action) item;
            View root = vh.view;
            View button = root.findViewById(R.id.button);
            ImageView icon = root.findViewById(R.id.icon);
            Resources res = root.getContext().getResources();

            // The long id is narrowed to int to match resource ids such as R.id.action_repeat,
            // which it is compared with later.
            int actionId = (int) action.getId();
            int group = ModernActionStyle.groupOf(actionId, isTransport(action));
            int shape = ModernActionStyle.shapeOf(actionId);

            // Falls back to the second label when the first one is empty.
            CharSequence label = !TextUtils.isEmpty(action.getLabel1()) ? action.getLabel1() : action.getLabel2();

            // These tags are rewritten on every bind, so a recycled view never keeps the previous
            // action's id, group, label or order.
            root.setTag(R.id.modern_action_id, actionId);
            root.setTag(R.id.modern_action_group, group);
            root.setTag(R.id.modern_action_label, label);
            root.setTag(R.id.modern_transport_order, transportOrder(action));
            root.setTag(R.id.modern_play_pause, action instanceof PlaybackControlsRow.PlayPauseAction);

            // Re-assert the size a recycled holder could have left behind.
            boolean play = action instanceof PlaybackControlsRow.PlayPauseAction;
            // Play/pause uses its own dimension, and all other actions share the standard button
            // size.
            int size = res.getDimensionPixelSize(play ? R.dimen.modern_player_play_button : R.dimen.modern_player_button);
            ViewGroup.LayoutParams lp = button.getLayoutParams();
            lp.height = size;
            lp.width = size;
            button.setLayoutParams(lp);

            // GROUP_TRANSPORT gets the standalone background, every other group the grouped one.
            button.setBackgroundResource(group == ModernActionStyle.GROUP_TRANSPORT
                    ? R.drawable.modern_player_button_bg
                    : R.drawable.modern_player_button_bg_grouped);

            applyIcon(icon, action, actionId, shape, res);
            // The tint starts from the button's current focus, since a recycled view may already
            // be focused when it is rebound.
            applyFocus(root, button.isFocused());

            // Each bind replaces any earlier listener with one that captures this root, and
            // onUnbindViewHolder clears it.
            button.setOnFocusChangeListener((v, hasFocus) -> {
                applyFocus(root, hasFocus);
                // Redraw the parent so it reflects the focus change.
                ((View) root.getParent()).invalidate();
            });
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder vh) {
            super.onUnbindViewHolder(vh);
            // Without this, a focus change on an unbound view would still run applyFocus against
            // it.
            vh.view.findViewById(R.id.button).setOnFocusChangeListener(null);
        }

        /**
         * Picks the icon for the action and marks via the view tag whether it takes the focus tint.
         */
        private static void applyIcon(ImageView icon, Action action, int actionId, int shape, Resources res) {
            // The icon size is the same for all actions, unlike the button size, which depends on
            // play/pause.
            int size = res.getDimensionPixelSize(R.dimen.modern_player_button_icon);
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            lp.height = size;
            lp.width = size;
            icon.setLayoutParams(lp);

            // Padding is zeroed on every bind, so padding left from an earlier bind cannot shrink
            // the icon.
            icon.setPadding(0, 0, 0, 0);

            // Zero means no own icon. The ModernActionStyle lookups below can also return zero,
            // which falls through to the action's own drawable.
            int drawableRes = 0;
            if (action instanceof PlaybackControlsRow.PlayPauseAction) {
                // INDEX_PLAY shows the Play icon, any other index the Pause icon.
                int state = ((PlaybackControlsRow.PlayPauseAction) action).getIndex();
                // For example, index 1 gives the Pause icon.
                boolean playing = state != PlaybackControlsRow.PlayPauseAction.INDEX_PLAY;
                drawableRes = playing ? R.drawable.modern_ic_pause_filled : R.drawable.modern_ic_play_arrow_filled;
            } else if (action instanceof PlaybackControlsRow.SkipNextAction) {
                drawableRes = R.drawable.modern_ic_skip_next_filled;
            } else if (action instanceof PlaybackControlsRow.SkipPreviousAction) {
                drawableRes = R.drawable.modern_ic_skip_previous_filled;
            } else if (actionId == R.id.action_repeat && action instanceof PlaybackControlsRow.MultiAction) {
                // The repeat button shows the icon of its current playback mode.
                int mode = ((PlaybackControlsRow.MultiAction) action).getIndex();
                drawableRes = ModernActionStyle.playbackModeIconOf(mode);
            } else {
                drawableRes = ModernActionStyle.iconOf(actionId, isActive(action));
            }

            if (drawableRes != 0) {
                icon.setImageResource(drawableRes);
                // Marks the icon for the focus tint.
                icon.setTag(Boolean.TRUE);
            } else {
                // No own icon for this action: keep the action's drawable.
                icon.setImageDrawable(action.getIcon());
                // SHAPE_AVATAR keeps the drawable's own colours; every other shape takes the tint.
                icon.setTag(shape == ModernActionStyle.SHAPE_AVATAR ? Boolean.FALSE : Boolean.TRUE);
            }
        }

        /**
         * Tints the icon for the given focus state, if its tag marks it as tintable.
         */
        private static void applyFocus(View root, boolean focused) {
            // Focused icons use modern_on_light and unfocused ones use modern_text_primary. The
            // colour is resolved again on every focus change.
            int color = ContextCompat.getColor(root.getContext(), focused ? R.color.modern_on_light : R.color.modern_text_primary);

            ImageView icon = root.findViewById(R.id.icon);
            // The tag is set in {@link #applyIcon}; untinted icons get their tint cleared.
            ImageViewCompat.setImageTintList(icon,
                    Boolean.TRUE.equals(icon.getTag()) ? ColorStateList.valueOf(color) : null);
        }
    }
}
