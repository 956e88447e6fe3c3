/*
 * Stand-in for the net.gotev speech library, which no registry here serves: only the members the app calls,
 * handing the real work on to android.speech.SpeechRecognizer.
 */
package net.gotev.speech;

import java.util.List;

public interface SpeechDelegate {
    void onStartOfSpeech();

    void onSpeechRmsChanged(float value);

    void onSpeechPartialResults(List<String> results);

    void onSpeechResult(String result);
}
