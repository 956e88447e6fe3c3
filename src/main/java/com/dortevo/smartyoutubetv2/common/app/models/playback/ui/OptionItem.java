package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

/**
 * One row of an app dialog: a radio choice, a checkbox, a switch, a button or a line of text.
 */
public interface OptionItem {
    CharSequence getTitle();
    CharSequence getDescription();
    boolean isSelected();
    boolean isEnabled();
    void setEnabled(boolean enabled);
    /**
     * Stores the new state and runs the option's callback; a disabled option ignores it.
     */
    void onSelect(boolean isSelected);
    /**
     * Options that should be on when this one is turned on, or null.
     */
    OptionItem[] getRequired();
    /**
     * Options turned off when this one is turned on, or null.
     */
    OptionItem[] getRadio();
}
