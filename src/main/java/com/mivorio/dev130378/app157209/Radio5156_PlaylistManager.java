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
 * Runs each request on one worker thread in arrival order; status is mirrored into shared
 * preferences so other components can read it without binding to the service.
 */
public class Radio5156_PlaylistManager extends IntentService {
	// Name the Intent action names for the broadcast Intents that the PlaylistManager sends
	private static final String ACTION_PREFIX =
			"com.mivorio.dev130378.app157209.Radio5156.PlaylistManager.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Name of the shared preferences that hold the status
	private static final String PREFS_NAME =
			"com.mivorio.dev130378.app157209.Radio5156.PlaylistManager";
	
	// Prefix of the names of the Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157209.PlaylistManager.";
	
	// Put extra data in the broadcast Intents sent by the PlaylistManager
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Intent actions used by the PlaylistManager service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	// Put extra data in the Intents you send to the PlaylistManager Service
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
    
	
	
	// The status of the most recently called Service method.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The object that does the actual loading/saving
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Cancellation flag
	private volatile boolean cancelled;
	
	// The object that expands the current Playlist
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// The current Playlist
	private static Playlist currentPlaylist;
	
	// Reference to local broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    
	/* Basic constructor - required */
	public Radio5156_PlaylistManager() {
		// The name given here is used for the IntentService worker thread.
		super("Radio5156_PlaylistManager");
	}
	
	// Create and return an Intent that will cause the PlaylistManager to load the specified file
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component plus action, so the request reaches only this service and
		// onHandleIntent can dispatch on the action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio5156_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age means the playlist is loaded however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or exceptions; status is set in each case except
	 * cancel and loader failure, which leave it as LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Attempt to load the playlist
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Save the current time so we can work out the age of the playlist
				long timestamp = System.currentTimeMillis();
				// Runs synchronously on the worker thread; a cancel from onStartCommand flips the
				// loader state while this call is in progress.
				this.playlistLoader.load(this, filename);
				
				// If the loader was cancelled or failed then just return
				if (this.playlistLoader.isAborted() || this.playlistLoader.isFailed()) {
					return null;
				}
				
				// Calculate the age of the loaded playlist
				long elapsedMillisecs = timestamp - this.playlistLoader.savedMillis;
				
