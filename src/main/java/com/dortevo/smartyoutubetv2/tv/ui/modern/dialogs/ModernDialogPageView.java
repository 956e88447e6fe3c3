/*
 * Shows a stack of option pages. The left list has one row per category, and the right pane shows
 * either the focused category's options or a title and summary preview. Each call to show pushes a
 * Page, and render rebuilds the category list from the top page; goBack pops a page, and finish
 * ends the hosting activity. Rows are plain Row records built by createEntries and
 * createOptionRows. Their click actions call OptionItem.onSelect and then rebuild rows, so
 * indicators and summaries follow the new state. Focus moves between the two lists only through
 * enterOptions and leaveOptions, which unblock or block focus on the options list's children.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernRtl;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernText;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernOptionRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModernDialogPageView extends FrameLayout implements AppDialogView {
    private final Activity mActivity;
    private final AppDialogPresenter mPresenter;
    private final TextView mTitle;
    private final VerticalGridView mEntries;
    private final VerticalGridView mOptions;
    private final TextView mOptionsTitle;
    private final View mPreview;
    private final TextView mPreviewTitle;
    private final TextView mPreviewSummary;
    /**
     * Backstack of pages; the last entry is the one rendered. It stays empty until the first show
     * call that isn't applied in place.
     */
    private final List<Page> mPages = new ArrayList<>();
    private final RowAdapter mEntriesAdapter = new RowAdapter();
    private final RowAdapter mOptionsAdapter = new RowAdapter();
    /**
     * Radio choices clicked in this view, keyed by category; radioSelected prefers these over
     * whatever isSelected reports. Entries are never removed, so they last for the life of the
     * view across all pages.
     */
    private final Map<OptionCategory, OptionItem> mRadioSelection = new HashMap<>();
    private boolean mIsTransparent;
    private boolean mIsOverlay;
    private boolean mIsPaused;
    private int mId;
    /**
     * Category whose options or preview fill the right pane; showDetails skips rebuilding while it
     * stays the same, and render resets it to force a redraw.
     */
    private OptionCategory mShownCategory;
    
    public ModernDialogPageView(Activity activity) {
        super(activity);
        mActivity = activity;
        mPresenter = AppDialogPresenter.instance(activity);
        setBackgroundColor(ModernColorScheme.background(activity));
        LayoutInflater.from(activity).inflate(R.layout.modern_dialog_page, this, true);
        mTitle = findViewById(R.id.modern_dialog_page_title);
        mEntries = findViewById(R.id.modern_dialog_page_entries);
        mOptions = findViewById(R.id.modern_dialog_page_options);
        mOptionsTitle = findViewById(R.id.modern_dialog_page_options_title);
        mPreview = findViewById(R.id.modern_dialog_page_preview);
        mPreviewTitle = findViewById(R.id.modern_dialog_page_preview_title);
        mPreviewSummary = findViewById(R.id.modern_dialog_page_preview_summary);
        setupGrid(mEntries, mEntriesAdapter);
        setupGrid(mOptions, mOptionsAdapter);
        // The options list starts out of focus reach, so D-pad moves stay in the category list
        // until enterOptions lifts the block.
        mOptions.setFocusable(false);
        mOptions.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    
    /**
     * Shared setup for both lists. With no item animator, in-place updateRows rebinds show no
     * change animation, and the selected row is aligned at 35 percent of the grid height.
     */
    private static void setupGrid(VerticalGridView grid, RowAdapter adapter) {
        grid.setAdapter(adapter);
        grid.setItemAnimator(null);
        grid.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        grid.setWindowAlignmentOffsetPercent(35);
        grid.setVerticalSpacing(grid.getResources().getDimensionPixelSize(R.dimen.modern_dialog_page_row_gap));
    }
    
    @Override
    public void show(List<OptionCategory> optionCategories, CharSequence title, boolean isDefaultDialogMode, boolean isTransparent, boolean isOverlay, int id) {
        mIsTransparent = isTransparent;
        mIsOverlay = isOverlay;
        mId = id;
        
        List<OptionCategory> categories = optionCategories == null ? Collections.emptyList() : optionCategories;
        // A flat page lists one category's options directly as rows, e.g. one category of four
        // options gives four rows rather than one category row.
        boolean flat = isDefaultDialogMode && categories.size() == 1;
        
        // A lone single-button category is applied in place. When the backstack is
        // still empty it had been the whole dialog, so leave right away.
        if (flat && categories.get(0).type == OptionCategory.TYPE_SINGLE_BUTTON) {
            if (!categories.get(0).options.isEmpty()) {
                categories.get(0).options.get(0).onSelect(true);
            }
            
            if (mPages.isEmpty()) {
                finish();
            }
            
            return;
        }
        
        // Saves the selected row of the page being covered, so render restores it after goBack.
        if (!mPages.isEmpty()) {
            mPages.get(mPages.size() - 1).focused = mEntries.getSelectedPosition();
        }
        
        // A flat page takes its category's own title when that title is set, else the dialog
        // title.
        CharSequence pageTitle = flat && categories.get(0).title != null ? categories.get(0).title : title;
        mPages.add(new Page(pageTitle, categories, flat));
        render();
    }
    
    @Override
    public void finish() {
        mActivity.finish();
    }
    
    @Override
    public void goBack() {
        // Pops the top page and re-renders the one below; when only one page or none remains, it
        // closes the activity instead.
        if (canGoBack()) {
            mPages.remove(mPages.size() - 1);
            render();
        } else {
            finish();
        }
    }
    
    @Override
    public void clearBackstack() {
        // Drops every page but the newest without re-rendering, so the shown page stays and
        // canGoBack turns false.
        while (mPages.size() > 1) {
            mPages.remove(0);
        }
    }
    
    @Override
    public boolean canGoBack() {
        return mPages.size() > 1;
    }
    
    @Override
    public boolean isShown() {
        return ViewCompat.isAttachedToWindow(this) && getVisibility() == VISIBLE;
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
        return mIsPaused;
    }
    
    @Override
    public int getViewId() {
        return mId;
    }
    
    public void setPaused(boolean isPaused) {
        mIsPaused = isPaused;
    }
    
    /**
     * Returns false so the caller handles back itself while the category list has focus. Both key
     * events are consumed, but only ACTION_DOWN leaves, so one press moves back once.
     */
    public boolean onBackKey(KeyEvent event) {
        // While the options list has focus, back returns to the categories.
        if (!mOptions.hasFocus()) {
            return false;
        }
        
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            leaveOptions();
        }
        
        return true;
    }
    
    private Page top() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
    }
    
    private void render() {
        Page page = top();
        if (page == null) {
            return;
        }
        
        mTitle.setText(ModernText.sentenceCase(page.title));
        mEntriesAdapter.setRows(createEntries(page));
        // Clearing the shown category makes showDetails below redraw the right pane even if the
        // same category sits at the restored position.
        mShownCategory = null;
        leaveOptions();
        
        // Clamps the saved position into the new list, e.g. focused 7 with 5 rows gives 4, and an
        // empty list gives max(0, -1) = 0.
        int selection = Math.max(0, Math.min(page.focused, mEntriesAdapter.getItemCount() - 1));
        mEntries.setSelectedPosition(selection);
        mEntries.requestFocus();
        showDetails(selection);
    }
    
    /**
     * Builds category rows, or option rows for a flat page. Categories with null options are
     * skipped, and a category matching none of the branches below gets no indicator and no click
     * action.
     */
    private List<Row> createEntries(Page page) {
        List<Row> rows = new ArrayList<>();
        
        if (page.flat) {
            rows.addAll(createOptionRows(page.categories.get(0), this::refreshEntries));
            return rows;
        }
        
        for (OptionCategory category : page.categories) {
            if (category.options == null) {
                continue;
            }
            
            Row row = new Row();
            row.category = category;
            row.title = categoryTitle(category);
            row.summary = summary(category);
            
            // Single-switch rows flip their first option directly from the category list and
            // refresh, so the row's switch icon and on/off summary update at once.
            if (category.type == OptionCategory.TYPE_SINGLE_SWITCH && !category.options.isEmpty()) {
                OptionItem toggle = category.options.get(0);
                row.indicator = toggle.isSelected() ? R.drawable.modern_ic_toggle_on : R.drawable.modern_ic_toggle_off;
                row.checked = toggle.isSelected();
                row.role = Role.TOGGLE;
                row.onClick = () -> {
                    toggle.onSelect(!toggle.isSelected());
                    refreshEntries();
                    mShownCategory = null;
                    showDetails(mEntries.getSelectedPosition());
                };
            } else if (category.type == OptionCategory.TYPE_SINGLE_BUTTON && !category.options.isEmpty()) {
                // Single-button rows run their first option on click; no refresh follows.
                OptionItem action = category.options.get(0);
                row.onClick = () -> action.onSelect(true);
            } else if (hasOptionsList(category)) {
                row.indicator = R.drawable.modern_ic_chevron_right;
                row.onClick = this::enterOptions;
            }
            
            rows.add(row);
        }
        
        return rows;
    }
    
    /**
     * Builds one row per option, used both for a flat page's entries and for the right-hand
     * options list. onChanged is the refresh that the calling list needs after a click.
     */
    private List<Row> createOptionRows(OptionCategory category, Runnable onChanged) {
        List<Row> rows = new ArrayList<>();
        if (category.options == null) {
            return rows;
        }
        
        // Rows of this type carry only a title.
        if (category.type == OptionCategory.TYPE_LONG_TEXT) {
            for (OptionItem option : category.options) {
                Row row = new Row();
                row.title = option.getTitle();
                rows.add(row);
            }
            return rows;
        }
        
        for (OptionItem option : category.options) {
            Row row = new Row();
            row.title = option.getTitle();
            row.summary = option.getDescription();
            
            switch (category.type) {
                case OptionCategory.TYPE_RADIO_LIST:
                    // radioSelected is checked per option, so the mark lands on the remembered
                    // choice or, failing that, on the first option reporting isSelected.
                    row.indicator = option == radioSelected(category) ? R.drawable.modern_ic_check : 0;
                    row.checked = option == radioSelected(category);
                    row.role = Role.RADIO;
                    row.onClick = () -> {
                        // The choice is stored before onSelect, so the refresh that follows
                        // already marks this option.
                        mRadioSelection.put(category, option);
                        option.onSelect(true);
                        onOptionsChanged(onChanged);
                    };
                    break;
                case OptionCategory.TYPE_CHECKBOX_LIST:
                    row.indicator = option.isSelected() ? R.drawable.modern_ic_check_box : R.drawable.modern_ic_check_box_outline_blank;
                    row.checked = option.isSelected();
                    row.role = Role.CHECKBOX;
                    row.onClick = () -> {
                        toggle(option);
                        onOptionsChanged(onChanged);
                    };
                    break;
                case OptionCategory.TYPE_SINGLE_SWITCH:
                    row.indicator = option.isSelected() ? R.drawable.modern_ic_toggle_on : R.drawable.modern_ic_toggle_off;
                    row.checked = option.isSelected();
                    row.role = Role.TOGGLE;
                    row.onClick = () -> {
                        option.onSelect(!option.isSelected());
                        onOptionsChanged(onChanged);
                    };
                    break;
                // Types without a case of their own, TYPE_STRING_LIST among them, toggle like
                // checkboxes but show no indicator.
                default:
                    row.onClick = () -> {
                        toggle(option);
                        onOptionsChanged(onChanged);
                    };
                    break;
            }
            
            rows.add(row);
        }
        
        return rows;
    }
    
    /**
     * Flips an option's selection. When turning it on, a message is shown for each required option
     * that is still off, the option is selected all the same, and every option in its radio group
     * is deselected first.
     */
    private void toggle(OptionItem option) {
        boolean select = !option.isSelected();
        
        if (select) {
            OptionItem[] required = option.getRequired();
            if (required != null) {
                for (OptionItem item : required) {
                    if (!item.isSelected()) {
                        MessageHelpers.showMessage(getContext(), getContext().getString(R.string.require_checked, item.getTitle()));
                    }
                }
            }
            
            OptionItem[] radio = option.getRadio();
            if (radio != null) {
                for (OptionItem item : radio) {
                    item.onSelect(false);
                }
            }
        }
        
        option.onSelect(select);
    }
    
    /**
     * Runs the refresh given to createOptionRows: refreshEntries for a flat page,
     * onCategoryOptionsChanged for the options list.
     */
    private void onOptionsChanged(Runnable onChanged) {
        if (!ViewCompat.isAttachedToWindow(this)) {
            // Skip the refresh once the view is detached.
            return;
        }
        
        onChanged.run();
    }
    
    /**
     * Rebuilds the category rows from the top page. With the same count it rebinds existing
     * holders through updateRows; otherwise it resets the whole list.
     */
    private void refreshEntries() {
        Page page = top();
        if (page == null) {
            return;
        }
        
        List<Row> rows = createEntries(page);
        if (rows.size() == mEntriesAdapter.getItemCount()) {
            mEntriesAdapter.updateRows(rows);
        } else {
            mEntriesAdapter.setRows(rows);
        }
    }
    
    /**
     * Fills the right pane for the category row at the given position, which may be out of range
     * and then counts as no row.
     */
    private void showDetails(int position) {
        Page page = top();
        if (page == null) {
            return;
        }
        
        // A flat page has no second list, so the right pane only previews the focused row's
        // summary.
        if (page.flat) {
            Row row = mEntriesAdapter.getRow(position);
            showPreview(null, row != null ? row.summary : null);
            return;
        }
        
        Row row = mEntriesAdapter.getRow(position);
        OptionCategory category = row != null ? row.category : null;
        // Returning to the same category skips the rebuild, so the options list keeps its scroll
        // position.
        if (category == mShownCategory && category != null) {
            return;
        }
        
        mShownCategory = category;
        
        if (category == null) {
            showPreview(null, null);
        } else if (hasOptionsList(category)) {
            mPreview.setVisibility(GONE);
            mOptionsTitle.setVisibility(VISIBLE);
            mOptions.setVisibility(VISIBLE);
            mOptionsTitle.setText(categoryTitle(category));
            mOptionsAdapter.setRows(createOptionRows(category, this::onCategoryOptionsChanged));
            // Starts the options list on its selected option, or on the first row when none is
            // selected (-1 becomes 0).
            mOptions.setSelectedPosition(Math.max(0, firstSelected(category)));
        } else {
            showPreview(categoryTitle(category), summary(category));
        }
    }
    
    /**
     * Hides the options list and shows the preview box only when there is a title or a summary;
     * each text line hides itself when null.
     */
    private void showPreview(CharSequence title, CharSequence summary) {
        mOptionsTitle.setVisibility(GONE);
        mOptions.setVisibility(GONE);
        mPreview.setVisibility(title == null && summary == null ? GONE : VISIBLE);
        mPreviewTitle.setText(title);
        mPreviewTitle.setVisibility(title != null ? VISIBLE : GONE);
        mPreviewSummary.setText(summary);
        mPreviewSummary.setVisibility(summary != null ? VISIBLE : GONE);
    }
    
    /**
     * Rebinds the right-hand list in place, then the category rows, so the category's summary
     * follows the click, e.g. the newly chosen radio title.
     */
    private void onCategoryOptionsChanged() {
        if (mShownCategory != null) {
            List<Row> rows = createOptionRows(mShownCategory, this::onCategoryOptionsChanged);
            mOptionsAdapter.updateRows(rows);
        }
        
        refreshEntries();
    }
    
    /**
     * Moves focus into the options list only while it is shown and non-empty. The current category
     * row is marked activated so it still reads as the open category.
     */
    private void enterOptions() {
        if (mOptions.getVisibility() != VISIBLE || mOptionsAdapter.getItemCount() == 0) {
            return;
        }
        
        setEntryActivated(true);
        mOptions.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        mOptions.requestFocus();
    }
    
    /**
     * Blocks focus on the options list again and clears the activated mark. Focus is handed back
     * only if the options list had it, so this call leaves focus alone otherwise.
     */
    private void leaveOptions() {
        boolean hadFocus = mOptions.hasFocus();
        
        mOptions.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setEntryActivated(false);
        
        if (hadFocus) {
            mEntries.requestFocus();
        }
    }
    
    /**
     * Marks the selected category row as activated or clears the mark.
     */
    private void setEntryActivated(boolean activated) {
        // The holder is null when the selected row isn't laid out, and then nothing is marked.
        RecyclerView.ViewHolder holder = mEntries.findViewHolderForAdapterPosition(mEntries.getSelectedPosition());
        if (holder != null) {
            holder.itemView.setActivated(activated);
        }
    }
    
    // Radio, checkbox, string-list and long-text categories show their options in a second list.
    private static boolean hasOptionsList(OptionCategory category) {
        return category.type == OptionCategory.TYPE_RADIO_LIST
                || category.type == OptionCategory.TYPE_CHECKBOX_LIST
                || category.type == OptionCategory.TYPE_STRING_LIST
                || category.type == OptionCategory.TYPE_LONG_TEXT;
    }
    
    /**
     * Prefers the choice remembered in mRadioSelection, else the first option reporting
     * isSelected, else null.
     */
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
    
    /**
     * Index of the first selected option, or -1. For a radio list this is the remembered radio
     * choice, and indexOf(null) also gives -1.
     */
    private int firstSelected(OptionCategory category) {
        if (category.type == OptionCategory.TYPE_RADIO_LIST) {
            return category.options.indexOf(radioSelected(category));
        }
        
        for (int i = 0; i < category.options.size(); i++) {
            if (category.options.get(i).isSelected()) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Falls back to the first option's title when the category has none; null when there are no
     * options at all.
     */
    private static CharSequence categoryTitle(OptionCategory category) {
        if (category.title != null) {
            return category.title;
        }
        
        if (category.options == null || category.options.isEmpty()) {
            return null;
        }
        
        return category.options.get(0).getTitle();
    }
    
    /**
     * Text under a category row: for a radio list the selected radio title, for a checkbox list
     * the checked titles joined as "A, C" or the off string when none is checked, for a single
     * switch the on or off string, and nothing for other types.
     */
    private CharSequence summary(OptionCategory category) {
        if (category.options == null || category.options.isEmpty()) {
            return null;
        }
        
        switch (category.type) {
            case OptionCategory.TYPE_RADIO_LIST:
                int selected = firstSelected(category);
                return selected != -1 ? category.options.get(selected).getTitle() : null;
            case OptionCategory.TYPE_CHECKBOX_LIST:
                List<CharSequence> selectedNames = new ArrayList<>();
                for (OptionItem option : category.options) {
                    if (option.isSelected()) {
                        selectedNames.add(option.getTitle());
                    }
                }
                return selectedNames.isEmpty() ? getContext().getString(R.string.modern_off) : TextUtils.join(", ", selectedNames);
            case OptionCategory.TYPE_SINGLE_SWITCH:
                return getContext().getString(category.options.get(0).isSelected() ? R.string.modern_on : R.string.modern_off);
            default:
                return null;
        }
    }
    
    /**
     * Values bind passes to ModernOptionRow.setCheckedState; NONE is the default for rows with no
     * checked state.
     */
    private static final class Role {
        static final int NONE = 0;
        static final int TOGGLE = 1;
        static final int CHECKBOX = 2;
        static final int RADIO = 3;
    }
    
    /**
     * One backstack entry. focused holds the selected row index saved when another page is pushed
     * on top, and it starts at 0.
     */
    private static final class Page {
        final CharSequence title;
        final List<OptionCategory> categories;
        final boolean flat;
        int focused;
        
        Page(CharSequence title, List<OptionCategory> categories, boolean flat) {
            this.title = title;
            this.categories = categories;
            this.flat = flat;
        }
    }
    
    /**
     * Display data and click action for one list row. category is set only on category rows, and
     * showDetails uses it to choose the right pane; indicator 0 means no icon.
     */
    private static final class Row {
        CharSequence title;
        CharSequence summary;
        Runnable onClick;
        OptionCategory category;
        int indicator;
        /** @see Role */
        int role = Role.NONE;
        /** Null when the row exposes no checked state of its own. */
        Boolean checked;
    }
    
    /**
     * Backs either list with its own copy of the rows. setRows resets everything, while updateRows
     * relies on an unchanged count and only rebinds positions 0 to size-1.
     */
    private final class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        private final List<Row> mRows = new ArrayList<>();
        
        void setRows(List<Row> rows) {
            mRows.clear();
            mRows.addAll(rows);
            notifyDataSetChanged();
        }
        
        void updateRows(List<Row> rows) {
            mRows.clear();
            mRows.addAll(rows);
            notifyItemRangeChanged(0, rows.size());
        }
        
        /**
         * Returns null outside the range, e.g. for the -1 that getAdapterPosition gives while a
         * row has no position.
         */
        Row getRow(int position) {
            return position >= 0 && position < mRows.size() ? mRows.get(position) : null;
        }
        
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.modern_dialog_page_row, parent, false), this);
        }
        
        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            holder.bind(mRows.get(position));
        }
        
        @Override
        public int getItemCount() {
            return mRows.size();
        }
    }
    
    /**
     * Holds one row view. Its focus and key behaviour depends on whether its adapter is
     * mEntriesAdapter, compared by identity.
     */
    private final class RowHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final TextView mSummary;
        private final ImageView mIndicator;
        
        RowHolder(View itemView, RowAdapter adapter) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.modern_dialog_page_row_title);
            mSummary = itemView.findViewById(R.id.modern_dialog_page_row_summary);
            mIndicator = itemView.findViewById(R.id.modern_dialog_page_row_indicator);
            ImageViewCompat.setImageTintList(mIndicator, ContextCompat.getColorStateList(itemView.getContext(), R.color.modern_pill_text));
            
            // The row is looked up at click time rather than captured, so after a rebind the click
            // runs the current row's action.
            itemView.setOnClickListener(v -> {
                Row row = adapter.getRow(getAdapterPosition());
                if (row != null && row.onClick != null) {
                    row.onClick.run();
                }
            });
            
            // Category rows keep their summary to one line, since it may be a joined list of
            // checked titles.
            if (adapter == mEntriesAdapter) {
                mSummary.setMaxLines(1);
                itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        // Clear the activated mark and show the focused category.
                        v.setActivated(false);
                        showDetails(getAdapterPosition());
                    }
                });
                // The end key enters the options list; the start key is consumed.
                itemView.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode == ModernRtl.endKey(v)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            enterOptions();
                        }
                        return true;
                    }
                    
                    return keyCode == ModernRtl.startKey(v);
                });
            } else {
                // In the options list the start key returns to the categories on key down, and the
                // end key is consumed so focus can't move sideways out of the list.
                itemView.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode == ModernRtl.startKey(v)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            leaveOptions();
                        }
                        return true;
                    }
                    
                    return keyCode == ModernRtl.endKey(v);
                });
            }
        }
        
        /**
         * The cast requires the row layout's root to be a ModernOptionRow; a null checked value
         * counts as unchecked.
         */
        void bind(Row row) {
            ((ModernOptionRow) itemView).setCheckedState(row.role, Boolean.TRUE.equals(row.checked));
            mTitle.setText(row.title);
            mSummary.setText(row.summary);
            mSummary.setVisibility(TextUtils.isEmpty(row.summary) ? GONE : VISIBLE);
            // Resource 0 both clears the icon and hides the indicator view.
            mIndicator.setImageResource(row.indicator);
            mIndicator.setVisibility(row.indicator != 0 ? VISIBLE : GONE);
        }
    }
}
