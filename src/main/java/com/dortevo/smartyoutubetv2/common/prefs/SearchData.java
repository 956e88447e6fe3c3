package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

/**
 * Search settings, at the positions of the "search_data" slot that SyncedSettings lays out.
 */
public class SearchData extends DataSaverBase {
    private static final int FOCUS_ON_RESULTS = 2;
    private static final int KEYBOARD_AUTO_SHOW = 3;
    private static final int KEYBOARD_FIX = 5;
    private static final int SPEECH_RECOGNIZER = 10;
    private static final int TYPING_CORRECTION_DISABLED = 11;
    @SuppressLint("StaticFieldLeak")
    private static SearchData sInstance;

    private SearchData(Context context) {
        super(context, "search_data", true, true);
    }

    public static SearchData instance(Context context) {
        if (sInstance == null) {
            sInstance = new SearchData(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * 0 the system recognizer, 2 the speech library, any other the recognizer intent.
     */
    public int getSpeechRecognizerType() {
        return getInt(SPEECH_RECOGNIZER, 0);
    }

    public boolean isFocusOnResultsEnabled() {
        return getBoolean(FOCUS_ON_RESULTS, true);
    }

    public boolean isKeyboardAutoShowEnabled() {
        return getBoolean(KEYBOARD_AUTO_SHOW, false);
    }

    public boolean isKeyboardFixEnabled() {
        return getBoolean(KEYBOARD_FIX, false);
    }

    public boolean isTypingCorrectionDisabled() {
        return getBoolean(TYPING_CORRECTION_DISABLED, false);
    }
}
