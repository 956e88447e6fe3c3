/*
 * Runs one voice-input session at a time and picks the engine from SearchData's speech recognizer
 * type: the platform SpeechRecognizer with partial results, the net.gotev Speech library, or the
 * recognition intent, which the Callback owner launches. start always calls stop first. stop tears
 * down whichever engine is active and reports onListening(false), so the listening state ends on
 * every exit. Partial text goes to onPartialResult and final text to onResult. Failures that need
 * another route end in onStartIntent.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.dortevo.sharedutils.helpers.PermissionHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.prefs.SearchData;

import java.util.List;

import net.gotev.speech.GoogleVoiceTypingDisabledException;
import net.gotev.speech.Speech;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionNotAvailable;

/**
 * Owns one voice-input session with either the system SpeechRecognizer (with partial results)
 * or the Gotev Speech SDK, falling back to the speech recognition intent.
 */
final class ModernVoiceSearch {
    private static final String TAG = "ModernVoiceSearch";

    interface Callback {
        void onListening(boolean listening);
        void onPartialResult(String text);
        void onResult(String text);
        /** Launch the speech recognition intent (recognizer absent, failed, or permission missing). */
        void onStartIntent(Intent intent);
    }

    private final Context mContext;
    private final Callback mCallback;
    private SpeechRecognizer mRecognizer;
    /**
     * True from startListening until a final result or stop, so that stopListening is only called
     * for a live Gotev session.
     */
    private boolean mIsGotevActive;

    ModernVoiceSearch(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    static Intent createIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model is used both for the launched intent and for the platform
        // recognizer.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    /** Any running session is stopped and the configured engine takes over. */
    void start() {
        // Stopping first keeps a second press from leaving two sessions running and resets the mic
        // state before the new engine reports listening.
        stop();

        switch (SearchData.instance(mContext).getSpeechRecognizerType()) {
            case 0: // system recognizer
                startSystem();
                break;
            case 2: // Gotev
                startGotev();
                break;
            // Any other type value goes straight to the intent.
            default:
                mCallback.onStartIntent(createIntent());
                break;
        }
    }

    void stop() {
        if (mRecognizer != null) {
            // Destroying frees the recognizer, and the null marks that no platform session is
            // active.
            mRecognizer.destroy();
            mRecognizer = null;
        }

        if (mIsGotevActive) {
            mIsGotevActive = false;
            try {
                Speech.getInstance().stopListening();
            } catch (IllegalArgumentException | NoSuchMethodError e) {
                Log.e(TAG, "Gotev stop error: %s", e.getMessage());
            }
        }

        // Reported even when nothing was running, so the caller's indicator is always reset.
        mCallback.onListening(false);
    }

    private void startSystem() {
        // When the device has no recognition service, the intent route is used instead.
        if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
            mCallback.onStartIntent(createIntent());
            return;
        }

        if (!PermissionHelpers.hasMicPermissions(mContext)) {
            // Permission prompt is answered asynchronously — use the intent this one time.
            PermissionHelpers.verifyMicPermissions(mContext);
            mCallback.onStartIntent(createIntent());
            return;
        }

        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        mRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                mCallback.onListening(true);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                Log.e(TAG, "Recognizer error: %s", error);
                // Any error ends the session. Only a missing-permission error retries through the
                // intent; other errors end quietly with listening off.
                stop();
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    mCallback.onStartIntent(createIntent());
                }
            }

            @Override
            public void onResults(Bundle results) {
                String text = first(results);
                // The recognizer is released and listening reported off before the search starts,
                // and an empty result starts nothing.
                stop();
                if (text != null) {
                    mCallback.onResult(text);
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                String text = first(partialResults);
                if (text != null) {
                    mCallback.onPartialResult(text);
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });

        Intent intent = createIntent();
        // Partial results let the field fill in while the user is still speaking.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizer.startListening(intent);
    }

    private void startGotev() {
        try {
            Speech.init(mContext);
            PermissionHelpers.verifyMicPermissions(mContext);
            mIsGotevActive = true;
            // The flag is set before startListening so that a stop during the session also stops
            // the library.
            Speech.getInstance().startListening(new SpeechDelegate() {
                @Override
                public void onStartOfSpeech() {
                    mCallback.onListening(true);
                }

                @Override
                public void onSpeechRmsChanged(float value) {
                }

                @Override
                public void onSpeechPartialResults(List<String> results) {
                    StringBuilder sb = new StringBuilder();
                    // The partial words are joined with spaces and the trailing space is trimmed;
                    // for example, ["hello", "world"] becomes "hello world".
                    for (String str : results) {
                        sb.append(str).append(" ");
                    }
                    mCallback.onPartialResult(sb.toString().trim());
                }

                @Override
                public void onSpeechResult(String result) {
                    // The flag is cleared before reporting so that a later stop does not call
                    // stopListening on a finished session.
                    mIsGotevActive = false;
                    mCallback.onListening(false);
                    mCallback.onResult(result);
                }
            });
        } catch (SpeechRecognitionNotAvailable | GoogleVoiceTypingDisabledException | IllegalArgumentException e) {
            Log.e(TAG, "Gotev recognizer not available: %s", e.getMessage());
            mIsGotevActive = false;
            mCallback.onStartIntent(createIntent());
        }
    }

    private static String first(Bundle results) {
        List<String> list = results != null
                ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        // Returns the top recognition result, or null when the bundle, the list or its first entry
        // is missing, so callers can skip empty results.
        return list != null && !list.isEmpty() && list.get(0) != null ? list.get(0) : null;
    }
}
