/*
 * Stand-in for the net.gotev speech library (see SpeechDelegate): thrown when the device has no recognizer.
 */
package net.gotev.speech;

public class SpeechRecognitionNotAvailable extends Exception {
    public SpeechRecognitionNotAvailable() {
        super("Speech recognition not available");
    }
}
