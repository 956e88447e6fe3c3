/*
 * Stand-in for the net.gotev speech library (see SpeechDelegate): one shared instance that runs a platform
 * SpeechRecognizer session with partial results and reports it to a SpeechDelegate.
 */
package net.gotev.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

public class Speech {
    private static Speech sInstance;
    private final Context mContext;
    private SpeechRecognizer mRecognizer;

    private Speech(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Speech init(Context context) {
        if (sInstance == null) {
            sInstance = new Speech(context);
        }
        return sInstance;
    }

    public static synchronized Speech getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Speech.init(context) must be called first");
        }
        return sInstance;
    }

    public void startListening(SpeechDelegate delegate) throws SpeechRecognitionNotAvailable, GoogleVoiceTypingDisabledException {
        if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
            throw new SpeechRecognitionNotAvailable();
        }
        stopListening();
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        mRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
                delegate.onStartOfSpeech();
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                delegate.onSpeechRmsChanged(rmsdB);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                delegate.onSpeechResult("");
            }

            @Override
            public void onResults(Bundle results) {
                List<String> list = words(results);
                delegate.onSpeechResult(list.isEmpty() ? "" : list.get(0));
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                delegate.onSpeechPartialResults(words(partialResults));
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizer.startListening(intent);
    }

    public void stopListening() {
        if (mRecognizer != null) {
            mRecognizer.destroy();
            mRecognizer = null;
        }
    }

    private static List<String> words(Bundle results) {
        ArrayList<String> list = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        return list != null ? list : new ArrayList<>();
    }
}
