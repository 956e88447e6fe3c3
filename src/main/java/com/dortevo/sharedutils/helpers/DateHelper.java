package com.dortevo.sharedutils.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateHelper {
    private DateHelper() {
    }

    /**
     * The current local time as a file-name-safe stamp, e.g. 2024-05-01_13-45-09.
     */
    public static String createTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }
}
