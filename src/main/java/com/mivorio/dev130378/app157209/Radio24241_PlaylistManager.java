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
 * Runs each playlist request on one worker thread in arrival order, and records its status in
 * SharedPreferences so that other components can poll it through readStatus().
 */
public class Radio24241_PlaylistManager
extends IntentService
{
	/** Prefix for action names */
	private static final String PREFIX = "com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.";
	/** Prefix for extra names */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157209.";

	/** Name to use for SharedPreferences */
	protected static final String PREFS_NAME = "com.mivorio.dev130378.app157209.Radio24241.PlaylistManager";
	/** Key for current status, stored as a String */
	private static final String PREFS_STATUS = "STATUS";

	/** Action name for loading a playlist */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	/** Action name for expanding a playlist */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	/** Action name for saving a playlist */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	/** Action name for cancelling an action */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	/** Action that an Intent will hold when broadcast after successfully loading a playlist */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Action that an Intent will hold when broadcast after a playlist was not loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Action that an Intent will hold when broadcast after successfully expanding a playlist */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Action that an Intent will hold when broadcast after successfully saving a playlist */
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Action that an Intent will hold when broadcast after a playlist action error (loading, saving or expanding) */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/** Extra name for holding the playlist's PlaylistId */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	/** Extra name for holding the filename */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	/** Extra name for holding maximum age in milliseconds of the cached version of a playlist when loading it */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra name for holding the boolean for the save after expanding flag */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra name for holding the resource id of the items' filenames */
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	/** Extra name for holding the resource id of the items' titles */
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	/** Extra name for holding the resource id of the items' descriptions */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra name for holding the resource id of the items' track types */
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra name for holding the current status of the service (PlaylistStatus) */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";


	/** The current Playlist */
	private static Playlist currentPlaylist = null;
	/** Keeps the status of the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Keeps the PlaylistLoader used for loading/saving the Playlist */
	private volatile Playlist.PlaylistLoader loader;
	/** Keeps the PlaylistExpander used for expanding the Playlist */
	private volatile Playlist.PlaylistExpander expander;
	/** The LocalBroadcastManager to send intents for results */
    private LocalBroadcastManager broadcastManager;
    /** True if an action was cancelled */
    private volatile boolean cancelled = false;


	/**
	 * Constructor.
	 * Just sets the worker thread's name.
	 */
	public Radio24241_PlaylistManager()
	{
		// The worker thread takes this name.
		super("Radio24241_PlaylistManager");
	}


	/****************
	* Static methods
	****************/

	/**
	 * Creates an Intent with the passed context and a filename to load the Playlist from.
	 * Used for starting a PlaylistManager to load the Playlist.
	 * 
	 * @param receiver The Context used to create the Intent
	 * @param filename The filename to load the Playlist from
	 * @return An Intent as above
	 */
	static Intent createLoadIntent(Context receiver, String filename)
	{
		// The filename extra is required: a null or empty name ends with ERROR_LOADING.
		Intent intent = new Intent(ACTION_LOAD, null, receiver, Radio24241_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Read the status of the service from Preferences.
	 * 
	 * @return The last stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		String lastStatus = PlaylistStatus.UNKNOWN.name();
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREFS_STATUS))
				lastStatus = prefs.getString(PREFS_STATUS, lastStatus);

		// valueOf throws if the stored text is not a PlaylistStatus name.
		return PlaylistStatus.valueOf(lastStatus);
	}


	/**
	 * Return the prefix used for action strings.
	 * 
	 * @return The prefix used for action strings
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}


	/**
	 * Return the current Playlist.
	 * 
	 * @return The current Playlist or null if there is none
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Both finished loads and finished expansions replace this shared value. It is static, so it
	 * outlives the service instance.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio24241_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper cw)
	{
		// EXPANDING also counts as loading and as saving, so the three checks overlap.
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING
		 || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING
		 || status == PlaylistStatus.EXPANDING);
	}


	/*****************
	* Instance methods
	*****************/


	/**
	 * Calls the super's onCreate and gets the LocalBroadcastManager instance used for sending results.
	 */
	@Override public void onCreate()
	{
		super.onCreate();


		// Use the Local Broadcast Manager to send notifications of results or errors
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/** Aborts any running playlist IO (unless saving) and any running expanding */
	@Override public void onDestroy()
	{
		// Interrupt any playlist loading/saving unless the status is SAVING
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isReading() || loader.isWriting())
					loader.state = Playlist.PlaylistLoader.State.ABORTED;
		if (expander != null)
			if (expander.isStarted() || expander.isRunning())
				expander.abort();

        // The loader is left running while SAVING so that a partly written playlist file is not
        // cut off. The expander is aborted in every state.
        super.onDestroy();
	}


	/** Handles the load, expand and save actions on the worker thread */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL goes through onStartCommand before it reaches this method. A request that is
			// already queued still runs, but it sees the cancelled flag.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Test for CANCELLED
					if (cancelled == true || loader != null && loader.isAborted() == true || expander != null && expander.isAborted() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point status holds the result set by loadPlaylist, one of STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist as the current one
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.playlistId;

					// When an extra is missing, 0 is passed to getStringArray, which throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding;
					// An empty filename turns off the save even if the flag asks for it. A null
					// filename does not, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(expandedFilename))
						saveAfterExpanding = false;
					else
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
							if (expander != null)
							{
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.year = playlist.year;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
							}
						}
					}

					// An abort by cancel or onDestroy takes priority over a result, even one that
					// is complete.
					if (expander != null && expander.isAborted() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist as the current one
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same thread after EXPANDED is broadcast, so the
						// status then moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding == true)
							savePlaylist(expandedPlaylist, expandedFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the moment, which may be null and then
				// gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}


	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent only runs after
	 * earlier work is done, so a cancel can reach a job that is already running.
	 */
	@Override public int onStartCommand(Intent i, int opt1, int opt2)
	{
		final String action;
		if (i != null)
			action = i.getAction();
		else
			action = null;

		if (ACTION_CANCEL.equals(action))
		{
			// The flag is never set back to false. It stays in effect for the rest of this service
			// instance.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.ABORTED;
			if (expander != null)
				expander.abort();
			// stopSelf leads to onDestroy once the current request returns, and intents still
			// queued are dropped.
			stopSelf();
		}

		return super.onStartCommand(i, opt1, opt2);
	}

	/**
	 * Try to load a Playlist from the given filename.
	 * Returns null if it isn't found, can't be read, or is older than maxAgeMillisecs (when that is positive).
	 * 
	 * @param filename The filename to read the playlist from
	 * @param maxAgeMillisecs The maximum age of the saved playlist, or 0 for any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The age is measured from the start of the load, not the end. For example, a
				// start at 1000 with a file saved at 400 gives an age of 600 ms.
				long loadStartMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				// Nothing to return if loading was aborted or failed
				if (loader.isAborted() == true || loader.isFailed() == true)
					;
				else
				{
					// If we asked for a cached playlist of maximum age...
					long age = loadStartMillisecs - loader.savedMillis;
					// A negative age comes from a save time that lies in the future, and it is
					// treated as stale.
					if (maxAgeMillisecs > 0L)
					{
						// ... then return nothing if the cached version is too old
						if (age < 0L || age > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// This must stay ahead of the IOException catch, because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }


	/**
	 * Try to save the passed Playlist to the given filename.
	 * 
	 * @param filename The filename to write the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader means a later cancel or onDestroy acts on this save instead of
			// the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
    }


	/**
	 * commit() writes synchronously, so readStatus in another component sees the new status once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null)
		{
			prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_STATUS, status.name());
				// The in-memory field is updated even if the write to preferences fails.
				prefsEditor.commit();
			}
		}
	}


	/**
	 * EXTRA_STATUS carries the status that was set before this call, so setStatus has to run
	 * first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
