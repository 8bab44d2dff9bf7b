/*
 * Loads a cache index from the app's private files on the IntentService worker thread.
 * onHandleIntent takes the file name from the request, read parses the file into a new
 * AudioCacheMap, and the map is published through AudioCacheService.putCacheMap before the LOADED
 * broadcast goes out, so a receiver of LOADED can fetch it by that name. A missing file and a read
 * or parse failure get different broadcasts. read and sendResult are package-level helpers that
 * AudioCacheSaver and AudioCacheUpdater reuse.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache index file of the app's private files into an AudioCacheMap, publishes it through
 * AudioCacheService.putCacheMap under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Results go out only through LocalBroadcastManager, so a receiver must register with it to
     * hear them, not with the Context.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157209.AudioCacheLoader.broadcast.ERROR";

    /**
     * AudioCacheSaver reads the same extra to find the published map it should write.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157209.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try {
            // The map is published before sendResult, so it is already in place when receivers act
            // on LOADED; if read throws, nothing is published.
            AudioCacheService.putCacheMap(filename, read(this, filename));
            sendResult(this, BROADCAST_LOADED, intent);
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one because FileNotFoundException is a
            // subclass of it; an index file that was never written ends here rather than in ERROR.
            sendResult(this, BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            sendResult(this, BROADCAST_ERROR, intent);
        }
    }

    /** The file holds one JSON object: url to {path, state, keep, progress}. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file does not exist.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The new map has no DeleteListener, and items are put straight into the map rather than
        // through setState, so no state listener hears about them.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        Iterator<String> urls = json.keys();
        while (urls.hasNext()) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.keep = entry.getBoolean("keep");
            item.progress = entry.getInt("progress");
            cacheMap.items.put(url, item);
        }
        return cacheMap;
    }

    /** Broadcasts action locally with all extras of the request. */
    static void sendResult(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets EXTRA_FILENAME back
        // along with anything else the sender attached.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
