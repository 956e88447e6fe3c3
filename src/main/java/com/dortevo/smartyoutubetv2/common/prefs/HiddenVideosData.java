package com.dortevo.smartyoutubetv2.common.prefs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataSaverBase;

import java.util.Map;

/**
 * Videos the account hid from a section, as (section id, video id) entries.
 */
public class HiddenVideosData extends DataSaverBase {
    private static final int VIDEOS = 0;
    @SuppressLint("StaticFieldLeak")
    private static HiddenVideosData sInstance;

    private HiddenVideosData(Context context) {
        super(context, "hidden_videos_data", true, true);
    }

    public static HiddenVideosData instance(Context context) {
        if (sInstance == null) {
            sInstance = new HiddenVideosData(context.getApplicationContext());
        }

        return sInstance;
    }

    public boolean isHidden(int sectionId, String videoId) {
        String[] entries = Helpers.splitObj(getString(VIDEOS, null));
        for (int i = 0; entries != null && i + 1 < entries.length; i += 2) {
            if (Helpers.parseInt(entries[i], -1) == sectionId && entries[i + 1].equals(videoId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the video from the section (the video menu's "Hide").
     */
    public void hide(int sectionId, String videoId) {
        if (videoId == null || isHidden(sectionId, videoId)) {
            return;
        }
        String entries = getString(VIDEOS, null);
        setString(VIDEOS, entries != null ? Helpers.mergeObj(entries, sectionId, videoId) : Helpers.mergeObj(sectionId, videoId));
    }

    /**
     * The entries follow their sections to the new ids (sections: old id to new id).
     */
    public void moveSections(Map<Integer, Integer> sections) {
        String[] entries = Helpers.splitObj(getString(VIDEOS, null));
        if (entries == null) {
            return;
        }

        for (int i = 0; i + 1 < entries.length; i += 2) {
            Integer newId = sections.get(Helpers.parseInt(entries[i], -1));
            if (newId != null) {
                entries[i] = String.valueOf(newId);
            }
        }
        setString(VIDEOS, Helpers.mergeObj((Object[]) entries));
    }
}
