/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome through local broadcasts, and records progress as a PlaylistStatus. That status is kept
 * both in a field and in private shared preferences, so other components can query it through
 * getStatus. onHandleIntent dispatches on the action: loading goes through loadPlaylist and
 * PlaylistLoader, expanding runs a PlaylistExpander over the current playlist using four
 * string-array resources, and saving writes the current playlist through savePlaylist. The static
 * currentPlaylist is the shared state that a successful load or expansion replaces. Cancel
 * requests are acted on in onStartCommand on the main thread, which aborts the loader or expander
 * held in the volatile fields while a job runs.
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
 * Intents are handled one at a time on a single worker thread, so load, expand and save never
 * overlap each other; only onStartCommand and onDestroy run alongside them.
 */
public class Radio161222_PlaylistManager extends IntentService {

    /**
     * The loader and expander and other such fellows are defined here rather than as local variables for two reasons:
     *  a) We exit from functions prematurely at several points, expecting state to be available afterwards.
     *  b) They need to be accessed from within intent handlers of the onStartCommand() function, which then needs to be able to cancel loading or expanding
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread; the worker thread reads it before broadcasting a
     * load result and before starting an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value persisted by setStatus, and is the value sent as the status extra in
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it lives as long as the process rather than one service instance; save and expand
     * requests work on whatever playlist it holds.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Radio161222_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio161222_PlaylistManager.currentPlaylist = playlist;
    }

    private static final String NAMESPACE = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.";
    /**
     * Action and broadcast names use NAMESPACE while extras use this different prefix, so
     * receivers must read extras with these exact keys.
     */
    private static final String EXTRA_NAMESPACE = "com.mivorio.dev130378.app157209.PlaylistManager.";

    /**
     * Name of the preferences file; the status is stored there under the key "STATUS".
     */
    private static final String STATUS_PREFERENCES = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager";

    private static final String ACTION_CANCEL = NAMESPACE + "action.CANCEL";
    private static final String ACTION_EXPAND = NAMESPACE + "action.EXPAND";
    private static final String ACTION_LOAD = NAMESPACE + "action.LOAD";
    private static final String ACTION_SAVE = NAMESPACE + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_NAMESPACE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + "extra.MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "extra.FILES_RES_ID";            // Resource Type = Array Of Strings
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "extra.TITLES_RES_ID";          // Resource Type = Array Of Strings
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "extra.DESCRIPTIONS_RES_ID";      // Resource Type = Array Of Strings
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "extra.TRACK_TYPES_RES_ID";      // Resource Type = Array Of Strings
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_NAMESPACE + "extra.STATUS";

    private static final String BROADCAST_NAMESPACE = NAMESPACE + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_NAMESPACE + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAMESPACE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAMESPACE + "PLAYLIST_SAVED";

    /**
     * Every action and broadcast name starts with this prefix; for example, the loaded broadcast
     * is the prefix followed by "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix() {
        return NAMESPACE;
    }

    public Radio161222_PlaylistManager() {
        super("Radio161222_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so the file is accepted however old
     * it is; the one-day default applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio161222_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Status comes from preferences rather than the field, so callers outside the service see the
     * last status the service wrote, even when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no stored key the result stays UNKNOWN; stored values are always written by
            // setStatus from an enum name, so valueOf receives a matching constant.
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, reaching only receivers registered with
        // LocalBroadcastManager in this process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    // Returns null for a stale, missing, unreadable, failed or aborted load, and
                    // sets the status to explain which of these applies where it can.
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // The result is discarded if a cancel arrived or if either loader or expander
                    // held by the service is aborted.
                    if (!cancelled && ((this.loader == null) || (!this.loader.isAborted())) && ((this.expander == null) || (!this.expander.isAborted()))) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example STALE
                            // when the file is older than maxAge or NOT_FOUND when it is missing.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancellation is reported through the error broadcast, with
                        // CANCELLED_LOADING as its status extra.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Expansion needs a current playlist; without one it fails at once with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                if (existingPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    playlistId = existingPlaylist.playlistId;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfter = false;

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; in that case savePlaylist's own null
                    // check rejects it.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // The early return skips expansion entirely when a cancel has already arrived.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, existingPlaylist.playlistId);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (existingPlaylist != null) {
                            if (resources != null) {
                                // Held in a field rather than a local so onStartCommand or
                                // onDestroy can abort it mid-run.
                                this.expander = new Playlist.PlaylistExpander(existingPlaylist.playlistId, existingPlaylist.name);
                                if (this.expander != null) {
                                    // Each extra must hold a valid string-array resource id;
                                    // otherwise getStringArray throws Resources.NotFoundException.
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the existing playlist, so the
                                    // expanded one keeps its artist, year, album and genre.
                                    this.expander.artist = existingPlaylist.artist;
                                    this.expander.year = existingPlaylist.year;
                                    this.expander.album = existingPlaylist.album;
                                    this.expander.genre = existingPlaylist.genre;
                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
                                }
                            }
                        }
                    }


                    // The abort state is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if a playlist was returned.
                    if ((this.expander != null) && (this.expander.isAborted())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted before AudioService is told about the new
                        // playlist.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which only becomes current just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, as in the
                            // load path.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs straight afterwards on the same thread, moving the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when expansion returned null without being aborted, or when
                        // resources were unavailable.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                this.savePlaylist(Radio161222_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the field, so a cancel can abort it,
     * then accepts the playlist only if its saved time is within maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // An aborted or failed load leaves the status unchanged and returns null.
                if (!this.loader.isAborted() && !this.loader.isFailed()) {
                    // For example, a file saved two hours earlier gives age 7,200,000, within the
                    // default 86,400,000, so it is FRESH; one saved 25 hours earlier gives
                    // 90,000,000 and is STALE.
                    long age = now - this.loader.savedMillis;
                    // A maxAge of zero or less accepts any age; otherwise a negative age, meaning
                    // the saved time is later than now, is rejected as stale.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a loader wrapping the playlist, stored in the same field as loads so that
     * cancel and onDestroy can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // The return skips the error path; a failed precondition or an IOException
                    // falls through to ERROR_SAVING and an error broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcasts carry the new status; commit writes synchronously,
     * so getStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present, while filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread even while the worker is busy, so a cancel takes effect immediately
     * instead of waiting in the queue behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.ABORTED;
            }
            if (this.expander != null) {
                this.expander.abort();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The intent is still passed on and queued, later reaching onHandleIntent, where a cancel
        // action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is aborted unless the status is SAVING, so a save in
        // progress is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
            this.loader.state = Playlist.PlaylistLoader.State.ABORTED;
        // An expander that has started or is running is aborted so it stops work after the service
        // goes away.
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isStarted()))) {
            this.expander.abort();
        }
        super.onDestroy();
    }

}
