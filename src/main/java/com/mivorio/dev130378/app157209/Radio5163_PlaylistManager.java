/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a PlaylistStatus is kept both in a field and
 * in shared preferences so other components can poll it through readStatus and the is* helpers. A
 * successful load or expansion is stored in the static loadedPlaylist, which EXPAND and SAVE then
 * work on, so a LOAD must come first. Cancellation arrives through onStartCommand on the main
 * thread, which sets volatile flags and aborts the current loader or expander while the worker is
 * still busy.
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

public class Radio5163_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String ACTION_BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age of 24 hours (24*60*60*1000 ms), used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Status, loader, expander and cancelled are written on one thread (worker or main) and read
	 * on the other in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance and stays
	 * reachable through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Radio5163_PlaylistManager() {
		super("Radio5163_PlaylistManager");
	}
	
	// Returns an intent for use with startService which invokes LOAD action with specified filename.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio5163_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// playlist no matter when it was saved.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	// Loads playlist with copy in app storage updated within maxAge
	// milliseconds. (It is not normally necessary to call this directly;
	// invoking service for action LOAD does the same thing
	// asynchronously.)
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On abort or failure the method returns null without changing the status, leaving
				// the LOADING set by onHandleIntent for the caller to sort out.
				if (!loader.isAborted() && !loader.isFailed()) {
					long last_modified = loader.savedMillis;
					long age = now - last_modified;
					// Example: with a max of 86400000 and a save 90000000 ms ago, age exceeds the
					// max and the result is STALE. A save time later than now gives a negative age
					// and is also stale. A max of 0 or less skips the test.
					if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent publishes it
					// in loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException ignore) {
				// A missing file is an expected case, so it gets its own status and no stack
				// trace.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			saveStatus(newStatus);
		}
		return playlist;
	}
	
	// Returns the most recently saved playlist status; if none is found,
	// returns PlaylistStatus.UNKNOWN.
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file is named after the action prefix minus its trailing dot, the same
		// name saveStatus writes to.
		SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored string to be a PlaylistStatus constant name, which is what
			// saveStatus writes.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app157209.Radio5163.PlaylistManager" + '.';
	}

	// Sets the in-memory loaded playlist. Normally there is no need to invoke this;
	// the service does it whenever a playlist is successfully loaded or expanded.
	// However, this method does allow the loaded playlist to be cleared.
	static void setLoadedPlaylist(Playlist playlist) {
		Radio5163_PlaylistManager.loadedPlaylist = playlist;
	}

	// Saves specified playlist to filename, then if save succeeds, updates status
	// and broadcasts PLAYLIST_SAVED message; if save fails, updates status and
	// broadcasts ERROR message.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + ACTION_BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and when save throws an IOException.
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Saves specified playlist status.
	private void saveStatus(PlaylistStatus newStatus) {
		// The field feeds EXTRA_STATUS in broadcastError and the check in onDestroy. The
		// preference copy serves readStatus in other components.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus made right after this call sees the
				// new value.
				editor.commit();
			}
		}
	}

	// Broadcasts one of PlaylistManager's error messages.
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so receivers learn from this extra which phase
		// failed, for example CANCELLED_LOADING or ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	// Returns in-memory loaded playlist.
	static Playlist getLoadedPlaylist() {
		return Radio5163_PlaylistManager.loadedPlaylist;
	}

	// Returns true if last saved status indicates playlist is currently being expanded.
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	// Returns true if last saved status indicates playlist is currently being
	// loaded or expanded.
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Returns true if last saved status indicates playlist is currently being
	// saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app through LocalBroadcastManager, so receivers must register
		// with this same manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the write can finish. Loads are marked aborted and
		// expansions are aborted.
		if (status != PlaylistStatus.SAVING
		&&  loader != null
		&&  (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.State.ABORTED;
		}
		if (expander != null
		&&  (expander.isRunning() || expander.isStarted())) {
			expander.abort();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Actions are matched against their full prefixed names, as createLoadIntent builds
			// them.
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The status stays LOADING from here until loadPlaylist or the error path below
				// replaces it.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Cancellation wins even if a playlist came back, whether it came from the flag or
				// from an aborted loader or expander.
				if (cancelled
				||  (loader != null && loader.isAborted())
				||  (expander != null && expander.isAborted())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + ACTION_BROADCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + ACTION_BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader failed without an exception.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}

			else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on the playlist kept from an earlier LOAD or EXPAND. With none, it
				// fails at once.
				Playlist orig_playlist = loadedPlaylist;
				if (orig_playlist == null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String plid = orig_playlist.playlistId;
				// All four resource ids must be supplied, because 0 is not a valid id for
				// getStringArray.
				int file_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int title_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saving = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orig_playlist.playlistId);
					return;
				} else if (orig_playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(orig_playlist.playlistId, orig_playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(file_res_id);
							String[] titles = null;
							titles = res.getStringArray(title_res_id);
							String[] descriptions = res.getStringArray(desc_res_id);
							String[] track_types = res.getStringArray(track_types_res_id);
							// The expander keeps the original playlist's metadata, and the resource
							// arrays are passed to it through expand.
							expander.artist = orig_playlist.artist;
							expander.year = orig_playlist.year;
							expander.album = orig_playlist.album;
							expander.genre = orig_playlist.genre;
							playlist = expander.expand(files, titles, descriptions, track_types).getResult();
						}
					}
				}
				// An abort from onStartCommand or onDestroy during expand is reported as
				// cancellation, using plid taken from the original playlist.
				if (expander != null && expander.isAborted()) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
				} else if (playlist != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + ACTION_BROADCAST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces loadedPlaylist, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saving) {
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first, then SAVED or ERROR.
						savePlaylist(playlist, filename);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				}
			}

			else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds. If it is null, the result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so a cancel reaches the job the
			// worker is running now instead of waiting behind it.
			if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.ABORTED;
				}
				if (expander != null) {
					expander.abort();
				}
				// stopSelf ends the service, and its onDestroy repeats the aborts. The CANCEL
				// intent is still passed to super, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
