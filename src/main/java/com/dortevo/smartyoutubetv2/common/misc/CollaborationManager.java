package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collaborations: videos whose channel name joins several authors ("A and B", "A & B", "A, B").
 * The result cached per name tells whether the name was found to be one channel's own name (false)
 * or several authors (true); an unknown name gives null.
 */
public class CollaborationManager {
    private static final String[] SEPARATORS = {" and ", " & ", ", "};
    private static CollaborationManager sInstance;
    private final Map<String, Boolean> mResults = Collections.synchronizedMap(new HashMap<>());

    public static synchronized CollaborationManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new CollaborationManager();
        }

        return sInstance;
    }

    public static boolean isCandidate(String channelName) {
        return getChannelNames(channelName).size() > 1;
    }

    public static List<String> getChannelNames(String channelName) {
        List<String> names = new ArrayList<>();
        if (channelName == null) {
            return names;
        }

        names.add(channelName);
        for (String separator : SEPARATORS) {
            List<String> split = new ArrayList<>();
            for (String name : names) {
                for (String part : name.split(java.util.regex.Pattern.quote(separator))) {
                    if (!part.trim().isEmpty()) {
                        split.add(part.trim());
                    }
                }
            }
            names = split;
        }

        return names;
    }

    public Boolean getCachedResult(String channelName) {
        return mResults.get(channelName);
    }
}
