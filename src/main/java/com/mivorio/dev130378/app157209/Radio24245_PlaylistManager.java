package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each start request on one worker thread in arrival order, except cancel, which
 * onStartCommand acts on at once so it can stop a load or expansion already running.
 */
public class Radio24245_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app157209.PlaylistManager.";
	
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an instance of the PlaylistManager class with a name used by the underlying service.
	 */
	public Radio24245_PlaylistManager() {
		super("Radio24245_PlaylistManager");
	}

	/**
	 * Checks the indicated state file to see if the status is PlaylistStatus.EXPANDING.
	 * 
	 * @param context	the context used to access the state file.
	 * @return			true if the saved status is "EXPANDING"
	 */
	static boolean isExpanding(ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the indicated state file to see if the status is PlaylistStatus.LOADING or
	 * PlaylistStatus.EXPANDING.
	 * 
	 * @param context	the context used to access the state file.
	 * @return			true if the saved status is "LOADING" or "EXPANDING"
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the indicated state file to see if the status is PlaylistStatus.SAVING or
	 * PlaylistStatus.EXPANDING.
	 * 
	 * @param context	the context used to access the state file.
	 * @return			true if the saved status is "SAVING" or "EXPANDING"
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Obtains the current {@link PlaylistStatus} stored in a state file created by this class.
	 * 
	 * @param context	the context used to access the state file.
	 * @return			the PlaylistStatus enum instance most recently saved or 
	 * 					PlaylistStatus.UNKNOWN if no value is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so other components can read it without binding to
		// this service; setStatus writes to the same file name.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev130378.app157209.Radio24245.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// Throws if the stored text no longer names a PlaylistStatus constant, so renaming an
			// enum value breaks any status already saved.
			savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}
	
	/**
	 * Retrieves the prefix common to all actions and broadcasts for this class.
	 * <p>
	 * For listeners and receivers in different contexts, this prefix is useful when setting up
	 * filters and attaching event handlers.
	 * 
	 * @return The prefix used by all actions and broadcasts supported by this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist without requiring a broadcast and an intent.
	 * @param playlist	the playlist to make current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist.
	 * @return	the current playlist, or null if none is set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Creates an intent that loads a Playlist from a playlist file, regardless of its age.
	 * 
	 * @param context	the Context used to create the intent
	 * @param fileName	the name of the saved playlist file
	 * @return			the intent instance to be passed to startService() - never returns null
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio24245_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check in loadPlaylist; an intent without this extra gets a one-day
		// limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		// Assigned to the field rather than a local so onStartCommand and onDestroy can cancel
		// this load from another thread.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if(!loader.isAborted() && !loader.isFailed()) {
					// Measured from before the load started, so time spent reading the file does
					// not count toward the age.
					long ageMillis = startMillis - loader.savedMillis;
					// A negative age means the saved time is in the future, and that file is
					// treated as stale. Example: with a limit of 86400000, a file saved 3600000 ms
					// before the start is fresh.
					if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale, cancelled or failed load leaves playlist null, and the caller
						// then broadcasts not-loaded or cancelled.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The volatile field is set first so broadcasts built right after this call carry the new
		// status even before the preferences commit.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app157209.Radio24245.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a static getStatus call made right after sees
				// this value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// All results go through the local broadcast manager, so only receivers in this app get
		// them.
		broadcastManager.sendBroadcast(errorIntent);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Missing extra means a one-day limit (86400000 ms); createLoadIntent always sends 0
			// instead.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename ,null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load because a cancel can arrive on another thread while it runs.
			if(cancelled || (loader != null && loader.isAborted()) ||
					(expander != null && expander.isAborted()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			}
			else{
				// Send an intent if there was an error or the file was not found
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Resources res = null;
			// Expanding only works on a playlist already made current by a load or
			// setCurrentPlaylist.
			Playlist orig = Radio24245_PlaylistManager.currentPlaylist;
			if(orig == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String origId = orig.playlistId;
			// Zero is the default for a missing id, and getStringArray throws for it, so all four
			// ids must be supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, but savePlaylist then reports an error saving.
			final boolean saveAfterExpanding = !"".equals(filename) ?
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			if(!cancelled){
				if(orig != null) {
					res = getResources();
					if(res != null){
						expander = new Playlist.PlaylistExpander(orig.playlistId, orig.name);
						if(expander != null){
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(trackTypesResId);
							expander.artist = orig.artist;
							expander.year = orig.year;
							expander.album = orig.album;
							expander.genre = orig.genre;
							playlist = expander.expand(files, titles, descriptions, types).getResult();
						}
					}
				}
			}
			else{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origId);
				return;
			}
			// An expander left over from an earlier request can still count as cancelled here.
			if(expander != null && expander.isAborted()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origId);
				return;
			}
			if(playlist != null){
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist, not the one it was built from.
				AudioService.onPlaylistExpanded(playlist);
				if(playlist != null) {
					// The expanded playlist replaces the current one before the broadcast goes
					// out, so receivers see it.
					currentPlaylist = playlist;
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if(saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origId);
			}
		}
		else if(ACTION_SAVE.equals(action)){
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action)){
			// Cancelling is handled in onStartCommand()
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled here, so an ongoing write can finish.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.State.ABORTED;
		}
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.abort();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if(playlist == null || playlistFilename == null || "".equals(playlistFilename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later cancel affects this save and not an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null){
			return;
		}
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFilename) {
		if(playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				// This flag is never reset, so every later expand on this instance takes the
				// cancelled branch.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.ABORTED;
				}
				if(expander != null) {
					expander.abort();
				}
				// Stopping the service makes onDestroy cancel any loader or expander still
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
