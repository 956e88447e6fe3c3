package com.google.android.exoplayer2.text;

/**
 * Marks a word of a cue's text with the time it is said. Sentences reads it where a decoder attaches it; the
 * stock 2.19.1 decoders attach none, so Sentences interpolates the word times.
 */
public final class WordTimeSpan {
    public final long timeUs;

    public WordTimeSpan(long timeUs) {
        this.timeUs = timeUs;
    }
}
