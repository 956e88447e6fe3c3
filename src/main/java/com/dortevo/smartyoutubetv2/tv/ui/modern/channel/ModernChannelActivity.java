/*
 * Hosts the channel fragment in a bare FrameLayout container and reuses a fragment that is already
 * registered under the tag, so a recreated activity never stacks a second copy. It lets the
 * fragment claim D-pad UP presses before normal dispatch. It also applies the modern theme and
 * color scheme, and passes the final finish on to the fragment so its presenter is told.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.channel;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;

/**
 * Host for {@link ModernChannelFragment}.
 */
public class ModernChannelActivity extends LeanbackActivity {

    private static final String FRAGMENT_TAG = "modern_channel";
    private ModernChannelFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.modern_browse_container);
        setContentView(container);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the tagged fragment, so it is
        // looked up first and a new one is added only when none exists.
        mFragment = (ModernChannelFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new ModernChannelFragment();
            // commitNow runs the transaction synchronously, so the fragment is attached before
            // onCreate returns.
            fm.beginTransaction()
                .replace(R.id.modern_browse_container, mFragment, FRAGMENT_TAG)
                .commitNow();
        }
    }

    /**
     * UP moves focus from the first shelf to the header actions; otherwise the default handling applies.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of UP is offered to the fragment. Key-up events and all other keys
        // always take the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (mFragment != null && mFragment.onUpKey()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void initTheme() {
        setTheme(R.style.Theme_Modern);
        ModernColorScheme.apply(this);
    }

    @Override
    public void finishReally() {
        super.finishReally();
        // mFragment is assigned in onCreate, so this relies on onCreate having run.
        mFragment.onFinish();
    }
}
