/*
 * Builds one row view per settings item in a vertical list and keeps a right-hand preview of the
 * focused item's title, description and icon. update(SettingsGroup) rebuilds every row, then
 * either refocuses the list if it had focus or previews the item at the remembered index. Row
 * focus writes mLastIndex, which getPosition, setPosition and focusContent share, and it is
 * clamped to the row range before use. Clicks pass through an optional password prompt before
 * running the item's action; VideoGroup updates are ignored here.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsGroup;
import com.dortevo.smartyoutubetv2.common.app.models.data.SettingsItem;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.SettingsLinksPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernIcons;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernText;
import com.dortevo.smartyoutubetv2.tv.ui.settingscards.SettingsCardLongPress;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings pane for the modern shell: the group's items are a plain vertical list;
 * focusing an item shows its description and icon in the right-hand preview pane.
 */
public class ModernSettingsView extends FrameLayout implements ModernSection {
    private final LinearLayout mList;
    private final ImageView mPreviewIcon;
    private final TextView mPreviewTitle;
    private final TextView mPreviewDescription;
    private final View mPreview;
    /**
     * Kept in the same order as the rows in mList, so a row's child index also indexes this list.
     */
    private final List<SettingsItem> mItems = new ArrayList<>();
    private final int mOffsetTop;
    /**
     * Can fall outside the row range after setPosition or a shorter rebuild, which is why readers
     * clamp it.
     */
    private int mLastIndex;

    public ModernSettingsView(Context context, CharSequence mainTitle) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.modern_settings_page, this, true);

        // Shift up by the first-shelf offset; onMeasure adds it back to the height so the
        // page still reaches the screen bottom.
        mOffsetTop = getResources().getDimensionPixelSize(R.dimen.modern_first_shelf_y);
        setTranslationY(-mOffsetTop);

        TextView title = findViewById(R.id.modern_settings_title);
        title.setText(ModernText.sentenceCase(mainTitle));

        mList = findViewById(R.id.modern_settings_list);
        mPreview = findViewById(R.id.modern_settings_preview);
        mPreviewIcon = findViewById(R.id.modern_settings_preview_icon);
        mPreviewTitle = findViewById(R.id.modern_settings_preview_title);
        mPreviewDescription = findViewById(R.id.modern_settings_preview_description);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a parent height of 1080 with an offset of 120 measures 1200 exactly, so
        // after the -120 translation the bottom still lands at 1080.
        int height = MeasureSpec.getSize(heightMeasureSpec) + mOffsetTop;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void update(SettingsGroup settingsGroup) {
        // A null group or null item list leaves the current rows and preview untouched.
        if (settingsGroup == null || settingsGroup.getItems() == null) {
            return;
        }

        // Captured before removeAllViews, because removing the focused row takes focus out of the
        // list.
        boolean wasFocused = mList.hasFocus();

        mItems.clear();
        mItems.addAll(settingsGroup.getItems());

        mList.removeAllViews();
        for (SettingsItem item : mItems) {
            mList.addView(createRow(item));
        }

        if (wasFocused && mList.getChildCount() > 0) {
            // Focusing the clamped row fires its focus listener, which updates the preview.
            focusContent();
        } else if (!mItems.isEmpty()) {
            // For example, a last index of 7 with 5 rows previews item 4.
            showPreview(mItems.get(clampIndex(mLastIndex)));
        }
    }

    private View createRow(final SettingsItem item) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.modern_settings_row, mList, false);
        TextView text = row.findViewById(R.id.modern_settings_row_text);
        text.setText(ModernText.sentenceCase(item.title));

        row.setOnClickListener(view -> {
            // Items without an action ignore clicks; the long press below still works.
            if (item.onClick != null) {
                openWithPassword(item);
            }
        });
        SettingsCardLongPress.attach(row, () -> SettingsLinksPresenter.instance(getContext()).show(item));
        row.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // The child index matches the item's index in mItems because rows are added in
                // list order.
                mLastIndex = mList.indexOfChild(view);
                showPreview(item);
            }
        });

        return row;
    }

    /** Asks for the settings password first when one is set. */
    private void openWithPassword(final SettingsItem item) {
        String pass = GeneralData.instance(getContext()).getSettingsPassword();
        // Only a null password skips the prompt.
        if (pass == null) {
            open(item);
            return;
        }

        SimpleEditDialog.showPassword(getContext(), getContext().getString(R.string.enter_settings_password),
                null, typed -> {
                    // The callback returns whether the typed value matched, and the item opens
                    // only on a match.
                    if (Utils.passwordMatch(pass, typed)) {
                        open(item);
                        return true;
                    }
                    return false;
                });
    }

    private static void open(final SettingsItem item) {
        // Reached only after createRow's null check on onClick.
        item.onClick.run();
    }

    private void showPreview(SettingsItem item) {
        mPreviewTitle.setText(ModernText.sentenceCase(item.title));
        mPreviewDescription.setText(item.getDescription());

        int icon = ModernIcons.forSettings(item.imageResId);
        // 0 from the mapping means there is no modern icon, so the item's own id is tried; a
        // non-positive id then hides the icon.
        if (icon == 0) {
            icon = item.imageResId; // fall back to the item's own icon
        }
        if (icon > 0) {
            mPreviewIcon.setImageResource(icon);
            mPreviewIcon.setVisibility(VISIBLE);
        } else {
            mPreviewIcon.setVisibility(GONE);
        }

        // Short fade-in on every preview change.
        mPreview.setAlpha(0.6f);
        mPreview.animate().alpha(1f).setDuration(150);
    }

    private int clampIndex(int position) {
        // An empty list gives max(0, -1) = 0, so callers check the child count before using the
        // result.
        return Math.max(0, Math.min(position, mList.getChildCount() - 1));
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void selectItem(Video item) {
    }

    @Override
    public void update(VideoGroup videoGroup) {
    }

    @Override
    public void clear() {
        // mLastIndex is kept, so the next update can restore the same row.
        mItems.clear();
        mList.removeAllViews();
    }

    @Override
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    @Override
    public int getPosition() {
        // Returns the last focused or requested index, which may be out of range.
        return mLastIndex;
    }

    @Override
    public void setPosition(int position) {
        // Stored even when out of range, so focusContent or the next update clamps it later.
        mLastIndex = position;
        if (position >= 0 && position < mList.getChildCount()) {
            mList.getChildAt(position).requestFocus();
        }
    }

    @Override
    public boolean focusContent() {
        // Returns false for an empty list or when the chosen row does not take focus.
        return mList.getChildCount() > 0 && mList.getChildAt(clampIndex(mLastIndex)).requestFocus();
    }
}
