/*
 * Tracks whether the current caption track has WebVTT cues with text styling or top placement, and
 * reshapes cue lists for display. onTrackChanged clears the shared flag and onFileDecoded
 * recomputes it from every cue of a decoded subtitle, so a new track reads as unstyled until its
 * file is decoded. place merges cues into at most one top cue and one bottom cue, and
 * withJoinedLines flattens multi-line styled cues into single lines. Neither changes the cues it
 * is given; each builds new cues or returns the input list.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Detects WebVTT captions that carry their own styling or top placement and adjusts their cues for display.
 */
public final class StyledCaptions {
    /**
     * Shared across threads without a lock; volatile makes each write visible to later reads.
     */
    private static volatile boolean sIsTrackStyled;
    /**
     * Matches a newline with the whitespace around it, so "Hello \n  world" becomes "Hello world"
     * after the replacement.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\\s*\n\\s*");

    private StyledCaptions() {
    }

    static void onTrackChanged() {
        sIsTrackStyled = false;
    }

    static void onFileDecoded(Subtitle from) {
        sIsTrackStyled = isStyled(from);
    }

    public static boolean isTrackStyled() {
        return sIsTrackStyled;
    }

    /**
     * Top cues are joined in input order and placed at the line of the top cue with the smallest
     * line value; bottom cues are joined into one cue with default placement. Cues with null or
     * empty text are dropped, so an input with no text gives an empty list.
     */
    static List<Cue> place(List<Cue> cues) {
        Cue first = null;
        SpannableStringBuilder topCaption = null;
        SpannableStringBuilder bottomCaption = null;
        for (Cue c : cues) {
            if (c.text == null || c.text.length() == 0)
                continue;

            if (isAtTop(c)) {
                if (first == null || c.line < first.line)
                    first = c;
                topCaption = append(topCaption, c.text);
            } else {
                bottomCaption = append(bottomCaption, c.text);
            }
        }

        List<Cue> output = new ArrayList<>(2);
        if (first != null) {
            // Preserve styling by merely changing position
            output.add(new Cue.Builder().setText(topCaption).setLine(first.line, first.lineType).setLineAnchor(first.lineAnchor).build());
        }
        if (bottomCaption != null)
            output.add(new Cue.Builder().setText(bottomCaption).build());
        return output;
    }

    static List<Cue> withJoinedLines(List<Cue> withBr) {
        List<Cue> sans = null;
        for (int i = 0; i < withBr.size(); i++) {
            Cue cue = withBr.get(i);
            // Only styled cues that contain a newline are rewritten; all other cues keep their
            // original object.
            if (!isStyled(cue) || TextUtils.indexOf(cue.text, '\n') < 0)
                continue;
            // The copy is made only when needed, so the input list itself is returned when nothing
            // needs joining.
            if (sans == null)
                sans = new ArrayList<>(withBr);
            // replaceAll yields a plain String, so the spans are dropped and the new cue gets
            // default placement.
            sans.set(i, new Cue.Builder().setText(LINE_BREAK.matcher(cue.text).replaceAll(" ")).build());
        }
        return sans != null ? sans : withBr;
    }

    static boolean containsStyled(List<Cue> cue) {
        for (Cue c : cue)
            if (isStyled(c))
                return true;
        return false;
    }

    static boolean isStyled(Subtitle s) {
        // The whole cue list is read event by event.
        for (int i = 0; i < s.getEventTimeCount(); i++) {
            for (Cue cue : s.getCues(s.getEventTime(i))) {
                if (isStyled(cue))
                    return true;
            }
        }
        return false;
    }

    static boolean isStyled(Cue cue) {
        return cue.text != null && (isAtTop(cue) || hasStyle(cue.text));
    }

    // Line numbers count from the top when non-negative; fractions place the cue in the upper half when below 0.5
    private static boolean isAtTop(Cue c) {
        // For example, a numbered line of 0 or 2 is at the top and -1, counted from the bottom, is
        // not; a fractional line of 0.3 is at the top and 0.9 is not; an unset line is never at
        // the top.
        return c.line != Cue.DIMEN_UNSET && (c.lineType == Cue.LINE_TYPE_NUMBER ? c.line >= 0 : c.line < 0.5f);
    }

    private static boolean hasStyle(CharSequence text) {
        // Plain strings carry no spans, so they never count as styled.
        if (!(text instanceof Spanned))
            return false;

        Spanned spanned = (Spanned) text;
        int length = spanned.length();
        return spanned.getSpans(0, length, ForegroundColorSpan.class).length > 0
                || spanned.getSpans(0, length, BackgroundColorSpan.class).length > 0
                || spanned.getSpans(0, length, StyleSpan.class).length > 0
                || spanned.getSpans(0, length, UnderlineSpan.class).length > 0
                || spanned.getSpans(0, length, StrikethroughSpan.class).length > 0;
    }

    private static SpannableStringBuilder append(SpannableStringBuilder into, CharSequence text) {
        // Merged cues are separated by a newline, and the first call copies the text with its
        // spans into a new builder.
        return into == null ? new SpannableStringBuilder(text) : into.append('\n').append(text);
    }
}
