package com.mivorio.dev130378.app157209;

import android.app.PendingIntent;

/** What the station screens ask of the audio cache; AudioCacheService implements it. */
public interface MetadataLoader {

    /** Merges an older cache index file into the current one, then deletes that file. */
    void mergeAndDelete(String filename);

    /** Makes the named cache index file the current one. */
    void setCurrent(String filename);

    /**
     * Whether the cache index holds an item for fromUrl.
     */
    boolean hasEntry(String fromUrl);

    CacheItem getItem(String fromUrl);

    void setAvailable(String uri, boolean available);

    void setState(String uri, CacheItem.CacheState state);

    void setProgress(String uri, int progress);

    boolean download(String fromUrl);

    boolean startDownload(String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent onComplete);

    void cancelDownload(String fromUrl);

    boolean deleteCachedFile(String fromUrl);

    /** The path in the cache directory of a cached file's name or path. */
    String getCachedFilePath(String fileName);
}
