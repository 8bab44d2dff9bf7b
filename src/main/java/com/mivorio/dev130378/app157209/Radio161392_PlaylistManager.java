/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Progress is kept
 * both in a volatile field and in a private SharedPreferences file, so the static status helpers
 * can read it from any component without a service instance. A loaded or expanded playlist is
 * stored in a static field that expand and save then read, so those actions only have something to
 * work on after a load or after setCurrentPlaylist. Cancel requests are handled in onStartCommand
 * on the calling thread, which aborts the loader or expander while a queued request is still
 * running.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio161392_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance. It is replaced when a load or expand succeeds and is read by
	 * expand and save, so it outlives a single service run.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and abort whatever
	 * loader or expander the worker thread last created.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last written to preferences by setStatus. broadcastError and the
	 * not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and not cleared in this class, so it applies to every later
	 * request handled by the same service instance.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Also used as the SharedPreferences file name, and returned by getPrefix.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.";

	static final String ACTION_LOAD = PREFIX + "action.LOAD";

	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// BROADCAST_PLAYLIST_LOADED is sent on success of loading a playlist
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// BROADCAST_PLAYLIST_EXPANDED is sent on success of expanding a playlist
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// BROADCAST_PLAYLIST_SAVED is sent on success of saving a playlist
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The extra keys are spelled out rather than built from PREFIX, so receivers must use these
	 * constants and not compose the keys themselves.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS";

	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Radio161392_PlaylistManager() {
		super(Radio161392_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit intent for ACTION_LOAD with no age limit. An ACTION_LOAD sent without the
	 * max-age extra gets a one-day limit instead, from the default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio161392_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from a file.
	 *
	 * @param loadPlaylist
	 *            the name of the file to load
	 * @param maxAgeMillisecs
	 *            the loaded playlist must be younger than maxAgeMillisecs; 0 or less means no limit
	 * @return the playlist if it could be loaded
	 */
	private Playlist loadPlaylist(String loadPlaylist, long maxAgeMillisecs) {
		Playlist result = null;

		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// The time is taken before reading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, loadPlaylist);
				// When the load is aborted or failed, no status is set here, so it keeps what the
				// caller set (LOADING in onHandleIntent), and null is returned.
				if (loader.isAborted()) {
					// Cancelled
				} else if (loader.isFailed()) {
					// Error
				} else {
					long age = now - loader.savedMillis;

					// A saved time in the future also counts as stale. Example: with the one-day
					// default of 86,400,000 ms and a file saved 90,000,000 ms ago, age exceeds the
					// limit, status becomes STALE and null is returned.
					if ((maxAgeMillisecs > 0L) && ((age < 0) || (age > maxAgeMillisecs))) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context. An absent
	 * key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

		if (sp != null) {
			String id = "STATUS";
			if (sp.contains(id)) {
				result = PlaylistStatus.valueOf(sp.getString(id, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio161392_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean success = false;

		// A null playlist or a null or empty name skips saving and falls through to the
		// ERROR_SAVING path below.
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			try {
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null) {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} else {
					return;
				}
			} catch (IOException ex) {
				// success stays false here, so the error status and error broadcast follow.
				ex.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a status set here is visible to getStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				String id = "STATUS";
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the error status first. The file name and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}


	// ~ Getters and setters =======================================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	// ~ Static methods ============================================================================

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	// ~ Overrides =================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, since every send path uses this manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone. In any other status, an active read or
		// write is marked ABORTED.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.State.ABORTED;
			}
		}

		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.abort();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String loadPlaylist = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty file name is reported as ERROR_LOADING without creating a
				// loader.
				if ((loadPlaylist == null) || ("".equals(loadPlaylist))) {
					// Error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadPlaylist, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(loadPlaylist, maxAgeMillisecs);


				// Cancellation is checked after the load and wins even if a playlist was read; in
				// that case status goes from FRESH to CANCELLED_LOADING. An aborted expander left
				// from an earlier expand in this instance also counts.
				if (cancelled || ((loader != null) && loader.isAborted()) || ((expander != null) && expander.isAborted())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(loadPlaylist, null);
				} else if (newPlaylist != null) {
					// Success
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only here does a load result replace the shared playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, loadPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// status then holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader reported failure without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, loadPlaylist);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// This local shadows the static field; the static field is replaced only when
				// expansion succeeds.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.playlistId;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingTo = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding;

					// An empty file name turns saving off. A null name leaves the boolean extra in
					// charge, and a save to a null name then ends in ERROR_SAVING.
					if ("".equals(saveAfterExpandingTo)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before this point stops the request before any
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Album-level fields are copied from the current playlist so the
								// expanded result carries them.
								expander.artist = currentPlaylist.artist;
								expander.album = currentPlaylist.album;
								expander.year = currentPlaylist.year;
								expander.genre = currentPlaylist.genre;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
							}
						}
					}

					if ((expander != null) && expander.isAborted()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
					} else if (newPlaylist != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told about the expanded playlist; the shared field
						// is only replaced a few lines below.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio161392_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveAfterExpandingTo);
						}
					} else {
						// Error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is neither a file nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded, expanded or set. A null one ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String saveToFile = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				saveToFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveToFile);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is busy. The cancel intent is still queued afterward, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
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

		// Passing every intent through, including the cancel, lets IntentService queue it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);	
	}
}
