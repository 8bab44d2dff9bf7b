/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, held in a
 * volatile field and also committed to private SharedPreferences, so other components can query it
 * through the static readStatus helpers. A successful load or expand stores its playlist in a
 * static field, and later expand and save requests work on whatever that field holds. Cancel
 * requests are handled in onStartCommand on the main thread, which sets a flag and aborts the
 * active loader or expander so the worker sees the abort when its current step returns.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app157209.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app157209.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app157209.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the outcome through local broadcasts.
 */
public class Radio161345_PlaylistManager extends IntentService {
	/**
	 * Every action string starts with this prefix, and actionPrefix returns it to callers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * The request actions are private, and createLoadIntent is the only factory here that builds
	 * one.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_A_PREFIX = "com.mivorio.dev130378.app157209.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_A_PREFIX + "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_A_PREFIX + "FILENAME";
	/**
	 * A maximum file age in milliseconds. onHandleIntent falls back to 86400000 (one day) when the
	 * extra is absent, and a value of zero or below turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_A_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_A_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_A_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_A_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_A_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_A_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * This field is static, so the current playlist outlives a service instance and is shared
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy abort these objects from the
	 * main thread while the worker thread is using them.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * This field mirrors the value that setStatus commits, and every broadcast reads its
	 * EXTRA_STATUS from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class clears the flag, so once a cancel arrives it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Radio161345_PlaylistManager() {
		super("Radio161345_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio161345_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylistFile accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist or null. It returns null with the status unchanged when the
	 * loader aborts or fails without throwing. It returns null with STALE when the file is too
	 * old, with NOT_FOUND when the file is missing, and with ERROR_LOADING on any other
	 * IOException.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {

		Playlist result = null;
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isAborted() || 
					playlistLoader.isFailed()) {
					return result;
				}
				// For example, a file saved at 1000 and read at now=5000 with maxAgeMillis=3000
				// gives ageMs=4000, which is over the limit, so the status becomes STALE. A
				// negative age, meaning a save time later than now, is treated as stale too.
				long ageMs = now - playlistLoader.savedMillis;
				if (maxAgeMillis <= 0) {
					// Never too old
				}
				else if (ageMs < 0 || ageMs > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the new playlist here, before onHandleIntent makes it
				// the current one.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper host) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences name and the "STATUS" key must match the ones setStatus writes.
		final SharedPreferences pref = host.getSharedPreferences("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			final String noStatus = PlaylistStatus.UNKNOWN.name();
			if (pref.contains("STATUS")) {
				final String sstatus = pref.getString("STATUS", noStatus);
				result = PlaylistStatus.valueOf(sstatus);
			}
		}
		
		return result;
	}

	public static String actionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast. A
	 * successful write sets SAVED and sends the saved broadcast. An IOException leaves result
	 * false, which leads to the same error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		boolean result = false;

		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) 
			try {
				playlistLoader.save(this, filename);
				result = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
			}

		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pref = getSharedPreferences("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager", MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as busy both here and in isBusySaving, since an expand can end with a
		// save.
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left to finish; otherwise a loader that is reading
		// or writing is marked aborted.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isWriting() || playlistLoader.isReading()))
				playlistLoader.state = State.ABORTED;
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isStarted())
				playlistExpander.abort();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent that omits the max age gets the one-day default, unlike
				// createLoadIntent, which passes 0.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylistFile(filename, maxage);
				// The cancellation checks come before the null check, so a cancelled load reports
				// CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isAborted()) ||
					(playlistExpander != null && playlistExpander.isAborted())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast goes out, so receivers that
					// call getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.playlistId : null);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist result = null;
				final String playlistId = playlist != null ? playlist.playlistId : null;
				// Each resource id defaults to 0 when absent, so callers must supply all four
				// arrays for getStringArray to resolve them.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reaches savePlaylist
				// when the flag is set, where it produces ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? 
					false : intent.getBooleanExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist != null ? playlist.playlistId : null);
					return;
				}
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
							playlistExpander = new PlaylistExpander(playlist.playlistId, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
							
								playlistExpander.artist = playlist.artist;
								playlistExpander.year = playlist.year;
								playlistExpander.album = playlist.album;
								playlistExpander.genre = playlist.genre;

								// The expand runs synchronously on the worker thread, and an abort
								// from the main thread is only checked after it returns.
								final PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, types);
								result = expander.getResult();
							}
						}
				}
				// The abort check comes first, so an aborted expand is reported as cancelled even
				// if it produced a result.
				if ((playlistExpander != null && playlistExpander.isAborted())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the expanded result, which becomes current just after.
					AudioService.onPlaylistExpanded(result);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(result);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result != null ? result.playlistId : null);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					
					// The save uses the expanded result and this request's filename, not the
					// playlist that existed before the expand.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save request writes the static current playlist, which may be null if
				// nothing has been loaded; savePlaylist then reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = State.ABORTED;
				}
				if (playlistExpander != null) {
					playlistExpander.abort();
				}
				stopSelf();
			}
		}

		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

}
