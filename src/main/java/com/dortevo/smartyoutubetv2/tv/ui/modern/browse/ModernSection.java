/*
 * Defines what the modern pane can do with a section body: get its view, feed it content, clear
 * it, check whether it is empty, save and restore a position, and move focus into it. LoadingHost
 * is a separate callback for a loading indicator.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.view.View;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;

/**
 * A section body in the modern pane.
 */
public interface ModernSection {
    /** Shows or hides a loading indicator. */
    interface LoadingHost {
        void showLoading(boolean loading);
    }

    View getView();

    /** Applies new content. */
    void update(VideoGroup group);

    /** Selects the given item. */
    void selectItem(Video item);

    void clear();

    boolean isEmpty();

    /** Current position in this section. */
    int getPosition();

    /** Restores a position in this section. */
    void setPosition(int position);

    /** Lands focus in the content; false when there is nothing focusable. */
    boolean focusContent();
}
