/*
 * Rebuilds a subtitle track as a sequence of whole sentences, shown one cue at a time. build reads
 * each distinct event time into a Shown sample, with whitespace collapsed and word times mapped
 * into the cleaned text. toPieces then keeps only the text each sample adds to the one before, so
 * rolling captions that repeat earlier words yield each word once. Builder joins the pieces with
 * single spaces and splits the joined text at sentence ends, then at long silences, then cuts
 * overlong sentences. Each part gets start and end times from word times or from interpolation
 * over its piece's span, and the result is a Timeline answering Subtitle queries from sorted
 * arrays.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import android.text.Spanned;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.WordTimeSpan;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Turns subtitle samples, with or without word times, into sentences shown one at a time.
 *
 * All times are in microseconds.
 */
final class Sentences {
    /** Silence between two words that splits a sentence when the text is poorly punctuated. */
    static final long PAUSE_US = 1_000_000L;
    /** Silence between two words that splits a sentence in punctuated text. */
    static final long SILENCE_US = 3_000_000L;
    /** How long a sentence stays after its last word is said, unless the next one starts earlier. */
    static final long LINGER_US = 1_500_000L;
    /** How long the last sample stays shown. */
    static final long LAST_LINE_US = 3_000_000L;
    /** Longest time a single timed word counts as being said. */
    static final long MAX_WORD_US = 1_000_000L;

    /** Longest sentence kept whole; longer ones are cut. */
    static final int MAX_CHARS = 120;
    /** Text with at least one sentence end per this many chars counts as punctuated. */
    static final int PUNCTUATED_CHARS = 300;
    /** Shortest part a long sentence is cut into. */
    static final int MIN_PART_CHARS = 20;

    /**
     * Marks that end a sentence when a space or the text end follows; a run of only dots and
     * ellipses is weak and can be overruled by an abbreviation or a lower-case next word.
     */
    private static final String ENDS = ".!?…";
    /**
     * Wide end marks always end a sentence, even with no space after them.
     */
    private static final String WIDE_ENDS = "。！？";
    /**
     * Closing quotes and brackets right after an end mark stay with the sentence they close.
     */
    private static final String CLOSERS = "\"'”’»)]」』";
    /**
     * Opening quotes and brackets are skipped when finding the word before a dot or the first
     * letter after one.
     */
    private static final String OPENERS = "\"'“‘«([「『";
    /**
     * A space next to one of these marks is a preferred place to cut a long sentence.
     */
    private static final String CLAUSE_ENDS = ",;:—–、，；：";
    /**
     * Entries are lower-case and without their dot; the word before a dot is lower-cased with the
     * root locale before lookup.
     */
    private static final Set<String> ABBREVIATIONS = new HashSet<>(Arrays.asList(
            "mr", "mrs", "ms", "dr", "prof", "sr", "jr", "st", "mt",
            "vs", "lt", "col", "gen", "sgt", "capt", "rev", "hon"));

    private Sentences() {
    }

    /**
     * Builds the sentence timeline, or null when the subtitle has no text.
     */
    static Timeline build(Subtitle subtitle) {
        // Samples are read first, then reduced to their new text; an empty list means no sample
        // had any text.
        List<Piece> pieces = toPieces(readShown(subtitle));
        if (pieces.isEmpty()) {
            return null;
        }
        return new Builder(pieces).build();
    }

    /**
     * Reads the text shown at each distinct event time; it lasts until the next one.
     */
    private static List<Shown> readShown(Subtitle subtitle) {
        int count = subtitle.getEventTimeCount();
        long[] times = new long[count];
        int samples = 0;
        for (int i = 0; i < count; i++) {
            long time = subtitle.getEventTime(i);
            // Keeps only times greater than the last kept one, so a repeated or earlier time is
            // dropped and times stays strictly ascending.
            if (samples == 0 || time > times[samples - 1]) {
                times[samples++] = time;
            }
        }

        List<Shown> shown = new ArrayList<>(samples);
        for (int i = 0; i < samples; i++) {
            // Each sample lasts until the next distinct time; the last gets SILENCE_US, so a lone
            // sample at 5 s ends at 8 s.
            long endUs = i + 1 < samples ? times[i + 1] : times[i] + SILENCE_US;
            shown.add(read(subtitle.getCues(times[i]), times[i], endUs));
        }
        return shown;
    }

