/*
 * Player screen that uses the modern layout and theme and runs its own key handling before the
 * base activity's. Each key goes first to the card. If the controls fragment is a
 * ModernPlaybackFragment, the key then goes to its Shorts handler and then its navigation handler.
 * The first handler that returns true consumes the key, and only unhandled keys reach
 * PlaybackActivity.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.playback;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.playback.PlaybackActivity;

/**
 * The player screen with the modern layout and theme.
 * <p>
 * Extends {@link PlaybackActivity} and routes keys to the card and the
 * {@link ModernPlaybackFragment} before the base dispatch.
 */
public class ModernPlaybackActivity extends PlaybackActivity {
    @Override
    protected int getContentLayoutId() {
        return R.layout.modern_fragment_playback;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment is looked up on every event, so a replaced controls fragment is picked up
        // without any cached reference.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);

        // Card keys first, ahead of the fragment's handlers.
        if (dispatchCardKey(event)) {
            return true;
        }

        // Only the modern controls fragment receives the keys below.
        boolean ours = fragment instanceof ModernPlaybackFragment;

        // Shorts first: while a Short plays, its input handling differs.
        if (ours && ((ModernPlaybackFragment) fragment).dispatchShortsKey(event)) {
            return true;
        }

        if (ours && ((ModernPlaybackFragment) fragment).dispatchNavigationKey(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Modern_Player);
        ModernColorScheme.applyKeepingWindow(this);
    }

}
