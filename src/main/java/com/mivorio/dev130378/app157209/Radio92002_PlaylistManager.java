/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share one prefix. Each step
 * records a PlaylistStatus both in a volatile field and in a private preferences file, so other
 * components can poll it through the static getStatus helpers while work is in progress. The
 * loaded or expanded playlist is kept in a static field shared with the rest of the app and with
 * later requests: an expand works on whatever the last load or setCurrentPlaylist left there, and
 * a plain save writes that same playlist. Cancel requests act in onStartCommand, outside the
 * queue, and abort the running loader or expander.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app157209.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app157209.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling long-running tasks on a background thread.
 */
public class Radio92002_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, before any intent reaches onHandleIntent; all result and error broadcasts
     * go through it, so they stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Prefix of the request actions and, through BROADCAST_PREFIX, of every broadcast action;
     * getActionPrefix exposes it so receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Name of the private preferences file holding the last status; PREFS_ITEM_STATUS is its key,
     * and setStatus writes the same literal "STATUS".
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev130378.app157209.Radio92002.PlaylistManager";
    private static final String PREFS_ITEM_STATUS = "STATUS";

    /**
     * Extras use a different prefix from the actions; EXTRA_STATUS and EXTRA_PLAYLIST_ID are
     * public because receivers read them from the broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157209.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age in milliseconds for a saved playlist to be accepted; 0 or less turns the age
     * check off in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so once set, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio92002_PlaylistManager() {
        super("Radio92002_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is;
     * without that extra, onHandleIntent would default to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent iLoad = new Intent(ACTION_LOAD, null, context, Radio92002_PlaylistManager.class);
        iLoad.putExtra(EXTRA_FILENAME, filename);
        iLoad.putExtra(EXTRA_MAX_AGE, 0L);
        return iLoad;
    }

    /**
     * Returns the loaded playlist, or null when the loader aborted or failed or the file is stale,
     * missing or unreadable; after an abort or failure without an exception the status is left as
     * it was. The age is measured from a time taken before reading, against the loader's
     * savedMillis. Example: maxAgeMillis 86400000 and a file saved 90000000 ms before now gives
     * age 90000000, over the limit, so the status becomes STALE. A negative age, a save time in
     * the future, also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isAborted() || loader.isFailed()) {
                // loading was cancelled or failed
                return playlist;
            }
            long playlistAgeMillis = now - loader.savedMillis;
            if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService hears only of a fresh playlist; updating currentPlaylist and
            // broadcasting happen later in onHandleIntent.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component can call it and
     * see the last status committed by any instance of this service; UNKNOWN when nothing was ever
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, 0);
        if (prefs != null && prefs.contains(PREFS_ITEM_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_ITEM_STATUS, status.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with
     * the filename; a null playlist or a null or empty filename ends as ERROR_SAVING with an error
     * broadcast and no write. The loader is stored in the field, but onDestroy skips aborting it
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent iLoaded = new Intent();
            iLoaded.setAction(BROADCAST_PLAYLIST_SAVED);
            iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            iLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(iLoaded);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then commits synchronously, so getStatus on another thread sees the
     * new value once this returns; broadcastError and the NOT_LOADED broadcast read the field, so
     * this must be called before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name; filename and playlistId are added
     * only when not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent iError = new Intent();
        iError.setAction(BROADCAST_ERROR);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            iError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            iError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(iError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These three helpers read the persisted status through getStatus; EXPANDING counts both as
     * loading and as saving-or-expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs when the queue empties or after stopSelf; a running read or write is aborted unless
        // the status is SAVING, so a save in progress is left to finish, and a running or started
        // expansion is aborted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isWriting() || loader.isReading()))
            loader.state = PlaylistLoader.State.ABORTED;
        if (expander != null && (expander.isRunning() || expander.isStarted()))
            expander.abort();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms when the extra is missing; createLoadIntent always
                // passes 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                // Checked after loadPlaylist returns, so a cancel that arrived during loading, or
                // an expander aborted earlier in this instance, turns any result into
                // CANCELLED_LOADING with an error broadcast.
                if (cancelled || loader != null && loader.isAborted() || expander != null && expander.isAborted()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent iLoaded = new Intent();
                        iLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so receivers that call getCurrentPlaylist get
                        // the playlist this broadcast announces.
                        currentPlaylist = playlist;
                        iLoaded.putExtra(EXTRA_FILENAME, filename);
                        iLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(iLoaded);
                    }
                } else {
                    // EXTRA_STATUS carries whatever loadPlaylist left, such as STALE or NOT_FOUND,
                    // or LOADING when the loader failed without an exception.
                    Intent iNotLoaded = new Intent();
                    iNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    iNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    iNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(iNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist, so a load or setCurrentPlaylist
                // must come first; with none, the request ends as ERROR_EXPANDING with neither
                // filename nor id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    // The four resource ids name string arrays handed to the expander in the order
                    // files, titles, descriptions, track types; each defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only the empty string is excluded;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies album, genre, artist and year from the current
                            // playlist, and getResult is read as soon as expand returns.
                            expander = new PlaylistExpander(playlist.playlistId, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expander.artist = playlist.artist;
                                expander.year = playlist.year;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }
                    // An abort from a cancel request or onDestroy during expansion overrides any
                    // result.
                    if (expander != null && expander.isAborted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the status is set and AudioService told before the broadcast,
                    // currentPlaylist is replaced before sending, and saving, if asked for,
                    // happens after the broadcast.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent iExpanded = new Intent();
                            iExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            iExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(iExpanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this request is handled, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is busy: it flags the instance, aborts the current loader and
        // expander and asks the service to stop, and the intent is still passed to super.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.State.ABORTED;
            if (expander != null)
                expander.abort();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
