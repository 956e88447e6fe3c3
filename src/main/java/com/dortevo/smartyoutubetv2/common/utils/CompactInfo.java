/*
 * A video's info line ("Author • 1.2K views • 3 days ago") in its compact form, for the narrow places that
 * show shorts: one line, its parts (split at line breaks or bullets) joined by one bullet, runs of spaces as one.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import java.util.ArrayList;
import java.util.List;

public final class CompactInfo {
    private static final String DIVIDER = " \u2022 ";

    private CompactInfo() {
    }

    public static String compact(String info) {
        if (info == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : info.split("[\\n\u2022]")) {
            part = part.trim().replaceAll("\\s+", " ");
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return String.join(DIVIDER, parts);
    }
}
