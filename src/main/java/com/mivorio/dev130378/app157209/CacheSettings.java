package com.mivorio.dev130378.app157209;

import android.os.Environment;

/** Settings of the audio cache. */
public final class CacheSettings {

    /** Whether items left QUEUED are handed to the downloader again. */
    static boolean autoDownloadEnabled = true;

    /**
     * Holds only static settings, so it is never instantiated.
     */
    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is usable only while that is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When false, items left QUEUED are not handed to the downloader again.
     */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
