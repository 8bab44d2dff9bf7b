package com.mivorio.dev130378.app157209;

import android.os.Environment;

/** Settings of the audio cache. */
public final class CacheSettings {

    /** Whether items left QUEUED are handed to the downloader again. */
    static boolean autoDownloadEnabled = true;

    /** Whether downloaded files are kept in the cache. */
    static boolean autoCacheEnabled = true;

    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is usable only while that is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    /** Whether a downloaded file is kept in the cache for playing again. */
    public static boolean isAutoCache() {
        return autoCacheEnabled;
    }
}
