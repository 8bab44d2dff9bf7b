/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every status change is also written to
 * SharedPreferences, so other components can query it through the static helpers without a running
 * service. The current playlist is kept in a static field: the expand and save actions read it,
 * and a successful load or expansion replaces it. A cancel is handled in onStartCommand on the
 * main thread, which sets the volatile cancelled flag and aborts the active loader or expander;
 * onHandleIntent checks these flags after its work returns.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5160_PlaylistManager extends IntentService {

    // Prefix for actions and broadcasts
    public static String getActionPrefix() {
        // The action and broadcast names share this prefix; the extra names below use a different
        // fixed prefix.
        return "com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.";
    }
    // The action to load the playlist in the specified file and save it as the current playlist.
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // The action to expand the current playlist after the playlist is loaded.
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // The action to save the current playlist in the specified file.
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // The action to cancel any playlist operation in process.
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // A broadcast sent when a playlist has been successfully loaded from a file.
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // A broadcast sent when a playlist was not loaded from a file.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // A broadcast sent when a playlist has been successfully expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // A broadcast sent when a playlist has been successfully saved to a file.
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // A broadcast sent when an error occurs while loading, expanding, or saving a playlist.
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // The parameter to receive the maximum age of the file to load.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // The parameter to receive the name of the file to load or save.
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME";
    // The parameter to receive the ID of the current playlist.
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID";
    // The parameter to receive the status of the PlaylistManager.
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS";
    // Parameters to receive the ID's of the arrays that contain the data needed for
    // expanding the current playlist.
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra read by the expand action: when true, the expanded playlist is passed to
     * savePlaylist with the EXTRA_FILENAME value, unless that value is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance. It is set by setCurrentPlaylist and by the
     * loaded and expanded broadcasts, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save in a field, so onStartCommand and onDestroy can
     * mark it ABORTED while it runs.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts report this field by name,
     * while the static query methods read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a load intent with no age limit. Without this extra, onHandleIntent would use a
     * default limit of one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio5160_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // zero means no max age
        return intent;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that does not name a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        // see if we have saved status data in SharedPreferences
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev130378.app157209.Radio5160.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statusString);
        }
        return retVal;
    }

    /**
     * This check and the two below read the persisted status, so each one reflects the last
     * setStatus call, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case EXPANDING:
                return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        switch (getStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    /**
     * IntentService gives this name to its worker thread.
     */
    public Radio5160_PlaylistManager() {
        super("Radio5160_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Aborts any loader or expander still running when the service is destroyed. The loader is
     * skipped while status is SAVING, so an active save is not interrupted along this path.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isReading() || fileLoader.isWriting())
                fileLoader.state = Playlist.PlaylistLoader.State.ABORTED;
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning())
                expander.abort();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day (86,400,000 ms).
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any file access. When the filename is
                // null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // The abort checks run only after loadPlaylist returns. A cancel that arrives
                // during loading gives CANCELLED_LOADING even if a playlist was read, and
                // currentPlaylist is then not replaced.
                if (!cancelled && (fileLoader == null || !fileLoader.isAborted()) &&
                        (expander == null || !expander.isAborted())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING.
                        // If the loader aborted or failed without throwing, the status is still
                        // LOADING, and the broadcast reports that status.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // The operation was cancelled before it was finished.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied to a local so that a setCurrentPlaylist call from another thread cannot
                // swap the playlist partway through the expansion.
                final Playlist curPlaylist = currentPlaylist;
                if (curPlaylist != null) {
                    final String playlistId = curPlaylist.playlistId;
                    // a cancel request received before expanding skips the expansion
                    if (!cancelled) {
                        // The assignment inside the condition does the work: playlist receives the
                        // expansion result, or null when expansion returned nothing.
                        if (curPlaylist == null ||
                                (playlist = getExpandedPlaylistFromRawPlaylist(curPlaylist,
                                        intent)) != null) {
                            ;   // an empty statement is just to avoid the empty if block warning
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.playlistId);
                        playlist = null;
                        return;
                    }
                    // An abort during expansion takes priority over any result, so a cancelled
                    // expansion is neither stored as current nor broadcast.
                    if (expander != null && expander.isAborted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                         setStatus(PlaylistStatus.EXPANDED);
                        // notify any active AudioServices that the
                        // current playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                            broadcastPlaylistExpanded(playlist);
                        // When the save flag is set, a null filename passes this check, and
                        // savePlaylist then reports ERROR_SAVING.
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            // Saving replaces the EXPANDED status with SAVING and then with SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist curPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(curPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.State.ABORTED;
                }
                if (expander != null)
                    expander.abort();
                // Stopping the service leads to onDestroy, which aborts anything still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the file with a new PlaylistLoader and rejects it if it is older than the limit. For
     * example, a limit of 86,400,000 ms and a file saved 90,000,000 ms ago give STALE and null. An
     * aborted or failed load also returns null but leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before reading starts, so a slow load does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isAborted() && !fileLoader.isFailed()) {
                    long elapsed = now - fileLoader.savedMillis;
                    // A savedMillis in the future, which makes elapsed negative, also counts as
                    // stale. A limit of zero or less turns the age check off.
                    if (maxAgeMilliSecs > 0 && (elapsed < 0 || elapsed > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the load here, before the caller's cancel check, so it
                    // is told even about a load that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Makes the playlist current before sending, so any receiver that calls getCurrentPlaylist
     * sees the new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Missing resource-ID extras default to 0, which is not a valid resource, so getStringArray
     * throws Resources.NotFoundException when any of the four is absent. Returns null when the raw
     * playlist or the resources are null.
     */
    private Playlist getExpandedPlaylistFromRawPlaylist(Playlist rawPlaylist, Intent intent) {
        Playlist playlist = null;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final Resources res = getResources();

        if (rawPlaylist == null || res == null)
            return playlist;

        // get the expanded playlist using resource arrays containing data, one item per
        // line, used to add items that can be selected by the user.
        expander = new Playlist.PlaylistExpander(rawPlaylist.playlistId, rawPlaylist.name);
        if (expander != null) {
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            expander.artist = rawPlaylist.artist;
            expander.year = rawPlaylist.year;
            expander.album = rawPlaylist.album;
            expander.genre = rawPlaylist.genre;

            playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
        }
        return playlist;
    }

    /**
     * Like the load broadcast, this replaces currentPlaylist before sending.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING, and otherwise writes
     * through a new PlaylistLoader. While the save runs, onDestroy leaves this loader alone, but a
     * cancel in onStartCommand still marks it ABORTED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader != null) {
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the field first and then persists the name with commit(), which writes
     * synchronously. A getStatus call made after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // save the status in SharedPreferences
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev130378.app157209.Radio5160.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status set just before the call, by name. The filename and playlist ID extras
     * are added only when they are non-null, so receivers have to allow for them being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

}
