/*
 * Adapts the Leanback list row presenter so rows can work with an optional CardHold and preload
 * items. With no hold set, it only turns off the select effect. Once enableImageHold supplies a
 * hold, each new row's own grid is preloaded. The title child views of rows bound to a new item go
 * to the hold, and they are dropped again on unbind. The first time a row attaches, the enclosing
 * rows list it sits in is preloaded once, tracked by a weak set.
 */
package com.dortevo.smartyoutubetv2.tv.presenter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.dortevo.smartyoutubetv2.tv.util.ViewUtil;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class CustomListRowPresenter extends ListRowPresenter {
    private CardHold mHold;
    /**
     * Weak keys let lists that are no longer referenced be collected. Because add returns false
     * for a list already present, it acts as the once-only gate for preloading.
     */
    private final Set<VerticalGridView> mPreloadedLists = Collections.newSetFromMap(new WeakHashMap<>());

    public CustomListRowPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
        setSelectEffectEnabled(false);
    }

    public CustomListRowPresenter() {
        this(1, false);
    }

    /**
     * A null hold turns off all holding and preloading. Holders are initialized only once, so rows
     * created before this call never get their grid preloaded.
     */
    public void enableImageHold(CardHold mHold) {
        this.mHold = mHold;
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);

        if (mHold != null) {
            ViewUtil.preloadNextItem(((ListRowPresenter.ViewHolder) holder).getGridView());
        }
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        // This must be read before super binds, because binding replaces the holder's row object.
        // Rebinding the identical item therefore registers no titles a second time.
        boolean isNewBinding = holder.getRowObject() != item;

        super.onBindRowViewHolder(holder, item);

        // Only hold title views of rows bound to a different item
        if (mHold != null && isNewBinding) {
            for (View view : getTitleViews(holder)) {
                mHold.holdWith(view);
            }
        }
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        if (mHold != null) {
            for (View view : getTitleViews(holder)) {
                mHold.drop(view);
            }
        }

        super.onUnbindRowViewHolder(holder);
    }

    @Override
    protected void onRowViewAttachedToWindow(RowPresenter.ViewHolder holder) {
        super.onRowViewAttachedToWindow(holder);

        VerticalGridView listView = mHold != null ? findRowsList(holder.view) : null;

        // Preload each enclosing rows list only once
        if (listView != null && mPreloadedLists.add(listView)) {
            ViewUtil.preloadNextItem(listView);
        }
    }

    /**
     * Returns the direct children of the header view when it is a ViewGroup, so a header holding a
     * title and an icon yields two views. No header, or a header that is not a group, yields an
     * empty array, so callers loop without null checks.
     */
    private static View[] getTitleViews(RowPresenter.ViewHolder holder) {
        View titleView = holder.getHeaderViewHolder() != null ? holder.getHeaderViewHolder().view : null;
        View[] result;
        if (titleView instanceof ViewGroup) {
            ViewGroup titleGroup = (ViewGroup) titleView;
            result = new View[titleGroup.getChildCount()];

            for (int i = 0; i < result.length; i++) {
                result[i] = titleGroup.getChildAt(i);
            }
        } else {
            result = new View[0];
        }
        return result;
    }

    /**
     * Stops at the nearest VerticalGridView ancestor. A view with no such ancestor, or one that is
     * not yet attached to a parent, yields null.
     */
    private static VerticalGridView findRowsList(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof VerticalGridView)) {
            parent = parent.getParent();
        }
        return (VerticalGridView) parent;
    }
}
