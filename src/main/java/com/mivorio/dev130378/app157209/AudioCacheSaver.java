/*
 * Persists a published AudioCacheMap. onHandleIntent looks the map up in AudioCacheService by the
 * request's EXTRA_FILENAME, write turns it into the single JSON object that AudioCacheLoader.read
 * parses and overwrites the private file with it, and the outcome goes back through
 * AudioCacheLoader.sendResult. onCreate puts the service in the foreground before any request is
 * handled, and AudioCacheUpdater reuses both write and startForeground.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AudioCacheMap published under a file name to that file of the app's private files and
 * broadcasts SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157209.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This has to happen in onCreate, before onHandleIntent runs, because of the foreground
        // requirement described below.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            // A name with no published map is reported as ERROR, the same way as a failed write.
            if (cacheMap == null) {
                throw new IOException("No cache map for " + filename);
            }
            write(this, filename, cacheMap);
            AudioCacheLoader.sendResult(this, BROADCAST_SAVED, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            AudioCacheLoader.sendResult(this, BROADCAST_ERROR, intent);
        }
    }

    /** Writes the form AudioCacheLoader.read reads. */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The map's lock is held only while the JSON is built, matching AudioCacheMap's
        // synchronized methods so that entries cannot change mid-iteration; the file write runs
        // after the lock is released.
        synchronized (cacheMap) {
            for (Map.Entry<String, CacheItem> entry : cacheMap.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("path", item.path);
                object.put("state", item.state.name());
                object.put("keep", item.keep);
                object.put("progress", item.progress);
                json.put(entry.getKey(), object);
            }
        }
        // MODE_PRIVATE truncates the existing file, so the file ends up holding exactly the
        // entries the map had when the JSON was built.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // The UTF-8 bytes match the charset AudioCacheLoader.read decodes with.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** A service started with startForegroundService must go foreground; AudioCacheService made the channel. */
    static void startForeground(Service service) {
        // AudioCacheSaver and AudioCacheUpdater both post under this single notification id, on
        // the "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }
}
