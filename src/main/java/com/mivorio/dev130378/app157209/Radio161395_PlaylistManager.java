/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is young enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome is sent
 * through LocalBroadcastManager and recorded as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so static helpers such as isLoading can check progress from any
 * context. The static currentPlaylist passes results between steps: a successful load or expand
 * replaces it, and expand and save read it. CANCEL is caught in onStartCommand on the main thread,
 * where it sets the cancelled flag, aborts the active loader and expander, and stops the service.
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

public class Radio161395_PlaylistManager extends IntentService {

	// Names

	private static final String TAG = "com.mivorio.dev130378.app157209.Radio161395.PlaylistManager";
	private static final String EXTRAS = "com.mivorio.dev130378.app157209.PlaylistManager.extra";
	
	// Actions

	private static final String ACTION_LOAD = TAG + ".action.LOAD";
	private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	private static final String ACTION_SAVE = TAG + ".action.SAVE";
	private static final String ACTION_CANCEL = TAG + ".action.CANCEL";
	
	// Extras
	
	private static final String EXTRA_FILENAME = EXTRAS + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS + ".MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRAS + ".PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = EXTRAS + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS + ".SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRAS + ".STATUS";

	// Shared prefs keys
	
	private static final String STATUS = "STATUS";
	
	// Broadcasts

	private static final String PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";

	/**
	 * ERROR broadcasts carry EXTRA_STATUS, plus the filename or playlist id when the failing path
	 * knows it.
	 */
	private static final String ERROR = TAG + ".broadcast.ERROR";
	
