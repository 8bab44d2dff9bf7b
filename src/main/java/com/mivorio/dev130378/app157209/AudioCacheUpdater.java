package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the current one: the map
 * published under that name, else the one read from the file, else a new one, gets the path and
 * the DOWNLOADED state, and is written back. Broadcasts SAVED or ERROR with the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev130378.app157209.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157209.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev130378.app157209.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev130378.app157209.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev130378.app157209.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            // The published map is preferred, so the change lands in the object that other holders
            // of the map already see.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Path and availability are set before the state, so the state listener fires on an
            // entry that is already complete.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setAvailable(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written straight away, whichever map was used.
            AudioCacheSaver.write(this, filename, cacheMap);
            AudioCacheLoader.sendResult(this, BROADCAST_SAVED, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            AudioCacheLoader.sendResult(this, BROADCAST_ERROR, intent);
        }
    }
}
