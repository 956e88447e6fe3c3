/*
 * Acts as the modern screen's SearchView for SearchPresenter. Typing, chip clicks, voice results
 * and the recognizer intent all end in setQuery or startSearch, which keep mQuery and the EditText
 * in step and reload the suggestion chips. submit then passes each new non-empty query to the
 * presenter, which sends results back through updateSearch. The chip count is recomputed from the
 * free height whenever results change. A global focus listener slides the page up while focus is
 * inside the results and slides it back when focus leaves them.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SinglePresenterSelector;

import com.dortevo.sharedutils.helpers.KeyHelpers;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.models.search.MediaServiceSearchTagProvider;
import com.dortevo.smartyoutubetv2.common.app.models.search.vineyard.Tag;
import com.dortevo.smartyoutubetv2.common.app.presenters.SearchPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SearchView;
import com.dortevo.smartyoutubetv2.common.misc.CrashRestorer;
import com.dortevo.smartyoutubetv2.common.prefs.SearchData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.presenter.CardHold;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.modern.browse.ModernRowsView;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernColorScheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernSpinner;
import com.dortevo.smartyoutubetv2.tv.ui.modern.common.ModernTheme;
import com.dortevo.smartyoutubetv2.tv.ui.modern.widgets.ModernCardPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The modern search screen: input field, suggestion chips, results and voice input.
 */
public class ModernSearchFragment extends Fragment implements SearchView {
    /**
     * Request code for the recognizer activity launched from the voice callback; onActivityResult
     * acts only on results that carry it.
     */
    private static final int REQUEST_VOICE = 1;

    private SearchPresenter mPresenter;
    private ModernRowsView mResults;
    private LinearLayout mSuggestions;
    private EditText mField;
    private View mMic;
    private View mFilters;
    private View mProgress;
    private View mPage;
    private ModernVoiceSearch mVoice;

    private CrashRestorer mCrashRestorer;
    /**
     * True from onCreate until the first onResume, so only later resumes reach
     * mPresenter.onViewResumed.
     */
    private boolean mIsFragmentCreated;
    /**
     * Set when auto-show wants the keyboard but the window has no focus yet; the window focus
     * listener clears it and shows the keyboard.
     */
    private boolean mShowKeyboardPending;
    /**
     * Set by submit and cleared by the first non-empty updateSearch, so focus jumps to the results
     * once per submitted query, not on every later update.
     */
    private boolean mFocusResultsPending;

    /** The query most recently committed to a search (used to de-duplicate repeat submits). */
    private String mSearchedQuery;
    /** The raw text currently in the input field (may differ from the committed query). */
    private String mQuery = "";

    private List<Tag> mCurrentSuggestions;
    private MediaServiceSearchTagProvider mSuggestionsProvider;

    private final ViewTreeObserver.OnGlobalFocusChangeListener mFocusListener =
            (oldFocus, newFocus) -> onFocusMoved(newFocus);

    private final ViewTreeObserver.OnWindowFocusChangeListener mWindowFocusListener = hasFocus -> {
        // Show the pending keyboard once the window gains focus
        if (hasFocus && mShowKeyboardPending) {
            mShowKeyboardPending = false;
            requestKeyboard();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // Don't restore previous state

        // The saved bundle is still handed to CrashRestorer, which uses what onSaveInstanceState
        // persisted when onViewCreated calls restorePlayback.
        mCrashRestorer = new CrashRestorer(getContext(), savedInstanceState);
        mIsFragmentCreated = true;
        mPresenter = SearchPresenter.instance(getContext());
        // The presenter comes from SearchPresenter.instance and is given this fragment as its
        // view; onDestroy reports back only while this fragment is still that view.
        mPresenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.modern_search, container, false);

        mPage = root.findViewById(R.id.modern_search_page);
        mField = root.findViewById(R.id.modern_search_field);
        mSuggestions = root.findViewById(R.id.modern_search_suggestions);
        mProgress = root.findViewById(R.id.modern_search_progress);
        ModernSpinner.apply((ProgressBar) mProgress);

        ModernCardPresenter resultsPresenter = new ModernCardPresenter();
        resultsPresenter.enableImageHold(new CardHold());
        // Only Video items are forwarded on long press; any other item type is ignored.
        resultsPresenter.setOnItemViewLongPressedListener((viewHolder, item) -> {
            if (item instanceof Video) {
                mPresenter.onVideoItemLongClicked((Video) item);
            }
        });
        mResults = new ModernRowsView(requireContext(), mPresenter,
                new SinglePresenterSelector(resultsPresenter));
        ((FrameLayout) root.findViewById(R.id.modern_search_results)).addView(mResults);
        // An empty results view blocks focus to its children so D-pad navigation cannot land in
        // it; this is re-run after every update and clear.
        updateResultsFocusability();

        mMic = root.findViewById(R.id.modern_search_mic);
        mMic.setBackground(ModernColorScheme.micBackground(requireContext()));
        mMic.setOnClickListener(v -> startVoiceRecognition());
        mFilters = root.findViewById(R.id.modern_search_filters);
        mFilters.setBackground(ModernColorScheme.micBackground(requireContext()));
        mFilters.setOnClickListener(v -> mPresenter.onSearchSettingsClicked());
        // Partial speech text is written into the field, and the text watcher copies it into
        // mQuery and reloads the chips; the final text goes through startSearch and so is
        // submitted.
        mVoice = new ModernVoiceSearch(requireContext(), new ModernVoiceSearch.Callback() {
            @Override
            public void onListening(boolean listening) {
                mMic.setActivated(listening);
                mField.setHint(listening ? R.string.lb_search_bar_hint_speech : R.string.settings_search);
            }

            @Override
            public void onPartialResult(String text) {
                mField.setText(text);
            }

            @Override
            public void onResult(String query) {
                startSearch(query);
            }

            @Override
            public void onStartIntent(Intent intent) {
                try {
                    startActivityForResult(intent, REQUEST_VOICE);
                } catch (ActivityNotFoundException e) {
                    // No voice recognition activity: fall back to the keyboard.
                    showSystemKeyboard();
                }
            }
        });

        setupSystemInput();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusListener);
        view.getViewTreeObserver().addOnWindowFocusChangeListener(mWindowFocusListener);

