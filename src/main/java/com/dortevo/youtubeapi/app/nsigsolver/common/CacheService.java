package com.dortevo.youtubeapi.app.nsigsolver.common;

import com.dortevo.sharedutils.prefs.GlobalPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A disk cache in sections: each entry is a file "section/key" in the app's files, holding the
 * version on its first line and the text after it.
 */
public final class CacheService {
    private static final String DIR = "service_cache";

    private CacheService() {
    }

    public static synchronized CachedData load(String section, String key) throws IOException {
        File file = new File(getDir(section), key);
        if (!file.isFile()) {
            return null;
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int end = content.indexOf('\n');
        return end < 0 ? null : new CachedData(content.substring(end + 1), content.substring(0, end));
    }

    public static synchronized void store(String section, String key, CachedData data) throws IOException {
        File dir = getDir(section);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        String content = data.getVersion() + "\n" + data.getCode();
        Files.write(new File(dir, key).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized void clear(String section) {
        File[] files = getDir(section).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getDir(String section) {
        return new File(new File(GlobalPreferences.sInstance.getContext().getFilesDir(), DIR), section);
    }
}
