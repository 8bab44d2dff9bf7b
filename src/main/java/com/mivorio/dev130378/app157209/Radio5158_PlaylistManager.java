/*
 * Runs playlist work on the IntentService worker thread: each queued intent is handled in turn by
 * onHandleIntent, which loads a playlist from local storage, expands the current playlist from
 * string-array resources, or saves it. Progress is recorded as a PlaylistStatus name in private
 * shared preferences, where static helpers such as readStatus let other components poll it.
 * Outcomes go out as local broadcasts carrying filename, playlist ID or status extras. The loaded
 * or expanded playlist is kept in a static field that every instance shares. A CANCEL intent is
 * acted on in onStartCommand on the main thread, before it is queued, by setting a flag and
 * aborting the active loader or expander.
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

public class Radio5158_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, so it is set before any intent reaches onHandleIntent and every
	 * broadcast below can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it on
	 * success, and the SAVE action writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked on the worker thread after a load or
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load or save so that a CANCEL or onDestroy can abort whichever operation is
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio5158_PlaylistManager() {
		super("Radio5158_PlaylistManager");
	}
	
	/**
	 * Creates a {@link android.content.Intent} to tell the
	 * {@link com.mivorio.dev130378.app157209.Radio5158_PlaylistManager} to load a playlist.
	 * @param context the context in which to create the intent
	 * @param filename the playlist filename
	 * @return an {@link android.content.Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.LOAD", null, context, Radio5158_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
		// gets the 24-hour default in onHandleIntent instead.
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/** <p/>Loads a playlist from a file in local storage by means of a
	 * {@link Playlist.PlaylistLoader}, and records the resulting status.
	 * </p>
	 * 
	 * @param filename name of the file in local storage.
	 * @param maxAge maximum age of the loaded file in milliseconds. If the file is older
	 * than this value, the method will return null and the appropriate <var>status</var> 
	 * will be set. A value of 0 or less means that file age is not to be checked.
	 * @return the loaded playlist, or null if a file with the given <var>filename</var> is not found,
	 * is too old, or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the time spent reading the file does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// When the loader was aborted or failed, no status is written here, so status
				// stays LOADING and result stays null; onHandleIntent then decides between the
				// cancelled and not-loaded outcomes.
				if (!loader.isAborted() && !loader.isFailed()) {

					// For example, with maxAge 86,400,000 and a file saved 3,600,000 ms before
					// now, age is 3,600,000 and the playlist counts as fresh; a save time after
					// now gives a negative age, which counts as stale unless maxAge is 0 or less.
					long age = now - loader.savedMillis;

					// When the file timestamp is after this time, age can be negative.
					// If a max age was specified by the calling client, and the file is too old,
					// just return null to tell the client the file was not loaded.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						result = loader.getPlaylist(this);
						status = PlaylistStatus.FRESH;
						broadcastPlaylistStatus();
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);

					} else {
						status = PlaylistStatus.STALE;
						broadcastPlaylistStatus();
					}

				} 
				
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				broadcastPlaylistStatus();
			} catch (IOException e) {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
				broadcastPlaylistStatus();
			} 
		}
		
		return result;
	}

	/**
	 * Reads the status last committed by any service instance, returning UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string matches no
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	
	public static String getPrefix() { return "com.mivorio.dev130378.app157209.Radio5158.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Writes the playlist with a fresh loader; null or empty arguments and an IOException all end
	 * in ERROR_SAVING plus an ERROR broadcast, while success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {

			status = PlaylistStatus.SAVING;
			broadcastPlaylistStatus();
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {

					loader.save(this, filename);
					success = true;
					status = PlaylistStatus.SAVED;
					broadcastPlaylistStatus();

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		if (!success) {
			status = PlaylistStatus.ERROR_SAVING;
			broadcastPlaylistStatus();
			broadcastError(filename, null);
		}

	}
	
	
	/**
	 * Only persists the current status to shared preferences; commit writes synchronously, so a
	 * readStatus call made afterwards sees the new value.
	 */
	private void broadcastPlaylistStatus() {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	
	/**
	 * Sends the ERROR broadcast with the current status name always attached; filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These helpers let callers decide from the persisted status whether the service is busy,
	 * without binding to it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is forced to ABORTED only when the status is not SAVING, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isWriting() || loader.isReading())) {
				loader.state = Playlist.PlaylistLoader.State.ABORTED;
			}
		}

		// An expander that has started or is running is aborted when the service is torn down.
		if (expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.abort();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.LOAD".equals(action)) {
				status = PlaylistStatus.LOADING;
				broadcastPlaylistStatus();
				
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent carries no
				// max-age extra.
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);// Default 24 hours
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The expander check also covers an expander left aborted by an earlier EXPAND
					// handled by this same instance.
					if (cancelled || (loader != null && loader.isAborted()) || (expander != null && expander.isAborted())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						broadcastPlaylistStatus();
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							// broadcastPlaylistStatus() is called from loadPlaylist()
							Intent i = new Intent();
							i.setAction("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before listeners receive the
							// broadcast, so a receiver calling getCurrentPlaylist gets the new
							// one.
							currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcastManager.sendBroadcast(i);

						} else {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					}
					
				} else {
					status = PlaylistStatus.ERROR_LOADING;
					broadcastPlaylistStatus();
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.EXPAND".equals(action)) {
				status = PlaylistStatus.EXPANDING;
				broadcastPlaylistStatus();
				// Expansion works on whatever playlist a prior LOAD or setCurrentPlaylist stored;
				// if there is none, the outer else reports ERROR_EXPANDING with neither filename
				// nor ID.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					Playlist expandedPlaylist = null;

					String playlistID = playlist.playlistId;
					
					// Missing resource IDs default to 0, which is passed as-is to getStringArray
					// below.
					int filesID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesID = intent.getIntExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					

					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						broadcastPlaylistStatus();
						broadcastError(null, playlist.playlistId);
						return;

					} else {
						Resources res = playlist != null ? this.getResources() : null;
						if (res != null) {
							
							// The expander is seeded with the source playlist's ID, name and album
							// metadata, then expand builds the result from the four parallel
							// resource arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesID);
								String[] titles = res.getStringArray(titlesID);
								String[] descriptions = res.getStringArray(descriptionsID);
								String[] trackTypes = res.getStringArray(trackTypesID);
								
								this.expander.artist = playlist.artist;
								this.expander.year = playlist.year;
								this.expander.album = playlist.album;
								this.expander.genre = playlist.genre;
								
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
							}
						}
					}
					
					// An abort from CANCEL or onDestroy during expand takes priority over any
					// result that expand returned.
					if (this.expander != null && this.expander.isAborted()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						broadcastPlaylistStatus();
						broadcastError(null, playlistID);

					} else {
						if (expandedPlaylist != null) {
							status = PlaylistStatus.EXPANDED;
							broadcastPlaylistStatus();
							// AudioService receives the expanded playlist before the static field
							// is replaced and PLAYLIST_EXPANDED is broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// Saving happens on this same worker thread, so the next queued
								// intent waits until the file is written.
								savePlaylist(expandedPlaylist, filename);
							}
							
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							broadcastPlaylistStatus();
							broadcastError(null, playlistID);
						}
					}
					
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					broadcastPlaylistStatus();
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.SAVE".equals(action)) {
				status = PlaylistStatus.SAVING;
				broadcastPlaylistStatus();
				// A null or empty filename extra, or no current playlist, ends in ERROR_SAVING
				// inside savePlaylist.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread so it takes effect while a LOAD or EXPAND
			// is still running on the worker thread.
			if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.ABORTED;
					
				}
				if (expander != null) {
					expander.abort();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
