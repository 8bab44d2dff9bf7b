package com.mivorio.dev130378.app157209;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: url to CacheItem. Every change of an item's state is told to
 * stateListener; a cached file that a merge leaves without an entry is deleted and told to
 * deleteListener. Methods are synchronized since the screens read it off the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new HashMap<>();
    MetadataListener stateListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes every entry of other, replacing this map's entry for the same url. A replaced entry's
     * file, when other's entry names another file, is deleted.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The lock order is this map, then other. Two maps must not be merged into each other at
        // once from different threads.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final String uri = entry.getKey();
                String newPath = entry.getValue().path;
                CacheItem old = items.put(uri, entry.getValue().copy());
                // An empty path on either side means there is no file to compare, so nothing is
                // deleted. A path equal to the new one is kept, because the new entry still uses
                // it.
                if (old != null && old.path.length() > 0 && newPath.length() > 0 && !old.path.equals(newPath)) {
                    final String path = old.path;
                    // The file is deleted through FileDeleter. The listener is read when the
                    // delete finishes, not when it is queued.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (deleteListener != null) {
                                deleteListener.onDelete(uri, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * The entry is created on first use, so any setter called with an unknown url adds that url to
     * the map.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        // Only a real change reaches the listener; setting the same state again is silent. The
        // listener runs while the map's lock is held.
        if (item.state != state) {
            item.state = state;
            if (stateListener != null) {
                stateListener.onStateChanged(uri, state);
            }
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        obtain(uri).keep = available;
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** True while the url's download is queued or running. */
    public synchronized boolean isTracked(String uri) {
        // An unknown url reads as NONE and so is not tracked.
        CacheItem.CacheState state = getState(uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /** A copy of the url's item, or an empty item. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown url gives an empty path, never null.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /** The app's own folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /** A file in the cache directory named for the url, kept apart from same-named files. */
    public String generatePath(String uri) {
        // The hex hash of the whole url keeps apart urls that end in the same file name, for
        // example track.mp3 on two hosts.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_"
                + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }
}
