package com.dortevo.smartyoutubetv2.common.exoplayer.selector.track;

import com.google.android.exoplayer2.Format;

/**
 * A track of the player with its format.
 */
public class MediaTrack {
    public final Format format;

    public MediaTrack(Format format) {
        this.format = format;
    }
}
