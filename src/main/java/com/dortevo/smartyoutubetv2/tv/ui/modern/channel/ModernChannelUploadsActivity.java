/*
 * Hosts the channel-uploads fragment in a bare FrameLayout and reuses any fragment already
 * restored under its tag, so recreation never adds a duplicate. It applies the modern theme and
 * color scheme and passes the final finish on to the fragment so its presenter hears of it. Unlike
 * the channel activity, it leaves all key handling to the default path.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.channel;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;

/**
 * Host for {@link ModernChannelUploadsFragment}.
 */
public class ModernChannelUploadsActivity extends LeanbackActivity {

    private static final String FRAGMENT_TAG = "modern_channel_uploads";
    private ModernChannelUploadsFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.modern_browse_container);
        setContentView(container);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is looked up by tag first. A new one is committed synchronously only when
        // none was restored.
        mFragment = (ModernChannelUploadsFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new ModernChannelUploadsFragment();
            fm.beginTransaction()
                .replace(R.id.modern_browse_container, mFragment, FRAGMENT_TAG)
                .commitNow();
        }
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Modern);
        ModernColorScheme.apply(this);
    }

    @Override
    public void finishReally() {
        super.finishReally();
        // This runs after the base finish, and mFragment comes from onCreate.
        mFragment.onFinish();
    }
}
