/*
 * Adds foreground color spans to a copy of JSON text in one left-to-right pass and never changes
 * the text itself. Each position is tried as a string, a number or a true/false/null literal; a
 * string counts as a key when the next non-whitespace character after its closing quote is a
 * colon. Every recognized token is skipped as a whole, so text inside strings is never scanned for
 * numbers or literals.
 */
package com.dortevo.smartyoutubetv2.common.diagnostics;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

/**
 * Lightweight JSON syntax highlighting. Paints keys, string values, numbers and the
 * true/false/null literals with distinct colors over a pretty-printed {@link org.json.JSONObject}
 * dump. It is a single linear scan with {@link android.text.style.ForegroundColorSpan}s — no
 * dependency, no full JSON grammar — and it preserves the input text (it only paints, never
 * rewrites characters).
 */
public final class JsonHighlighter {
    private JsonHighlighter() {}

    private static final String[] LITERALS = {"true", "false", "null"};

    /**
     * Anything not recognized, such as braces, commas and whitespace, advances one character and
     * stays unpainted.
     */
    public static SpannableStringBuilder highlight(CharSequence json, int keyColor, int stringColor,
                                                   int numberColor, int literalColor) {
        SpannableStringBuilder sb = new SpannableStringBuilder(json);
        final int n = json.length();
        int i = 0;
        while (i < n) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = getStringEnd(json, i);
                // "key": vs "value": — look ahead past whitespace for the colon that marks a key.
                int after = getNextNonSpace(json, end);
                color(sb, i, end, after == ':' ? keyColor : stringColor);
                i = end;
            } else if (c == '-' || isDigit(c)) {
                // A leading '-' or digit starts a number, which then takes any run of digits, '.',
                // 'e', 'E', '+' and '-' without checking that the run is valid.
                int end = i + 1;
                while (end < n && isNumberPart(json.charAt(end))) end++;
                color(sb, i, end, numberColor);
                i = end;
            } else {
                int end = getLiteralEnd(json, i);
                if (end > i) {
                    color(sb, i, end, literalColor);
                    i = end;
                } else {
                    i++;
                }
            }
        }
        return sb;
    }

    /** End (exclusive) of the JSON string starting at the opening quote {@code q}. */
    private static int getStringEnd(CharSequence s, int q) {
        // A backslash skips itself and the next character, so an escaped quote does not end the
        // string.
        int i = q + 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\') {
                i += 2; // skip the escaped character
                continue;
            }
            if (c == '"') return i + 1;
            i++;
        }
        // An unterminated string, or a trailing backslash that jumps past the end, runs to the end
        // of the text.
        return s.length();
    }

    private static char getNextNonSpace(CharSequence s, int from) {
        int i = from;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') return c;
            i++;
        }
        // 0 at the end of the text is never ':', so a final string is painted as a value.
        return 0;
    }

    /** End (exclusive) of a true/false/null literal starting at {@code i}, or {@code i} if none. */
    private static int getLiteralEnd(CharSequence s, int i) {
        for (String lit : LITERALS) {
            int end = i + lit.length();
            if (end <= s.length() && lit.contentEquals(s.subSequence(i, end))) return end;
        }
        return i;
    }

    private static boolean isNumberPart(char c) {
        return isDigit(c) || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static void color(SpannableStringBuilder sb, int from, int to, int argbColor) {
        // Exclusive bounds mean text inserted at either edge later does not take on the color.
        sb.setSpan(new ForegroundColorSpan(argbColor), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
