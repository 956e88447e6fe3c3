/*
 * The renderers of the player screen's engine: the stock ones, with the text renderer of SentenceSubtitles (its
 * cues placed by StyledCaptionOutput).
 */
package com.dortevo.smartyoutubetv2.common.exoplayer;

import android.content.Context;
import android.os.Looper;

import com.dortevo.smartyoutubetv2.common.exoplayer.other.SentenceSubtitles;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.StyledCaptionOutput;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.ArrayList;

public class PlayerRenderersFactory extends com.google.android.exoplayer2.DefaultRenderersFactory {
    private final SentenceSubtitles mSentenceSubtitles;

    public PlayerRenderersFactory(Context context) {
        super(context);
        mSentenceSubtitles = new SentenceSubtitles(context);
    }

    public SentenceSubtitles getSentenceSubtitles() {
        return mSentenceSubtitles;
    }

    @Override
    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode,
                                      ArrayList<Renderer> out) {
        out.add(mSentenceSubtitles.createRenderer(new StyledCaptionOutput(output), outputLooper));
    }
}
