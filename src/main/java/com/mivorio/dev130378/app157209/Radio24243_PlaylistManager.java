/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by action
 * intents, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static helpers such as readStatus
 * can query progress from other components without a reference to the service. The most recently
 * loaded or expanded playlist is kept in a static field, and both expanding and saving read from
 * it, so a successful load or a call to setLastPlaylist must come first. Cancellation arrives
 * through onStartCommand on the main thread, which sets a flag and aborts the current loader or
 * expander while onHandleIntent may still be running.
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

public class Radio24243_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and outlives one service instance
     * while the process stays alive.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save; onStartCommand and onDestroy abort the work through
     * whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    private static final String preferencesName = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager";
    private static final String preferencesKeyStatus = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_RECEIVER_PLAYLIST_LOADED = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_RECEIVER_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_RECEIVER_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_RECEIVER_PLAYLIST_SAVED = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_RECEIVER_ERROR = "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the action and broadcast names, these extra keys do not begin with the value returned
     * by getPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the playlist only when it loaded and is young enough, and sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING to match. When the loader reports abort or failure, null is
     * returned and the status is left as the caller set it, normally LOADING. The start time is
     * taken before reading, so time spent loading does not add to the age.
     */
    private Playlist loadPlaylist(String filenameNoExt, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filenameNoExt);
                if (loader.isAborted() || loader.isFailed()) {
                    playlist = null;
                } else {
                    long age = now - loader.savedMillis;
                    // A maxAgeMs of zero or less turns off the age check. Example: with maxAgeMs
                    // 86,400,000 and a file saved 5,000 ms before now, age is 5,000 and the
                    // playlist is FRESH; a saved time later than now gives a negative age, which
                    // counts as STALE.
                    if ((maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist reaches AudioService; stale, missing or failed
                        // loads do not.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Radio24243_PlaylistManager() {
        super("Radio24243_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filenameNoExt) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio24243_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameNoExt);
        // A max age of 0 disables the age check, unlike the one-day default that onHandleIntent
        // uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it reflects the last value even after the service has
     * stopped; UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(preferencesKeyStatus)) {
            status = PlaylistStatus.valueOf(prefs.getString(preferencesKeyStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // Matches the start of the preference file name and the action and broadcast constants.
        return "com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save intents operate on.
     */
    static void setLastPlaylist(Playlist new_playlist) {
        lastPlaylist = new_playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
     * with an error broadcast; an IOException from the write reaches the same end. Only a
     * successful write returns early, after setting SAVED and broadcasting the filename.
     */
    private void savePlaylist(Playlist playlist, String filenameNoExt) {
        if (playlist != null && filenameNoExt != null && !"".equals(filenameNoExt)) {
            // Save it.
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so a cancel intent can reach the writer as well.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save the playlist to disk.
                loader.save(this, filenameNoExt);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_RECEIVER_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filenameNoExt);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameNoExt, null);
    }

    /**
     * Uses commit rather than apply, so the value is on disk before this returns and readStatus
     * called right after sees it.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        SharedPreferences prefs = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferencesKeyStatus, new_status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes in every error broadcast so receivers can tell which stage failed;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String expanded_filename_noext, String expanded_playlist_name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_RECEIVER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (expanded_filename_noext != null) {
            intent.putExtra(EXTRA_FILENAME, expanded_filename_noext);
        }
        if (expanded_playlist_name != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist_name);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every path there and in savePlaylist sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is marked aborted, except while the status is
        // SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.State.ABORTED;
        }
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

                String filenameNoExt = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day limit applies: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filenameNoExt != null && !"".equals(filenameNoExt)) {
                    final Playlist playlist = loadPlaylist(filenameNoExt, maxAgeMs);
                    // Cancellation is checked after loading, so a playlist read before the cancel
                    // arrived is not stored in lastPlaylist or announced as loaded.
                    if (cancelled || (loader != null && loader.isAborted()) || (expander != null && expander.isAborted())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameNoExt, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent aintent = new Intent();
                            aintent.setAction(BROADCAST_RECEIVER_PLAYLIST_LOADED);
                            aintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static copy is updated only on a successful, uncancelled load.
                            lastPlaylist = playlist;
                            aintent.putExtra(EXTRA_FILENAME, filenameNoExt);
                            aintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(aintent);
                        }
                    } else {
                        Intent aintent = new Intent();
                        aintent.setAction(BROADCAST_RECEIVER_PLAYLIST_NOT_LOADED);
                        aintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                        // reported failure without throwing.
                        aintent.putExtra(EXTRA_STATUS, status.name());
                        aintent.putExtra(EXTRA_FILENAME, filenameNoExt);
                        broadcastManager.sendBroadcast(aintent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameNoExt, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist left by the last load or expansion; with
                // none, the else branch reports ERROR_EXPANDING with no filename or id.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String existing_playlist_name = playlist.playlistId;
                    // Each resource id must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expanded_filename_noext = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here. With a null filename and the flag
                    // true, saveAfterExpanding is true and savePlaylist then rejects the null
                    // name, ending in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(expanded_filename_noext) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander copies the playlist's identity and metadata, so the
                                // expanded playlist keeps its id, name, artist, year, album and genre.
                                expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.artist = playlist.artist;
                                    expander.year = playlist.year;
                                    expander.album = playlist.album;
                                    expander.genre = playlist.genre;
                                    // The four arrays are passed as read from resources; the
                                    // expander's result becomes the playlist used from here on.
                                    Playlist expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getResult();
                                    playlist = expandedPlaylist;
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // An aborted expander takes precedence, so even a non-null result is then
                    // reported as CANCELLED_EXPANDING with the id of the playlist that was being
                    // expanded.
                    if (expander != null && expander.isAborted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing_playlist_name);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast, and the expanded playlist
                        // then replaces lastPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent aintent = new Intent();
                            aintent.setAction(BROADCAST_RECEIVER_PLAYLIST_EXPANDED);
                            aintent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            aintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(aintent);
                        }

                        if (saveAfterExpanding) {
                            // Saving uses the expanded playlist, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, expanded_filename_noext);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existing_playlist_name);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; the save writes whatever lastPlaylist
                // holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                final String filenameNoExt = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filenameNoExt);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, while onHandleIntent may be
        // busy on the worker thread with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.ABORTED;
            }
            if (expander != null) {
                expander.abort();
            }
            // Requests the service to stop, which leads to onDestroy aborting any loader or
            // expander still running.
            stopSelf();
        }
        // Every intent, cancel included, is still passed on and queued, so a cancel intent later
        // reaches onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
