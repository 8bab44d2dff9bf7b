/*
 * Runs playlist jobs one request at a time on a worker thread: loading a playlist from a named
 * file, expanding the current playlist with string-array resources, and saving it. Every outcome
 * goes out as a local broadcast, and loaded or expanded playlists are kept in a static field that
 * outlives the service, so an expand request can use a playlist loaded by an earlier request. Each
 * step writes its status to SharedPreferences as well as to a field, so the static isLoading,
 * isExpanding and isSaving helpers can read it without a service instance. A cancel request is
 * caught in onStartCommand on the main thread; it sets the cancelled flag and aborts the running
 * loader or expander, and the worker checks those flags after each job returns.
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

/**
 * onStartCommand runs on the main thread while onHandleIntent runs on the IntentService worker
 * thread, which is why the fields shared between them are volatile.
 */
public class Radio24246_PlaylistManager extends IntentService {

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so a null or empty name ends as
			// ERROR_LOADING with an error broadcast.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// a stored playlist older than this is treated as stale
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// createLoadIntent always passes 0 for the age, which turns the staleness check off;
			// the one-day default applies only when the extra is absent.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel arriving during the load may have marked the loader ABORTED or set the
			// flag, so a playlist that loaded anyway is not published.
			if (!cancelled && 
					(loader == null || !loader.isAborted()) &&
					(expander == null || !expander.isAborted()))
			{  
				// A null result carries whatever status loadPlaylist left, such as STALE or
				// NOT_FOUND, or LOADING if the loader failed without throwing.
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast so receivers calling
					// getSharedPlaylist see the new one.
					Radio24246_PlaylistManager.setSharedPlaylist(playlist);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(localIntent);
				}
				else
				{
                                    Intent localIntent = new Intent();
                                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    localIntent.putExtra(EXTRA_STATUS, status.name());
                                    localIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastManager.sendBroadcast(localIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the shared playlist set by an earlier load; if there is none, the
			// error broadcast carries neither filename nor id.
			Playlist contractedPlaylist = getSharedPlaylist();
			if (contractedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = contractedPlaylist.playlistId;
			
			// A missing resource-id extra reads as 0, so callers must supply all four arrays.
			int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set, savePlaylist is
			// still called and reports ERROR_SAVING.
			boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				// Don't process now cancelled expansion request 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, contractedPlaylist.playlistId);
				return;
			}
			else if (contractedPlaylist != null) { 
				Resources res = getResources();
				if (res != null) {
					// Kept in the field so that onStartCommand and onDestroy can abort the
					// expansion while expand is running.
					expander = new Playlist.PlaylistExpander(contractedPlaylist.playlistId, contractedPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesArrayResourceId);
						String[] titles = res.getStringArray(titlesArrayResourceId);
						String[] descs = res.getStringArray(descArrayResourceId);
						String[] trackTypes = res.getStringArray(trackTypeArrayResourceId);
						expander.artist = contractedPlaylist.artist;
						expander.year = contractedPlaylist.year;
						expander.album = contractedPlaylist.album;
						expander.genre = contractedPlaylist.genre;
						expandedPlaylist = expander.expand(files, titles, descs, trackTypes).getResult();
					}
				}
			}

			// The abort is checked before the result, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if a result was produced.
			if (expander != null && expander.isAborted())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before the shared field is replaced and
				// the broadcast is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio24246_PlaylistManager.setSharedPlaylist(expandedPlaylist);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
					broadcastManager.sendBroadcast(localIntent);
				}
				// Saving happens after the expanded broadcast; the status then moves to SAVING and
				// ends as SAVED or ERROR_SAVING.
				if (shouldSave)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);

			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared playlist, whichever load or expansion last set it.
			savePlaylist(getSharedPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing more to do at moment because handled in other calls
		}
	}

	/**
	 * Handles the "cancel" action as soon as it is delivered, before it is
	 * queued for onHandleIntent, so that a running load or expansion can
	 * find out that it should stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			 String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
		    {
		        // The flag stays set for the rest of this instance's life, so every later load or
		        // expand handled by it reports cancelled.
		        cancelled = true; // so we don't keep going after the return to the loader/expander code ...
		        if (loader != null) {
		            loader.state = Playlist.PlaylistLoader.State.ABORTED;
		        }
		        if (expander != null) {
		            expander.abort();
		        }
		        stopSelf();
		    }
		}
		// The cancel intent is still queued by super; onHandleIntent then does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the loaded playlist, or null with the status set to the reason, after checking the
	 * file's saved time against maxAge.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus statusFail = null;
		// Stored in the field so that a cancel or onDestroy can mark it ABORTED mid-read.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		try {
			// Time is taken before reading, so the age is measured from the start of the request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isAborted() && !loader.isFailed()) {
				long age = now - loader.savedMillis;
				// With the default maxAge of 86,400,000, a file saved 25 hours earlier has an age
				// of 90,000,000 and is STALE; a negative age, from a saved time after now, is
				// STALE too, and maxAge 0 skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					statusFail = PlaylistStatus.STALE;
				} else {
					playlist = loader.getPlaylist(Radio24246_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			statusFail = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			statusFail = PlaylistStatus.ERROR_LOADING;
		}
		// Any failure reason overrides the result and becomes the recorded status; an aborted or
		// failed loader that did not throw leaves status unchanged.
		if (statusFail != null)
		{
			playlist = null;
			setStatus(statusFail);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename is rejected before any loader is
		// created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping the playlist, so onDestroy and cancel act on
		// the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try {
			loader.save(Radio24246_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(ACTION_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(localIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// Without a stored value the status is UNKNOWN; a stored string must be an enum constant
		// name, because valueOf throws otherwise.
		if (prefs != null && prefs.contains("STATUS")) {
			String sValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sValue);
		}	
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status  = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a static status check right after this call sees
				// the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Sends the common error broadcast with the current status and
	 * whichever of filename and playlist id are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status the failing path has just set, because each caller calls
		// setStatus before this.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	public Radio24246_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio24246_PlaylistManager");
	}

    // Message fields
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS";
    
    // Message actions
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.";
    
    /**
     * The action constants are private, so receivers can match this service's broadcasts by this
     * prefix.
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static Intent createLoadIntent(Context context, String filename)
    {
	    Intent intent = new Intent(ACTION_LOAD, 
	    		null, 
	    		context, 
	    		Radio24246_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }
    
    /**
     * The product is computed in int; 86,400,000 fits below 2^31, then widens to long.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 1 day in milliseconds 

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR= ACTION_PREFIX + "broadcast.ERROR";

    
    /**
     * Set in onCreate; every broadcast relies on it being non-null.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;     
    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile.
     */
    volatile private Playlist.PlaylistExpander expander;
    volatile private Playlist.PlaylistLoader loader;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    volatile private boolean cancelled;
    
    private static final String PREFS_KEY = "com.mivorio.dev130378.app157209.Radio24246.PlaylistManager";
    
    static void setSharedPlaylist(Playlist playlist)
    {	
    	sharedPlaylist = playlist;
    }

    /**
     * Static, so it is kept across service instances within the process.
     */
    private static Playlist sharedPlaylist;
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a read or write in any other state is marked
		// ABORTED.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.State.ABORTED;
			}
		}
		// An expansion that has started or is running is aborted so it does not carry on after the
		// service is destroyed.
		if (expander != null && (expander.isStarted() || expander.isRunning()))
		{
			expander.abort();
		}
		super.onDestroy();
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING also counts as saving, in addition to SAVING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
