/*
 * Compares the external storage state with MEDIA_MOUNTED, which read-only media does not match.
 */
package com.talrotix.djbadliar;

import android.os.Environment;

public class StorageHelper {

    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
