package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

public class AiSListFilterData extends DataSaverBase {
    private static final int BLOCK_ON_REPORT = 0;
    private static final int REPORT_AS = 1;
    private static final int MARK_COLORS_START = 2;
    private static final int[] MARK_COLORS = {Color.RED, 0xFFFF9800, Color.YELLOW, Color.MAGENTA};
    @SuppressLint("StaticFieldLeak")
    private static AiSListFilterData sInstance;

    private AiSListFilterData(Context context) {
        super(context, null, true, true);
    }

    public static AiSListFilterData instance(Context context) {
        if (sInstance == null) {
            sInstance = new AiSListFilterData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isBlockOnReportEnabled() {
        return getBoolean(BLOCK_ON_REPORT, false);
    }

    public void setBlockOnReportEnabled(boolean enabled) {
        setBoolean(BLOCK_ON_REPORT, enabled);
    }

    /**
     * How a report is signed: 0 anonymously, 1 with the account name.
     */
    public int getReportAs() {
        return getInt(REPORT_AS, 0);
    }

    public void setReportAs(int reportAs) {
        setInt(REPORT_AS, reportAs);
    }

    /**
     * The color that marks the channels of a list.
     */
    public int getMarkColor(int list) {
        int defaultColor = MARK_COLORS[Math.abs(list) % MARK_COLORS.length];
        return list >= 0 ? getInt(MARK_COLORS_START + list, defaultColor) : defaultColor;
    }
}
