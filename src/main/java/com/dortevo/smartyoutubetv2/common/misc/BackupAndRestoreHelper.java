package com.dortevo.smartyoutubetv2.common.misc;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

/**
 * All-files access (Android R on), which reading a backup from a shared folder needs.
 */
public class BackupAndRestoreHelper {
    private static final int ALL_FILES_ACCESS_REQUEST_CODE = 113;
    private static final String MANAGE_EXTERNAL_STORAGE_OP = "android:manage_external_storage";
    private final Context mContext;

    public BackupAndRestoreHelper(Context context) {
        mContext = context;
    }

    /**
     * What Environment.isExternalStorageManager reads: the app op the system screen grants.
     */
    public boolean hasAllFilesAccess() {
        AppOpsManager appOps = mContext.getSystemService(AppOpsManager.class);
        return appOps.unsafeCheckOpNoThrow(MANAGE_EXTERNAL_STORAGE_OP, Process.myUid(), mContext.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Opens the system screen that grants the access; onGranted runs when the user comes back with
     * it granted. False when the screen can't be opened from here (no screen of the app to return
     * to).
     */
    public boolean requestAllFilesAccess(Runnable onGranted) {
        if (!(mContext instanceof MotherActivity)) {
            return false;
        }

        MotherActivity activity = (MotherActivity) mContext;
        activity.addOnResult((requestCode, resultCode, data) -> {
            if (requestCode == ALL_FILES_ACCESS_REQUEST_CODE && hasAllFilesAccess()) {
                onGranted.run();
            }
        });
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, ALL_FILES_ACCESS_REQUEST_CODE);

        return true;
    }
}
