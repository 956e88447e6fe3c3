package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import com.dortevo.smartyoutubetv2.common.prefs.CaptionStylesData;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.List;

/**
 * The text renderer's output: while the track carries its own styling or top placement, its cues are joined and
 * placed as StyledCaptions decides (one top cue, one bottom cue) before they reach the player, unless the caption
 * styles setting (CaptionStylesData) is off.
 */
public final class StyledCaptionOutput implements TextOutput {
    private final TextOutput mOutput;
    private final CaptionStylesData mStyles;

    public StyledCaptionOutput(TextOutput output, CaptionStylesData styles) {
        mOutput = output;
        mStyles = styles;
    }

    private List<Cue> adjust(List<Cue> cues) {
        return mStyles.isApplied() && StyledCaptions.isTrackStyled() && StyledCaptions.containsStyled(cues)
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
