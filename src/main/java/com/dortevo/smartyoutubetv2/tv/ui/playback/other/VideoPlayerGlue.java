package com.dortevo.smartyoutubetv2.tv.ui.playback.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.DetailsDescriptionPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tooltips.ControlButtonPresenterSelector;
import com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tweaks.PlaybackTransportRowPresenter;

import java.util.Arrays;

/**
 * The player's controls: previous, play/pause and next, then the video's buttons (channel, like, dislike,
 * subscribe, add to playlist) and, in the second row, the player's toggles (video stats, repeat). Each button's
 * id is its R.id.action_* id. A click on a two-state button flips it and reports (id, state) to the listener.
 */
public class VideoPlayerGlue extends PlaybackTransportControlGlue<PlayerAdapter> {
    private final OnActionClickedListener mActionListener;
    private Video mVideo;

    public interface OnActionClickedListener {
        void onNextClicked();
        void onPreviousClicked();
        /** A button other than the transport ones; state: 1 on, 0 off. */
        void onActionClicked(int actionId, int state);
    }

    /**
     * A button with two states (off, on): index 0 and 1; or with more (the repeat button's playback modes). Each
     * state shows its own icon; a single icon serves both states of a two-state button.
     */
    public static class ToggleAction extends PlaybackControlsRow.MultiAction {
        public ToggleAction(Context context, int id, int labelRes, int... iconRes) {
            super(id);
            Drawable[] icons = new Drawable[Math.max(2, iconRes.length)];
            String[] labels = new String[icons.length];
            for (int i = 0; i < icons.length; i++) {
                icons[i] = ContextCompat.getDrawable(context, iconRes[Math.min(i, iconRes.length - 1)]);
            }
            Arrays.fill(labels, context.getString(labelRes));
            setDrawables(icons);
            setLabels(labels);
        }
    }

    public VideoPlayerGlue(Context context, PlayerAdapter playerAdapter, OnActionClickedListener actionClickedListener) {
        super(context, playerAdapter);
        mActionListener = actionClickedListener;
        setSeekEnabled(true);
    }

    protected ControlButtonPresenterSelector onCreateControlButtonPresenterSelector() {
        return new ControlButtonPresenterSelector(false, R.layout.lb_control_button_primary, R.layout.lb_control_button_secondary);
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        PlaybackTransportRowPresenter presenter = new PlaybackTransportRowPresenter();
        // the controls row's item is the glue: its description is the playing video's
        presenter.setDescriptionPresenter(new DetailsDescriptionPresenter() {
            @Override
            protected void onBindDescription(ViewHolder vh, Object item) {
                super.onBindDescription(vh, ((VideoPlayerGlue) item).mVideo);
            }
        });
        return presenter;
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter adapter) {
        adapter.setPresenterSelector(onCreateControlButtonPresenterSelector());
        adapter.add(new PlaybackControlsRow.SkipPreviousAction(getContext()));
        super.onCreatePrimaryActions(adapter);
        adapter.add(new PlaybackControlsRow.SkipNextAction(getContext()));
        adapter.add(new ToggleAction(getContext(), R.id.action_channel, R.string.action_channel, R.drawable.action_channel));
        adapter.add(new ToggleAction(getContext(), R.id.action_thumbs_up, R.string.action_like, R.drawable.action_thumbs_up, R.drawable.action_thumbs_up_on));
        adapter.add(new ToggleAction(getContext(), R.id.action_thumbs_down, R.string.action_dislike, R.drawable.action_thumbs_down, R.drawable.action_thumbs_down_on));
        adapter.add(new ToggleAction(getContext(), R.id.action_subscribe, R.string.action_subscribe, R.drawable.action_subscribe, R.drawable.action_subscribe_on));
        adapter.add(new ToggleAction(getContext(), R.id.action_playlist_add, R.string.action_playlist_add, R.drawable.action_playlist_add));
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter adapter) {
        adapter.setPresenterSelector(onCreateControlButtonPresenterSelector());
        super.onCreateSecondaryActions(adapter);
        adapter.add(new ToggleAction(getContext(), R.id.action_video_stats, R.string.action_video_stats, R.drawable.action_video_stats));
        // the playback modes the repeat button steps through, an icon each (PlayerData: 0 pause ... 6 reverse)
        adapter.add(new ToggleAction(getContext(), R.id.action_repeat, R.string.action_repeat, R.drawable.modern_ic_repeat_pause,
                R.drawable.modern_ic_repeat_off, R.drawable.modern_ic_repeat, R.drawable.modern_ic_repeat_one, R.drawable.modern_ic_shuffle,
                R.drawable.modern_ic_repeat_list, R.drawable.modern_ic_replay));
    }

    @Override
    public void onActionClicked(Action action) {
        if (action instanceof PlaybackControlsRow.PlayPauseAction) {
            togglePlayback();
        } else if (action instanceof PlaybackControlsRow.SkipNextAction) {
            mActionListener.onNextClicked();
        } else if (action instanceof PlaybackControlsRow.SkipPreviousAction) {
            mActionListener.onPreviousClicked();
        } else if (action instanceof ToggleAction) {
            ToggleAction toggle = (ToggleAction) action;
            // channel opens, it has no state of its own
            if (action.getId() != R.id.action_channel) {
                toggle.nextIndex();
                notifyChanged(action);
            }
            mActionListener.onActionClicked((int) action.getId(), toggle.getIndex());
        } else {
            super.onActionClicked(action);
        }
    }

    /** The playing video: its title, author and info line describe the controls row. */
    public void setVideo(Video video) {
        mVideo = video;
        setTitle(video.getTitle());
        setSubtitle(video.getAuthor());
    }

    public void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /** 1 on, 0 off, -1 when there's no such button. */
    public int getActionState(int actionId) {
        Action action = findAction(actionId);
        return action instanceof PlaybackControlsRow.MultiAction ? ((PlaybackControlsRow.MultiAction) action).getIndex() : -1;
    }

    public void setActionState(int actionId, int state) {
        Action action = findAction(actionId);
        if (action instanceof PlaybackControlsRow.MultiAction && state >= 0
                && state < ((PlaybackControlsRow.MultiAction) action).getActionCount()) {
            ((PlaybackControlsRow.MultiAction) action).setIndex(state);
            notifyChanged(action);
        }
    }

    private Action findAction(long actionId) {
        if (getControlsRow() == null) {
            return null;
        }
        for (ObjectAdapter row : new ObjectAdapter[] {getControlsRow().getPrimaryActionsAdapter(), getControlsRow().getSecondaryActionsAdapter()}) {
            for (int i = 0; row != null && i < row.size(); i++) {
                if (((Action) row.get(i)).getId() == actionId) {
                    return (Action) row.get(i);
                }
            }
        }
        return null;
    }

    private void notifyChanged(Action action) {
        for (ObjectAdapter row : new ObjectAdapter[] {getControlsRow().getPrimaryActionsAdapter(), getControlsRow().getSecondaryActionsAdapter()}) {
            if (row instanceof ArrayObjectAdapter) {
                int index = ((ArrayObjectAdapter) row).indexOf(action);
                if (index >= 0) {
                    ((ArrayObjectAdapter) row).notifyArrayItemRangeChanged(index, 1);
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // seeking on the seek bar: the step grows while the key is held
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && v != null && v.findFocus() != null && v.findFocus().getId() == R.id.playback_progress
                && getPlaybackRowPresenter() instanceof PlaybackTransportRowPresenter) {
            ((PlaybackTransportRowPresenter) getPlaybackRowPresenter()).onSeekKey(event, getDuration());
        }
        return super.onKey(v, keyCode, event);
    }
}
