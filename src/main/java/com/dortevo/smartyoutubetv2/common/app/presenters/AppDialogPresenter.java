/*
 * Builds app dialogs: callers append option categories, set the per-dialog flags and call
 * showDialog, which hands everything to the AppDialogView. A dialog shown while another is open
 * stacks on it as a new page; otherwise the view is started and gets its pages once it exists.
 * Replace mode, the expandable flag, the id and the focused item apply to one show; the title
 * prefix and nested titles stay until their caller resets them.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppDialogPresenter extends BasePresenter<AppDialogView> {
    private static AppDialogPresenter sInstance;
    private final List<OptionCategory> mCategories = new ArrayList<>();
    /**
     * Dialogs shown before their view exists, applied in order by onViewInitialized.
     */
    private final List<Dialog> mPending = new ArrayList<>();
    /**
     * Dismiss callbacks of every dialog in the open view, run when the view goes away.
     */
    private final List<Runnable> mOnDismiss = new ArrayList<>();
    private boolean mIsReplace;
    private boolean mIsExpandable = true;
    private boolean mIsNestedTitles;
    private String mTitlePrefix;
    private int mId;
    private OptionItem mFocusedItem;
    private Runnable mOnStart;

    private static class Dialog {
        final List<OptionCategory> categories;
        final CharSequence title;
        final boolean isExpandable;
        final boolean isReplace;
        final int id;
        final OptionItem focusedItem;

        Dialog(List<OptionCategory> categories, CharSequence title, boolean isExpandable, boolean isReplace, int id, OptionItem focusedItem) {
            this.categories = categories;
            this.title = title;
            this.isExpandable = isExpandable;
            this.isReplace = isReplace;
            this.id = id;
            this.focusedItem = focusedItem;
        }
    }

    private AppDialogPresenter(Context context) {
        super(context);
    }

    public static AppDialogPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppDialogPresenter(context);
        }

        sInstance.setContext(context);

        return sInstance;
    }

    public void appendRadioCategory(String title, List<OptionItem> items) {
        mCategories.add(new OptionCategory(OptionCategory.TYPE_RADIO_LIST, title, items));
    }

    public void appendCheckedCategory(String title, List<OptionItem> items) {
        mCategories.add(new OptionCategory(OptionCategory.TYPE_CHECKBOX_LIST, title, items));
    }

    public void appendStringsCategory(String title, List<OptionItem> items) {
        mCategories.add(new OptionCategory(OptionCategory.TYPE_STRING_LIST, title, items));
    }

    /**
     * isExpandable false keeps the text a row of its own even when it is the dialog's only
     * category.
     */
    public void appendLongTextCategory(String title, OptionItem text, boolean isExpandable) {
        mCategories.add(new OptionCategory(OptionCategory.TYPE_LONG_TEXT, title, Collections.singletonList(text)));
        mIsExpandable = isExpandable;
    }

    public void appendSingleSwitch(OptionItem option) {
        mCategories.add(new OptionCategory(OptionCategory.TYPE_SINGLE_SWITCH, null, Collections.singletonList(option)));
    }

    public void appendSingleButton(OptionItem option) {
        mCategories.add(new OptionCategory(OptionCategory.TYPE_SINGLE_BUTTON, null, Collections.singletonList(option)));
    }

    public void appendQrCode(String label, String url) {
        mCategories.add(new OptionCategory(OptionCategory.TYPE_QR_CODE, label, Collections.singletonList(UiOptionItem.from(url))));
    }

    public void showDialog(String title) {
        showDialog(title, null);
    }

    /**
     * onDismiss runs once, when the dialog's view closes.
     */
    public void showDialog(String title, Runnable onDismiss) {
        CharSequence fullTitle = mIsNestedTitles && mTitlePrefix != null ? mTitlePrefix + " - " + title : title;
        Dialog dialog = new Dialog(new ArrayList<>(mCategories), fullTitle, mIsExpandable, mIsReplace, mId, mFocusedItem);
        mCategories.clear();
        mIsExpandable = true;
        mIsReplace = false;
        mId = 0;
        mFocusedItem = null;

        if (onDismiss != null) {
            mOnDismiss.add(onDismiss);
        }

        if (getView() != null && getView().isShown()) {
            apply(dialog);
        } else {
            mPending.add(dialog);
            getViewManager().startView(AppDialogView.class);
        }
    }

    private void apply(Dialog dialog) {
        AppDialogView view = getView();
        boolean replaceOnly = dialog.isReplace && !view.canGoBack();
        if (dialog.isReplace && view.canGoBack()) {
            view.goBack();
        }
        mFocusedItem = dialog.focusedItem;
        view.show(dialog.categories, dialog.title, dialog.isExpandable, false, false, dialog.id);
        mFocusedItem = null;
        if (replaceOnly) {
            view.clearBackstack();
        }
    }

    @Override
    public void onViewInitialized() {
        if (getView() == null) {
            return;
        }

        List<Dialog> pending = new ArrayList<>(mPending);
        mPending.clear();
        for (Dialog dialog : pending) {
            apply(dialog);
        }

        if (mOnStart != null) {
            Runnable onStart = mOnStart;
            mOnStart = null;
            onStart.run();
        }
    }

    @Override
    public void onViewDestroyed() {
        super.onViewDestroyed();
        List<Runnable> onDismiss = new ArrayList<>(mOnDismiss);
        mOnDismiss.clear();
        for (Runnable runnable : onDismiss) {
            runnable.run();
        }
    }

    public boolean isDialogShown() {
        return getView() != null && getView().isShown();
    }

    public void closeDialog() {
        if (getView() != null) {
            getView().finish();
        }
    }

    public void goBack() {
        if (getView() != null) {
            getView().goBack();
        }
    }

    /**
     * The id of the dialog on top of the open view, 0 when none is open.
     */
    public int getId() {
        return getView() != null ? getView().getViewId() : 0;
    }

    public void setId(int id) {
        mId = id;
    }

    public void enableReplace(boolean enable) {
        mIsReplace = enable;
    }

    public void enableExpandable(boolean enable) {
        mIsExpandable = enable;
    }

    public void enableNestedTitles(boolean enable) {
        mIsNestedTitles = enable;
    }

    public boolean isNestedTitlesEnabled() {
        return mIsNestedTitles;
    }

    public void setTitlePrefix(String prefix) {
        mTitlePrefix = prefix;
    }

    /**
     * The option that the next dialog focuses; the view reads it while it shows that dialog.
     */
    public void setFocusedItem(OptionItem item) {
        mFocusedItem = item;
    }

    public OptionItem getFocusedItem() {
        return mFocusedItem;
    }

    /**
     * Runs once, after the next dialog view has started and shown its pages.
     */
    public void setOnStart(Runnable onStart) {
        mOnStart = onStart;
    }
}
