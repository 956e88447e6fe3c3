/*
 * The classic dialog view: a scrolling column with the page title and, for each category, its
 * title and one widget per option (radio buttons, checkboxes, switches, buttons, plain or long
 * text, a QR code). Every show pushes a page; a click runs the option and rebuilds the page with
 * the same row focused, so marks follow the new state.
 */
package com.dortevo.smartyoutubetv2.tv.ui.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.common.utils.QrCodeEncoder;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDialogLayout extends ScrollView implements AppDialogView {
    private final Activity mActivity;
    private final LinearLayout mBody;
    private final List<Page> mPages = new ArrayList<>();
    /**
     * Radio choices made here, by category: a radio option's own state isn't cleared when another
     * one is picked.
     */
    private final Map<OptionCategory, OptionItem> mRadioSelection = new HashMap<>();
    private final List<View> mRows = new ArrayList<>();
    private boolean mIsTransparent;
    private boolean mIsOverlay;
    private int mId;

    private static class Page {
        final CharSequence title;
        final List<OptionCategory> categories;
        int focused;

        Page(CharSequence title, List<OptionCategory> categories) {
            this.title = title;
            this.categories = categories;
        }
    }

    public AppDialogLayout(Activity activity) {
        super(activity);
        mActivity = activity;
        mBody = new LinearLayout(activity);
        mBody.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.app_dialog_padding);
        mBody.setPadding(padding, padding, padding, padding);
        addView(mBody, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show(List<OptionCategory> categories, CharSequence title, boolean isDefaultDialogMode, boolean isTransparent, boolean isOverlay, int id) {
        mIsTransparent = isTransparent;
        mIsOverlay = isOverlay;
        mId = id;
        if (!mPages.isEmpty()) {
            mPages.get(mPages.size() - 1).focused = focusedRow();
        }
        Page page = new Page(title, categories);
        page.focused = indexOf(categories, AppDialogPresenter.instance(mActivity).getFocusedItem());
        mPages.add(page);
        render();
    }

    private static int indexOf(List<OptionCategory> categories, OptionItem focused) {
        int index = 0;
        for (OptionCategory category : categories) {
            for (OptionItem option : category.options) {
                if (option == focused) {
                    return index;
                }
                index++;
            }
        }
        return 0;
    }

    private int focusedRow() {
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).hasFocus()) {
                return i;
            }
        }
        return 0;
    }

    private void render() {
        Page page = mPages.get(mPages.size() - 1);
        mBody.removeAllViews();
        mRows.clear();
        TextView title = text(page.title, R.dimen.app_dialog_title_text);
        mBody.addView(title);

        for (OptionCategory category : page.categories) {
            if (category.title != null && category.type != OptionCategory.TYPE_SINGLE_SWITCH && category.type != OptionCategory.TYPE_SINGLE_BUTTON) {
                mBody.addView(text(category.title, R.dimen.app_dialog_category_text));
            }
            for (OptionItem option : category.options) {
                View row = createRow(category, option);
                row.setEnabled(option.isEnabled());
                mRows.add(row);
                mBody.addView(row);
            }
        }

        if (!mRows.isEmpty()) {
            mRows.get(Math.min(page.focused, mRows.size() - 1)).requestFocus();
        }
    }

    private View createRow(OptionCategory category, OptionItem option) {
        switch (category.type) {
            case OptionCategory.TYPE_RADIO_LIST:
                return compound(new RadioButton(mActivity), option, option == radioSelected(category), () -> {
                    mRadioSelection.put(category, option);
                    option.onSelect(true);
                });
            case OptionCategory.TYPE_CHECKBOX_LIST:
                return compound(new CheckBox(mActivity), option, option.isSelected(), () -> option.onSelect(!option.isSelected()));
            case OptionCategory.TYPE_SINGLE_SWITCH:
                return compound(new Switch(mActivity), option, option.isSelected(), () -> option.onSelect(!option.isSelected()));
            case OptionCategory.TYPE_QR_CODE:
                ImageView qr = new ImageView(mActivity);
                int size = getResources().getDimensionPixelSize(R.dimen.app_dialog_qr_size);
                qr.setImageBitmap(QrCodeEncoder.toBitmap(String.valueOf(option.getTitle()), size));
                qr.setFocusable(true);
                qr.setContentDescription(option.getTitle());
                return qr;
            case OptionCategory.TYPE_LONG_TEXT:
                TextView longText = text(option.getTitle(), R.dimen.app_dialog_option_text);
                longText.setFocusable(true);
                return longText;
            default:
                // Buttons and string lists run their option.
                Button button = new Button(mActivity);
                button.setText(label(option));
                button.setAllCaps(false);
                button.setOnClickListener(v -> onClick(() -> option.onSelect(true)));
                return button;
        }
    }

    private CompoundButton compound(CompoundButton button, OptionItem option, boolean checked, Runnable onClick) {
        button.setText(label(option));
        button.setTextColor(Color.WHITE);
        button.setChecked(checked);
        button.setOnClickListener(v -> onClick(onClick));
        return button;
    }

    private static CharSequence label(OptionItem option) {
        return option.getDescription() == null ? option.getTitle() : option.getTitle() + "\n" + option.getDescription();
    }

    private void onClick(Runnable action) {
        Page page = mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
        int focused = focusedRow();
        action.run();
        // The option may have closed the dialog or pushed a page; only the same page is rebuilt.
        if (page != null && !mPages.isEmpty() && page == mPages.get(mPages.size() - 1) && !mActivity.isFinishing()) {
            page.focused = focused;
            render();
        }
    }

    private OptionItem radioSelected(OptionCategory category) {
        if (mRadioSelection.containsKey(category)) {
            return mRadioSelection.get(category);
        }
        for (OptionItem option : category.options) {
            if (option.isSelected()) {
                return option;
            }
        }
        return null;
    }

    private TextView text(CharSequence text, int sizeRes) {
        TextView view = new TextView(mActivity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
        return view;
    }

    @Override
    public void finish() {
        mActivity.finish();
    }

    @Override
    public void goBack() {
        if (canGoBack()) {
            mPages.remove(mPages.size() - 1);
            render();
        } else {
            finish();
        }
    }

    @Override
    public void clearBackstack() {
        while (mPages.size() > 1) {
            mPages.remove(0);
        }
    }

    @Override
    public boolean canGoBack() {
        return mPages.size() > 1;
    }

    /**
     * A dialog that is closing takes no new page: the next show opens a new one.
     */
    @Override
    public boolean isShown() {
        return super.isShown() && !mActivity.isFinishing();
    }

    @Override
    public boolean isTransparent() {
        return mIsTransparent;
    }

    @Override
    public boolean isOverlay() {
        return mIsOverlay;
    }

    @Override
    public boolean isPaused() {
        return !mActivity.hasWindowFocus();
    }

    @Override
    public int getViewId() {
        return mId;
    }
}
