package com.dortevo.youtubeapi.common.models.impl.mediagroup;

/**
 * How a group made from response items is typed and titled.
 */
public class MediaGroupOptions {
    private final int mType;
    private String mTitle;

    private MediaGroupOptions(int type) {
        mType = type;
    }

    /** @param type one of MediaGroup.TYPE_* */
    public static MediaGroupOptions create(int type) {
        return new MediaGroupOptions(type);
    }

    public MediaGroupOptions title(String title) {
        mTitle = title;
        return this;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }
}
