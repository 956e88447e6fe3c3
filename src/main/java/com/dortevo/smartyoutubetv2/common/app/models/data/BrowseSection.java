/*
 * One entry of the browse rail: its id, title, how its body is laid out and, for an error page,
 * the error to show.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

public class BrowseSection {
    public static final int TYPE_GRID = 0;
    public static final int TYPE_ROW = 1;
    public static final int TYPE_SETTINGS_GRID = 2;
    public static final int TYPE_MULTI_GRID = 3;
    public static final int TYPE_ERROR = 4;
    public static final int TYPE_SHORTS_GRID = 5;

    public static final int ID_HOME = 0;
    public static final int ID_HISTORY = 3;
    public static final int ID_SUBSCRIPTIONS = 4;
    public static final int ID_PLAYLISTS = 8;
    public static final int ID_SETTINGS = 11;
    public static final int ID_CHANNELS = 12;
    public static final int ID_SHORTS = 15;
    public static final int ID_NOTIFICATIONS = 16;
    public static final int ID_BLOCKED_CHANNELS = 22;

    private final int mId;
    private final String mTitle;
    private final int mType;
    private String mMessage;
    private Object mData;

    public BrowseSection(int id, String title, int type) {
        mId = id;
        mTitle = title;
        mType = type;
    }

    public BrowseSection(int id, String title, int type, Object data) {
        this(id, title, type);
        mData = data;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    /** Shown above an empty grid. */
    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Object getData() {
        return mData;
    }
}
