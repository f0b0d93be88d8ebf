package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

/**
 * Folders on external storage where the user's own files live.
 */
public final class StoragePaths {

    private StoragePaths() {
    }

    /** The folder of the saved control layouts. */
    public static File getLayoutDirectory() {
        // Only builds the path; the folder may not exist yet.
        return new File(Environment.getExternalStorageDirectory(), "gba/layouts");
    }
}
