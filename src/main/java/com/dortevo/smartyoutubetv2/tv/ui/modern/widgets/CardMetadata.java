/*
 * Turns one subtitle CharSequence into an immutable triple of label, line1 and line2 through the
 * static parse method. parse filters the parts, takes off a label, picks the layout with
 * startsWithDigit and rebuilds text with join. Null or empty input gives all three fields null.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.widgets;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a card's "subtitle" string into its parts.
 * <p>
 * Parts are separated by {@link #DELIM}; empty parts and "LIVE" are skipped.
 * With four or more parts the first one becomes the label. If the next part starts
 * with a digit, all remaining parts form the second line. Otherwise that part is the
 * first line and the rest is joined into the second line.
 */
public final class CardMetadata {
    /**
     * Used both as the split pattern and, with a space on each side, as the separator that join
     * writes between parts.
     */
    private static final String DELIM = "\u2022";

    public final String label;
    public final String line1;
    public final String line2;

    private CardMetadata(String label, String line1, String line2) {
        this.label = label;
        this.line1 = line1;
        this.line2 = line2;
    }

    public static CardMetadata parse(CharSequence text) {
        if (text == null || text.length() == 0) {
            return new CardMetadata(null, null, null);
        }

        List<String> parts = new ArrayList<>();
        for (String part : text.toString().split(DELIM)) {
            String trimmed = part.trim();
            // "LIVE" is dropped before the parts are counted, so it never decides whether a label
            // is taken.
            if (!trimmed.isEmpty() && !"LIVE".equals(trimmed)) {
                parts.add(trimmed);
            }
        }

        if (parts.isEmpty()) {
            return new CardMetadata(null, null, null);
        }

        String label = null;
        // Example: "A • B • C • D" gives label A, line1 B and line2 "C • D", while "A • B • C"
        // takes no label.
        if (parts.size() >= 4) {
            label = parts.remove(0); // the first part becomes the label
        }
        if (startsWithDigit(parts.get(0))) {
            // Typically: views • age • duration
            return new CardMetadata(label, null, join(parts, 0));
        }
        String line1 = parts.get(0);
        String line2 = parts.size() > 1 ? join(parts, 1) : null;
        return new CardMetadata(label, line1, line2);
    }

    private static boolean startsWithDigit(String part) {
        // charAt(0) cannot fail here because empty parts were filtered out in parse.
        return Character.isDigit(part.charAt(0));
    }

    private static String join(List<String> parts, int fromIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = fromIndex; i < parts.size(); i++) {
            if (sb.length() > 0) {
                sb.append(' ').append(DELIM).append(' ');
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
