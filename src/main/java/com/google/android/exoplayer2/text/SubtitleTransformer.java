package com.google.android.exoplayer2.text;

/**
 * Replaces each subtitle a decoder outputs (a whole decoded file) with another.
 */
public interface SubtitleTransformer {
    Subtitle transform(Subtitle subtitle);
}
