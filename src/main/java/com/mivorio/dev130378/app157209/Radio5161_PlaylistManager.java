/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in both the volatile field and SharedPreferences, so the static helpers can read
 * it from other components. Cancel is handled on the main thread in onStartCommand by setting
 * flags that the worker checks after each long call. The static currentPlaylist links the actions:
 * expand and save read it, while a successful load or expand replaces it.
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

public class Radio5161_PlaylistManager extends IntentService
{
	/**
	 * The trailing dot is stripped off to form the SharedPreferences file name used by readStatus
	 * and writeStatus.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	//	Extras use a prefix without "Radio5161."
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157209.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Carries status.name() on error and not-loaded broadcasts, so receivers can tell a cause such
	 * as STALE or CANCELLED_EXPANDING apart from the others.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Written on the worker thread by writeStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel in onStartCommand and read by the worker after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives each service instance; read by the expand and save actions and
	 * replaced by a successful load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	//	Constructor
	public Radio5161_PlaylistManager ()
	{
		super("Radio5161_PlaylistManager");
	}
	
	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * The max-age extra of 0 turns off the staleness check in loadPlaylist; without it
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent (final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio5161_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		//	A max age of 0 accepts a cached playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Sends the current status name, so it must be called after writeStatus has recorded the
	 * failure; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError (final String filename, final String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, not the field, so callers without a service instance can use it.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Volatile because onStartCommand and onDestroy abort these from the main thread while the
	 * worker is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Returns null when the load is aborted or failed, the file is stale, missing or unreadable;
	 * status then names the cause. Age is start time minus loader.savedMillis: with a max of
	 * 3,600,000 and a file saved two hours earlier, age 7,200,000 exceeds it, so STALE. A negative
	 * age (saved later than now) also counts as stale, and a max of 0 accepts any age.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// Holds milliseconds, taken before load so the time spent reading does not add to
				// the file's age.
				final long startSecs = System.currentTimeMillis();

				loader.load(this, filename);

				//	-	Loader may been set to cancelled after above method call
				//			returns
				if (loader.isAborted() || loader.isFailed())
				{
					// No status is written here; when the loader was aborted, onHandleIntent then
					// reports CANCELLED_LOADING.
					return (Playlist) playlist;
				}

                long fileAgeMilliSecs = startSecs - loader.savedMillis;

                if (maxAgeMilliSecs > 0 &&
                	((fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)))
                {
                	writeStatus(PlaylistStatus.STALE);

                	playlist = null;
                }
                else
                {
                	playlist = loader.getPlaylist(this);

                	writeStatus(PlaylistStatus.FRESH);

                	AudioService.onPlaylistLoaded(playlist);
                }
            }
			catch (FileNotFoundException e)
			{
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (Playlist) playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. The stored value is a name() from writeStatus, which
	 * valueOf maps back to its constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Restore preferences
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
			ACTION_PREFIX.substring(
				0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			String key = "STATUS";

			if (sharedPrefs.contains(key))
			{
				status = PlaylistStatus.valueOf(
					sharedPrefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist (final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and non-empty filename. Otherwise, or when save throws
	 * IOException, status becomes ERROR_SAVING and an error broadcast goes out; success returns
	 * early to skip that path. The loader field is replaced so cancel and onDestroy can see this
	 * save.
	 */
	private void savePlaylist (final Playlist playlist,
		final String filename)
	{
		if (playlist != null &&
			filename != null && !"".equals(filename))
		{
			writeStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					writeStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intent);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		writeStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load is aborted unless a save is in progress, so a save can finish writing its file; a
	 * started or running expansion is always aborted.
	 */
	@Override
	public void onDestroy ()
	{
		//	Allow saving to finish
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.State.ABORTED;
			}
		}

		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.abort();
		}
		
		super.onDestroy();
	}
	
	// Will be called asynchronously by Android
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				writeStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default 24 * 3600000 is 86,400,000 ms, one day, used only when the extra is
				// absent.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);

				// An empty or missing filename fails before any loader is created, so the cancel
				// check below is not reached.
				if (filename == null || "".equals(filename))
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				//	-	User may have cancelled loading or expanding while the
				// 			above loadPlaylist() method was executing
				if (cancelled ||
					(loader != null &&  loader.isAborted()) || 
					(expander != null && expander.isAborted()))
				{
					writeStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					return;
				}

				if (playlist != null)
				{
					//	Pass loaded playlist to UI

					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				writeStatus(PlaylistStatus.EXPANDING);

				String originalPlaylistId = null;
				Playlist originalPlaylist = null;

				Playlist playlist = null;

				// The current playlist is the template for expansion; its id is captured early so
				// every error broadcast below can carry it.
				originalPlaylist = currentPlaylist;

				if (originalPlaylist != null)
				{
					originalPlaylistId = originalPlaylist.playlistId;
				}
				
				Resources resources;

				// Each ID defaults to 0, which names no resource, so getStringArray would throw
				// Resources.NotFoundException if any of the four extras is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (originalPlaylist == null)
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, originalPlaylistId);

					return;
				}

				if (cancelled)
				{
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, originalPlaylist.playlistId);

					return;
				}
				else
				{
					resources = getResources();

					if (resources != null)
					{
						// Built with the original id and name, then given the original artist,
						// year, album and genre, so the expanded playlist keeps its identity.
						// Storing it in the field first lets a cancel abort it mid-expansion.
						expander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.name);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);

							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.artist = originalPlaylist.artist;
							expander.year = originalPlaylist.year;
							expander.album = originalPlaylist.album;
							expander.genre = originalPlaylist.genre;

							playlist = (expander.expand(
								files, titles, descriptions, trackTypes)).getResult();
						}
					}
				}

				/*
				 *	User probably cancelled while above method call was executing
				*/ 
				if (expander != null && expander.isAborted())
				{
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, originalPlaylistId);

					return;
				}

				if (playlist != null)
				{
					// The status is EXPANDED before AudioService and the broadcast see the
					// playlist; a following save then moves it on to SAVED or ERROR_SAVING.
					writeStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, which then replaces currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					//	Save expanded playlist
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, originalPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With a null current playlist, savePlaylist skips its own SAVING write and the
				// status goes straight from SAVING to ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);

				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{	
				//	Handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander the worker is busy with. The cancel intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		//	Cancel is handled immediately instead of waiting for
		//	onHandleIntent() to reach it in order
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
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

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus called right after sees the new
	 * value.
	 */
	private void writeStatus (PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
			MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				String key = "STATUS";

				editor.putString(key, status.name());
	
				// Commit the edits!
				editor.commit();
			}
		}
	}
}