    private static Shown read(List<Cue> cues, long startUs, long endUs) {
        StringBuilder text = new StringBuilder();
        List<Integer> wordStarts = new ArrayList<>();
        List<Long> wordTimesUs = new ArrayList<>();
        for (Cue cue : cues) {
            CharSequence rawText = cue.text;
            // Cues with no text add nothing, not even a separating space.
            if (rawText == null || rawText.length() == 0) {
                continue;
            }
            if (text.length() > 0) {
                // Separates the cues of one event
                text.append(' ');
            }
            // offset is where this cue's text begins in the joined text, turning span starts
            // inside the cue into positions in the joined text.
            int offset = text.length();
            text.append(rawText);
            if (rawText instanceof Spanned) {
                Spanned spanned = (Spanned) rawText;
                // Each WordTimeSpan gives a word's start within the cue and when it is said; spans
                // come in getSpans order and are sorted below.
                WordTimeSpan[] spans = spanned.getSpans(0, spanned.length(), WordTimeSpan.class);
                for (WordTimeSpan span : spans) {
                    wordStarts.add(offset + spanned.getSpanStart(span));
                    wordTimesUs.add(span.timeUs);
                }
            }
        }

        // Collapses whitespace runs to single spaces, mapping old positions to new ones
        StringBuilder clean = new StringBuilder(text.length());
        // map has one slot more than the text so that the position right after the last char still
        // maps.
        int[] map = new int[text.length() + 1];
        // For "a  b" map becomes 0, 1, 2, 2, 3: the second space is dropped, so a word starting at
        // old position 3 lands at 2.
        for (int i = 0; i < text.length(); i++) {
            map[i] = clean.length();
            char c = text.charAt(i);
            // Leading whitespace is never written because clean is still empty; any later run of
            // whitespace becomes one space.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                if (clean.length() > 0 && clean.charAt(clean.length() - 1) != ' ') {
                    clean.append(' ');
                }
            } else {
                clean.append(c);
            }
        }
        map[text.length()] = clean.length();
        // After the trailing space is dropped, map entries that pointed past it equal the final
        // length; words there are skipped below.
        if (clean.length() > 0 && clean.charAt(clean.length() - 1) == ' ') {
            clean.setLength(clean.length() - 1);
        }

        // Sorts word times by their position in the cleaned text
        long[][] byStart = new long[wordStarts.size()][];
        for (int i = 0; i < byStart.length; i++) {
            byStart[i] = new long[]{map[wordStarts.get(i)], wordTimesUs.get(i)};
        }
        // Arrays.sort on objects is stable, so words collapsed onto one position keep their input
        // order and the first of them is kept.
        Arrays.sort(byStart, (a, b) -> Long.compare(a[0], b[0]));

        int[] starts = new int[byStart.length];
        long[] times = new long[byStart.length];
        int kept = 0;
        for (long[] word : byStart) {
            int start = (int) word[0];
            if (start >= clean.length()) {
                // No text left at this position
                continue;
            }
            // Only strictly increasing positions are kept, so each position has one time and
            // wordStarts can be binary searched.
            if (kept == 0 || start > starts[kept - 1]) {
                starts[kept] = start;
                times[kept] = word[1];
                kept++;
            }
        }
        return new Shown(clean.toString(),
                Arrays.copyOf(starts, kept), Arrays.copyOf(times, kept), startUs, endUs);
    }

    /**
     * Strips each sample down to the text it adds to the samples before it.
     */
    private static List<Piece> toPieces(List<Shown> shown) {
        // worded is decided once for the whole track, so one sample with word times changes how
        // every empty sample is treated.
        boolean worded = false;
        for (Shown s : shown) {
            if (s.wordStarts.length > 0) {
                worded = true;
                break;
            }
        }

        List<Piece> pieces = new ArrayList<>();
        String lastText = "";
        String lastSaid = "";
        for (Shown s : shown) {
            if (s.text.isEmpty()) {
                if (worded) {
                    // With word times an empty sample is only a gap
                    continue;
                }
                // Without word times an empty sample ends the running text
                lastText = "";
                lastSaid = "";
                continue;
            }

            // With lastText "hello world" and text "hello world there", delta is 12 and the new
            // piece is "there".
            int delta = newTextStart(s.text, lastText, lastSaid);
            lastText = s.text;
            if (delta >= s.text.length()) {
                // Nothing new: only the last piece lasts longer
                if (!pieces.isEmpty()) {
                    Piece last = pieces.get(pieces.size() - 1);
                    // endUs is only ever raised here, which is why Piece.endUs is not final.
                    last.endUs = Math.max(last.endUs, s.endUs);
                }
                continue;
            }

            Piece piece = toPiece(s, delta);
            // lastSaid holds just the new part, so a later sample that repeats only that part is
            // still matched after older words scroll away.
            lastSaid = piece.text;
            pieces.add(piece);
        }
        return pieces;
    }

    /**
     * Where the new text of a sample starts, given the previous sample's text and the last added piece.
     */
    static int newTextStart(String text, String lastText, String lastSaid) {
        // A match with the previous sample wins; +1 skips the space after the shared words, and
        // min turns text equal to the prefix into its length, meaning nothing new.
        if (startsWithWords(text, lastText)) {
            return Math.min(text.length(), lastText.length() + 1);
        }
        // Covers a sample that no longer starts with the previous text but does start with the
        // last added piece.
        if (startsWithWords(text, lastSaid)) {
            return Math.min(text.length(), lastSaid.length() + 1);
        }
        // A sample equal to the end of the previous one, such as the lower line of a scrolled
        // caption, counts as already shown.
        if (endsWithWords(lastText, text)) {
            // Only the tail of the previous text: nothing new
            return text.length();
        }
        // Nothing in common: all new
        return 0;
    }

    /**
     * Matches only at word boundaries: "hello world" is not a word prefix of "hello worlds",
     * because the next char must be a space or nothing.
     */
    private static boolean startsWithWords(String text, String prefix) {
        return !prefix.isEmpty()
                && text.startsWith(prefix)
                && (text.length() == prefix.length() || text.charAt(prefix.length()) == ' ');
    }

    /**
     * Mirror of startsWithWords: the char before the suffix must be a space, or there must be
     * none.
     */
    private static boolean endsWithWords(String text, String suffix) {
        return !suffix.isEmpty()
                && text.endsWith(suffix)
                && (text.length() == suffix.length()
                        || text.charAt(text.length() - suffix.length() - 1) == ' ');
    }

    /**
     * The text of a sample from delta on, with its word positions shifted to match.
     */
    private static Piece toPiece(Shown shown, int delta) {
        int[] starts = new int[shown.wordStarts.length];
        long[] times = new long[shown.wordTimesUs.length];
        int kept = 0;
        for (int i = 0; i < shown.wordStarts.length; i++) {
            // Words starting before the space that separates old from new text belong to the old
            // text; with delta 0, delta - 1 is -1 and every word is kept.
            if (shown.wordStarts[i] < delta - 1) {
                continue;
            }
            // A word starting at the separating space maps to the piece start
            int start = Math.max(0, shown.wordStarts[i] - delta);
            // The max can map two words to 0; only the first is kept, keeping positions strictly
            // increasing.
            if (kept == 0 || start > starts[kept - 1]) {
                starts[kept] = start;
                times[kept] = shown.wordTimesUs[i];
                kept++;
            }
        }
        // The piece keeps the whole sample's span, not one starting at its first new word.
        return new Piece(shown.text.substring(delta),
                Arrays.copyOf(starts, kept), Arrays.copyOf(times, kept),
                shown.startUs, shown.endUs);
    }

    /**
     * Subtitle that shows one sentence cue at a time.
     */
    static final class Timeline implements Subtitle {
        /**
         * Parallel arrays with one entry per sentence; starts are strictly increasing because
         * build merges any part that would not start later.
         */
        private final long[] mStartsUs;
        private final long[] mEndsUs;
        private final Cue[] mCues;
        private final long[] mEventTimesUs;

        Timeline(long[] startsUs, long[] endsUs, Cue[] cues) {
            mStartsUs = startsUs;
            mEndsUs = endsUs;
            mCues = cues;

            // Events are each start, plus each end unless the next sentence starts by then
            long[] events = new long[startsUs.length * 2];
            int samples = 0;
            for (int i = 0; i < startsUs.length; i++) {
                events[samples++] = startsUs[i];
                // For starts 0 and 2 s with ends 2.5 s and 4 s, the first end is dropped and the
                // events are 0, 2 s, 4 s; a kept end is below the next start, so events stay
                // ascending.
                boolean picksItUp = i + 1 < startsUs.length && endsUs[i] >= startsUs[i + 1];
                if (!picksItUp) {
                    events[samples++] = endsUs[i];
                }
            }
            mEventTimesUs = Arrays.copyOf(events, samples);
        }

        int getSentenceCount() {
            return mCues.length;
        }

        @Override
        public int getNextEventTimeIndex(long timeUs) {
            // binarySearchCeil with inclusive false finds the first event strictly after timeUs;
            // past the last event it returns the length, reported as -1.
            int index = Util.binarySearchCeil(mEventTimesUs, timeUs, false, false);
            return index < mEventTimesUs.length ? index : -1;
        }

        @Override
        public int getEventTimeCount() {
            return mEventTimesUs.length;
        }

        @Override
        public long getEventTime(int index) {
            return mEventTimesUs[index];
        }

        @Override
        public List<Cue> getCues(long timeUs) {
            // Finds the last sentence starting at or before timeUs, -1 before the first; it shows
            // only until its end, so gaps between sentences give no cue.
            int index = Util.binarySearchFloor(mStartsUs, timeUs, true, false);
            if (index >= 0 && timeUs < mEndsUs[index]) {
                return Collections.singletonList(mCues[index]);
            }
            return Collections.emptyList();
        }
    }

    /**
     * Text shown from startUs until endUs, with the start positions and times of its words.
     */
    private static final class Shown {
        /**
         * text has single spaces and none at its edges; wordStarts are strictly increasing
         * positions in text, each paired with the time at the same index in wordTimesUs.
         */
        final String text;
        final int[] wordStarts;
        final long[] wordTimesUs;
        final long startUs;
        final long endUs;

        Shown(String text, int[] wordStarts, long[] wordTimesUs, long startUs, long endUs) {
            this.text = text;
            this.wordStarts = wordStarts;
            this.wordTimesUs = wordTimesUs;
            this.startUs = startUs;
            this.endUs = endUs;
        }
    }

    /**
     * The new text a sample adds, shown from startUs until endUs.
     */
    private static final class Piece {
        final String text;
        final int[] wordStarts;
        final long[] wordTimesUs;
        final long startUs;
        /**
         * Not final because toPieces extends it when later samples add nothing new.
         */
        long endUs;

        Piece(String text, int[] wordStarts, long[] wordTimesUs, long startUs, long endUs) {
            this.text = text;
            this.wordStarts = wordStarts;
            this.wordTimesUs = wordTimesUs;
            this.startUs = startUs;
            this.endUs = endUs;
        }

        /**
         * Pieces without word times get every time through timeAt.
         */
        boolean hasWordTimes() {
            return wordStarts.length > 0;
        }

        /** Time of a position, interpolated over the piece's span. */
        long timeAt(int offset) {
            // For a piece from 0 to 2 s with 10 chars, offset 5 gives 1 s; the offset is clamped
            // to 0 through length, and length is at least 1 so an empty text does not divide by
            // zero.
            int length = Math.max(1, text.length());
            return startUs + (endUs - startUs) * Math.max(0, Math.min(offset, length)) / length;
        }
    }

    /**
     * Joins the pieces into one text and splits it into timed sentences.
     */
    private static final class Builder {
        private final List<Piece> mPieces;
        private final String mText;
        /**
         * Start of each piece in mText, ascending; pieceAt searches it to map a position back to
         * its piece.
         */
        private final int[] mOffsets;

        /**
         * Pieces are joined by one space each, so the char before every piece but the first is a
         * separating space that pieceAt assigns to that piece.
         */
        Builder(List<Piece> pieces) {
            mPieces = pieces;
            mOffsets = new int[pieces.size()];
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < pieces.size(); i++) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                mOffsets[i] = text.length();
                text.append(pieces.get(i).text);
            }
            mText = text.toString();
        }

        Timeline build() {
            List<int[]> sentences = new ArrayList<>();
            // Text counts as punctuated with at least one end per PUNCTUATED_CHARS chars: 600
            // chars with 2 ends gives 600 >= 600, so only SILENCE_US pauses cut; fewer ends lower
            // the bar to PAUSE_US.
            boolean punctuated = splitAtEnds(sentences) * PUNCTUATED_CHARS >= mText.length();
            long stopUs = punctuated ? SILENCE_US : PAUSE_US;

            List<int[]> parts = new ArrayList<>();
            for (int[] sentence : sentences) {
                // parts collects the sentences cut at pauses and then by length, in text order.
                cutAtPauses(sentence[0], sentence[1], stopUs, parts);
            }

            // A part that starts no later than the previous one is merged into it
            List<int[]> kept = new ArrayList<>();
            List<Long> keptStarts = new ArrayList<>();
            for (int[] part : parts) {
                long sentenceStart = startUsAt(part[0]);
                // Parts whose first words start at the same time, as with interpolation or one
                // word time spanning a cut, would get no time of their own, so their text joins
                // the previous cue.
                if (!kept.isEmpty() && sentenceStart <= keptStarts.get(keptStarts.size() - 1)) {
                    kept.get(kept.size() - 1)[1] = part[1];
                    continue;
                }
                kept.add(part);
                keptStarts.add(sentenceStart);
            }

            long[] starts = new long[kept.size()];
            long[] ends = new long[kept.size()];
            Cue[] cues = new Cue[kept.size()];
            for (int i = 0; i < kept.size(); i++) {
                int[] part = kept.get(i);
                starts[i] = keptStarts.get(i);
                // A sentence lasts until its last char has been said plus LINGER_US: said by 10 s
                // it ends at 11.5 s, but a next sentence at 11 s cuts it to 11 s.
                long endUs = saidUsAt(part[1] - 1) + LINGER_US;
                if (i + 1 < kept.size()) {
                    endUs = Math.min(endUs, keptStarts.get(i + 1));
                }
                // Each sentence lasts at least 1 µs, so it has a window where getCues returns it.
                ends[i] = Math.max(endUs, starts[i] + 1);
                cues[i] = new Cue.Builder().setText(mText.substring(part[0], part[1])).build();
            }
            return new Timeline(starts, ends, cues);
        }

        /**
         * Splits the text at sentence ends.
         *
         * @return The number of sentence ends found.
         */
        private int splitAtEnds(List<int[]> sentences) {
            // trueStart is where the current sentence begins; sized counts the cuts made.
            int trueStart = 0;
            int sized = 0;
            for (int i = 0; i < mText.length(); i++) {
                char ch = mText.charAt(i);
                boolean definite = WIDE_ENDS.indexOf(ch) >= 0;
                if (!definite && ENDS.indexOf(ch) < 0) {
                    continue;
                }
                // weak holds only while the whole run is dots and ellipses; a ! or ? in the run
                // always cuts.
                boolean weak = ch == '.' || ch == '…';
                int dot = i;

                // Takes in following end marks and closing quotes
                int end = i + 1;
                while (end < mText.length()) {
                    char next = mText.charAt(end);
                    if (ENDS.indexOf(next) >= 0 || WIDE_ENDS.indexOf(next) >= 0) {
                        definite |= WIDE_ENDS.indexOf(next) >= 0;
                        weak &= next == '.' || next == '…';
                        end++;
                    } else if (CLOSERS.indexOf(next) >= 0) {
                        end++;
                    } else {
                        break;
                    }
                }
                // The loop resumes after the whole run of marks and closers.
                i = end - 1;

                // Other than wide ends, an end needs a space or the text end after it;
                // a dot after an abbreviation or before a lower-case word ends nothing
                boolean cutsNow = definite
                        || end >= mText.length() || mText.charAt(end) == ' ';
                // "Mr. Smith" keeps going because "Mr" is listed; "3.5" never cuts since no space
                // follows the dot; "Wait... then" continues into the lower-case word.
                boolean cutsLater = weak && (isAbbreviation(dot) || isLowerCaseNext(end));
                if (!cutsNow || cutsLater) {
                    continue;
                }
                // The sentence includes its end marks and closers, up to end.
                addTrimmed(trueStart, end, sentences);
                sized++;
                trueStart = end;
            }
            // The rest after the last end
            addTrimmed(trueStart, mText.length(), sentences);
            return sized;
        }

        private boolean isAbbreviation(int dot) {
            // The word before the dot, without opening quotes and brackets
            int trueStart = mText.lastIndexOf(' ', dot - 1) + 1;
            while (trueStart < dot && OPENERS.indexOf(mText.charAt(trueStart)) >= 0) {
                trueStart++;
            }
            String word = mText.substring(trueStart, dot);
            if (word.isEmpty()) {
                return false;
            }
            if (word.length() == 1 && Character.isLetter(word.charAt(0))) {
                // An initial
                return true;
            }
            // A word with a dot inside, like "e.g"
            if (word.indexOf('.') >= 0) {
                return true;
            }
            // Only listed words count beyond initials and dotted words, so "etc" followed by a
            // capital ends the sentence.
            return ABBREVIATIONS.contains(word.toLowerCase(Locale.ROOT));
        }

        private boolean isLowerCaseNext(int next) {
            while (next < mText.length()
                    && (mText.charAt(next) == ' ' || OPENERS.indexOf(mText.charAt(next)) >= 0)) {
                next++;
            }
            // Only a lower-case letter keeps the sentence going; a digit, a capital or the text
            // end lets the dot cut.
            return next < mText.length() && Character.isLowerCase(mText.charAt(next));
        }

        /**
         * Spaces around a range are dropped and empty ranges skipped, so every listed range holds
         * at least one non-space char.
         */
        private void addTrimmed(int start, int end, List<int[]> list) {
            while (start < end && mText.charAt(start) == ' ') {
                start++;
            }
            while (end > start && mText.charAt(end - 1) == ' ') {
                end--;
            }
            if (end > start) {
                list.add(new int[]{start, end});
            }
        }

        private void cutAtPauses(int start, int end, long stopUs, List<int[]> sentences) {
            // The bounds skip the first and last char, so an edge space never cuts; after each cut
            // the next part starts after the space.
            for (int i = start + 1; i < end - 1; i++) {
                if (mText.charAt(i) == ' ' && pauseUsAt(i) >= stopUs) {
                    cutLong(start, i, sentences);
                    start = i + 1;
                }
            }
            cutLong(start, end, sentences);
        }

        /**
         * Cuts text longer than MAX_CHARS at the longest pause of at least PAUSE_US, else at the clause
         * end nearest the middle, else at the space nearest the middle.
         */
        private void cutLong(int start, int end, List<int[]> sentences) {
            if (end - start <= MAX_CHARS) {
                addTrimmed(start, end, sentences);
                return;
            }
            int middle = (start + end) / 2;
            int pause = -1;
            // Starting just below PAUSE_US makes only pauses of at least PAUSE_US candidates; the
            // strict comparison keeps the earliest of equal pauses.
            long pauseUs = PAUSE_US - 1;
            int clause = -1;
            int nearest = -1;
            // Spaces within MIN_PART_CHARS of either edge are skipped so neither side is tiny; for
            // 0 to 130, spaces 20 to 109 are checked around the middle 65.
            int minProblem = start + MIN_PART_CHARS;
            int maxProblem = end - MIN_PART_CHARS;
            for (int i = minProblem; i < maxProblem; i++) {
                if (mText.charAt(i) != ' ') {
                    continue;
                }
                long thisPauseUs = pauseUsAt(i);
                if (thisPauseUs > pauseUs) {
                    pause = i;
                    pauseUs = thisPauseUs;
                }
                // A clause mark right next to the space
                boolean stands = CLAUSE_ENDS.indexOf(mText.charAt(i - 1)) >= 0
                        || CLAUSE_ENDS.indexOf(mText.charAt(i + 1)) >= 0;
                if (stands && (clause < 0 || Math.abs(i - middle) < Math.abs(clause - middle))) {
                    clause = i;
                }
                if (nearest < 0 || Math.abs(i - middle) < Math.abs(nearest - middle)) {
                    nearest = i;
                }
            }
            int boundary = pause >= 0 ? pause : clause >= 0 ? clause : nearest;
            // With no usable space, such as one very long word, the text is kept whole even past
            // MAX_CHARS.
            if (boundary < 0) {
                addTrimmed(start, end, sentences);
                return;
            }
            // Both halves are cut again until each fits or has no usable space; the space at
            // boundary belongs to neither.
            cutLong(start, boundary, sentences);
            cutLong(boundary + 1, end, sentences);
        }

        /**
         * Time between the words around a space.
         */
        private long pauseUsAt(int space) {
            int before = pieceAt(space - 1);
            int after = pieceAt(space + 1);
            // Both sides in one untimed piece would differ only by an even spread, not a real
            // silence; across pieces the sample start times show real gaps.
            if (before == after && !mPieces.get(before).hasWordTimes()) {
                // Interpolated times inside one piece give no pauses
                return 0;
            }
            // Start of the word after the space minus start of the word before it, so the time
            // that word took counts too.
            return startUsAt(space + 1) - startUsAt(space - 1);
        }

        private int pieceAt(int position) {
            // With stayInBounds true this gives the last piece starting at or before position and
            // never -1.
            int piece = Util.binarySearchFloor(mOffsets, position, true, true);
            if (piece + 1 < mPieces.size()
                    && position >= mOffsets[piece] + mPieces.get(piece).text.length()) {
                // The space after a piece belongs to the next one
                return piece + 1;
            }
            return piece;
        }

        /** Time when the word at a position starts. */
        private long startUsAt(int position) {
            int i = pieceAt(position);
            Piece piece = mPieces.get(i);
            // The space before a piece maps to offset -1, clamped to 0, the piece's first word.
            int offset = Math.max(0, position - mOffsets[i]);
            if (piece.hasWordTimes()) {
                int word = Util.binarySearchFloor(piece.wordStarts, offset, true, false);
                // A position before the first timed word takes the piece start.
                return word >= 0 ? piece.wordTimesUs[word] : piece.startUs;
            }
            return piece.timeAt(offset);
        }

        /** Time when the word at a position has been said. */
        private long saidUsAt(int position) {
            int i = pieceAt(position);
            Piece piece = mPieces.get(i);
            int offset = Math.max(0, position - mOffsets[i]);
            if (piece.hasWordTimes()) {
                int word = Util.binarySearchFloor(piece.wordStarts, offset, true, false);
                long fromUs = word >= 0 ? piece.wordTimesUs[word] : piece.startUs;
                // Until the next word starts, but at most MAX_WORD_US
                long untilUs = word + 1 < piece.wordStarts.length
                        ? piece.wordTimesUs[word + 1] : piece.endUs;
                // A word at 5 s followed by one at 8 s is said by 6 s; the outer max keeps the
                // result from going before fromUs when the next time is earlier.
                return Math.max(fromUs, Math.min(untilUs, fromUs + MAX_WORD_US));
            }
            // offset + 1 gives the time at the end of the char rather than its start.
            return piece.timeAt(offset + 1);
        }
    }
}
