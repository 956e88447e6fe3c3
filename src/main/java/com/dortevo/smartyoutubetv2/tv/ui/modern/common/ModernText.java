/*
 * Converts all-caps display text to sentence case and leaves any text containing a lower-case
 * letter unchanged.
 */
package com.dortevo.smartyoutubetv2.tv.ui.modern.common;

import java.util.Locale;

/**
 * String normalisation for displayed text: turns all-caps labels into sentence case.
 */
public final class ModernText {

    private ModernText() {
    }

    /**
     * Lower-cases an all-caps string of at least two letters, keeping only its first letter upper case.
     * @return sentence case if the input is all-caps, otherwise the input unchanged.
     */
    public static String sentenceCase(CharSequence s) {
        return sentenceCase(s, Locale.getDefault());
    }

    public static String sentenceCase(CharSequence s, Locale locale) {
        if (s == null) {
            return null;
        }

        String str = s.toString();
        // Counts upper-case letters and returns early at the first lower-case one; non-letters are
        // ignored.
        int upper = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isLetter(c)) {
                if (Character.isLowerCase(c)) {
                    return str;
                }
                upper++;
            }
        }

        // Text with fewer than two letters, e.g. "A" or "5", is returned as is.
        if (upper < 2) {
            return str;
        }

        // Both casing steps use the given locale; e.g. "2 NEW ITEMS" becomes "2 new items" and
        // then "2 New items", because the first letter, not the first character, is capitalised.
        String lower = str.toLowerCase(locale);
        for (int i = 0; i < lower.length(); i++) {
            if (Character.isLetter(lower.charAt(i))) {
                return lower.substring(0, i)
                        + lower.substring(i, i + 1).toUpperCase(locale)
                        + lower.substring(i + 1);
            }
        }

        return lower;
    }
}
