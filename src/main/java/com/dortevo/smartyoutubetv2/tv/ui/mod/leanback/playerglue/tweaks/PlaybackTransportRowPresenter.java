package com.dortevo.smartyoutubetv2.tv.ui.mod.leanback.playerglue.tweaks;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.RowPresenter;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Leanback's transport row with the player's tweaks: its own row and control bar layouts (same view ids as
 * leanback's), a cap on the secondary controls shown, and seek steps that grow while a seek key is held
 * (SeekAccelerator).
 */
public class PlaybackTransportRowPresenter extends androidx.leanback.widget.PlaybackTransportRowPresenter {
    private static final float DEFAULT_SEEK_INCREMENT = 0.01f;
    private static final long MIN_SEEK_STEP_MS = 5_000;
    private final SeekAccelerator mSeekAccelerator = new SeekAccelerator(SystemClock::uptimeMillis);
    /** Per bound row, what unregisters the observer that passes its secondary actions' changes on to the shown copy. */
    private final Map<RowPresenter.ViewHolder, Runnable> mUnobserve = new HashMap<>();
    private int mRowLayout;
    private int mControlBarLayout;
    private int mMaxSecondaryControls = Integer.MAX_VALUE;

    public PlaybackTransportRowPresenter() {
        setDefaultSeekIncrement(DEFAULT_SEEK_INCREMENT);
    }

    /** Layouts that stand in for leanback's transport row and control bar. */
    public void setLayouts(int rowLayout, int controlBarLayout) {
        mRowLayout = rowLayout;
        mControlBarLayout = controlBarLayout;
    }

    public void setMaxSecondaryControls(int max) {
        mMaxSecondaryControls = max;
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        if (mRowLayout == 0) {
            return super.createRowViewHolder(parent);
        }
        // leanback inflates its own layouts through the parent's inflater: hand it one that swaps them
        Context swapped = new LayoutSwap(parent.getContext(), mRowLayout, mControlBarLayout);
        return super.createRowViewHolder(new FrameLayout(swapped));
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        PlaybackControlsRow row = (PlaybackControlsRow) item;
        ObjectAdapter secondary = row.getSecondaryActionsAdapter();
        if (secondary == null || secondary.size() <= mMaxSecondaryControls) {
            super.onBindRowViewHolder(vh, item);
            return;
        }
        ArrayObjectAdapter shown = new ArrayObjectAdapter(secondary.getPresenterSelector());
        for (int i = 0; i < mMaxSecondaryControls; i++) {
            shown.add(secondary.get(i));
        }
        // the control bar is bound to the copy: it gets the changes of the shown actions
        ObjectAdapter.DataObserver observer = new ObjectAdapter.DataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                if (positionStart < shown.size()) {
                    shown.notifyArrayItemRangeChanged(positionStart, Math.min(itemCount, shown.size() - positionStart));
                }
            }
        };
        secondary.registerObserver(observer);
        Runnable bound = mUnobserve.put(vh, () -> secondary.unregisterObserver(observer));
        if (bound != null) {
            bound.run();
        }
        row.setSecondaryActionsAdapter(shown);
        super.onBindRowViewHolder(vh, item);
        row.setSecondaryActionsAdapter(secondary);
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
        Runnable unobserve = mUnobserve.remove(vh);
        if (unobserve != null) {
            unobserve.run();
        }
        super.onUnbindRowViewHolder(vh);
    }

    /**
     * A seek key on the seek bar: the next step is the accelerator's (held keys repeat), as a share of the
     * duration. Returns the step in ms.
     */
    public long onSeekKey(KeyEvent event, long durationMs) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || durationMs <= 0) {
            return 0;
        }
        long initialMs = Math.max(MIN_SEEK_STEP_MS, (long) (durationMs * DEFAULT_SEEK_INCREMENT));
        long stepMs = mSeekAccelerator.nextStepMs(initialMs, event.getRepeatCount() > 0);
        setDefaultSeekIncrement(Math.min(1f, (float) stepMs / durationMs));
        return stepMs;
    }

    /** Hands leanback's inflation of its row and control bar layouts over to the given ones. */
    private static final class LayoutSwap extends ContextWrapper {
        private final int mRowLayout;
        private final int mControlBarLayout;
        private LayoutInflater mInflater;

        LayoutSwap(Context base, int rowLayout, int controlBarLayout) {
            super(base);
            mRowLayout = rowLayout;
            mControlBarLayout = controlBarLayout;
        }

        @Override
        public Object getSystemService(String name) {
            if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
                return super.getSystemService(name);
            }
            if (mInflater == null) {
                mInflater = new SwapInflater(LayoutInflater.from(getBaseContext()), this);
            }
            return mInflater;
        }

        private int swap(int resource) {
            if (resource == R.layout.lb_playback_transport_controls_row) {
                return mRowLayout;
            }
            if (resource == R.layout.lb_control_bar && mControlBarLayout != 0) {
                return mControlBarLayout;
            }
            return resource;
        }

        private final class SwapInflater extends LayoutInflater {
            private final String[] mPrefixes = {"android.widget.", "android.webkit.", "android.app."};

            SwapInflater(LayoutInflater original, Context context) {
                super(original, context);
            }

            @Override
            public LayoutInflater cloneInContext(Context newContext) {
                return new SwapInflater(this, newContext);
            }

            @Override
            public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
                return super.inflate(swap(resource), root, attachToRoot);
            }

            @Override
            protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
                for (String prefix : mPrefixes) {
                    try {
                        View view = createView(name, prefix, attrs);
                        if (view != null) {
                            return view;
                        }
                    } catch (ClassNotFoundException e) {
                        // try the next package
                    }
                }
                return super.onCreateView(name, attrs);
            }
        }
    }
}
