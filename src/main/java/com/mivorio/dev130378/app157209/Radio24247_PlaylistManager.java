/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. It keeps the shared result in the static currentPlaylist and reports progress as a
 * status that setStatus keeps both in memory and in private SharedPreferences. Outcomes go out as
 * local broadcasts. LOAD reads a file through Playlist.PlaylistLoader and rejects it if it is too
 * old. EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander and can then save it, and SAVE writes currentPlaylist to a file.
 * CANCEL is handled early in onStartCommand on the main thread: it sets a flag and aborts the
 * active loader or expander, which the worker checks after each step.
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

public class Radio24247_PlaylistManager
	extends IntentService
{	
	/**
	 * Static, so it outlives service instances; set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent changes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because CANCEL in onStartCommand sets its state to ABORTED from the main thread
	 * while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once a CANCEL arrives this stays true for the rest of this service instance, since nothing
	 * here sets it back to false.
	 */
	private volatile boolean cancelled;

	//Loads a playlist in the background.
	//Expansion is done afterwards if necessary using another Intent.
	static Intent createLoadIntent(Context querier, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// the limit is above 0; without this extra, onHandleIntent would fall back to one day.
		Intent i = new Intent("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.LOAD", null, querier, Radio24247_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i; 
	}

	public Radio24247_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio24247_PlaylistManager");
	}

	/**
	 * Returns null if loading was aborted, failed, was stale, found no file or hit an IOException.
	 * Only the last three set their own status; on abort or failure the status stays LOADING from
	 * the caller. For example, with a limit of 86400000 and a file saved 90000000 ms earlier, age
	 * exceeds the limit and the result is STALE. A save time in the future gives a negative age
	 * and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// Taking the time before reading means time spent loading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isAborted() || playlistLoader.isFailed())
					playlist = null;
				else
				{
					long age = now - playlistLoader.savedMillis;
					if(maxAgeMillis > 0l && (age < 0 || age > maxAgeMillis))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService sees the playlist before onHandleIntent assigns
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets other components read progress without binding, by reading the value setStatus
	 * committed. It gives UNKNOWN when nothing has been stored yet, while Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = appContext.getSharedPreferences("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		// Each action and broadcast string in this class begins with this prefix.
		return "com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. Any other outcome
	 * (null playlist, null or empty filename, or an IOException) ends in ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}	
			}
		}
		if(!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes with commit(), which is synchronous, so a getStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{					
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper appContext)
	{
		return getStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper appContext)
	{
		PlaylistStatus currentStatus = getStatus(appContext);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here, which keeps onDestroy-related checks by callers
	 * conservative while an expansion may save.
	 */
	static boolean isSaving(ContextWrapper appContext)
	{
		PlaylistStatus currentStatus = getStatus(appContext);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any onHandleIntent runs, because every result path sends a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a busy worker. The
	 * intent is still passed to super, which queues it, and it then reaches the empty CANCEL
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.ABORTED;
				if(playlistExpander != null)
					playlistExpander.abort();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop a load unless we are currently saving; a running expansion is always stopped
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.state = Playlist.PlaylistLoader.State.ABORTED;
		}
		// An expansion is aborted only while it is started or running; a finished expander is left
		// alone.
		if(playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.abort();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Load a playlist unless it's too old
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always passes 0.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l); // 1 day
				if(filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A result that finished loading is still thrown away if a cancel arrived
					// meanwhile, and the status becomes CANCELLED_LOADING.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isAborted()) && (playlistExpander == null || !playlistExpander.isAborted()))
					{
						if(playlist != null)
						{
							// Playlist was loaded and is fresh
							if(playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader reported failure.
							broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename is reported as a loading error with no attempt
					// to read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expand the current playlist using the resource arrays passed in the intent.
				// The result is a new (expanded) playlist.
				setStatus(PlaylistStatus.EXPANDING);
				String oldPlaylistId = null;
				Playlist playlist = currentPlaylist;
				if(playlist != null)
				{
					// The old id is kept so error broadcasts can name the playlist that failed to
					// expand.
					String playlistId = oldPlaylistId = playlist.playlistId;

					final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String playlistFilename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so the save can still be
					// requested and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion starts ends here without creating an
					// expander.
					if(cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					else if(playlist != null)
					{
						Resources resources = getResources(); 
						if(resources != null)
						{
							// The expander takes its id and name from the current playlist, and
							// the lines below copy artist, year, album and genre, so the expanded
							// playlist keeps the same identity.
							playlistExpander = new Playlist.PlaylistExpander(playlistId, playlist.name);
							if(playlistExpander != null)
							{
								final String[] audioFilenames = resources.getStringArray(filesResId);
								final String[] audioTitles = resources.getStringArray(titlesResId);
								final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
								final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.artist = playlist.artist;
								playlistExpander.year = playlist.year;
								playlistExpander.album = playlist.album;
								playlistExpander.genre = playlist.genre;
								// The four arrays are passed in this order, filenames, titles,
								// descriptions, track types, taken from the resource ids in the
								// intent.
								playlist = playlistExpander.expand(audioFilenames, audioTitles, audioDescriptions, audioTrackTypes).getResult();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					// An abort is checked after expand returns, so a cancel during expansion
					// discards whatever result it produced.
					if(playlistExpander != null && playlistExpander.isAborted())
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Given the expanded playlist, while currentPlaylist switches to it below.
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist switches to the expanded playlist only after
							// AudioService has been notified.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so a failed save leaves
						// currentPlaylist expanded and sends a separate ERROR broadcast.
						if(saveAfterExpanding)
							savePlaylist(playlist, playlistFilename);						
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}	
				}
				else
				{
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev130378.app157209.Radio24247.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}			
		}
	}
}
