/*
 * Background service that runs playlist LOAD, EXPAND and SAVE requests one at a time on the
 * IntentService worker thread and reports each outcome through local broadcasts. Every step writes
 * a PlaylistStatus both to a field and to shared preferences, so the static queries can read
 * progress from other components without binding to the service. The static currentPlaylist links
 * the actions: a successful load or expand replaces it, and EXPAND and SAVE read it. CANCEL is
 * handled in onStartCommand on the main thread rather than queued. It flags the volatile cancelled
 * field and aborts whichever loader or expander the worker is currently using.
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

public class Radio5157_PlaylistManager extends IntentService
{
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and readable through getCurrentPlaylist
     * even while the service is not running.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader so onStartCommand and onDestroy can mark it aborted from the
     * main thread while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Radio5157_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates for onHandleIntent.
        super("Radio5157_PlaylistManager");
    }

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so any saved copy is accepted.
     * Without this extra, onHandleIntent would default to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String stream)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.LOAD", null, context, Radio5157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", stream);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when loading neither aborted nor failed and the saved copy
     * is young enough; otherwise it returns null. The status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; on abort or failure it is left unchanged. Example: with maxAgeMillisecs
     * 86400000, loadStart 1000000 and savedMillis 400000, the age is 600000, which is in range, so
     * the result is FRESH.
     */
    private Playlist loadPlaylist(String stream, final long maxAgeMillisecs)
    {
        Playlist loaded = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The start time is taken before load, so the age is measured from when the
                // request began rather than from when reading finished.
                final long loadStart = System.currentTimeMillis();

                loader.load(this, stream);

                if ((!loader.isAborted()) && (!loader.isFailed()))
                {
                    final long ageMillisecs = loadStart - loader.savedMillis;
                    // A negative age means savedMillis is later than the request start; this
                    // counts as STALE unless maxAgeMillisecs is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
                    {
                        loaded = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Reads the persisted status name, falling back to UNKNOWN when nothing has been stored yet.
     * Enum.valueOf throws IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final String prefsKey = "com.mivorio.dev130378.app157209.Radio5157.PlaylistManager";
        final SharedPreferences prefs = context.getSharedPreferences(prefsKey, 0);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Both checks read shared preferences afresh on every call rather than the instance field, so
     * they work from components that hold no service reference.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Null or empty arguments go straight to ERROR_SAVING plus an error broadcast. Otherwise it
     * replaces the shared loader with one that wraps the playlist, then reports SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is replaced, so onDestroy, which skips the abort while
        // the status is SAVING, leaves a write in progress alone.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // The saved broadcast carries only the filename, not the playlist id.
            final Intent saved = new Intent();
            saved.setAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(saved);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another thread sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus new_status)
    {
        status = new_status;

        final String prefsKey = "com.mivorio.dev130378.app157209.Radio5157.PlaylistManager";
        final SharedPreferences prefs = getSharedPreferences(prefsKey, 0);
        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", new_status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the current field, so callers must call setStatus before this for
     * the broadcast to carry the matching error code.
     */
    private void broadcastError(String filename, String playlistID)
    {
        final Intent error = new Intent();
        error.setAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            error.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null)
        {
            error.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is marked aborted only while it is reading or writing, and never while the
        // status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
        {
            loader.state = Playlist.PlaylistLoader.State.ABORTED;
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
        {
            expander.abort();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers intents here one at a time on its worker thread. A CANCEL that
        // arrives while an action is running has already set its flags via onStartCommand before
        // this point.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the filename is validated, so observers see the
                // request as started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String stream = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the intent has no max-age extra;
                // createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((stream == null) || "".equals(stream))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stream, null);
                    return;
                }

                final Playlist p = loadPlaylist(stream, maxAgeMillisecs);
                // Cancellation is checked after loading, so even a playlist that loaded
                // successfully is discarded and reported as CANCELLED_LOADING.
                if (cancelled ||
                    ((loader != null) && loader.isAborted()) ||
                    ((expander != null) && expander.isAborted()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stream, null);
                    return;
                }

                // A null result leaves whatever status loadPlaylist set (NOT_FOUND, STALE,
                // ERROR_LOADING, or LOADING after a loader failure), and the broadcast forwards
                // it.
                if (p == null)
                {
                    final Intent not_loaded = new Intent();
                    not_loaded.setAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    not_loaded.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
                    not_loaded.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", stream);
                    broadcastManager.sendBroadcast(not_loaded);
                    return;
                }

                if (p != null)
                {
                    final Intent loaded = new Intent();
                    loaded.setAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful load, so a failed load
                    // keeps the previous playlist.
                    currentPlaylist = p;
                    loaded.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", stream);
                    loaded.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", p.playlistId);
                    broadcastManager.sendBroadcast(loaded);
                }
            }
            else if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND always works on the current playlist; the intent supplies only the
                // resource ids and the optional save target.
                final Playlist playlist = currentPlaylist;
                final String playlistID = (playlist == null ? null : playlist.playlistId);
                if (playlist != null)
                {
                    // Each id names a string array resource; the expander receives the four arrays
                    // together.
                    final int filesResID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expansion. A missing filename
                    // (null) still passes through, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The playlist's artist, year, album and genre are copied onto the
                                // expander before it runs.
                                expander.artist = playlist.artist;
                                expander.year = playlist.year;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }

                    // This is checked after expand returns, so a CANCEL that aborts the expander
                    // mid-run wins over any result it produced.
                    if ((expander != null) && expander.isAborted())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            final Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE intent stores the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(expanded);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs inside the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // The filename comes straight from the intent; savePlaylist rejects a null or
                // empty one.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, not after queued work, which
        // is what lets CANCEL interrupt a load or expansion already under way. The intent is still
        // passed to super and queued, but its branch in onHandleIntent does nothing.
        if ((intent != null) && "com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.State.ABORTED;
            }

            if (expander != null)
            {
                expander.abort();
            }

            // stopSelf asks the framework to stop the service, which leads to onDestroy and its
            // own abort checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
