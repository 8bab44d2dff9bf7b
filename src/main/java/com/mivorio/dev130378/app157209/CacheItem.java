package com.mivorio.dev130378.app157209;

/** One entry of the audio cache index: the cached file of a url and its state. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** True while the downloaded file is in the cache. */
    public boolean keep;
    /** Absolute path of the cached file, "" before one is chosen. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Set through setProgress; the screens reset it to 0. */
    public int progress;

    /**
     * A new item: state NONE, path "", progress 0 and keep false.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy: changing its state, path or progress never touches the item it was
     * taken from.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
