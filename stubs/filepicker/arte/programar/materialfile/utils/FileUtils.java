/*
 * Stand-in for the MaterialFilePicker library's file helpers (see MaterialFilePicker): only the members the app calls.
 */
package arte.programar.materialfile.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    /** The file at the path; for no path, the shared storage root, or null when there is none. */
    public static File getFile(Context context, String path) {
        if (path != null) {
            return new File(path);
        }
        File root = Environment.getExternalStorageDirectory();
        return root != null && root.isDirectory() ? root : null;
    }
}
