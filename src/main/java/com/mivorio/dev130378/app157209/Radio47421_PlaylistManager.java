/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: loading
 * reads a file through a PlaylistLoader and checks its age, expanding builds a new playlist from
 * currentPlaylist and string-array resources through a PlaylistExpander, and saving writes
 * currentPlaylist to a file. Each step records its PlaylistStatus in a field and in shared
 * preferences, so static helpers can query progress from other components. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the request and aborts the worker's
 * current loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio47421_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share PACKAGE_PREFIX, extra keys use EXTRA_PREFIX, and PREFS_NAME
	 * names the preferences file that holds the persisted status.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157209.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app157209.Radio47421.PlaylistManager";

	// Actions the IntentService can perform.
	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read by the load action; when the extra is absent DEFAULT_MAX_LOAD_AGE_MILLISECS applies,
	 * and a value of zero or less turns the staleness check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// 24 hours.
	public static final long DEFAULT_MAX_LOAD_AGE_MILLISECS = 24L * 60 * 60 * 1000;

	/**
	 * Set in onCreate; every result broadcast goes through it, so results reach only receivers
	 * registered inside this app.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// The playlist that was most recently loaded or expanded.
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to abort work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a cancel intent arrives; the load and expand handlers check it and report
	 * cancellation instead of a result.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an Intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is set to zero, so loads started through this intent accept a saved playlist
		// of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio47421_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished work, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
			// The loader is aborted by writing its state field directly, the same way
			// onStartCommand cancels it.
			playlistFile.state = Playlist.PlaylistLoader.State.ABORTED;
		}

		// An expander that has started or is still running is told to abort; one that has already
		// finished is left alone.
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.abort();
		}

		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the file was read without abort or failure and is fresh
	 * enough; otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING
	 * when those cases apply.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// First instantiate a PlaylistLoader.
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isAborted() && !playlistFile.isFailed()) {
					long age = now - playlistFile.savedMillis;
					// Example: with a max age of 86,400,000 ms (24 hours), a playlist saved 25
					// hours earlier has an age of 90,000,000 ms and is reported STALE; a negative
					// age, meaning a saved time later than now, is also treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e1) {
				// A missing file gets its own status, which lets receivers of the not-loaded
				// broadcast tell it apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Returns the status of the playlist manager, which will be UNKNOWN if the
	 * status is not set.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Status comes from the persisted preferences rather than a live service, so it can be
		// read from any component and keeps its last value after the service stops; a stored name
		// that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		// Assigns the shared static directly; the next expand or save action works from whatever
		// playlist is set here.
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves the playlist to the file given by filename and broadcasts the
	 * result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING with an error broadcast; an IOException from save ends the same way.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set first so that onDestroy leaves the loader running while the file is
			// written.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);

			// Need to be sure the instantiation succeeded.
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistBroadcast = new Intent();
				playlistBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistBroadcast);
				// Returning here skips the shared failure path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Did not complete for some reason.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field used in broadcasts and persists the name under the STATUS key;
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers learn which step failed; the filename and
	 * playlist id are attached only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(BROADCAST_ERROR);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(playlistBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the status persisted by setStatus, so it reflects the
	 * last step recorded, even by a service instance that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio47421_PlaylistManager() {
		super("Radio47421_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any checks, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 here, which turns the age check off; only
				// intents without the extra get the 24-hour default.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LOAD_AGE_MILLISECS);

				// A blank filename is an error.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a successful load: if the cancel flag is set, or the
					// loader or an expander created earlier by this instance reports an abort, the
					// request ends as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isAborted()) || (playlistExpander != null && playlistExpander.isAborted())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// load, so a failed load leaves the previous playlist in place.
							currentPlaylist = playlist;

							playlistBroadcast.putExtra(EXTRA_FILENAME,
									filename);
							playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.playlistId);

							broadcastManager.sendBroadcast(playlistBroadcast);
						}
					}
					else {
						// Something went wrong with the loading of the
						// playlist.
						Intent playlistBroadcast = new Intent();
						// The status carried here is whatever loadPlaylist last set, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						playlistBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
						playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager
								.sendBroadcast(playlistBroadcast);
					}
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared currentPlaylist, so a load or a
				// setCurrentPlaylist call must come first.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist != null) {
					boolean saveAfterExpanding = false;
					String baseId = basePlaylist.playlistId;
					String[] filenames;
					String[] titles;
					String[] descriptions;
					String[] types;

					// Each resource id defaults to 0 when its extra is missing; all four must name
					// string-array resources for getStringArray to succeed.
					int filenamesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;

					// Cancellation is checked before any resources are read, so a cancel that
					// arrived earlier stops the expansion before any work is done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.playlistId);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.name);

							if (playlistExpander != null) {
								filenames = resources
										.getStringArray(filenamesResId);
								titles = resources
										.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								types = resources
										.getStringArray(typesResId);

								// The metadata of the base playlist is copied so the expanded
								// playlist keeps it.
								playlistExpander.artist = basePlaylist.artist;
								playlistExpander.year = basePlaylist.year;
								playlistExpander.album = basePlaylist.album;
								playlistExpander.genre = basePlaylist.genre;
								// The expander takes the four parallel arrays, and its result
								// becomes the expanded playlist; a null result leads to
								// ERROR_EXPANDING below.
								playlist = playlistExpander.expand(filenames, titles, descriptions, types).getResult();
							}
						}
					}

					// An abort during expand takes precedence over any result it returned.
					if (playlistExpander != null && playlistExpander.isAborted()) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed to AudioService here.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// On success the expanded playlist replaces the base one as
							// currentPlaylist, so later expand or save actions use it.
							currentPlaylist = playlist;

							playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.playlistId);
							broadcastManager
									.sendBroadcast(playlistBroadcast);
						}

						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
				else {
					// Base playlist was undefined!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as inside savePlaylist, so isSavingOrExpanding is
				// true from the start of the request.
				setStatus(PlaylistStatus.SAVING);
				Playlist fromPlaylist = currentPlaylist;
				String toFilename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(fromPlaylist, toFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so the cancel takes effect at once instead of waiting in the queue behind the work it is
		// meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.State.ABORTED;
			}

			if (playlistExpander != null) {
				playlistExpander.abort();
			}

			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
