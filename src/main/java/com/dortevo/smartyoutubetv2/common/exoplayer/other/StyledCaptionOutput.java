package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.List;

/**
 * The text renderer's output: while the track carries its own styling or top placement, its cues are joined and
 * placed as StyledCaptions decides (one top cue, one bottom cue) before they reach the player.
 */
public final class StyledCaptionOutput implements TextOutput {
    private final TextOutput mOutput;

    public StyledCaptionOutput(TextOutput output) {
        mOutput = output;
    }

    private static List<Cue> adjust(List<Cue> cues) {
        return StyledCaptions.isTrackStyled() && StyledCaptions.containsStyled(cues)
                ? StyledCaptions.place(StyledCaptions.withJoinedLines(cues)) : cues;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCues(List<Cue> cues) {
        mOutput.onCues(adjust(cues));
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        mOutput.onCues(new CueGroup(adjust(cueGroup.cues), cueGroup.presentationTimeUs));
    }
}
