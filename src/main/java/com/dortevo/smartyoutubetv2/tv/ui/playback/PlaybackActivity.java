package com.dortevo.smartyoutubetv2.tv.ui.playback;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

/**
 * The player screen (classic): hosts the PlaybackFragment of its layout and gives it the keys for its overlay
 * cards (end screen, info card) before anything else.
 */
public class PlaybackActivity extends LeanbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
    }

    protected int getContentLayoutId() {
        return R.layout.activity_playback;
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Player);
    }

    private PlaybackFragment getPlaybackFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        return fragment instanceof PlaybackFragment ? (PlaybackFragment) fragment : null;
    }

    /** Keys for the end-screen and info cards. True when the cards took the key. */
    public boolean dispatchCardKey(KeyEvent event) {
        PlaybackFragment fragment = getPlaybackFragment();
        return fragment != null && fragment.dispatchCardKey(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (dispatchCardKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        PlaybackPresenter.instance(this).onFinish();
        super.finish();
    }
}
