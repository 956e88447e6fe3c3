/*
 * Shows a startup timeline graph on the player and keeps it in step with player lifecycle events.
 * onTimed stores the finished timing and onStart clears it. Until a finished timing arrives,
 * applyGraph shows a live snapshot and reschedules itself every second. Leaving the view, unless
 * it is in picture-in-picture or an app dialog is shown, abandons the measurement; finishing
 * always abandons it, and both hide the graph.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.BasePlayerController;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStart;
import com.dortevo.smartyoutubetv2.common.diagnostics.VideoStarts;
import com.dortevo.smartyoutubetv2.common.prefs.DebuggingData;
import com.dortevo.smartyoutubetv2.common.utils.Utils;

/**
 * Startup timeline graph overlay, fed by the player diagnostics ({@link VideoStarts}).
 */
public class VideoStartController extends BasePlayerController implements VideoStarts.Listener {
    private static final long GRAPH_REFRESH_MS = 1_000;
    private VideoStart mStart;
    private final Runnable mRefreshGraph = this::applyGraph;

    @Override
    public void onInit() {
        VideoStarts.init(getContext());
        VideoStarts.setListener(this);
    }

    @Override
    public void onStart() {
        // A new video drops the previous finished timing, so the graph falls back to live
        // snapshots.
        mStart = null;
        applyGraph();
    }

    @Override
    public void onTimed(VideoStart start) {
        mStart = start;
        applyGraph();
    }

    @Override
    public void onButtonClicked(int buttonId, int buttonState) {
        if (buttonId == R.id.action_video_stats) {
            applyGraph();
        }
    }

    @Override
    public void onEngineInitialized() {
        VideoStarts.onEngineInitialized();
        applyGraph();
    }

    @Override
    public void onEngineReleased() {
        VideoStarts.onEngineReleased();
        hideGraph();
    }

    @Override
    public void onViewResumed() {
        applyGraph();
    }

    @Override
    public void onViewPaused() {
        PlaybackView view = getPlayer();
        // A null view counts as leaving, while picture-in-picture or an open dialog keep the
        // measurement running.
        if (view == null || (!view.isInPIPMode() && !getAppDialogPresenter().isDialogShown())) {
            VideoStarts.abandon("left");
        }
        hideGraph();
    }

    @Override
    public void onFinish() {
        VideoStarts.abandon("left");
        hideGraph();
    }

    private void applyGraph() {
        // Pending refreshes are cancelled first, so repeated calls never stack several refresh
        // loops.
        Utils.removeCallbacks(mRefreshGraph);
        PlaybackView view = getPlayer();
        if (view == null) {
            return;
        }

        VideoStart start = null;
        // The graph appears only in full, non-embedded, non-PiP playback with the stats button on
        // and the preference set; otherwise null is passed, which clears it.
        if (!view.isEmbed() && !view.isInPIPMode()
                && view.getButtonState(R.id.action_video_stats) == 1
                && getContext() != null && DebuggingData.instance(getContext()).isStartGraphShown()) {
            start = mStart != null ? mStart : VideoStarts.snapshot();
        }

        view.showStartGraph(start);
        // The refresh repeats only while no finished timing exists; after onTimed the graph stays
        // fixed.
        if (start != null && mStart == null) {
            Utils.postDelayed(mRefreshGraph, GRAPH_REFRESH_MS); // awaiting the first firing
        }
    }

    private void hideGraph() {
        Utils.removeCallbacks(mRefreshGraph);
        if (getPlayer() != null) {
            getPlayer().showStartGraph(null);
        }
    }
}
