package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

public class UiOptionItem implements OptionItem {
    private final CharSequence mTitle;
    private final CharSequence mDescription;
    private final OptionCallback mCallback;
    private boolean mIsSelected;
    private boolean mIsEnabled = true;

    private UiOptionItem(CharSequence title, CharSequence description, OptionCallback callback, boolean isSelected) {
        mTitle = title;
        mDescription = description;
        mCallback = callback;
        mIsSelected = isSelected;
    }

    /**
     * A line of text with no action.
     */
    public static OptionItem from(CharSequence title) {
        return from(title, null, null, false);
    }

    public static OptionItem from(CharSequence title, OptionCallback callback) {
        return from(title, null, callback, false);
    }

    public static OptionItem from(CharSequence title, OptionCallback callback, boolean isSelected) {
        return from(title, null, callback, isSelected);
    }

    public static OptionItem from(CharSequence title, CharSequence description, OptionCallback callback) {
        return from(title, description, callback, false);
    }

    public static OptionItem from(CharSequence title, CharSequence description, OptionCallback callback, boolean isSelected) {
        return new UiOptionItem(title, description, callback, isSelected);
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public CharSequence getDescription() {
        return mDescription;
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    @Override
    public void onSelect(boolean isSelected) {
        if (!mIsEnabled) {
            return;
        }

        mIsSelected = isSelected;

        if (mCallback != null) {
            mCallback.onSelect(this);
        }
    }

    /**
     * No option built here depends on another.
     */
    @Override
    public OptionItem[] getRequired() {
        return null;
    }

    @Override
    public OptionItem[] getRadio() {
        return null;
    }
}
