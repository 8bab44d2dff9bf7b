/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The last playlist that was loaded or
 * expanded is kept in a static field that callers and later intents share. Each phase's status is
 * held in a field and also written to private SharedPreferences, so the static helpers can query
 * it from any context. A cancel intent is handled on the main thread in onStartCommand, and
 * onHandleIntent checks the cancel flags after each long step before it publishes a result. Expand
 * and save work on whatever playlist an earlier load or setCurrentPlaylist left in the static
 * field.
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

public class Radio72644_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread; store and expander are replaced on each load, save or expand, so
	 * a cancel reaches only the most recent one.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;

	public Radio72644_PlaylistManager() {
		super("Radio72644_PlaylistManager");
		// Only the field starts as UNKNOWN; the persisted status keeps whatever an earlier
		// instance wrote.
		this.status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio72644_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; setStatus always stores an enum name(),
	 * so valueOf can map it back.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus saved = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEYNAME_STATUS)) {
			saved = PlaylistStatus.valueOf(prefs.getString(KEYNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return saved;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getSavedStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus saved = getSavedStatus(context);
		return saved == PlaylistStatus.LOADING || saved == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus saved = getSavedStatus(context);
		return saved == PlaylistStatus.SAVING || saved == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This runs before the intent is queued, so a cancel can interrupt work that is already
	 * running in onHandleIntent; the cancel intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.State.ABORTED;
				}
				if (this.expander != null) {
					this.expander.abort();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is not interrupted while the status is SAVING; a load that is still reading or
		// writing is marked aborted instead.
		if (this.status != PlaylistStatus.SAVING && this.store != null) {
			if (this.store.isReading() || this.store.isWriting()) {
				this.store.state = Playlist.PlaylistLoader.State.ABORTED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isStarted() || this.expander.isRunning()) {
				this.expander.abort();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// createLoadIntent always sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Make sure loaded data is still pertinent.
					if (this.cancelled || 
							(this.store != null && this.store.isAborted()) || 
							(this.expander != null && this.expander.isAborted())) {
						// Any one of the three signals discards a loaded playlist; the expander
						// check can also see an aborted expander left over from an earlier expand
						// intent.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							messageIntent.addCategory(CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							this.broadcastManager.sendBroadcast(messageIntent);
						}
					} else {
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed or aborted.
						Intent messageIntent = new Intent();
						messageIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_STATUS, this.status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(messageIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local, so a replacement of the static field during the expand
				// does not change which playlist is expanded.
				final Playlist loaded = currentPlaylist;
				String playlistId = (loaded != null ? loaded.playlistId : null);
				Playlist expanded = null;
				if (loaded != null) {
					Resources resources = this.getResources();
					// Each id defaults to 0 when missing, and getStringArray throws
					// Resources.NotFoundException for an unknown id, so the sender must supply all
					// four arrays.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(saveAs) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loaded.playlistId);
						return;
					} else if (loaded != null && resources != null) {
						this.expander = new Playlist.PlaylistExpander(loaded.playlistId, loaded.name);
						
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// The metadata is copied from the loaded playlist, since the expander
							// is built from its id and name alone.
							this.expander.artist = loaded.artist;
							this.expander.year = loaded.year;
							this.expander.album = loaded.album;
							this.expander.genre = loaded.genre;
							expanded = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
						}
					}

					// Make sure expanded data is still pertinent.
					if (this.expander != null && this.expander.isAborted()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist object, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							messageIntent.addCategory(CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expanded;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
							this.broadcastManager.sendBroadcast(messageIntent);
						}
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, and
						// sends its own broadcast after the EXPANDED one.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, saveAs);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	
	/**
	 * Example: with maxAge 86,400,000 and a file saved 25 hours before start, age is 90,000,000 >
	 * maxAge, so the status becomes STALE and null is returned. A negative age, from a save time
	 * later than start, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		this.store = new Playlist.PlaylistLoader();
		Playlist loaded = null;
		if (this.store != null) {
			try {
				long start = System.currentTimeMillis();
				this.store.load(this, filename);
				// An aborted or failed load returns null and leaves the status at LOADING.
				if (this.store.isAborted() || this.store.isFailed()) {
				} else {
					long modified = this.store.savedMillis;
					long age = start - modified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loaded = this.store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED or replaces the static field.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException fileNotFoundEx) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/**
	 * Every path that does not reach a successful save, including rejected input and an
	 * IOException, ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			// Do nothing
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; onDestroy does not abort it while the
			// status is SAVING.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store != null) {
				try {
					store.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					Intent messageIntent = new Intent();
					messageIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					messageIntent.addCategory(CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(messageIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns the static helpers see the new status;
	 * blocking is acceptable because this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEYNAME_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		messageIntent.addCategory(CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(messageIntent);
	}

	
	/**
	 * Exposed through getActionPrefix so receivers can build broadcast actions such as the prefix
	 * plus "broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app157209.Radio72644.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The name of the SharedPreferences file that both setStatus and getSavedStatus use.
	 */
	private static final String FILENAME = "com.mivorio.dev130378.app157209.Radio72644.PlaylistManager";
	private static final String KEYNAME_STATUS = "STATUS";
	
	/**
	 * Extra keys use a different prefix from the actions.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157209.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

}
