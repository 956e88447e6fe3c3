/*
 * Stand-in for the net.gotev speech library (see SpeechDelegate): thrown when the recognizer refuses to start.
 */
package net.gotev.speech;

public class GoogleVoiceTypingDisabledException extends Exception {
    public GoogleVoiceTypingDisabledException() {
        super("Voice typing is disabled");
    }
}
