package com.mivorio.dev403604.app370661;

import android.os.Environment;

/**
 * Whether downloads can be stored: external storage mounted and writable.
 */
final class StorageChecker {

    private StorageChecker() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
