/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expand steps or savePlaylist. Each step records its progress through
 * setStatus, which writes the status both to a volatile field and to shared preferences so the
 * static readStatus helpers can query it from elsewhere. The loaded or expanded playlist is kept
 * in a static field shared through getCurrentPlaylist, and AudioService is told when one is loaded
 * or expanded. A CANCEL intent is acted on at once in onStartCommand, which aborts the active
 * loader or expander; the worker thread checks for that abort afterwards.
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

public class Radio40006_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it on success, and SAVE
     * reads it.
     */
    static private Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; once set it stays set for this instance, so later LOAD and EXPAND requests
     * on it report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the last load or save created, so onDestroy and CANCEL can abort it
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value last written by setStatus; the broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio40006_PlaylistManager() {
        super("Radio40006_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted, so any component with a context can check
     * progress without binding to the service; it is UNKNOWN when nothing is stored yet, and
     * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Example: a stored EXPANDING makes this, isExpanding and isSavingOrExpanding all return true,
     * while LOADING makes only this one true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Common start of this class's action and broadcast names; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.";
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast, since every broadcast here goes through this local
        // manager and so reaches only receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading and/or expanding in progress
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.ABORTED;
        }
        if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.abort();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, unlike onHandleIntent, so CANCEL takes effect
        // while an earlier request is still being handled instead of waiting in the queue.
        if ((intent != null) && "com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancel the current operation
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.ABORTED;
            }
            if (playlistExpander != null) {
                playlistExpander.abort();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued through super and later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long oldestAcceptableTimeMillis = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A missing or empty filename fails before any loader is created; when the name is
            // null, the error broadcast carries no FILENAME extra.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, oldestAcceptableTimeMillis);
            // An abort by CANCEL or onDestroy takes precedence over the result, so a playlist read
            // just before the abort is discarded rather than published.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isAborted()) || ((playlistExpander != null) && playlistExpander.isAborted())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Broadcast status
            if (playlist != null) {
                // Broadcast result
                Intent result = new Intent();
                result.setAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success; a failed load leaves the previous
                // playlist in place.
                currentPlaylist = playlist;
                result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                broadcastManager.sendBroadcast(result);
            } else {
                // Broadcast status
                Intent result = new Intent();
                result.setAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
                result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(result);
            }
        } else if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the playlist most recently loaded or expanded; with none, the
            // request ends in ERROR_EXPANDING and an error broadcast carrying no ids.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.playlistId;
                // The four resource ids default to 0 when absent; each is read as a string array
                // and passed to expand in the order files, titles, descriptions, track types.
                int filesId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Resources resources;
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else if ((playlist != null) && ((resources = getResources()) != null)) {
                    // Stored in the field before expanding so that CANCEL and onDestroy can abort
                    // this expander while expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        // The expander is built from the id and name only, so the remaining tags
                        // are copied from the source playlist.
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.year = playlist.year;
                        playlistExpander.album = playlist.album;
                        playlistExpander.genre = playlist.genre;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }
                // playlistId was captured before expanding, so the cancellation broadcast names
                // the playlist that was being expanded.
                if ((playlistExpander != null) && playlistExpander.isAborted()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This is given the expanded playlist, and currentPlaylist is replaced with
                    // the expanded one only after this call.
                    AudioService.onPlaylistExpanded(expanded);
                    // Broadcast 'ready' notification
                    if (expanded != null) {
                        // Broadcast result
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                        broadcastManager.sendBroadcast(result);
                    }
                    // Saving comes after the EXPANDED broadcast and the replacement of
                    // currentPlaylist; savePlaylist then moves the status to SAVING and on to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
            // broadcast.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String filename, long oldestAcceptableTimeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // Get the current time so we can use it to check the age of the playlist
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Bail if cancelled
            if (playlistLoader.isAborted() || playlistLoader.isFailed()) {
                return playlist;
            }
            // Example: a file saved at 900,000 ms and checked at 1,000,000 ms is 100,000 ms old,
            // under the one-day default of 86,400,000, so it is fresh; a save time later than now
            // gives a negative age and counts as stale, and a limit of 0 or less skips the check.
            long fileTimeMillis = playlistLoader.savedMillis;
            long ageMillis = currentTimeMillis - fileTimeMillis;
            if ((oldestAcceptableTimeMillis > 0) && ((ageMillis < 0) || (ageMillis > oldestAcceptableTimeMillis))) {
                // Playlist exists but is stale
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field like a reading loader, so CANCEL can abort a save, while
            // onDestroy skips it because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast result
                Intent result = new Intent();
                result.setAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(result);
                // The early return keeps a successful save clear of the ERROR_SAVING broadcast
                // below, which is reached only for invalid input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcast sent right after this call carries the new value
        // even if the preferences cannot be written.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so readStatus in another component sees the new status as
        // soon as this method returns.
        editor.commit();
    }

    /**
     * STATUS always carries the current status field, so callers set the status before calling;
     * filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast status
        Intent result = new Intent();
        result.setAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            result.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.LOAD", null, context,
                Radio40006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so any saved copy that reads
        // successfully is accepted however old.
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
