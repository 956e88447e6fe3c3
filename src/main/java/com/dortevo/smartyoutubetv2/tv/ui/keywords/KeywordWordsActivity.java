/*
 * The keyword filter's words (the synced keyword_filter_data slot of the account): a field that
 * adds a word, and the words, each removed by a click.
 */
package com.dortevo.smartyoutubetv2.tv.ui.keywords;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.app.views.KeywordWordsView;
import com.dortevo.smartyoutubetv2.common.misc.ContentFilters;
import com.dortevo.smartyoutubetv2.common.prefs.AppPrefs;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeywordWordsActivity extends LeanbackActivity implements KeywordWordsView {
    private static final String KEYWORD_FILTER_DATA = ContentFilters.KEYWORD_FILTER_DATA;
    private final List<String> mWords = new ArrayList<>();
    private LinearLayout mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String data = AppPrefs.instance(this).getProfileData(KEYWORD_FILTER_DATA);
        if (data != null && !data.isEmpty()) {
            mWords.addAll(Arrays.asList(Helpers.splitData(data)));
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.modern_content_left);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding / 2, padding, padding / 2);

        EditText field = new EditText(this);
        field.setHint(R.string.keywords_add);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener((v, actionId, event) -> {
            String word = field.getText().toString().trim();
            if (!word.isEmpty() && !mWords.contains(word)) {
                mWords.add(word);
                save();
            }
            field.setText(null);
            return true;
        });
        root.addView(field);

        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        root.addView(mList);
        setContentView(root);
        showWords();
    }

    private void save() {
        AppPrefs.instance(this).setProfileData(KEYWORD_FILTER_DATA, Helpers.mergeData(mWords));
        showWords();
    }

    private void showWords() {
        mList.removeAllViews();
        for (String word : mWords) {
            TextView row = new TextView(this);
            row.setText(word);
            row.setTextSize(18);
            row.setPadding(16, 12, 16, 12);
            row.setFocusable(true);
            row.setBackgroundResource(R.drawable.modern_list_item_background);
            row.setOnClickListener(v -> {
                mWords.remove(word);
                save();
            });
            mList.addView(row);
        }
    }
}
