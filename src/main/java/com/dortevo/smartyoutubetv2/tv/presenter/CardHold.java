/*
 * Groups cards held during one main-thread message turn into a batch, hides them, and shows them
 * all together once the turn has ended and every pending card has reported ready. The first hold
 * opens a batch and posts its closing, and mBatchByView records which batch currently owns each
 * view, so holding again or dropping moves a view out of an older batch.
 */
package com.dortevo.smartyoutubetv2.tv.presenter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dortevo.smartyoutubetv2.tv.ui.widgets.complexcardview.ComplexImageCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds cards in a hidden state until every holder has called {@link #ready(View)},
 * then reveals them simultaneously.
 */
public final class CardHold {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<View, Batch> mBatchByView = new HashMap<>();
    private Batch mOpenBatch;
    /**
     * Runs on the main looper after the code that opened the batch returns, so later holds start a
     * fresh batch; a batch reveals only after this has closed it.
     */
    private final Runnable mCloseBatch = () -> {
        Batch batch = mOpenBatch;
        mOpenBatch = null;
        if (batch != null) {
            batch.close();
        }
    };

    public void hold(View view) {
        // Detaching first shows the view and clears its pending state in any old batch, so that
        // batch isn't left waiting on it.
        drop(view);
        getOpenBatch().add(view, true);
    }

    /**
     * Joins without being pending: the view is hidden along with the others and shown with them,
     * but never delays the reveal.
     */
    void holdWith(View view) {
        drop(view);
        getOpenBatch().add(view, false);
    }

    public void ready(View view) {
        Batch batch = mBatchByView.get(view);
        if (batch != null) {
            batch.ready(view);
        }
    }

    public void drop(View view) {
        Batch batch = mBatchByView.remove(view);
        if (batch != null) {
            show(view);
            batch.ready(view);
        }
    }

    private Batch getOpenBatch() {
        if (mOpenBatch == null) {
            mOpenBatch = new Batch();
            mHandler.post(mCloseBatch);
        }
        return mOpenBatch;
    }

    private final class Batch {
        private final List<View> mViews = new ArrayList<>();
        private final Set<View> mPending = new HashSet<>();
        private boolean mClosed;
        private boolean mIsHidden;

        void add(View view, boolean isPending) {
            mViews.add(view);
            mBatchByView.put(view, this);
            if (isPending) {
                mPending.add(view);
            }

            if (mIsHidden) {
                hide(view);
            } else if (isPending) { // the batch is hidden only once it has a pending view
                mIsHidden = true;
                for (View heldView : mViews) {
                    // Skips views that were dropped or moved to another batch since being added;
                    // they stay listed in mViews but are no longer owned here.
                    if (mBatchByView.get(heldView) == this) {
                        hide(heldView);
                    }
                }
            }
        }

        void ready(View view) {
            mPending.remove(view);
            revealIfDone();
        }

        void close() {
            mClosed = true;
            revealIfDone();
        }

        private void revealIfDone() {
            // Example: hold(A) and hold(B) in one turn, then ready(A); after close, B is still
            // pending, so both stay hidden until ready(B).
            if (mClosed && mPending.isEmpty()) {
                reveal();
            }
        }

        private void reveal() {
            for (View view : mViews) {
                if (mBatchByView.get(view) == this) {
                    mBatchByView.remove(view);
                    show(view);
                }
            }
            mViews.clear();
        }
    }

    // ComplexImageCardView hides only its content; other views are hidden through alpha.
    private static void hide(View view) {
        if (view instanceof ComplexImageCardView) {
            ((ComplexImageCardView) view).setContentHidden(true);
        } else {
            view.setAlpha(0f);
        }
    }

    private static void show(View view) {
        // Also runs for views that were never hidden, which simply stay visible.
        if (view instanceof ComplexImageCardView) {
            ((ComplexImageCardView) view).setContentHidden(false);
        } else {
            view.setAlpha(1f);
        }
    }
}
