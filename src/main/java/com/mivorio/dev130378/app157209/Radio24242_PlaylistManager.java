/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread. Callers build intents with the ACTION_ and EXTRA_ constants.
 * onHandleIntent dispatches each action, records progress with setStatus in private shared
 * preferences, and reports the outcome with in-process LocalBroadcastManager broadcasts. The last
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work on what an
 * earlier LOAD produced. A CANCEL intent is acted on in onStartCommand on the main thread, which
 * sets a flag and aborts the current loader and expander through shared volatile fields.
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

public class Radio24242_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev130378.app157209";
    /**
     * Serves both as the shared preferences file name for the status and as the prefix for action
     * and broadcast names.
     */
    private static final String PREFS_NAME = PACKAGE + ".Radio24242.PlaylistManager";

    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    /**
     * Extras use the package plus ".PlaylistManager" as their prefix, not PREFS_NAME, so they do
     * not share a prefix with the actions.
     */
    public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager" + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager" + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager" + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager" + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager" + ".extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    static final String PLAYLIST_LOADED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    static final String ERROR_BROADCAST = PREFS_NAME + ".broadcast.ERROR";

    /**
     * Key under which setStatus stores the PlaylistStatus name and getStatus reads it back.
     */
    static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND set it on success, and
     * setLoadedPlaylist can set it from outside. EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read and abort them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value given to setStatus; the error and not-loaded broadcasts
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD and EXPAND check it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio24242_PlaylistManager() {
        super("Radio24242_PlaylistManager");
    }

    /**
     * A max age of 0 means no freshness limit, whereas a LOAD intent without this extra gets a
     * one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio24242_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param playlistFile the playlist
     * @param maxAgeMillis maximum age in milliseconds for content to be fresh. 0 = unlimited age.
     * @return the loaded playlist, if it was loaded successfully, or null.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL or onDestroy arriving mid-load
        // can mark this loader aborted.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                // An aborted or failed load sets no status here, so the caller's LOADING status
                // stays and null is returned.
                if (!loader.isAborted() && (!loader.isFailed())) {
                    // Does the saved version need to be refreshed?
                    long savedSave = loader.savedMillis;
                    long howLongAgo = now - savedSave;

                    // With maxAgeMillis 86,400,000 and a save 3,600,000 ms ago, the playlist
                    // counts as fresh. A save 90,000,000 ms ago gives STALE and null. A saved time
                    // later than now gives a negative age, which counts as stale unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (howLongAgo >= 0 && howLongAgo <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Off main thread - update AudioService right away
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                // Kept apart from other I/O errors so the not-loaded broadcast can report
                // NOT_FOUND through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a ContextWrapper can query it even when
     * the service is not running. Returns UNKNOWN when nothing has been stored yet. The stored
     * string is always a name written by setStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF)) {
            String statusName = sharedPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    public static String getPrefsName() {
        // Adds a trailing dot to the preferences name.
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String outputFilename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail at
        // the end.
        if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, but onDestroy does not abort it while status is SAVING, so
            // a write is left to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, outputFilename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Returning here is what skips the error tail; an IOException from save falls
                    // through to ERROR_SAVING.
                    return;
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                // commit writes synchronously, so the persisted status is in place before the
                // broadcasts that follow, and getStatus readers see the same value as the status
                // field.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ERROR_BROADCAST);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so each caller calls setStatus before this method to
        // report the right failure.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio24242_PlaylistManager.getStatus(context);
        // Checks the persisted status, so it answers from outside the service as well.
        return (status == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio24242_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio24242_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loaders are aborted only while reading or writing, and never during SAVING, so an
        // in-progress save is not cut off.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.State.ABORTED;
            }
        }

        // The expander is aborted whatever the status, so an unfinished expansion ends as
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.abort();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

                // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, the default limit when the intent has
                // no max-age extra.
                final long DAY_MILLISECS = 1L * 24 * 60 * 60 * 1000;
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist rawPlaylist = loadPlaylist(playlistFile, maxAgeMillis);
                    // The expander check can also match an expander aborted during an earlier
                    // EXPAND handled by this same service instance.
                    if (cancelled ||
                        (loader != null && loader.isAborted()) ||
                        (expander != null && expander.isAborted())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                        return;
                    }

                    if (rawPlaylist != null) {
                        if (rawPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load, so a
                            // failed load leaves the previous playlist in place.
                            loadedPlaylist = rawPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, rawPlaylist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // The status sent here tells listeners why: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist left by an earlier LOAD, EXPAND or
                // setLoadedPlaylist; with none, it ends as ERROR_EXPANDING.
                Playlist rawPlaylist = loadedPlaylist;
                if (rawPlaylist != null) {
                    String rawPlaylistId = rawPlaylist.playlistId;
                    // Each extra is the id of a string-array resource, and 0 is used when the
                    // extra is absent.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still gives true here when the flag is set; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.playlistId);
                        return;
                    }
                    else if (rawPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(rawPlaylist.playlistId, rawPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                expander.artist = rawPlaylist.artist;
                                expander.album = rawPlaylist.album;
                                expander.genre = rawPlaylist.genre;
                                expander.year = rawPlaylist.year;
                                // The four arrays are passed in order with the artist, album,
                                // genre and year copied from the raw playlist; getResult gives the
                                // expanded playlist or null.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }

                    // An abort from a CANCEL or onDestroy during expand takes priority over any
                    // result.
                    if (expander != null && expander.isAborted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService and receivers of the broadcast below both get the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the raw one in the static field,
                                // so a later SAVE writes the expanded version.
                                loadedPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The expanded broadcast goes out before the save, so listeners hear
                            // of the expansion even if the save then fails.
                            if (savePlaylist) {
                                savePlaylist(playlist, playlistFile);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, rawPlaylistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here first keeps an early
                // rejection, such as no loaded playlist, ending as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist rawPlaylist = loadedPlaylist;
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(rawPlaylist, playlistFile);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may still be inside onHandleIntent. The
                // CANCEL intent is still queued by the super call below and does nothing when it
                // is handled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.ABORTED;
                }
                if (expander != null) {
                    expander.abort();
                }

                // Stopping the service also runs onDestroy, which repeats the abort checks on the
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
