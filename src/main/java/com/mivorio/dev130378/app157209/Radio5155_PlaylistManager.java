/*
 * Runs playlist jobs (load, expand, save, cancel) one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a saved playlist and rejects it
 * when too old. An EXPAND builds a new playlist from string-array resources plus the shared
 * playlist's metadata, and may save it afterwards. A SAVE writes the shared playlist. The playlist
 * passes between these jobs in the static sharedPlaylist, and every step is written as a status to
 * SharedPreferences so the static query helpers can read it from outside the service. CANCEL is
 * caught on the main thread in onStartCommand, which aborts the running loader or expander through
 * the volatile fields.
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

public class Radio5155_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and carries a playlist from a LOAD to a later
     * EXPAND or SAVE, and to callers of getSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set to true, in onStartCommand; nothing shown resets it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current load or save job so a CANCEL on the main thread can mark it ABORTED while
     * the worker is still inside it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio5155_PlaylistManager() {

        // IntentService uses this name for its single worker thread, which is why requests are
        // handled one after another.
        super("Radio5155_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted, or UNKNOWN when none is stored; the stored string
     * must be a PlaylistStatus constant name, because valueOf throws for any other.
     */
    static PlaylistStatus getStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the loader each end in
     * ERROR_SAVING and an error broadcast that carries only the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(intent);
                    savedPlaylist = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The receiver learns which job failed from the STATUS extra, so callers must call setStatus
     * before this, as every call site here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Incoming actions use this same prefix followed by "action.LOAD" and similar, and outgoing
     * broadcasts use it followed by "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.";
    }

    /**
     * Returns a playlist only when it is fresh; a stale, missing or unreadable file, or an aborted
     * or failed loader, gives null, and in the last case the caller's LOADING status stays in
     * place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load so the time spent reading does not count toward the playlist's
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isAborted() && !loader.isFailed()) {
                    long timeDiff = currentTime - loader.savedMillis;
                    // A max age of 0 or less turns off the check. With a max age of 3,600,000 and
                    // a save two hours ago, timeDiff is 7,200,000, so the result is STALE; a save
                    // time in the future gives a negative diff and is also STALE.
                    if ((maxAgeInMilliseconds > 0) && ((timeDiff < 0) || (timeDiff > maxAgeInMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * commit writes synchronously, so a getStatus call made right after this already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor preferenzenEditor = prefs.edit();
            if (preferenzenEditor != null) {
                preferenzenEditor.putString("STATUS", status.name());
                preferenzenEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every job path broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                // Falls back to 86,400,000 ms (one day) when the extra is absent.
                final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                boolean failed = true;
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // From here on, failure is reported by status and broadcasts below; the block
                    // at the failed check only fires for a null or empty filename.
                    failed = false;
                    boolean cancelledLoading =
                            cancelled || (loader != null && loader.isAborted()) || (expander != null && expander.isAborted());
                    if (cancelledLoading) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so a receiver that calls
                            // getSharedPlaylist gets this playlist.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers whether the file was STALE, NOT_FOUND,
                        // ERROR_LOADING or still LOADING after an abort.
                        notLoadedIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                if (failed) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // EXPAND needs a playlist that an earlier LOAD or setSharedPlaylist stored;
                // without one it goes straight to ERROR_EXPANDING.
                Playlist inPlaylist = sharedPlaylist;
                boolean saveAfterExpanding = false;
                Playlist outPlaylist = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.playlistId;
                    // Each of these ids defaults to 0 and must name a string-array resource,
                    // because getStringArray throws for an id it cannot find.
                    final int urlsResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, so saving may be requested, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.playlistId);
                        // Returns early, leaving CANCELLED_EXPANDING as the persisted status.
                        return;
                    } else if (inPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The playlist id and name are copied from the input, and the artist,
                            // year, album and genre fields follow, so the expanded playlist keeps
                            // the input's identity and tags.
                            expander = new Playlist.PlaylistExpander(inPlaylist.playlistId, inPlaylist.name);
                            if (expander != null) {
                                final String[] items = resources.getStringArray(urlsResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = inPlaylist.artist;
                                expander.year = inPlaylist.year;
                                expander.album = inPlaylist.album;
                                expander.genre = inPlaylist.genre;
                                outPlaylist = expander.expand(items, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }
                    // Checked first, so an expansion that was aborted midway counts as cancelled
                    // even if it returned a partial result.
                    if (expander != null && expander.isAborted()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, the same one the broadcast and
                        // sharedPlaylist below use.
                        AudioService.onPlaylistExpanded(outPlaylist);
                        if (outPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast, so a later SAVE
                            // intent writes the expanded version.
                            sharedPlaylist = outPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.playlistId);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers see EXPANDED and
                            // then, separately, PLAYLIST_SAVED or an error.
                            savePlaylist(outPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and handles a null shared playlist as a save
                // error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                savePlaylist(sharedPlaylist, filename);
            } else if (("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.CANCEL"
                    .equals(action))
                    ) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Treats an expansion as a save in progress as well; the answer comes from the persisted
     * status, so it works from any component with a ContextWrapper.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so during an EXPAND both isLoading and isSaving return
     * true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE act on without running a LOAD first.
     */
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any saved
     * playlist that reads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.LOAD", null,
                context, Radio5155_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so a running job
        // can be stopped without waiting for it to finish.
        if ((intent != null) && ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.ABORTED;
            }
            if (expander != null) {
                expander.abort();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still reading or
        // writing is marked aborted before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isReading()) || (loader.isWriting())) {
                    loader.state = Playlist.PlaylistLoader.State.ABORTED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isRunning()) || (expander.isStarted())) {
                expander.abort();
            }
        }
        super.onDestroy();
    }
}
