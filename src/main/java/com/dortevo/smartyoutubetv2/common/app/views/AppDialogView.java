package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;

import java.util.List;

/**
 * A dialog of option categories. Each show pushes a page; goBack pops one and finish closes the
 * dialog.
 */
public interface AppDialogView {
    void show(List<OptionCategory> categories, CharSequence title, boolean isDefaultDialogMode, boolean isTransparent, boolean isOverlay, int id);
    void finish();
    void goBack();
    void clearBackstack();
    boolean canGoBack();
    boolean isShown();
    boolean isTransparent();
    boolean isOverlay();
    boolean isPaused();
    int getViewId();
}
