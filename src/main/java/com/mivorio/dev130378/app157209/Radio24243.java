/*
 * Shows a radio playlist, lets the user play, pause, stop and step through tracks, and shows track
 * info, share and ringtone actions for single rows. The activity binds to AudioService and
 * AudioCacheService in onStart and unbinds in onStop. Playback commands go to the service as
 * intents, and the screen follows the service through local broadcasts handled by
 * AudioServiceReceiver and by the self-rescheduling progressUpdater. The playlist is either built
 * straight from resource arrays or, when it needs expansion, loaded, expanded and saved by
 * Radio24243_PlaylistManager, which reports back by broadcast and hands lists over through its
 * static getLastPlaylist/setLastPlaylist slot. Permission steps for ringtones are asynchronous, so
 * pendingRequestCode and pendingRingtoneType carry the request between callbacks.
 */
package com.mivorio.dev130378.app157209;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio24243 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * The one file name given to the playlist manager for loading, saving and expanding, and to
	 * createLoadIntent in the download-and-play action, so every path reads and writes the same
	 * saved list.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Radio24243_playlist.json";

	/** Audio playlist. */
	private Playlist playlist;
	/** Broadcast receiver used for local broadcast intents from the audio service */
	private AudioServiceReceiver audioServiceReceiver;
	/** Local broadcast manager used to register the receivers. */
	private LocalBroadcastManager localBroadcastManager;
	/** Current seekbar. */
	private SeekBar seekBar;
	/** Current time text view. */
	private TextView currentTimeView;
	/** Play Button. */
	private ImageButton playButton;
	/** Pause Button. */
	private ImageButton pauseButton;
	/** Stop Button. */
	private ImageButton stopButton;
	/** AudioService binding. */
	private AudioService audioService;
	/** AudioCacheService binding. */
	private AudioCacheService audioCacheService;
	/** Current list of audio tracks. */
	protected RecyclerView recyclerView;
	/** Layout manager used for the {@code recyclerView}. */
	protected LinearLayoutManager layoutManager;
	/**
	 * A value of -1 means the theme colour has not been read yet; onCreate fills it from
	 * AppResources.getThemeColor only in that case. The value is later passed to
	 * AppResources.getActivityTitle when share text falls back to the screen title.
	 */
	int defaultAccentColor = -1;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_RINGTONE = 50;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog:
	 * GET_TRACK_INFO_DIALOG is the progress dialog shown while info loads, and
	 * SHOW_TRACK_INFO_DIALOG shows the result.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Holds the kind of sound being set, 1 ringtone, 2 notification or 3 alarm, as mapped in
	 * setRingtoneWithPermission; -1 means nothing is pending. The same number is used as the
	 * runtime permission request code, so onRequestPermissionsResult can map it back.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position of the chosen row, because
	 * onContextItemSelected passes the menu item id (the position) into this slot; -1 means
	 * nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Replaced in onStart with PodcastPreferences.getPlaybackMode; STREAM only covers the time
	 * before the first onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/** Persistent status text, e.g. "No track" */
	private String statusText;
	/**
	 * A single Toast is created lazily and reused, so each new message replaces the text of the
	 * previous one instead of building a new toast each time.
	 */
	private Toast toast = null;
	private int toolbarColor;

	/**
	 * Stores the text in statusText even when the view cannot be found, because the Stopped and
	 * now-playing branches compare against it and onSaveInstanceState saves it. The view lookup is
	 * cached; playTrack and onStop reset the cache to null.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void showToast(String toastText) {
		// Null or empty text is ignored, so callers may pass an absent message to mean no toast.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private int iconColor = -0x20000001;
	private int textColor = -0x20000001;

	/**
	 * With -1 the colour is taken from the toolbar theme's control colour; if the theme attribute
	 * is missing (index 0) iconColor keeps its previous value. Any other value is used directly.
	 * iconColor is then applied to the play, pause and stop icons through an SRC_IN filter, which
	 * paints the icon shape in that colour, and to the title and time text.
	 */
	private void fixToolbarColors(int accentColor) {
		if (accentColor == -1) {
			int index = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (index != 0) {
				Context ctx = ThemeUtils.createThemedContext(this, index);
				accentColor = ThemeUtils.getControlColor(ctx);
				iconColor = accentColor;
			}
		}
		else {
			iconColor = accentColor;
		}
		textColor = iconColor;
		int index = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (index != 0) {
			Context ctx = ThemeUtils.createThemedContext(this, index);
			textColor = ThemeUtils.getTintColor(ctx, iconColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Does device have telephony capability? */
	private boolean hasTelephony() {
		// Returns true when no TelephonyManager is available; only PHONE_TYPE_NONE gives false.
		// The result hides the ringtone menu entry and blocks setting a phone ringtone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit as
	 * an extra. Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, or 0. The result
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.action.LOAD", null, this,
				Radio24243_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Views and values shown in the track info dialog. */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, written to the bundle and read back so a recreated
	 * activity reopens the dialog at the same place; reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel handlers clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is set before showDialog(GET_TRACK_INFO_DIALOG) and
	 * parcelled into the bundle, so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task; the progress dialog's cancel handler and onDestroy cancel it through
	 * this reference.
	 */
	TrackInfoTask currentTask;
	/**
	 * A stream URL equal to this value is not queried for stream status; isDifferentFromLastHtml
	 * compares against it and it is kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	// A file's info is in: the request is over, and the dialog opens at its top.
	void onTrackInfoLoaded() {
		currentTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Posts to the main thread's handler, so a task callback may call it from any thread.
	 * removeDialog dismisses the progress dialog and drops the cached instance, so the next
	 * request builds a fresh one before the info dialog is shown.
	 */
	void onTrackInfoLoaded(final AudioItem item, final LoadResult result) {
		currentTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);

					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, LoadResult result) {
		String shoutcastInfo;
		// Stream status lines appear only for a real result. LoadResult.empty() or null gives title
		// and description only.
		if (result != null && result != LoadResult.empty()) {
			// When the stream result has a description, it follows the title after an empty line;
			// for example title "Jazz One" and description "Live now" give "Jazz One", a blank
			// line, then "Live now".
			String lineEnd = System.getProperty("line.separator");
			if (result.getDescription().length() > 0) {
				trackInfoTitle = item.title + lineEnd + lineEnd + result.getDescription();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline (any non-zero online value counts as online),
			// current and unique listeners, peak listeners, maximum listeners and bitrate, each
			// filled into its string resource.
			shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineEnd +
					getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
							Integer.valueOf(result.uniqueListeners)) + lineEnd +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineEnd +
					getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineEnd +
					getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared so showTrackInfoField hides those rows; only title,
		// stream status and description are shown for radio items.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Track index requested through the AutoPlayTrack intent extra; -1 means none. It is consumed
	 * once, after the service binds or the playlist is refreshed, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are ready;
	 * onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * serviceBinding is set while a bind is outstanding so onStart does not bind a second time
	 * before the connection callback arrives.
	 */
	private boolean serviceBound, serviceBinding;
	/**
	 * Set when the activity is being kept for a configuration change and cleared again in onPause.
	 */
	private boolean configRetained;
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private static boolean defaultFlag = true;
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private TextView trackTitleView;
	private boolean blinkState = false;
	/**
	 * Each tick flips the time view between visible and invisible, giving a blinking time while
	 * playback is paused; stopBlinking forces it visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// A swatch of -1 leaves the controls background unchanged; the title text colour is always
		// passed on as the accent for icons and text.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		fixToolbarColors(titleTextColor);
	}

	/**
	 * Empty body, so the superclass hook is not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receives the results of loading, expanding and saving the playlist from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist: true when the service holds no list, false when the
				// service is not bound. When true, audioService is non-null for the handoff
				// further down.
				boolean sameList = audioService != null? (audioService.getPlaylist() != null?
						audioService.getPlaylist().isSameAs(playlist) : true) : false;
				// Repeat and shuffle are read before the swap, so the new list gets repeat OFF and
				// keeps the shuffle mode of the old playlist or the service.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio24243_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before the adapter refresh gives the new list its current index and
					// playback state from the service before rows are drawn.
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Save the new playlist
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcast();
					isRadio();
					updateNowPlaying();
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingSupported();
				}
			} else if ("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the playlist is built again from the resource
				// arrays through the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handoff as for a loaded list, but without savePlaylist here: expandPlaylist
				// already asks the manager to save after expanding. The refresh spinner stops
				// whether or not a list came back.
				boolean sameList = audioService != null? (audioService.getPlaylist() != null?
						audioService.getPlaylist().isSameAs(playlist) : true) : false;
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio24243_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingSupported();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
				// string. Only an expansion error stops the refresh spinner; load and save errors
				// change nothing on screen.
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The current cache file is set before mergeAndDelete is called with this screen's own
			// cache file name.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			AudioCacheService service = (AudioCacheService)serviceBinder.service.get();
			audioCacheService = service;
			cacheServiceBound = true;
			service.setCurrent("audio_cache.dat");
			service.mergeAndDelete("Radio24243_cache.dat");
			isCachingSupported();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart bind the cache service again.
			cacheServiceBound = false;
			cacheBinding = null;
			isCachingSupported();
		}
	};
	private MetadataLoader cacheBinding;

	private boolean cacheServiceBound;

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only when playback is on and the service is using this screen's
		// playlist; otherwise the play button shows. Exactly one of the two is visible after each
		// call.
		boolean playingThis = false;
		if (playing && isCurrentPlaylistPlaying()) {
			playingThis = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(!playingThis ? View.VISIBLE : View.GONE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playingThis ? View.GONE : View.VISIBLE);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Everything below runs once per successful bind; updateNowPlaying is called here
			// because the call in onStart may have happened before the service was available.
			audioService = (AudioService) serviceBinder.service.get();

			serviceBound = true;
			isRadio();
			updateNowPlaying();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Nothing is handed over while the playlist is still loading; PlaylistManagerReceiver
			// does the handoff once the list arrives.
			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				// If the service holds a non-empty list that is the same list, the service's copy
				// is adopted so its current index and state match what is playing. If the service
				// list is null or empty, this playlist is given to the service. A different
				// non-empty list is left alone so other playback is not replaced.
				if (currentList != null && currentList.size() != 0) {
					// Use the service's copy of the playlist when it is the same list
					if (playlist.isSameAs(currentList)) {
						playlist = currentList;
						audioService.playerType = 3;
						audioService.setForceStart(isCachingSupported());
						isCachingSupported();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setForceStart(isCachingSupported());
				}
				isCachingSupported();
				// See if instructed using an Intent Extra to auto-play track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Play the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/** Receiver for play/pause/stop status updates. Registered to local broadcast manager
	 *  in onStart() and unregistered in onStop(). */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// All broadcasts are ignored unless the service's playlist is this screen's playlist,
			// so playback from another list never changes this screen.
			boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
			if (isCurrentPlaylistPlaying) {
				if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
					// PlaybackState.valueOf throws if the STATE extra is missing or unknown.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing shows the new title, shows the pause button and resets the
						// seek bar and time to 0:00 before the first position arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// On Stopped the title is cleared unless it already shows the no-track
							// text, which is kept.
							resetProgress();
							updatePlayButtons(false);
							stopBlinking();
							if (statusText != null) {
								String noTrackText = getString(R.string.no_track);
								if (!statusText.equals(noTrackText)) {
									setTrackTitle("");
								}
							}
							break;
						case Playing:
							isPodcast();
							isRadio();
							updateNowPlaying();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Paused shows the play button and starts the time blinking until
							// playback resumes or stops.
							updatePlayButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Update recycler view so playlist icons are redrawn
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units used for seekBar progress and
						// formatTime; when there is no seek bar only the time text is updated.
						int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String time = formatTime(position);
						setCurrentTime(time);
					} else {
						isRadio();
						int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
						String time = formatTime(position);
						setCurrentTime(time);
					}
				} else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlayingText();
					String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");

					// An empty text falls back to the no-track string. A non-empty text arriving
					// while stopped is blanked, unless the status already shows the no-track
					// string.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState state = audioService.getPlaybackState();
							if (state == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update here
				} else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/** Brings the cache states of the playlist's tracks in line with the cache and the player. */
	final class TrackCacheSyncTask extends AsyncTask {

		Radio24243 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean audioServicePlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another list, the empty item is used so no row
					// matches as the playing track.
					AudioItem playingTrack = audioServicePlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int maxTracks = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so cancel(true) from onStop ends
					// the scan early.
					for (int i = 0; i < maxTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							boolean trackPlaying = item.matches(playingTrack);
							if (activity.audioCacheService.hasEntry(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.keep) {
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.path))) {
										activity.audioCacheService.setAvailable(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
										activity.audioCacheService.setAvailable(itemUri, true);
									} else {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is on and
								// the item is cacheable and not a live stream.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!audioServicePlayingList || !trackPlaying)) {
									activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (audioServicePlayingList && trackPlaying) {
								CacheItem.CacheState newState;
								// The playing row gets STREAMING or PLAYING depending on the
								// service, or PAUSED; in any other service state its cache state
								// is left as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setState(itemUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only file availability is checked;
					// playback-related cache states are not touched.
					int maxTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; i < maxTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.url;
							if (activity.audioCacheService.hasEntry(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.keep) {
									if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setAvailable(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
										activity.audioCacheService.setAvailable(itemUri, true);
									} else {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The changed flag is returned boxed and unboxed again in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private TrackCacheSyncTask cacheSyncTask;
	/** Updates the seekbar and current time while a track is playing. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Position -1 shows 0:00. The runnable re-posts itself every 1000 ms only while the
			// service reports playing, so it stops on its own after pause or stop;
			// updateNowPlaying starts it.
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						String currentTime = formatTime(time);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					isRadio();
					int time = audioService.getPosition();
					if (time != -1) {
						String currentTime = formatTime(time);
						setCurrentTime(currentTime);
					} else {
						setCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/** Start the selected audio track. */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setForceStart(false);
			// Use the Service instance to start the track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes the next updateNowPlaying read the title from
			// the service, since it only sets the title when this reference is null.
			this.trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private SharedPreferences getPlaylistPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The mode is written to both this playlist and the service's list so playback follows it at
	 * once, and committed synchronously to the preferences under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
		if (currentList != null) {
			currentList.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Falls back in order: this playlist's mode, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * The service gets the mode through its setter, the local playlist through its field, and the
	 * choice is committed under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private int lastRotation = -1;
	/**
	 * Creates the adapter the first time and afterwards only swaps in the current playlist. It
	 * scrolls to the listIndex saved by savePlaybackState and then performs any pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio24243));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean autoPlayTrackIsFromCurrentList = playlist.isSameAs(audioService.getPlaylist());
				// Evaluates as isStopped() || (isPaused() && not the same list), since && binds
				// tighter than ||. For example, when the service is paused on this same list, the
				// requested track is not started.
				if (audioService.isStopped() || (audioService.isPaused()) && !autoPlayTrackIsFromCurrentList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Without an explicit track and without a pending play-first request, the
					// method ends here and leaves the flags unchanged.
					return;
				}
				boolean autoPlayTrackIsFromCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()) && !autoPlayTrackIsFromCurrentList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/** Makes the given playlist the service's playlist, keeping the service's current track where possible. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.ensureInitialized();
				if (!currentList.isEqualTo(playlist)) {
					if (!currentList.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = currentList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameItem(currentList.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service has a list, so row icons in
				// the new list reflect playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it
		// again.
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio24243_activity_title);

		// Inflating the stub with the radio controls layout puts the play, pause and stop buttons
		// into the view tree, so the lookups that follow can find them.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View viewGroup = viewStub.inflate();
			if (viewGroup == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Set up the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultAccentColor == -1) {
			defaultAccentColor = AppResources.getThemeColor(this);
		}
		Bundle bundle = savedInstanceState;
		boolean gettingTrackInfo = false;
		// Restores the info dialog state, status text and refresh flags; a non-null pending item
		// means a fetch was running when the old instance went away.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			// A spinner that was running is restarted by onCreateOptionsMenu once the refresh item
			// exists.
			this.refreshProgressVisible = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, the resource arrays decide the path. An expandable list shows
		// the refresh action and loads the saved file, with a one-day age limit or 0 when a track
		// info dialog was open or loading. Otherwise the list is built directly from the arrays
		// with the same storage path, modes and class-name id that expandPlaylist uses.
		if (!Radio24243_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio24243_track_types,
					R.array.Radio24243_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist from our R arrays
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.storagePath = "Radio24243/radio_playlist_157209_130378_24243";
				Playlist.Builder resourceExpander = expander.withResources(this, R.array.Radio24243_track_files,
						R.array.Radio24243_track_titles, R.array.Radio24243_track_descriptions,
						R.array.Radio24243_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already loading or expanding, for example after recreation mid-load;
			// its broadcast will deliver the list. On a fresh start the expandable flags are
			// recomputed, and the spinner resumes if an expansion is running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio24243_track_types,
						R.array.Radio24243_track_files);
			}
			if (Radio24243_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		fixToolbarColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen: if writing is now allowed, the stored kind and
		// position are retried; otherwise the pending request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_RINGTONE) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below API 23 no separate write-settings permission exists, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void setRingtoneWithPermission(int titleId, int ringtoneType) {

		// The request is stored first, because the permission dialog and callbacks finish it later
		// using these fields.
		pendingRequestCode = titleId;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the system request is made only after the user
			// presses OK, using the stored kind as request code; cancel or the negative button
			// drop the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Radio24243.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}
			// The kind (1 to 3) is the request code, so onRequestPermissionsResult can pick the
			// matching RingtoneManager type.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					titleId);
			return;
		}
		// With storage permission held, the kind is mapped to a RingtoneManager type and
		// setRingtone receives the playlist position and that type.
		switch (titleId) {
			case 1:
				setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void showPermissionDialog(
			String dialogTextResId,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// the dialogTextResId parameter carries the message text itself.
		new AlertDialog.Builder(this)
				.setMessage(dialogTextResId)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is moved to the action bar when sharing is enabled and removed from the
		// menu otherwise.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the list can be expanded; its reference is stored for
		// the spinner, and a spinner requested before the menu existed starts now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the running info fetch and drops references to the pending item and the service
		// as the activity is destroyed.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int titleId = item.getItemId();
		boolean processed = true;
		switch (titleId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Saves the scroll position and playback state before rebuilding the list through
				// the manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				// Without a playlist the repeat items are passed to the superclass instead of
				// being handled here.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // No toast
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null); // No toast
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // No toast
				} else {
					processed = false;
				}
				break;
			case R.id.share:
				String story = "";
				// Share text prefers the service's track: the listening-to string with its title,
				// unless that title is the no-track text, followed by a space and the item URL.
				// Without a service track, the playlist's current item is described by
				// buildNowPlayingText.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						story = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
						if (story.length() > 0) {
							story += " ";
						}
						story += nowPlayingItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					story = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = story;
				// An empty text falls back to the listening-to string filled with the screen
				// title.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppResources.getActivityTitle(this, defaultAccentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				// The shuffle items change the mode and are then also passed to the superclass.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); // No toast
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Use the Service instance to stop the track
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				processed = false;
		}
		if (!processed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the text as title, then album, artist and year in parentheses, then the URL. For
	 * example title "Morning Show" with artist "Band A" only becomes "Morning Show (Band A)",
	 * followed by a space and the URL when the item has one. Without a title only the URL is used,
	 * and the result is always wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem nowPlayingItem) {
		String story = "";
		if (nowPlayingItem != null) {
			String title = nowPlayingItem.title;
			if (title != null && title.length() > 0) {
				String album = nowPlayingItem.album;
				String artist = nowPlayingItem.artist;
				String year = nowPlayingItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String urlOrTitle = title + " (";
					if (hasAlbum) {
						urlOrTitle += album;
						if (hasArtist) {
							urlOrTitle += ", " + artist;
						}
						if (hasYear) {
							urlOrTitle += ", " + year;
						}
					} else if (hasArtist) {
						urlOrTitle += artist;
						if (hasYear) {
							urlOrTitle += ", " + year;
						}
					} else if (hasYear) {
						urlOrTitle += year;
					}
					title = urlOrTitle + ")";
				}
				if (nowPlayingItem.hasUrl()) {
					story = (title.length() > 0 ? title + " " : title) + nowPlayingItem.url;
				} else {
					story = title;
				}
			} else {
				String url = nowPlayingItem.url;
				if (url != null && url.length() > 0) {
					story = nowPlayingItem.url;
				}
			}
		}
		return getString(R.string.listening_to, story);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio24243_activity_title);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved each time the screen leaves the
		// foreground.
		savePlaybackState();
		configRetained = false;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with -1 (no row fully visible) stored as 0;
			// the current track and playback state name are stored beside it when a playlist
			// exists.
			int p = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (p == -1) {
				p = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", p);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so the cached info dialog is filled with the current fields
		// each time; empty fields hide their rows and a missing title shows the no-title text.
		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showTrackInfoField(trackInfoView.findViewById(R.id.artist_heading),
						trackInfoView.findViewById(R.id.artist_line),
						(TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
				showTrackInfoField(trackInfoView.findViewById(R.id.album_heading),
						trackInfoView.findViewById(R.id.album_line),
						(TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
				showTrackInfoField(trackInfoView.findViewById(R.id.year_heading),
						trackInfoView.findViewById(R.id.year_line),
						(TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
				showTrackInfoField(trackInfoView.findViewById(R.id.shoutcast_heading),
						trackInfoView.findViewById(R.id.shoutcast_line),
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				showTrackInfoField(trackInfoView.findViewById(R.id.description_heading),
						trackInfoView.findViewById(R.id.description_line), descriptionText, trackInfoDescription);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has laid out its
						// content; scrolling earlier would have no content height to scroll
						// through.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams are queried for stream status, unless the URL equals lastBadHtml.
				// In that case the dialog shows the playlist data only (LoadResult.empty()).
				if (item.type.isStream()) {
					// A stream is queried for status through StreamMetadataTask unless its URL
					// equals lastBadHtml. The task's callback later calls onTrackInfoLoaded, which
					// replaces the progress dialog.
					if (isDifferentFromLastHtml(item.url)) {
						this.pendingTrackItem = item;
						StreamMetadataTask.LoadCallback listener = new Radio24243LoadCallback(this, item);
						StreamMetadataTask task = new StreamMetadataTask(listener);
						currentTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					onTrackInfoLoaded(item, LoadResult.empty());
					return;
				}
				this.pendingTrackItem = item;
				TrackInfoTask.Callback listener = new Radio24243TrackInfoCallback(this, item);
				// Asset items are read through an asset file descriptor at folder/name, or at the
				// bare name when the playlist has no folder; for example folder "audio" and URL
				// "song.mp3" open "audio/song.mp3".
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					currentTask = task;
					try {
						String fileName = item.url;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						this.pendingTrackItem = null;
						if (mainHandler != null) {
							// Fall back to the info stored in the playlist
							mainHandler.post(new Radio24243ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Any other item has its page fetched with HtmlFetchTask using the item URL.
				HtmlFetchTask task = new HtmlFetchTask(listener);
				currentTask = task;
				task.execute(new String[]{item.url});
				return;
			}
			// With no pending item, for example after a recreation that followed a cancel, a task
			// that reports the info could not be obtained is posted.
			if (mainHandler != null) {
				mainHandler.post(new Radio24243UnableToGetTrackInfoTask(this));
			}
		}
	}

	/** Shows a heading, separator and text of the track info dialog when the value is not empty. */
	private void showTrackInfoField(View heading, View line, TextView text, String value) {
		// Null and empty values hide heading, separator and text together, so no empty section is
		// left in the dialog.
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The pending item is stored only while a fetch is running, so a restored null means no
		// fetch to resume.
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are checked on restart: an EXPANDED status expands again, a SAVED
		// status reloads the file with a one-day limit, and any other status leaves the list as it
		// is.
		if (playlistExpandable) {
			AdManager.onActivityRestarted();
			PlaylistStatus status = Radio24243_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Binding alone, with BIND_AUTO_CREATE, creates the service if needed; startService is
		// only sent when playback starts.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so each start/stop pair registers once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// If the service is not bound yet this has no effect; the connection callback calls it
		// again.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable list on stop unless the manager is already saving or expanding, so
		// no second save is started during one in progress.
		if (playlistExpandable && !Radio24243_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both bindings and all three receivers are released here, matching onStart; cached views
		// are dropped so the next start looks them up again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			final int actionId = view.getId();
			if (actionId == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at the playlist's current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (actionId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (actionId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (actionId == R.id.prev) {
				// If the service is using this list, previous and next are sent to it; otherwise
				// only this playlist's current index moves and the rows are redrawn, without
				// starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (actionId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (actionId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (actionId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu item's group is the action and its item id is the row position;
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * These flags decide which context menu entries are added and which context menu actions are
	 * carried out.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Group ids for the context menu. The ringtone, notification and alarm groups (1 to 3) equal
	 * the kind codes passed to setRingtoneWithPermission.
	 */
	public static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	public static final int MENU_GROUP_SET_RINGTONE = 1;
	public static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	public static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	public static final int MENU_GROUP_SHARE = 4;
	private boolean refreshProgressVisible;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean shareMenuVisible = true;
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int titleId = item.getItemId();
		// An item id of -1 carries no row position, so it goes straight to the superclass.
		if (titleId == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem selectedItem;
		Intent intent;
		final int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_SHOW_TRACK_INFO:
				if (playlist != null) {
					selectedItem = playlist.getItem(titleId);
					if (selectedItem != null) {
						selectedItem.type.isStream();
						pendingTrackItem = selectedItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				return true;
			// Writing system settings is checked first; when it is not allowed, the user is sent
			// to the system screen and the request resumes in onActivityResult.
			case MENU_GROUP_SET_RINGTONE:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, titleId);
					} else {
						requestWriteSettingsPermission(1, titleId);
					}
				}
				return true;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, titleId);
					} else {
						requestWriteSettingsPermission(2, titleId);
					}
				}
				return true;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, titleId);
					} else {
						requestWriteSettingsPermission(3, titleId);
					}
				}
				return true;
			case MENU_GROUP_SHARE:
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(titleId);
						if (selectedItem != null) {
							String urlOrTitle = buildNowPlayingText(selectedItem);
							String shareText = urlOrTitle;
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppResources.getActivityTitle(this, defaultAccentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 11:
				// Download the track, then play it
				if (this.playlist != null) {
					selectedItem = playlist.getItem(titleId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isStream()) {
						// Two ids are drawn so the play and load PendingIntents have different
						// request codes and neither replaces the other.
						int requestCode = IdGenerator.nextId();
						Playlist list = playlist;
						String trackTitle = selectedItem.title;
						// Create play request intent
						intent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", titleId);
						intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
						if (list != null) {
							intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", list.playlistId);
						}
						intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
								Radio24243_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio24243_PlaylistManager.createLoadIntent(this,
								SAVED_PLAYLIST_FILENAME);
						int loadRequestCode = IdGenerator.nextId();
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								loadRequestCode, loadIntent, 0);
						intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);
						PendingIntent autoplayIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD intent with the same URL and autoplay intent is sent to the
						// cache service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.url, false, true, autoplayIntent);
						} else {
							intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", selectedItem.url);
							intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// Download the track
				if (this.playlist != null) {
					selectedItem = playlist.getItem(titleId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.url);
						} else {
							intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", selectedItem.url);
							intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				// Cancel the download
				if (this.playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(titleId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(titleId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause the track
				if (this.audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(titleId)) {
					audioService.playerType = 3;
					audioService.setForceStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				// Stop the track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(titleId)) {
					audioService.playerType = 3;
					audioService.setForceStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:
				// Reset the cache state of the track
				if (audioService != null && playlist != null) {
					boolean processed = false;
					// For the current track the player is reset and the saved progress cleared;
					// for other rows only the progress is cleared, and only when the cache service
					// is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(titleId)) {
						audioService.playerType = 3;
						audioService.setForceStart(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(titleId), 0);
						}
						processed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(titleId), 0);
						processed = true;
					}
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Delete the downloaded file
				if (this.playlist != null) {
					selectedItem = playlist.getItem(titleId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.url);
						} else {
							intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", selectedItem.url);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingSupported();
		}
	}

	/** Checks with the AudioService whether it is using this activity's playlist. */
	private boolean isCurrentPlaylistPlaying() {
		// True when the service's list is the same list as this screen's, whether it is playing,
		// paused or stopped.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) ? true : false;
	}

	private void updateNowPlaying() {
		// The title is taken from the service only when the cached title view is null, after
		// playTrack or onStop; otherwise broadcast updates keep it. While playing, progressUpdater
		// is started after one second.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int time = audioService.getPosition();
				setCurrentTime(time != -1 ? TimeFormatter.formatTime(time) : "0:00");
				boolean playing = audioService.isPlaying();
				if (playing && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			// Now set button state
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The titleId parameter is the playlist position. The sound is set only with mounted external
	 * storage, a valid non-stream item and, for a phone ringtone, telephony; the item, folder and
	 * type then go to SetRingtoneService.
	 */
	private void setRingtone(int titleId, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(titleId) ? playlist.getItem(titleId) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestWriteSettingsPermission(final int titleId, final int ringtoneType) {
		pendingRequestCode = titleId;
		pendingRingtoneType = ringtoneType;
		// OK opens the system write-settings screen for this package; the outcome returns to
		// onActivityResult with the request code 50.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the system screen for the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
								Radio24243.this.startActivityForResult(intent,
										WRITE_SETTINGS_REQUEST_RINGTONE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the kind codes 1 to 3, and the stored position chooses the track.
		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity creates each managed dialog once and reuses it until removeDialog;
		// onPrepareDialog fills it on each show.
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// User cancelled the dialog
								showingTrackInfo = false;
							}
						})
						.create();
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Allow the user to cancel this task
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	// Manage the playlist
	private void expandPlaylist() {
		// A playlist with the same storage path, modes and id as the direct path in onCreate is
		// placed in the manager's static slot before the service starts. The resource ids and file
		// name go as extras, and saving after expanding is requested. The result arrives as
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio24243_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.storagePath = "Radio24243/radio_playlist_157209_130378_24243";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio24243_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio24243_track_files);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio24243_track_titles);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio24243_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio24243_track_types);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The current playlist goes into the manager's static slot before the SAVE intent, which names
	 * the same file used for loading.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio24243.PlaylistManager.action.SAVE", null, this,
				Radio24243_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		Radio24243_PlaylistManager.setLastPlaylist(this.playlist);
		startService(intent);
	}

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, the request is remembered in
		// refreshProgressVisible; onCreateOptionsMenu starts the spinner, and the flag is kept
		// across recreation.
		boolean startProgressWhenActionReady = false;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// The menu item is not there yet; start once it is created
			startProgressWhenActionReady = true;
		}
		this.refreshProgressVisible = startProgressWhenActionReady;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshProgressVisible = false;
	}

	private boolean isDifferentFromLastHtml(String urlString) {
		// A null URL counts as not different, so a stream without a URL gets only the playlist
		// data.
		if (urlString != null && !urlString.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	private boolean cacheFileExists(String filename) {
		// False when the cache service is unbound or the name is empty; otherwise the file at the
		// service's path for that name must exist.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachedFilePath(filename)).exists();
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		// The time view is made visible again so it is not left hidden halfway through a blink.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily; both the bar and the time text go back to zero.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private static String formatTime(int time) {
		return TimeFormatter.formatTime(time);
	}

	/**
	 * Every list loaded or expanded through PlaylistManagerReceiver gets this repeat mode,
	 * replacing the mode chosen before.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static boolean isCachingSupported() {
		return false;
	}

	private static boolean isRadio() {
		return true;
	}

	private static boolean isPodcast() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

}
