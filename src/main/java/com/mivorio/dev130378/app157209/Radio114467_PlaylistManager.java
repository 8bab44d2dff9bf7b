/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent action, and reports each outcome through local broadcasts. A
 * load reads a file through a PlaylistLoader and keeps the result in the static loadedPlaylist. An
 * expand builds a fuller playlist from four string-array resources through a PlaylistExpander and
 * replaces that value, and a save writes the stored value back to a file. Each step records a
 * PlaylistStatus in shared preferences, which the static is-methods read. A cancel intent aborts
 * whichever task the volatile fields hold.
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

public class Radio114467_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances: an expand or save handled by a later
     * instance works on the playlist that an earlier load or expand stored. setLoadedPlaylist also
     * sets it directly.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
     * true, it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * read it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader used for both loading and saving, so that onDestroy and a cancel request
     * can mark it aborted from another thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;


    public Radio114467_PlaylistManager() {
        super("Radio114467_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app157209.Radio114467.PlaylistManager.";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not aborted when the service stops; only a load or write begun under
        // another status is.
        if (this.status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isReading() || fileTask.isWriting())) {
                this.fileTask.state = Playlist.PlaylistLoader.State.ABORTED;
            }
        }
        if (this.expandTask != null && (expandTask.isStarted() || expandTask.isRunning())) {
            this.expandTask.abort();
        }
        super.onDestroy();
    }

    /**
     * Builds a LOAD request for the given path. A max age of 0 turns off the staleness check in
     * loadPlaylist, so any saved file counts as fresh.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio114467_PlaylistManager.class);
        ret.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", path);
        ret.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }

    /**
     * Called on the worker thread for each queued intent, one at a time. A null intent or an
     * unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation wins even if a playlist came back, because onStartCommand may
                    // set the abort flags while the load is running.
                    if (cancelled || (fileTask != null && fileTask.isAborted()) || (expandTask != null && expandTask.isAborted())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent intentResult = new Intent();
                            intentResult.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stores into the static field, not the local, so a later EXPAND
                            // request finds this playlist.
                            this.loadedPlaylist = loadedPlaylist;
                            intentResult.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                            intentResult.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
                            this.broadcastManager.sendBroadcast(intentResult);
                        }
                    } else {
                        // Reached when loading yields nothing. STATUS then carries STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
                        // without throwing.
                        final Intent intentResult = new Intent();
                        intentResult.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        final PlaylistStatus currentStatus = this.status;
                        intentResult.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", currentStatus.name());
                        intentResult.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(intentResult);
                    }
                } else {
                    // A null or empty filename is reported as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = this.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.playlistId;

                    // Each of these four extras must name a string-array resource. The four arrays
                    // are passed together to expand.
                    final int fileResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackCodeResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                    // A missing filename still passes the empty-string test, since "".equals(null)
                    // is false. savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends the request before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.playlistId);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            this.expandTask = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.name);
                            if (expandTask != null) {
                                final String[] files = res.getStringArray(fileResId);
                                final String[] titles = res.getStringArray(titleResId);
                                final String[] descriptions = res.getStringArray(descrResId);
                                final String[] trackCodes = res.getStringArray(trackCodeResId);

                                // Tags from the loaded playlist are copied onto the expander
                                // before expand runs.
                                this.expandTask.artist = loadedPlaylist.artist;
                                this.expandTask.year = loadedPlaylist.year;
                                this.expandTask.album = loadedPlaylist.album;
                                this.expandTask.genre = loadedPlaylist.genre;
                                expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackCodes).getResult();
                            }
                        }

                    }
                    // Checked after expand returns, because a cancel can abort the expander while
                    // it is running.
                    if (this.expandTask != null && this.expandTask.isAborted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent intentResult = new Intent();
                                intentResult.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded form.
                                this.loadedPlaylist = expandedPlaylist;

                                intentResult.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                                this.broadcastManager.sendBroadcast(intentResult);
                            }
                            // The save runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion before the save result.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // EXPAND needs a playlist already stored by LOAD or by setLoadedPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is stored; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(this.loadedPlaylist, intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelled in onStartCommand so don't need to do anything here
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * reaches the running task instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            //noinspection ConstantConditions
            if (this.fileTask != null) {
                this.fileTask.state = Playlist.PlaylistLoader.State.ABORTED;
            }
            //noinspection ConstantConditions
            if (this.expandTask != null) {
                this.expandTask.abort();
            }
            // Stops the service; onDestroy then repeats its own abort checks.
            stopSelf();
        }
        // The cancel intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load succeeds and the file is young enough. Otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist ret = null;

        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                final long loadTimeMillis = System.currentTimeMillis();
                this.fileTask.load(this, filename);
                if (!this.fileTask.isAborted() && !this.fileTask.isFailed()) {
                    // The age is the load start time minus the loader's savedMillis. With maxAge
                    // 86,400,000, a file saved two hours earlier gives 7,200,000 and is fresh. A
                    // negative age, meaning a save time after the load started, counts as stale.
                    final long timeTaken = loadTimeMillis - this.fileTask.savedMillis;
                    if (maxAge <= 0 || (timeTaken >= 0 && timeTaken <= maxAge)) {
                        ret = this.fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Success broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // Kept in fileTask like a load, though onDestroy skips aborting it while status is
            // SAVING.
            this.fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                final Intent intentResult = new Intent();
                intentResult.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                intentResult.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intentResult);
                // Returns early so the error path below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each error broadcast carries the current status name. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reads the status that setStatus last stored, so code outside the service can see it. Returns
     * UNKNOWN when nothing is stored. valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app157209.Radio114467.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusString);
        }
        return defaultStatus;
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.Radio114467.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true while saving and also while expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
