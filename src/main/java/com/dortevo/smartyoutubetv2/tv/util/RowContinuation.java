/*
 * Tells when a focused card is near the end of its row (time to fetch the next page ahead) or at
 * its end. Each row size is reported once, so moving back and forth near the end doesn't ask for
 * the same page again.
 */
package com.dortevo.smartyoutubetv2.tv.util;

import com.dortevo.smartyoutubetv2.tv.adapter.VideoGroupObjectAdapter;

import java.util.Map;
import java.util.WeakHashMap;

public class RowContinuation {
    public static final int NONE = 0;
    public static final int NEAR_END = 1;
    public static final int END = 2;
    /** Cards from the end that count as near it. */
    private static final int NEAR_END_COUNT = 4;
    private final Map<VideoGroupObjectAdapter, Integer> mReportedSizes = new WeakHashMap<>();

    public int onItemSelected(VideoGroupObjectAdapter adapter, int position) {
        int size = adapter.size();
        Integer reported = mReportedSizes.get(adapter);

        if (position >= size - 1) {
            // The end is reported each time it's reached: the previous page may have failed
            mReportedSizes.put(adapter, size);
            return END;
        }

        if (position >= size - NEAR_END_COUNT && (reported == null || reported != size)) {
            mReportedSizes.put(adapter, size);
            return NEAR_END;
        }

        return NONE;
    }
}
