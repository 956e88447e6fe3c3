package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

import java.util.List;

/**
 * A titled group of options shown as one entry of an app dialog. The type says how its options
 * behave.
 */
public class OptionCategory {
    public static final int TYPE_RADIO_LIST = 0;
    public static final int TYPE_CHECKBOX_LIST = 1;
    public static final int TYPE_SINGLE_SWITCH = 2;
    public static final int TYPE_SINGLE_BUTTON = 3;
    public static final int TYPE_STRING_LIST = 4;
    public static final int TYPE_LONG_TEXT = 5;
    /**
     * The first option's title is the text that a QR code encodes; the category title is its label.
     */
    public static final int TYPE_QR_CODE = 6;
    public final int type;
    public final CharSequence title;
    public final List<OptionItem> options;

    public OptionCategory(int type, CharSequence title, List<OptionItem> options) {
        this.type = type;
        this.title = title;
        this.options = options;
    }
}