        // The presenter is initialized before playback is restored, and the field is focused last
        // so the keyboard logic sees the finished view.
        mPresenter.onViewInitialized();
        mCrashRestorer.restorePlayback();
        focusField();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ending any voice session here keeps the recognizer from listening while the screen is
        // not in front and turns the mic indicator off.
        mVoice.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current video is stored so that CrashRestorer can restore it when the fragment is
        // recreated from this bundle.
        mCrashRestorer.persistVideo(outState, mPresenter.getCurrentVideo());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after onCreate is skipped because onViewCreated has already run
        // onViewInitialized.
        if (!mIsFragmentCreated) {
            mPresenter.onViewResumed();
        }

        mIsFragmentCreated = false;
    }

    @Override
    public void onDestroyView() {
        // The same listener instances added in onViewCreated are removed here, so a destroyed view
        // does not keep calling onFocusMoved.
        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusListener);
            getView().getViewTreeObserver().removeOnWindowFocusChangeListener(mWindowFocusListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When another view has replaced this fragment in the presenter, this destroy is not
        // reported, so the presenter only hears onViewDestroyed from its current view.
        if (!mPresenter.isReplacedView(this)) {
            mPresenter.onViewDestroyed();
        }
    }

    public void onFinish() {
        mPresenter.onFinish();
    }

    @Override
    public void updateSearch(VideoGroup group) {
        mResults.update(group);

        updateResultsFocusability();
        // New results can change the space left for chips, so the chip count is fitted again.
        fitSuggestions();
        // Results arrived: move focus to them when the preference allows it.
        if (mFocusResultsPending && !mResults.isEmpty()) {
            mFocusResultsPending = false;
            if (com.dortevo.smartyoutubetv2.common.prefs.SearchData.instance(getContext())
                    .isFocusOnResultsEnabled()) {
                // Posting moves focus on a later message, after the rows have taken the new group.
                mResults.post(mResults::focusContent);
            }
        }
    }

    @Override
    public void clearSearch() {
        // Forgetting the committed query lets the same text be searched again after a clear.
        mSearchedQuery = null;
        mResults.clear();
        updateResultsFocusability();
        fitSuggestions();
    }

    private void updateResultsFocusability() {
        mResults.setDescendantFocusability(mResults.isEmpty()
                ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                : ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    public void clearSearchTags() {
        // With the list null, fitSuggestions and removeSearchTag do nothing until loadSuggestions
        // delivers a new list.
        mCurrentSuggestions = null;
        mSuggestions.removeAllViews();
    }

    @Override
    public void removeSearchTag(Tag tag) {
        for (int i = 0; i < mSuggestions.getChildCount(); i++) {
            // Chips are matched by identity against the Tag stored on each row in addSuggestion.
            if (mSuggestions.getChildAt(i).getTag() == tag) {
                mSuggestions.removeViewAt(i);
                break;
            }
        }

        // Refill the freed slot from the remaining tags.
        if (mCurrentSuggestions != null && mCurrentSuggestions.remove(tag)
                && mSuggestions.getChildCount() < Math.min(mCurrentSuggestions.size(), getMaxSuggestions())) {
            // Chips always show the first N tags of the list in order, so the next one is at index
            // childCount. For example, with 5 tags and a max of 3, removing the second tag leaves
            // 2 chips and 4 tags; min(4, 3) = 3 > 2, so the former fourth tag, now at index 2, is
            // added.
            addSuggestion(mCurrentSuggestions.get(mSuggestions.getChildCount()));
        }
    }

    @Override
    public void setTagsProvider(MediaServiceSearchTagProvider provider) {
        mSuggestionsProvider = provider;
        // Until a provider is set, loadSuggestions returns early, so the current text is loaded
        // now.
        loadSuggestions(mQuery);
    }

    @Override
    public void showProgressBar(boolean show) {
        // Null until onCreateView has run; the presenter may call this before that.
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void startSearch(String keyword) {
        if (keyword != null) {
            setQuery(keyword);
            submit();
        } else {
            // A null keyword clears the field and puts the cursor back in it without searching.
            setQuery("");
            focusField();
        }
    }

    @Override
    public String getSearchText() {
        return mQuery;
    }

    @Override
    public void startVoiceRecognition() {
        mVoice.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_VOICE && resultCode == Activity.RESULT_OK && data != null) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                // Only the first, most likely recognition result is searched.
                startSearch(results.get(0));
            }
        }
    }

    @Override
    public void finishReally() {
        if (getActivity() instanceof LeanbackActivity) {
            ((LeanbackActivity) getActivity()).finishReally();
        }
    }

    @Override
    public void setSearchOptionsActive(boolean active) {
        if (mFilters != null) {
            mFilters.setActivated(active);
        }
    }

    private void setQuery(String query) {
        mQuery = query != null ? query : "";
        // setText is skipped when the text already matches; when it runs, the watcher's
        // afterTextChanged sees the updated mQuery and does not call back in. The cursor moves to
        // the end of the text.
        if (!TextUtils.equals(mField.getText(), mQuery)) {
            mField.setText(mQuery);
            mField.setSelection(mQuery.length());
        }
        // Suggestions reload on every call, even when the text did not change.
        loadSuggestions(mQuery);
    }

    private void submit() {
        hideSystemKeyboard();
        // The keyboard is hidden even when nothing is searched. Empty text, or a repeat of the
        // committed query (for example a second Enter event for the same text), sends nothing to
        // the presenter.
        if (!TextUtils.isEmpty(mQuery) && !mQuery.equals(mSearchedQuery)) {
            mSearchedQuery = mQuery;
            mFocusResultsPending = true;
            mPresenter.onSearch(mSearchedQuery);
        }
    }

    private void loadSuggestions(String query) {
        if (mSuggestionsProvider == null) {
            return;
        }
        // The answer arrives later. It is dropped if the fragment has lost its context or the
        // field now holds other text, so an older query's chips never replace newer ones.
        mSuggestionsProvider.search(query, suggestions -> {
            // Ignore stale results for a query that is no longer in the field
            if (getContext() != null &&
                    TextUtils.equals(query, mQuery)) {
                // The list is copied because removeSearchTag changes mCurrentSuggestions, and the
                // provider's own list should stay as it is.
                mCurrentSuggestions = suggestions != null ? new ArrayList<>(suggestions) : null;
                showSuggestions();
            }
        });
    }

    private void showSuggestions() {
        mSuggestions.removeAllViews();
        if (mCurrentSuggestions == null) {
            return;
        }
        int maxSuggestions = getMaxSuggestions();
        for (Tag tag : mCurrentSuggestions) {
            // Stops once the chips fill the height computed by getMaxSuggestions.
            if (mSuggestions.getChildCount() == maxSuggestions) {
                return;
            }
            addSuggestion(tag);
        }
    }

    /** How many chip rows fit the visible area — never fewer than one. */
    private int getMaxSuggestions() {
        int rowHeight = getResources().getDimensionPixelSize(R.dimen.modern_search_suggestion_height);
        int panelTop = getResources().getDimensionPixelSize(R.dimen.modern_search_panel_top);
        // With results the chips end at the results top; otherwise the whole page height is available.
        int maxY;
        if (!mResults.isEmpty()) {
            maxY = getResources().getDimensionPixelSize(R.dimen.modern_search_results_top);
        } else if (mPage != null && mPage.getHeight() > 0) {
            maxY = mPage.getHeight();
        } else {
            maxY = getResources().getDisplayMetrics().heightPixels;
        }
        // Integer division counts only whole rows. With rowHeight 50, panelTop 100 and maxY 420,
        // (420 - 100) / 50 = 6. When maxY leaves less than one row, or falls below panelTop, the
        // result is clamped to 1.
        return Math.max(1, (maxY - panelTop) / rowHeight);
    }

    /** Keep the chip count in sync with the available height when results reflow the page. */
    private void fitSuggestions() {
        // Chips are rebuilt only when the shown count differs from what fits. For example, 2 chips
        // with 8 tags and room for 5 are rebuilt to 5, while 5 chips with 5 tags and room for 9
        // are left as they are.
        if (mCurrentSuggestions != null &&
                mSuggestions.getChildCount() != Math.min(mCurrentSuggestions.size(), getMaxSuggestions())) {
            showSuggestions();
        }
    }

    private void addSuggestion(Tag tag) {
        View row = LayoutInflater.from(getContext())
                .inflate(R.layout.modern_search_suggestion, mSuggestions, false);
        TextView text = row.findViewById(R.id.modern_suggestion_text);
        text.setText(tag.tag);
        // The row's tag is what removeSearchTag matches to find this chip.
        row.setTag(tag);
        // A click runs the full startSearch, so the field text changes and the search is
        // submitted.
        row.setOnClickListener(v -> startSearch(tag.tag));
        row.setOnLongClickListener(v -> {
            mPresenter.onTagLongClicked(tag);
            return true;
        });
        mSuggestions.addView(row);
    }

    private void setupSystemInput() {
        // The visible-password variation is a text type that soft keyboards do not autocorrect or
        // complete.
        if (SearchData.instance(getContext()).isTypingCorrectionDisabled()) {
            mField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        if (SearchData.instance(getContext()).isKeyboardFixEnabled()) {
            KeyHelpers.fixEnterKey(mField);
        }
        // Mirror the field text into mQuery.
        mField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the callback caused by setQuery's own setText, and updates mQuery only for
                // text the user changed.
                if (!TextUtils.equals(s, mQuery)) {
                    setQuery(s.toString());
                }
            }
        });
        mField.setOnEditorActionListener((v, actionId, event) -> {
            // Both the IME search action and a hardware Enter submit; other actions return false
            // so the default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                submit();
                return true;
            }
            return false;
        });
    }

    private void focusField() {
        mField.requestFocus();
        if (SearchData.instance(getContext()).isKeyboardAutoShowEnabled()) {
            // The soft keyboard can only be shown to a window that has focus, so without it the
            // request waits for the window focus listener.
            if (mField.hasWindowFocus()) {
                requestKeyboard();
            } else {
                mShowKeyboardPending = true;
            }
        }
    }

    private void requestKeyboard() {
        // The check runs on a later message, because the fragment may have been detached or focus
        // may have moved by then.
        mField.post(() -> {
            if (isAdded() && mField.hasFocus()) {
                showSystemKeyboard();
            }
        });
    }

    private void showSystemKeyboard() {
        // Focus is requested again because this is also reached from the voice fallback, when the
        // field may not hold focus.
        mField.requestFocus();
        InputMethodManager manager = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(mField, 0);
        }
    }

    private void hideSystemKeyboard() {
        InputMethodManager manager = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the field holds focus, so a submit from a chip or from
        // voice does not close a keyboard that belongs to another view.
        if (manager != null && mField.hasFocus()) {
            manager.hideSoftInputFromWindow(mField.getWindowToken(), 0);
        }
    }

    /**
     * Slides the page up and fades out the field and chips while focus is inside the results,
     * and restores them when focus leaves the results.
     */
    private void onFocusMoved(View focusedView) {
        if (mPage == null || focusedView == null) {
            return;
        }
        // 0 is the resting place. Inside the results, the offset is the shelf position minus the
        // results top; for example, 120 - 300 = -180 moves the page up 180 pixels, so the results
        // sit where the first shelf would.
        float target = 0;
        if (isInside(focusedView, mResults)) {
            target = getResources().getDimension(R.dimen.modern_first_shelf_y)
                    - getResources().getDimension(R.dimen.modern_search_results_top);
        }
        // Focus moves between result cards do not restart the animation once the page is already
        // at its target.
        if (mPage.getTranslationY() == target) {
            return;
        }
        mPage.animate()
                .translationY(target)
                .setDuration(300)
                .setInterpolator(ModernTheme.scrollInterpolator());
        // The chips and the field's container fade out while the page is slid up and come back at
        // rest; the fade takes half as long as the slide.
        float alpha = target == 0 ? 1f : 0f;
        for (View v : new View[]{mSuggestions, (View) mField.getParent()}) {
            v.animate().alpha(alpha).setDuration(150);
        }
    }

    private static boolean isInside(View view, View parent) {
        while (view != null) {
            if (view == parent) {
                return true;
            }
            // The walk climbs parent views until it reaches the given parent or a parent that is
            // not a View, such as the window root.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }
}
