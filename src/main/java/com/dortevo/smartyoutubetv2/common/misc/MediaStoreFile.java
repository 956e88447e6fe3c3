package com.dortevo.smartyoutubetv2.common.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A new file in a Documents subfolder of shared storage, made through MediaStore (Android Q on),
 * where the app needs no storage permission.
 */
public class MediaStoreFile {
    private final Context mContext;
    private final String mName;
    private final String mDirName;
    private Uri mUri;

    public MediaStoreFile(Context context, String name, String dirName) {
        mContext = context;
        mName = name;
        mDirName = dirName;
    }

    /**
     * Creates the file and opens it for writing; null when the store refuses to make it.
     */
    public OutputStream openOutputStream() throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, mName);
        String extension = MimeTypeMap.getFileExtensionFromUrl(mName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + mDirName);

        mUri = mContext.getContentResolver().insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        return mUri != null ? mContext.getContentResolver().openOutputStream(mUri) : null;
    }

    /**
     * The name the store gave the file (it numbers a name already taken), or null before the file
     * exists or when the store doesn't tell.
     */
    public String getStoredName() {
        if (mUri == null) {
            return null;
        }

        try (Cursor cursor = mContext.getContentResolver().query(mUri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