				// If a maximum age was given and this playlist is stale then skip it
				if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 
						|| elapsedMillisecs > maxAgeMillisecs)) {
					// Example: maxAge 86400000 and a playlist saved 90000000 ms before loading
					// began gives STALE; a negative age from a clock moved back also counts as
					// stale.
					this.setStatus(
							PlaylistStatus.STALE);
					return null;
				}
				
				// Create the playlist object
				playlist = this.playlistLoader.getPlaylist(this);
				
				// Update the status
				this.setStatus(
						PlaylistStatus.FRESH);
				// Only reached after the status is FRESH, so the audio service never sees a stale
				// or partial playlist.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass; swapping
				// the order would report missing files as ERROR_LOADING.
				this.setStatus(
						PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(
						PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the status specified in the shared preferences.
	 * @return The status, or UNKNOWN if it isn't available 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// valueOf throws IllegalArgumentException if the stored name no longer matches an enum
		// constant.
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio5156_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Any path that does not return from inside the try, including null or empty input, ends as
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String savedFilename) {
		if (playlist != null && savedFilename != null && !"".equals(savedFilename)) {
			// Update the status
			this.setStatus(
					PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				// Just return
				return;
			}
			try {
				// Save the playlist
				this.playlistLoader.save(this, savedFilename);
				
    			// Update the status
    			this.setStatus(
    					PlaylistStatus.SAVED);

    			// Broadcast a message to notify everyone that the playlist was saved
    			Intent doneIntent = new Intent();
    			doneIntent.setAction(ACTION_PLAYLIST_SAVED);
    			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			doneIntent.putExtra(EXTRA_FILENAME, savedFilename);
    			this.broadcastManager.sendBroadcast(doneIntent);
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A null or empty filename or playlist reaches here without logging, so the error
		// broadcast is the only signal.
		this.setStatus(
				PlaylistStatus.ERROR_SAVING);
		this.broadcastError(savedFilename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread so readStatus in another component sees the
	 * new value right after.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Write the status to the shared preferences.
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so setStatus must be called before this to carry the right
	 * error kind.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error message
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status.name() is read from this instance; receivers distinguish error kinds by this
		// extra.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	
		// Get a reference to the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	/**
	 * A running save is left alone so a partly written file is not abandoned.
	 */
	@Override
	public void onDestroy() {
		// Unless it is saving, tell the playlist loader to stop if it is still pending or running
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null 
				&& (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
			// The loader is cancelled by setting its state directly; it must poll that state to
			// stop.
			this.playlistLoader.state = Playlist.PlaylistLoader.State.ABORTED;  // Tell it to stop
		}

		// If the expander is still working then tell it to stop
		if (this.playlistExpander != null 
				&& (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
			this.playlistExpander.abort();
		}
		
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service can receive a null intent, which is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(
						PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers that omit the extra get a one-day limit; createLoadIntent passes 0 to
				// disable the check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// Attempt to load the playlist
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Check whether the PlaylistManager has been cancelled or if it cancelled the load
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isAborted())
							|| (this.playlistExpander != null && this.playlistExpander.isAborted())) {
						// Update the status
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast a success message
						if (playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(ACTION_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the new Playlist in a static variable so the main Activity 
							// can retrieve it
							Radio5156_PlaylistManager.currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							this.broadcastManager.sendBroadcast(doneIntent);
						}
					} else {
						Intent doneIntent = new Intent();
						doneIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING set inside loadPlaylist so
						// receivers can tell why.
						doneIntent.putExtra(EXTRA_STATUS, this.status.name());
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(doneIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(
						PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist a previous load or setCurrentPlaylist left
				// in the static field.
				Playlist playlist = Radio5156_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.playlistId;
					
					// Get the resource IDs of the Intent extras so we can retrieve values from the
					// app's resources
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get the filename
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Find out if we have to save the expanded playlist
					boolean mustSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedList = null;

					// Check whether the PlaylistManager has been cancelled
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Create the PlaylistExpander
							this.playlistExpander = new Playlist.PlaylistExpander(
									playlist.playlistId, playlist.name);
							if (this.playlistExpander != null) {
								// Get the lists of values from the app's resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Inject the lists into the PlaylistExpander
								this.playlistExpander.artist = playlist.artist;
								this.playlistExpander.year = playlist.year;
								this.playlistExpander.album = playlist.album;
								this.playlistExpander.genre = playlist.genre;
								expandedList = this.playlistExpander.expand(files, titles,
										descriptions, trackTypes).getResult();
							}
						}
					}
					
					// Just return if the expander has been cancelled
					if (this.playlistExpander != null && this.playlistExpander.isAborted()) {
						// Update the status
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedList != null) {
						// Update the status
						this.setStatus(
								PlaylistStatus.EXPANDED);
						// Passes the expanded playlist, the same one the broadcast below carries.
						AudioService.onPlaylistExpanded(expandedList);
						
						if (expandedList != null) {
							// Broadcast a success message
			    			Intent doneIntent = new Intent();
			    			doneIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			    			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Store the new Playlist in a static variable so the main Activity can retrieve it
			    			Radio5156_PlaylistManager.currentPlaylist = expandedList;
			    			doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.playlistId);
			    			this.broadcastManager.sendBroadcast(doneIntent);
						}
						
						// If we have to save the expanded playlist then that's what do we do
						if (mustSavePlaylist) {
							// The save runs after EXPANDED is broadcast, so listeners see
							// expansion succeed even if saving then fails.
							this.savePlaylist(expandedList, filename);
						}
					} else {
						// Update the status
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// Update the status
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(
						PlaylistStatus.SAVING);
				
				// Save the playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Radio5156_PlaylistManager.currentPlaylist;
				// Saves the shared static playlist, which may be null if nothing was loaded.
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the request is queued, so a cancel can interrupt work already
	 * running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set the cancellation flag - this takes precedence over any other method 
				// calls that may be taking place
				this.cancelled = true;
				
				// If the playlist loader exists then tell it to stop
				if (this.playlistLoader != null) {
					// The flag stays set for the rest of this instance, so later queued load or
					// expand requests also end as cancelled.
					this.playlistLoader.state = Playlist.PlaylistLoader.State.ABORTED;
				}

				// If the expander exists then tell it to stop
				if (this.playlistExpander != null) {
					this.playlistExpander.abort();
				}
			
				// Shut down the service
				this.stopSelf();
			}
		}
		
		// Still queues the intent, so a CANCEL also reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
