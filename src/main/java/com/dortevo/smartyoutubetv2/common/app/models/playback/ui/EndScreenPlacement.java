package com.dortevo.smartyoutubetv2.common.app.models.playback.ui;

import com.dortevo.mediaserviceinterfaces.data.EndScreenItem;

/**
 * Where an end-screen card sits on the video frame: the card's left, top and width are shares of the frame, its
 * height follows from its aspect ratio (width / height). The card is kept inside the frame.
 */
public final class EndScreenPlacement {
    private EndScreenPlacement() {
    }

    /** Returns {left, top, right, bottom} in the frame's coordinates. */
    public static int[] place(EndScreenItem item, int frameLeft, int frameTop, int frameWidth, int frameHeight) {
        int width = Math.round(item.getWidth() * frameWidth);
        int height = item.getAspectRatio() > 0 ? Math.round(width / item.getAspectRatio()) : 0;
        width = Math.min(width, frameWidth);
        height = Math.min(height, frameHeight);
        int left = frameLeft + Math.min(Math.round(item.getLeft() * frameWidth), frameWidth - width);
        int top = frameTop + Math.min(Math.round(item.getTop() * frameHeight), frameHeight - height);
        left = Math.max(frameLeft, left);
        top = Math.max(frameTop, top);
        return new int[] {left, top, left + width, top + height};
    }
}
