package com.dortevo.sharedutils.helpers;

import android.content.Context;

import com.dortevo.sharedutils.mylogger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileHelpers {
    private static final String TAG = FileHelpers.class.getSimpleName();

    private FileHelpers() {
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Null when the file is missing or can't be read.
     */
    public static String getFileContents(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when written; a failure is logged (the callers keep their data in memory and write again later).
     */
    public static boolean stringToFile(String content, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            Log.e(TAG, "Can't create %s", parent);
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Can't write %s: %s", file, e.getMessage());
            return false;
        }
    }

    /**
     * Writes a temporary file beside the target and renames it over the target, so readers see
     * either the old or the new contents.
     */
    public static void stringToFileAtomic(String content, File file) {
        File temp = new File(file.getPath() + ".tmp");
        if (stringToFile(content, temp) && !temp.renameTo(file)) {
            temp.delete();
            Log.e(TAG, "Can't replace %s", file);
        }
    }
}
