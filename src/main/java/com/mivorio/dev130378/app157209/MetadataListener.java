package com.mivorio.dev130378.app157209;

/** Told of each change of a cache item's state. */
public interface MetadataListener {
    /**
     * Called with the url of the item whose state changed and its new state.
     */
    void onStateChanged(String uri, CacheItem.CacheState newState);
}
