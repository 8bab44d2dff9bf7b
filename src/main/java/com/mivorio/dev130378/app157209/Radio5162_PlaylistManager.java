/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and persisting a status name in shared
 * preferences so other components can query it through the static helpers. onStartCommand sees
 * each intent first on the main thread and handles CANCEL there, flagging the instance and
 * aborting the current loader or expander, while onHandleIntent dispatches LOAD, EXPAND and SAVE.
 * The static currentPlaylist links requests: a successful load sets it, EXPAND reads and replaces
 * it, and SAVE writes it out. broadcastManager is only set in onCreate, so every broadcast depends
 * on onCreate having run first.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// loads, expands and saves a playlist in the background

public class Radio5162_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it on the main thread, and
     * broadcastError puts its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy set its state to ABORTED from the main thread
     * while the worker thread is reading or writing with it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    /**
     * Set by CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so the playlist outlives this service instance and is shared by later requests and
     * other classes.
     */
    private static Playlist currentPlaylist = null;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while an intent lacking that
     * extra gets the one-day default (86400000 ms = 24*60*60*1000) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Radio5162_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0); // never check age
        return intent;
    }

    /**
     * Returns a playlist only when the status becomes FRESH; it returns null on STALE, NOT_FOUND,
     * ERROR_LOADING, or when the loader reports aborted or failed without throwing, in which case
     * the status stays LOADING. Example: maxAgeMillis 86400000 and a file saved two days ago gives
     * age 172800000, which is over the limit, so STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            PlaylistStatus statusError = null;
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, fileName);
                if (!playlistStorage.isAborted() && !playlistStorage.isFailed()) {
                    long age = now - playlistStorage.savedMillis;
                    // A negative age means the saved time is later than now, and such a file is
                    // treated as stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {   // all age checking turned off if 'maxAgeMillis' is <= 0
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sets
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist); // hand the loaded playlist to AudioService
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                statusError = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                statusError = PlaylistStatus.ERROR_LOADING;
            }

            // After a silent abort or failure no error status is set here; onHandleIntent decides
            // between cancelled and not loaded.
            if (statusError != null)
                setStatus(statusError);
        }
        return playlist;
    }

    /**
     * Reads the name written by setStatus from the same preferences file and gives UNKNOWN when
     * none was stored; Enum.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(name);
        }
        return statusValue;
    }

    /**
     * Common prefix for action and broadcast names, for example prefix + "action.LOAD".
     */
    static public String getPackagePrefix() {
        return "com.mivorio.dev130378.app157209.Radio5162" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio5162_PlaylistManager() {
        super("Radio5162_PlaylistManager");
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast; a
     * successful save gives SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus statusError = null;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in the shared field, so a CANCEL in onStartCommand can mark it
            // aborted, whereas onDestroy leaves it alone while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(playlistSaved);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                statusError = PlaylistStatus.ERROR_SAVING;
            }
        } else {
            statusError = PlaylistStatus.ERROR_SAVING;
        }
        if (statusError != null) {
            setStatus(statusError);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the static readers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the error status first; the file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, which is why it must be
        // obtained before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // interrupt thread loading, saving or expanding
        if (status != PlaylistStatus.SAVING) // a save in progress is not interrupted
        {
            // The loader is aborted only while it is actually reading or writing, and never while
            // the status is SAVING; the expander is aborted if started or running.
            if (playlistStorage != null && (playlistStorage.isReading() || playlistStorage.isWriting())) {
                playlistStorage.state = Playlist.PlaylistLoader.State.ABORTED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.abort();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((getPackagePrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
            // Intents built by createLoadIntent carry 0 here; others without the extra fall back
            // to one day.
            long maxAge = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked after loadPlaylist returns, so an aborted load is reported as
                // CANCELLED_LOADING rather than not loaded; an aborted expander left from an
                // earlier EXPAND on this instance also counts.
                if (cancelled || (playlistStorage != null && playlistStorage.isAborted()) || (expander != null && expander.isAborted())) {
                    // cancelled loading
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
                    loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(loadIntent);
                } else if (playlist != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so receivers calling
                    // getCurrentPlaylist see the newly loaded playlist.
                    currentPlaylist = playlist;
                    loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            }
        } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static so a setCurrentPlaylist call during expansion does
            // not change which playlist is expanded.
            Playlist tempPlaylist = currentPlaylist;
            if (tempPlaylist != null) {
                Playlist expanded = null;
                String playlistId = tempPlaylist.playlistId;
                int filesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a non-empty name; a null file name passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveFile = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    // cancelled by request
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.playlistId);
                    return;
                } else if (tempPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(tempPlaylist.playlistId, tempPlaylist.name);
                        if (expander != null) {
                            // The four resource ids come from the intent extras and default to 0
                            // when absent.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // The album metadata is copied from the source playlist onto the
                            // expander before expanding.
                            playlistExpander.artist = tempPlaylist.artist;
                            playlistExpander.year = tempPlaylist.year;
                            playlistExpander.album = tempPlaylist.album;
                            playlistExpander.genre = tempPlaylist.genre;
                            expanded = playlistExpander.expand(files, titles, descs, types).getResult();
                        }
                    }
                }
                // Abort is checked before the result, so an aborted expansion is reported as
                // CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isAborted()) {
                    // cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is passed here, and currentPlaylist becomes the
                    // expanded one below.
                    AudioService.onPlaylistExpanded(expanded); // hand the playlist to AudioService
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // later SAVE or EXPAND requests work on it.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving follows the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveFile)
                        savePlaylist(expanded, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Reached when no playlist has been loaded or set yet, so there is no playlist id
                // to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist tempPlaylist = currentPlaylist;
            String fileName = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds at this moment; if none is set, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(tempPlaylist, fileName);
        } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here on the main thread, so it takes effect at once instead of
            // waiting in the queue behind the work it is meant to stop.
            if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                // interrupt thread loading, saving or expanding
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.State.ABORTED;
                }
                if (expander != null) {
                    expander.abort();
                }
                // stopSelf asks the framework to stop the service, which leads to onDestroy
                // aborting any remaining loader or expander.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
