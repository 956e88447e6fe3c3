package com.dortevo.smartyoutubetv2.common.prefs.common;

import android.content.Context;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.common.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Settings kept by position in one data string (parts joined by Helpers.mergeData) under one key
 * of AppPrefs: the class's simple name unless a subclass names it. Profile data belongs to the
 * current account and is read again when the account changes or a sync writes the key.
 */
public abstract class DataSaverBase extends DataChangeBase implements AppPrefs.ProfileChangeListener {
    private static final long PERSIST_DELAY_MS = 1_000;
    private final AppPrefs mPrefs;
    private final String mDataKey;
    private final boolean mIsPersistedAtOnce;
    private final boolean mIsProfileData;
    private final List<String> mValues = new ArrayList<>();
    private final Runnable mPersist = this::persistData;

    /**
     * Global data (the same for every account).
     */
    protected DataSaverBase(Context context, boolean isPersistedAtOnce) {
        this(context, isPersistedAtOnce, false);
    }

    protected DataSaverBase(Context context, boolean isPersistedAtOnce, boolean isProfileData) {
        this(context, null, isPersistedAtOnce, isProfileData);
    }

    /**
     * @param isPersistedAtOnce false delays the write so a burst of changes is stored once
     */
    protected DataSaverBase(Context context, String dataKey, boolean isPersistedAtOnce, boolean isProfileData) {
        mPrefs = AppPrefs.instance(context);
        mDataKey = dataKey != null ? dataKey : getClass().getSimpleName();
        mIsPersistedAtOnce = isPersistedAtOnce;
        mIsProfileData = isProfileData;
        restoreData();
        mPrefs.addListener(this);
    }

    protected synchronized String getString(int index, String defaultValue) {
        String value = index < mValues.size() ? Helpers.parseStr(mValues.get(index)) : null;
        return value != null ? value : defaultValue;
    }

    protected void setString(int index, String value) {
        synchronized (this) {
            while (mValues.size() <= index) {
                mValues.add(null);
            }
            if (Helpers.equals(mValues.get(index), value)) {
                return;
            }
            mValues.set(index, value);
            persistLater();
        }
        // Outside the lock: a listener may read other data.
        onDataChange();
    }

    protected boolean getBoolean(int index) {
        return getBoolean(index, false);
    }

    protected boolean getBoolean(int index, boolean defaultValue) {
        String value = getString(index, null);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    protected void setBoolean(int index, boolean value) {
        setString(index, String.valueOf(value));
    }

    protected int getInt(int index, int defaultValue) {
        return (int) getLong(index, defaultValue);
    }

    protected void setInt(int index, int value) {
        setString(index, String.valueOf(value));
    }

    protected long getLong(int index, long defaultValue) {
        return Helpers.parseLong(getString(index, null), defaultValue);
    }

    protected void setLong(int index, long value) {
        setString(index, String.valueOf(value));
    }

    protected float getFloat(int index, float defaultValue) {
        String value = getString(index, null);
        try {
            return value != null ? Float.parseFloat(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected void setFloat(int index, float value) {
        setString(index, String.valueOf(value));
    }

    private synchronized void restoreData() {
        String data = mIsProfileData ? mPrefs.getProfileData(mDataKey) : mPrefs.getData(mDataKey);
        String[] parts = Helpers.splitData(data);
        mValues.clear();
        if (parts != null) {
            mValues.addAll(Arrays.asList(parts));
        }
    }

    private void persistLater() {
        if (mIsPersistedAtOnce) {
            persistData();
        } else {
            Utils.removeCallbacks(mPersist);
            Utils.postDelayed(mPersist, PERSIST_DELAY_MS);
        }
    }

    private synchronized void persistData() {
        String data = Helpers.mergeData(mValues);
        if (mIsProfileData) {
            mPrefs.setProfileData(mDataKey, data);
        } else {
            mPrefs.setData(mDataKey, data);
        }
    }

    @Override
    public void onProfileChanged() {
        if (mIsProfileData) {
            restoreData();
            onDataChange();
        }
    }

    @Override
    public void onProfileDataSynced(Set<String> keys) {
        if (keys.contains(mDataKey)) {
            restoreData();
            onDataChange();
        }
    }
}
