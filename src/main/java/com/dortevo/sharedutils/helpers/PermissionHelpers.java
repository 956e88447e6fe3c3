package com.dortevo.sharedutils.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionHelpers {
    /**
     * The code of the storage request; the presenters match their results on it.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 112;
    public static final int REQUEST_MIC = 113;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final String[] PERMISSIONS_MIC = {Manifest.permission.RECORD_AUDIO};

    private PermissionHelpers() {
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_STORAGE);
    }

    public static void verifyStoragePermissions(Context context) {
        requestPermissions(context, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    public static boolean hasMicPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_MIC);
    }

    public static void verifyMicPermissions(Context context) {
        requestPermissions(context, PERMISSIONS_MIC, REQUEST_MIC);
    }

    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only an Activity can ask; the missing ones are requested.
     */
    private static void requestPermissions(Context context, String[] permissions, int requestCode) {
        if (context instanceof Activity && !hasPermissions(context, permissions)) {
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
        }
    }
}
