package com.dortevo.smartyoutubetv2.tv.presenter.base;

import androidx.leanback.widget.Presenter;

/**
 * A card presenter whose cards also report a long press (OK held, or a long click) to a listener, with the
 * bound item.
 */
public abstract class LongClickPresenter extends Presenter {
    private OnItemViewLongPressedListener mLongPressedListener;

    public interface OnItemViewLongPressedListener {
        void onItemLongPressed(Presenter.ViewHolder viewHolder, Object item);
    }

    public void setOnItemViewLongPressedListener(OnItemViewLongPressedListener listener) {
        mLongPressedListener = listener;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        viewHolder.view.setOnLongClickListener(v -> {
            if (mLongPressedListener == null) {
                return false;
            }
            mLongPressedListener.onItemLongPressed(viewHolder, item);
            return true;
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        viewHolder.view.setOnLongClickListener(null);
    }
}
