package com.dortevo.sharedutils.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileHelpers {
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

    public static void stringToFile(String content, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes a temporary file beside the target and renames it over the target, so readers see
     * either the old or the new contents.
     */
    public static void stringToFileAtomic(String content, File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        stringToFile(content, temp);
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Can't replace " + file);
        }
    }
}
