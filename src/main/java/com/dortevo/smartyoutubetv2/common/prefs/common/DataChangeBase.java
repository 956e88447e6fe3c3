package com.dortevo.smartyoutubetv2.common.prefs.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners that the data changed: a setting was set, or the data was reloaded after a
 * profile switch or a sync.
 */
public abstract class DataChangeBase {
    private final List<OnDataChange> mOnChanges = new CopyOnWriteArrayList<>();

    public interface OnDataChange {
        void onDataChange();
    }

    /**
     * Adding the same listener twice keeps one.
     */
    public void setOnChange(OnDataChange onChange) {
        if (onChange != null && !mOnChanges.contains(onChange)) {
            mOnChanges.add(onChange);
        }
    }

    protected void onDataChange() {
        for (OnDataChange onChange : mOnChanges) {
            onChange.onDataChange();
        }
    }
}