	/**
	 * Age limit used for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS; 86400 * 1000 =
	 * 86,400,000, which fits in an int.
	 */
	private static final int FILE_MAX_AGE_MILLISECS = 86400 * 1000; // one day
	/**
	 * Lower bound on a file's age: a save time later than the moment the load began gives a
	 * negative age, and the file counts as stale.
	 */
	private static final int FILE_MIN_AGE_MILLISECS = 0;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to abort work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives any one service instance; setCurrentPlaylist lets other
	 * code supply the playlist that EXPAND and SAVE act on.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio161395_PlaylistManager() {
		super("Radio161395_PlaylistManager");
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Operations
	//
	///////////////////////////////////////////////////////////////////////////////

	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadFile, so a load started this way accepts
		// the file however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio161395_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Utilities
	//
	///////////////////////////////////////////////////////////////////////////////
	
	private Playlist loadFile(String filename, long maxMillisecsAfterModified) {
		PlaylistStatus status;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load starts, so the age is measured from the start
				// of loading, not from when it ends.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isAborted() && !loader.isFailed()) {
					long age = (now - loader.savedMillis);
					// Example: with a limit of 86,400,000 and a file saved two days before, age is
					// 172,800,000, which is over the limit, so the status becomes STALE and null
					// is returned.
					if ((maxMillisecsAfterModified <= 0L) ||  (age >= FILE_MIN_AGE_MILLISECS && age <= maxMillisecsAfterModified)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// If the loader was aborted or failed, no status is set here and null is returned.
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through a caught exception, which records NOT_FOUND or ERROR_LOADING.
			setStatus(status);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = ctx.getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// Enum.valueOf throws if the stored name matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String prefsName() {
		return TAG + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, for example when SAVE runs before anything was loaded, or a null or
		// empty filename, fails at once with ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)  {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast the playlist save
			
			Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Pass the filename
			localIntent.putExtra(EXTRA_FILENAME, filename);
			// The PLAYLIST_SAVED broadcast is sent only after loader.save returns without an
			// IOException.
			localBroadcastManager.sendBroadcast(localIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// commit writes synchronously, so a readStatus call made elsewhere sees the new value as
		// soon as this method returns.
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The broadcast reads the status field, so callers must call setStatus first for it to carry
	 * the right status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		
		localIntent.setAction(ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// Lifecycle
	//
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		
		// This must exist before any intent is handled, because every result path broadcasts
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked aborted, so a running save is not interrupted
		// here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isWriting() || loader.isReading())) {
				loader.state = Playlist.PlaylistLoader.State.ABORTED;
			}
		}

		// The expander is aborted if it has started or is still running.
		if (expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.abort();
		}
		

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so the loader, expander and
		// status of one request are not overwritten by another until it returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; buildLoadIntent always
				// supplies 0.
				final long maxMillisecsAfterModified = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FILE_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The file's age is measured from the time the load started, not from when it finished

				Playlist playlist = loadFile(filename, maxMillisecsAfterModified);
				
				// It's cancelled
				if (cancelled || (loader != null && loader.isAborted()) || (expander != null && expander.isAborted())) {
					// Covers a CANCEL received during loadFile, or an aborted loader or expander.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Was the playlist created?
				
				if (playlist != null) {
					
					if (playlist != null) {
						// Broadcast a local intent
						
						Intent localIntent = new Intent();
						// Storing the playlist as currentPlaylist lets a later EXPAND or SAVE act
						// on it.
						localIntent.setAction(PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Make this the current playlist
						currentPlaylist = playlist;
						
						// Pass the filename
						localIntent.putExtra(EXTRA_FILENAME, filename);
						
						// Pass the playlist id
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						
						localBroadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// Broadcast an error intent
					
					Intent localIntent = new Intent();
					// Here the status is whatever loadFile left, such as STALE or NOT_FOUND.
					localIntent.setAction(PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Pass the status
					
					localIntent.putExtra(EXTRA_STATUS, status.name());
					
					// Pass the filename
					localIntent.putExtra(EXTRA_FILENAME, filename);
					
					localBroadcastManager.sendBroadcast(localIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				Playlist playlist;
				
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				Playlist tmp = currentPlaylist;

				if (tmp == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is captured before expansion so the cancel and error broadcasts can name
				// the source playlist.
				String playlistId = tmp.playlistId;

				// The resource arrays to expand the playlist with

				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each missing resource id becomes 0 and is passed to getStringArray as it is.
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Get the filename to save the playlist to
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean mustSaveAfterExpanding = false;
				
				// A null filename passes this test, so the save flag is still read, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					mustSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Check that we haven't been cancelled already

				if (cancelled) {
					// A CANCEL that arrived before this intent was handled skips the expansion.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmp.playlistId);
					playlist = null;
					return;
				} else if (tmp == null) {
					playlist = null;
				} else {
					// Get the resources holding the arrays
					
					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						// Create an expander with the folder from the parent playlist, then expand
	
						expander = new Playlist.PlaylistExpander(tmp.playlistId, tmp.name);
						if (expander != null) {
							// Expand the extracted arrays
							
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							// The expanded playlist takes its genre, artist, year and album from
							// the source playlist.
							expander.genre = tmp.genre;
							expander.artist = tmp.artist;
							expander.year = tmp.year;
							expander.album = tmp.album;
										
							// getResult is read straight after expand returns, so expansion is
							// treated as finished by then.
							playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
						
	
						} else {
							playlist = null;
						}
					}
				}
				
				// It's cancelled
				
				if (expander != null && expander.isAborted()) {
					// An abort from onStartCommand or onDestroy during expand ends the request
					// here; nothing is saved and currentPlaylist stays unchanged.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// If the playlist was expanded
				 
				if (playlist != null) {
					
					// EXPANDED is set before the save, so a following savePlaylist moves the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// The expanded playlist is passed here.
					AudioService.onPlaylistExpanded(playlist);
					
					// Notify about a playlist being expanded

					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						// Pass the playlist id
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						
						localBroadcastManager.sendBroadcast(localIntent);
					}
					
					// Save if necessary

					if (mustSaveAfterExpanding) {
						// The save runs on the same worker call, before the next queued intent.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its checks, or ERROR_SAVING if they fail.
				setStatus(PlaylistStatus.SAVING);

				Playlist tmp = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(tmp, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, so work already running
				// on the worker thread sees the flag and aborts.
				cancelled = true;
				
				// Stop any load or save in progress

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.ABORTED;
				}

				if (expander != null) {
					expander.abort();
				}

				// stopSelf leads to onDestroy, which aborts anything still running.
				stopSelf();
			}
		}
		
		// super queues every intent for onHandleIntent, CANCEL included, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
