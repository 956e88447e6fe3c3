/*
 * Stand-in for the MaterialFilePicker library, which no registry here serves: only the members the app calls. It
 * opens ui.FilePickerActivity, a plain list of a folder's files, for a result with the picked file's path.
 */
package arte.programar.materialfile;

import android.app.Activity;
import android.content.Intent;

import arte.programar.materialfile.ui.FilePickerActivity;

public class MaterialFilePicker {
    private Activity mActivity;
    private String mTitle;
    private String mRootPath;
    private String mPath;

    public MaterialFilePicker withActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public MaterialFilePicker withTitle(String title) {
        mTitle = title;
        return this;
    }

    /** The picker goes no higher than this folder. */
    public MaterialFilePicker withRootPath(String rootPath) {
        mRootPath = rootPath;
        return this;
    }

    /** The folder it opens in (default: the root). */
    public MaterialFilePicker withPath(String path) {
        mPath = path;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(mActivity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.ARG_TITLE, mTitle)
                .putExtra(FilePickerActivity.ARG_ROOT_PATH, mRootPath)
                .putExtra(FilePickerActivity.ARG_PATH, mPath != null ? mPath : mRootPath);
        mActivity.startActivityForResult(intent, requestCode);
    }
}
