/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports how loads, expansions and saves end through local broadcasts whose actions share
 * getActionPrefix(). A finished load or expansion replaces a static current playlist that other
 * classes read through getCurrentPlaylist(). Status is kept both in a volatile field and in
 * SharedPreferences, so the static helpers can query it from any component. Cancel intents are
 * caught on the main thread in onStartCommand, where they set a flag and abort the active loader
 * or expander. An expand needs a current playlist, set by an earlier load or by
 * setCurrentPlaylist.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@linkplain IntentService} subclass for handling asynchronous playlist requests.
 */
public class Radio40007_PlaylistManager extends IntentService {

    /**
     * The loader and expander are assigned on the worker thread but read and aborted on the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and checked by the load and expand paths after their work
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    public Radio40007_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio40007_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader running a save is not aborted while status is SAVING, so a save started before
        // destruction can finish writing.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {    // if there is an active Loader
                loader.state = Playlist.PlaylistLoader.State.ABORTED;
            }
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {    // if there is an active expander
            expander.abort();
        }

        super.onDestroy();
    }

    /**
     * @param filename the name of the file within the app's folder
     * @return an intent which can be used to invoke this service
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Passing the class makes the intent explicit, so it starts this service with the LOAD
        // action.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio40007_PlaylistManager.class);

        String key = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME";
        intent.putExtra(key, filename);

        key = "com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // A maximum age of 0 makes loadPlaylist accept the file at any age; without this extra,
        // onHandleIntent would fall back to 86400000 ms, which is 24 hours.
        intent.putExtra(key, 0L);

        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Only CANCEL is handled here, on the main thread, because onHandleIntent runs
            // requests in order and would reach a cancel only after the request it should stop.
            if (!(getActionPrefix() + "action.CANCEL").equals(action))
                return super.onStartCommand(intent, flags, startId);
            else {
                // The flag and the aborts reach the worker through the volatile fields; stopSelf
                // ends the service after its queued work.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.ABORTED;
                }
                if (expander != null) {
                    expander.abort();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, so it is queued and later reaches the empty
        // CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * <p>Handles load, expand, save and cancel requests.</p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing filename skips loading entirely and reports ERROR_LOADING
                // with no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel reported by the flag or by either worker overrides any result, so a
                    // playlist loaded just before the cancel is dropped.
                    if (cancelled || (loader != null && loader.isAborted()) || (expander != null && expander.isAborted())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else{
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra carries the reason set by loadPlaylist: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
                        // throwing.
                        broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String oldPlaylistId = null;
                Playlist newPlaylist = null;
                Playlist oldPlaylist = Radio40007_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.playlistId;
                    // All four resource IDs must be supplied; a missing extra defaults to 0, which
                    // is not a valid resource ID for getStringArray.
                    final int filesId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandedFile = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename that is not empty; a
                    // null filename still passes here and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedFile) && intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.playlistId);
                        return;
                    }
                    else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new expander copies the old playlist's ID, name and the
                                // artist, year, album and genre metadata, then builds the expanded
                                // playlist from the four resource arrays.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.artist = oldPlaylist.artist;
                                    expander.year = oldPlaylist.year;
                                    expander.album = oldPlaylist.album;
                                    expander.genre = oldPlaylist.genre;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                                }
                            }
                        }
                    }

                    // An abort from a cancel intent during expand() is reported as a cancel even
                    // if a result was produced.
                    if (expander != null && expander.isAborted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the expanded playlist before
                        // currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs on the worker thread before the next queued intent, so
                        // status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, expandedFile);    // performing the save synchronously
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    // Reached when no current playlist exists, so oldPlaylistId is null and the
                    // error broadcast carries no PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called both from a SAVE request and after an expansion, which is why it sets SAVING itself.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces the field, so onDestroy and cancel act on
        // this save rather than on an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every error shares one action; receivers tell the cases apart by the STATUS extra, which
     * holds the status set just before the call, for example ERROR_SAVING or CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldPlaylistId != null) {
            broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Values written by setStatus are enum names, so valueOf turns them back into the same
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field used in broadcasts and persists the name for readStatus.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a static query made right after this call sees
                // the new status.
                editor.commit();
            }
        }
    }

    /**
     * These checks use the persisted value, which can remain LOADING or EXPANDING after the
     * service has stopped if it stopped before setting a final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Loads a playlist from a file, unless the file is older than the given maximum age.
     * @param filename the name of the file within the app's folder
     * @return a new Playlist object or null if an error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isAborted() && !loader.isFailed()) {
                    // For example, with a maximum age of 86400000 and a file saved 7200000 ms
                    // before the start, fileAge is 7200000, which is within range, so the playlist
                    // is FRESH; a save time after the start gives a negative age and STALE.
                    final long fileAge = start - loader.savedMillis;
                    // A maximum age of 0 or less accepts any file, including one with a future
                    // save time.
                    if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the new playlist here, before onHandleIntent
                        // makes it the current one.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null is returned for stale, missing, failed or aborted loads; only the first three set
        // their own status.
        return newPlaylist;
    }
}
