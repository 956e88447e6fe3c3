package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * General settings, at the positions of the "general_data" slot that SyncedSettings lays out.
 */
public class GeneralData extends DataSaverBase {
    private static final int OK_BUTTON_LONG_PRESS_DISABLED = 12;
    private static final int SETTINGS_PASSWORD = 20;
    private static final int PROXY_ENABLED = 21;
    private static final int GLOBAL_CLOCK = 31;
    private static final int CHILD_MODE = 34;
    /**
     * "sectionId:position" pairs joined by commas.
     */
    private static final int REMEMBERED_POSITIONS = 63;
    @SuppressLint("StaticFieldLeak")
    private static GeneralData sInstance;

    private GeneralData(Context context) {
        super(context, "general_data", true, true);
    }

    public static GeneralData instance(Context context) {
        if (sInstance == null) {
            sInstance = new GeneralData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isOkButtonLongPressDisabled() {
        return getBoolean(OK_BUTTON_LONG_PRESS_DISABLED, false);
    }

    public boolean isGlobalClockEnabled() {
        return getBoolean(GLOBAL_CLOCK, false);
    }

    public boolean isChildModeEnabled() {
        return getBoolean(CHILD_MODE, false);
    }

    /**
     * Null when the settings have no password.
     */
    public String getSettingsPassword() {
        return getString(SETTINGS_PASSWORD, null);
    }

    public boolean isProxyEnabled() {
        return getBoolean(PROXY_ENABLED, false);
    }

    /**
     * The remembered positions follow the sections to their new ids (sections: old id to new
     * id); a section the map sends nowhere (null) loses its position.
     */
    public void normalizeGroupIds(Function<String, String> findChannelGroupId, Function<String, String> findPlaylistGroupId,
                                  Map<Integer, Integer> sections) {
        String positions = getString(REMEMBERED_POSITIONS, null);
        if (positions == null || sections.isEmpty()) {
            return;
        }

        List<String> result = new ArrayList<>();
        for (String pair : positions.split(",")) {
            String[] parts = pair.split(":");
            int sectionId = Helpers.parseInt(parts[0], -1);
            if (parts.length != 2 || !sections.containsKey(sectionId)) {
                result.add(pair);
            } else if (sections.get(sectionId) != null) {
                result.add(sections.get(sectionId) + ":" + parts[1]);
            }
        }
        setString(REMEMBERED_POSITIONS, String.join(",", result));
    }
}
