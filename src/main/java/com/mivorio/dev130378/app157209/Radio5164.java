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

public class Radio5164 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private static final int contextTypeRingtone = 1;
	private static final int contextTypeNotification = 2;
	private static final int contextTypeAlarm = 3;
	private static final int contextTypeShare = 4;
	private static final int contextTypeDownload = 11;
	private static final int contextTypeCache = 12;
	private static final int contextTypeRemoveDownload = 13;
	private static final int contextTypePlayNow = 14;
	private static final int contextTypePlay = 15;
	private static final int contextTypePause = 16;
	private static final int contextTypeStop = 17;
	private static final int contextTypeRemoveCache = 18;
	private static final int contextTypeTrackInfo = 6;
	private static final int contextTypeRemoveFromCache = 19;
	private static final int dialogIndexTrackInfo = 2;
	private static final int dialogIndexShowProgress = 3;
	private static final String preferencesFileName =
			"com.mivorio.dev130378.app157209.AudioActivity";
	private static final String playlistFileName = "Radio5164_playlist.json";
	private static final String preferenceListIndex = "listIndex";
	private static final String preferenceState = "playerState";
	private static final String preferenceCurrentTrack = "currentTrack";
	private static final String bundleShowingTrackInfo = "ShowingTrackInfo";
	private static final String bundleLastBad7Html = "LastBad7Html";
	private static final String bundleTrackInfoScrollY =
			"TrackInfoScrollY";
	private static final String bundleTrackInfoTitle = "TrackInfoTitle";
	private static final String bundleTrackInfoAlbum = "TrackInfoAlbum";
	private static final String bundleTrackInfoArtist = "TrackInfoArtist";
	private static final String bundleTrackInfoYear = "TrackInfoYear";
	private static final String bundleTrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String bundleTrackInfoDescription =
			"TrackInfoDescription";
	private static final String bundleStatusText = "StatusText";
	private static final String bundleGettingTrackInfo = "GettingTrackInfo";
	private static final String bundleStartProgressWhenActionReady =
			"StartProgressWhenActionReady";
	private static final String bundleNeedRefreshAction = "NeedRefreshAction";
	private static final String bundlePlaylistCanBeExpanded =
			"PlaylistIsExpandable";
	private static final int resRequestReadExternalStorageForRingtones = 1;
	private static final int resRequestReadExternalStorageForNotifications = 2;
	private static final int resRequestReadExternalStorageForAlarms = 3;
	private static final int resRequestWriteSettings = 50;
	private static final String resPlaylistKey =
			"Radio5164/radio_playlist_157209_130378_5164";
	private static final int resTrackFilesResId =
			R.array.Radio5164_track_files;
	private static final int resTrackTitlesResId =
			R.array.Radio5164_track_titles;
	private static final int resTrackDescriptionsResId =
			R.array.Radio5164_track_descriptions;
	private static final int resTrackTypesResId =
			R.array.Radio5164_track_types;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int appTitleResId = -1;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastFailedUrl;
	private boolean playlistExpandable;
	private boolean autoPlayFirstTrack;
	private boolean configChangePending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
	private boolean refreshNeeded;
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataLoader cacheStateHelper;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	private int accentColor = -536870913, dimmedAccentColor =
			-536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private int toolbarColor;
	private boolean timerVisible = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrackIndex = -1;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only holds a reference to the service, and that reference can hand back
			// null, so every later use of audioService is checked for null.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			// Update controls, etc.
			updateNowPlayingUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// Sync the playlist we're holding with the one in the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no playlist or an empty one, it adopts ours but must not
				// start playing on its own; setForceStart(false) keeps it idle until the user picks
				// a track.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Give the service our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setForceStart(false);
				} else {
					// If the service's playlist is the same as ours,
					// switch to the in-use one.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setForceStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							// Keep this reference in sync.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Auto-play the indicated track?
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					// Try to autoplay from our flag.
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio5164_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStateHelper = null;
		}
	};
	/**
	 * Each tick of the blink timer flips the time label between visible and invisible; the Paused
	 * state starts it, and Stopped, Playing and Preparing stop it and leave the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Blink!
				timeCurrentView.setVisibility(
						(timerVisible ? View.VISIBLE : View.INVISIBLE));
				timerVisible = !timerVisible;
			}
		}
	});
	/**
	 * The updater reposts itself every 1000 ms only while the service reports playing, so it stops
	 * by itself on pause or stop. A position of -1 means there is none and shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.formatTime(i));
					} else {
						seekBar.setProgress(i);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int i = audioService.getPosition();
					if (i != -1) {
						setCurrentTimeText(TimeFormatter.formatTime(i));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share or "listening to" text for one item. For example, title "A", author "B" and
	 * year "1999" give "A (B, 1999)", and a title with no other fields gives just "A". With no
	 * title, the URI is used instead. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem i) {
		String s = "";
		if (i != null) {
			// Build a suitable info string if needed.
			if (i.title != null && i.title.length() > 0) {
				String title = i.title;
				String author = i.artist;
				String album = i.album;
				String year = i.year;
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAuthor || hasAlbum || hasYear) {
					s = title + " (";
					if (hasAuthor) {
						s = s + author;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasAlbum) {
						s = s + album;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s = s + year;
					}
					s = s + ")";
				} else {
					s = title;
				}
				// Append the URI?
				if (i.hasUrl()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += i.url;
				}
			} else if (i.url != null && i.url.length() > 0) {
				// No title, use URI if it has one.
				s = i.url;
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * The type doubles as the permission request code (1 ringtone, 2 notification, 3 alarm).
	 * onRequestPermissionsResult switches on that code, so these values must stay in step with it.
	 */
	private void setSoundWithPermission(int type, int index) {
		// Save some parameters so we know what they were if we
		// have to ask for a permission.
		pendingRequestType = type;
		// The type and index are stored first, because the permission answer arrives later in a
		// callback that only has the request code.
		pendingRequestValue = index;
		if (ContextCompat
				.checkSelfPermission(Radio5164.this,
								 "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission not yet granted; ask user if required.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Show an explanation to the user; the permission is
				// requested if the user agrees.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// On Cancel
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestValue = -1;
							break;
						// On OK
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestType is passed as the request code, so the result
							// comes back under the same 1–3 value.
							ActivityCompat.requestPermissions(Radio5164.this,
									new String[]
									{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingRequestValue = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// A dismiss is considered a No.
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				});
			} else {
				// No explanation needed, we can just request the
				// permission.
				ActivityCompat.requestPermissions(this, new String[]
												  {
													  Manifest.permission.WRITE_EXTERNAL_STORAGE
												  }, type);
			}
		} else {
			// We already had permission.
			switch (type) {
			case resRequestReadExternalStorageForRingtones:
				setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case resRequestReadExternalStorageForNotifications:
				setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case resRequestReadExternalStorageForAlarms:
				setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Done.
			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * The playlist manager service loads the saved list in the background and answers with a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A max age of 86400000 ms is 24 hours; 0 is
	 * passed when track info is being restored.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent loadIntent =
				new Intent("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.LOAD", null, this,
						Radio5164_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", playlistFileName);
		loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * Result handlers may call this off the main thread, so all dialog and field work is posted to
	 * mainHandler. The task and pending item are cleared first, so a later cancel does nothing.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Hide wait dialog.
					removeDialog(dialogIndexShowProgress);
					// The empty result is compared by identity, so only the shared instance from
					// LoadResult.empty() counts as "no metadata". Any other result fills the
					// listener and bitrate lines.
					if (result == null || result == LoadResult.empty()) {
						// No shoutcast details available.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine =
								System.getProperty("line.separator");
						// When the stream reports a song title, it goes under the item title after
						// a blank line.
						if (result.getDescription().length() > 0) {
							trackInfoTitle = item.title + newLine
											 + newLine + result.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(getString((result.online != 0 ? R.string.metadata_status_online
																: R.string.metadata_status_offline))) + newLine
								+ getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Stream info never fills artist, album or year, so those rows are hidden in
					// the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(dialogIndexTrackInfo);
					isNewBadUrl(item.url);
				}
			});
		}
	}

	/**
	 * Shows a dialog that asks whether or not to
	 * allow an action based on the permission we don't yet have.
	 * @param message a message explaining why the permission
	 * is required
	 * @param onClickListener A listener for the OK and Cancel buttons.
	 * @param onCancelListener A listener for dismissing the dialog.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.
									  OnClickListener onClickListener,
									  DialogInterface.
									  OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Update the play and pause buttons.
	 * @param setPause whether to show the pause button instead of the
	 * play button
	 */
	private void updatePlayPauseButtons(boolean setPause) {
		// The pause button is shown only when asked for and the service is playing this screen's
		// list; in every other case the play button shows.
		boolean paused = setPause && isPlaylistPlaying();
		// Ensure all views are set.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((paused ? View.GONE : View.VISIBLE));
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((paused ? View.VISIBLE : View.GONE));
		}
	}

	/**
	 * Determine if the given URL differs from the last one
	 * we couldn't load metadata for.
	 * @param url the URL to check
	 * @return true if the URL is non-null and not the last failed one
	 */
	private boolean isNewBadUrl(String url) {
		// Returns false for a null URL, so metadata is never fetched for an item without one.
		return url != null && !url.equals(lastFailedUrl);
	}

	// A file's info is in: the request is over, and the dialog opens at its top.
	void updateTrackInfoViews() {
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Set the shuffle mode, optionally show a Toast message,
	 * and save it to preferences.
	 * @param mode the mode to use
	 * @param s a message, which is shown as a Toast if not empty
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String s) {
		// Set in playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		// Set in service.
		Playlist p =
				(audioService != null ? audioService.getPlaylist() : null);
		if (p != null) {
			p.shuffleMode = mode;
		}
		// Save to preferences.
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so the saved mode is on disk before this returns.
				editor.commit();
			}
		}
		// Show a toast?
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Set the repeat mode, optionally show a Toast message,
	 * and save it to preferences.
	 * @param mode the mode to use
	 * @param s a message, which is shown as a Toast if not empty
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String s){
		// Set in service.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Set in playlist.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Save to preferences.
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Show a toast?
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Set the given sound type for the item with the given index.
	 * Must have appropriate permissions, which must be obtained
	 * in advance.
	 * @param index the index of the item to set
	 * @param soundType the sound type
	 */
	private void setSoundFromItem(int index, int soundType) {
		// External storage must be available.
		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ai = (playlist.isValidIndex(index)
								? playlist.getItem(index)
								: null);
				if (ai != null) {
					// Live streams have no file to copy, so they can never be set as a sound.
					if (ai.type.isStream()) {
						// Show a Toast because we can't
						// do this on a live stream.
						Toast.makeText(Radio5164.this, getString(R.string.unable_to_set_live_stream,
															   getSoundTypeName(soundType)),
									   Toast.LENGTH_LONG).show();
					} else {
						// Without telephony, we can't do ringtones.
						if (!hasTelephony() && (soundType == RingtoneManager
														.TYPE_RINGTONE)) {
							Toast.makeText(Radio5164.this, R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						} else {
							// Start a service to do it.
							Intent intent =
									new Intent(Radio5164.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER",
											playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE",
											soundType);
							startService(intent);
						}
					}
				} else {
					// The item is empty or could not be found.
					Toast.makeText(Radio5164.this, R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				// Playlist was null.
				Toast.makeText(Radio5164.this, R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			// Couldn't get external storage.
			Toast.makeText(Radio5164.this, getString(R.string.unable_to_set_no_external_storage,
												   getSoundTypeName(soundType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Show a Toast message, reusing a single Toast instance.
	 * @param s the message string
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			// A single Toast is reused, so a new message replaces the one showing instead of
			// queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Shows a dialog that asks the user to grant the WRITE_SETTINGS
	 * permission, which is granted in system settings.
	 * @param requestType which operation type to execute after getting the
	 *                    permission
	 * @param index the index for the item
	 */
	private void requestWriteSettingsPermission(int requestType, int index) {
		// Save the parameters so we can use them if the user
		// grants this permission.
		pendingRequestType = requestType;
		pendingRequestValue = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// On Cancel
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingRequestValue = -1;
					break;
				// On OK
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
					startActivityForResult(intent, resRequestWriteSettings);
					break;
				default:
					pendingRequestType = -1;
					pendingRequestValue = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// A dismiss is considered a No.
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		});
	}

	/**
	 * Set the current time label text with safety checks.
	 * @param s a string to set it to
	 */
	private void setCurrentTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * Modify the control colors based on a given color or, if it's -1,
	 * a color based on the activity's toolbar theme.
	 * @param color the new color to use, or -1 to use the default
	 * based on the toolbar theme
	 */
	private void applyThemeColor(int color) {
		// -1 means "use the toolbar theme's control color". If no theme is found, accentColor
		// keeps its earlier value, which starts as -536870913.
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		dimmedAccentColor = accentColor;
		// The dimmed color starts equal to the accent and is only dimmed when a toolbar theme
		// exists.
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			dimmedAccentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId),
												 accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor,
										  PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor,
										  PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor,
										  PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the track title in the UI with safety checks.
	 * @param s the new title
	 */
	private void setTrackTitle(String s) {
		// Save the status text.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * The index is set on the local list before it is handed to the service, so the service starts
	 * at the chosen track. Nothing happens if the adapter has no item at i or the service is not
	 * yet bound.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = (adapter != null ? adapter.getItem(i) : null);
		// Make sure the track is OK to play.
		if (ai != null) {
			if (audioService != null) {
				// Give the service the current playlist first.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setForceStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
										   this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", i);
				startService(intent);
				// Clearing the cached view makes updateNowPlayingUi rewrite the title, since it
				// only sets the title when this reference is null.
				trackTitleView = null; // Force re-find.
				// If not bound yet, bind now; the connection callback refreshes the UI once the
				// service arrives.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection,
								Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Constructs the name of a sound type. Must only be used with valid
	 * sound types or an exception is thrown.
	 * @param soundType one of the 3 sound types
	 * @return the name of the sound type
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Gets the event name appropriate for this activity's purpose.
	 * @return the event name for this category of activity
	 */
	private static String getEventName() {
		// Always returns "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Expands the playlist by starting the PlaylistManager service
	 * with an EXPAND request, then starts the refresh animation.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.EXPAND", null,
						   getApplicationContext(), Radio5164_PlaylistManager.class);
		Playlist.Builder expander =
				new Playlist.Builder(this);
		expander.storagePath = resPlaylistKey;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio5164_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
				resTrackFilesResId);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
				resTrackTitlesResId);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				resTrackDescriptionsResId);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				resTrackTypesResId);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
				playlistFileName);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		// Start the refresh animation.
		startRefreshProgress();
	}

	/**
	 * Perform initial setup of the record list view.
	 */
	private void setupPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this,
					playlist,
					R.layout
							.audio_list_row_radio5164);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the scroll position if there was one.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int pos = settings.getInt(preferenceListIndex, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		// Autoplay if requested and the service isn't already busy
		// with our playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay only happens if the service is stopped, or paused on a different list,
				// so a track already playing is never interrupted.
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlaylistPlaying)) {
					// If the service wasn't playing, or was paused on a different
					// playlist, we should play that track.
					playTrack(autoPlayTrackIndex);
				}
				// The requested index is used up whether or not it played.
				autoPlayTrackIndex = -1;
			} else if (autoPlayFirstTrack) {
				// Try to autoplay from our flag.
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlaylistPlaying)) {
					// If the service wasn't playing, or was paused on a different
					// playlist, we should play that track.
					playTrack(0);
				}
			} else {
				// Nothing to do.
				return;
			}
			autoPlayFirstTrack = false;
		}
	}

	/**
	 * Gets the application preferences for this activity.
	 * @return preferences, or null if not available for some reason
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(preferencesFileName,
									MODE_PRIVATE);
	}

	/**
	 * Gets the shuffle mode this activity is using.
	 * @return the mode
	 */
	private Playlist.ShuffleMode getPlaylistMode(){
		// The playlist's mode is used, else the service's, else SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null){
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and playback state to the activity's
	 * preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Saves the first fully visible row; NO_POSITION, which happens with an empty list, is
			// saved as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(preferenceListIndex, pos);
					if (playlist != null) {
						editor.putString(preferenceState,
										 playlist.playbackState.name());
						editor.putInt(preferenceCurrentTrack,
									  playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Indicates whether a playlist is available and the playlist is
	 * the same as the one in use by the service.
	 * @return true if so, false otherwise
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Gets whether we can write system settings to set a ringtone,
	 * notification sound, or alarm sound. This needs a permission on
	 * API 23 and later.
	 * @return true if you can write system settings, false otherwise
	 */
	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant, so this is always true
		// there.
		boolean needRingtonePermission =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		if (needRingtonePermission) {
			return Settings.System.canWrite(Radio5164.this);
		} else {
			return true;
		}
	}

	/**
	 * Gets whether the device supports telephony. This is done
	 * to see if we can write ringtones.
	 * @return true if so, false otherwise
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If there is no TelephonyManager, the device is treated as having telephony.
		return (tm == null || tm.getPhoneType() != TelephonyManager
								  .PHONE_TYPE_NONE);
	}

	/**
	 * Start animating the refresh menu item, or remember to do so
	 * once the menu item exists.
	 */
	private void startRefreshProgress() {
		// If the menu is not built yet, the flag is kept and onCreateOptionsMenu starts the
		// animation later.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshProgressPending = pending;
	}

	/**
	 * Stop animating the refresh indicator.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Updates UI elements that require the service to be available,
	 * such as the time display and the play/pause buttons.
	 */
	private void updateNowPlayingUi() {
		// Make sure we have a service AND the playlist we're
		// displaying is the one the service has.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is only set from the service when the view reference was cleared;
				// otherwise the broadcasts keep it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int i = audioService.getPosition();
				setCurrentTimeText((i != -1 ? TimeFormatter.formatTime(i) : "0:00"));
				if (audioService.isPlaying()
					&& timeCurrentView != null) {
					// Playing! Post an update to our indicator.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// Update buttons.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the playlist by starting the PlaylistManager service.
	 */
	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.action.SAVE", null, this,
						Radio5164_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", playlistFileName);
		// The static holder must be filled before the SAVE intent is sent, because the service
		// reads the list from it.
		Radio5164_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Checks whether a cached file with the given name exists.
	 * @param fileName the cached file name
	 * @return true if the cache service is available and the file exists
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// An empty or null file name counts as not cached.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly received playlist to the audio service, keeping the
	 * service's current track selected in it when the service's playlist
	 * is the same.
	 * @param newPlaylist the playlist that was received
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands the new list to the service. If the service is playing a different list
		// altogether, this returns and the service keeps its own. Otherwise the service's current
		// track is found in the new list, first by item and then by URI, so playback position
		// survives a reload.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// This must run before isEqualTo() compares the two lists.
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find the service's current item in the new playlist.
					int i = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service is playing; otherwise the item is searched for again.
					if (i == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(i),
							audioService.getCurrentItem())) {
						AudioItem aiService = audioService.getCurrentItem();
						if (aiService != null) {
							i = newPlaylist.indexOf(aiService);
							if (i == -1) {
								// Try again by URI.
								i = newPlaylist.indexOf(aiService.url);
							}
						} else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// Retrieve the player state too.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Each menu entry stores the action in its group id and the track index in its item id;
		// onContextItemSelected reads them back the same way.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem ai = playlist.getItem(index);
			if (ai != null) {
				contextMenu.setHeaderTitle(ai.title);
				contextMenu.add(contextTypeTrackInfo,
								index,
								0,
								R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the feature flag and telephony, matching the check in
			// setSoundFromItem.
			if (ringtoneEnabled
				&& hasTelephony()) {
				contextMenu.add(contextTypeRingtone,
								index,
								0,
								R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(contextTypeNotification,
								index,
								0,
								R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(contextTypeAlarm,
								index,
								0,
								R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(contextTypeShare,
								index,
								0,
								R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5164_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper
					   .isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		// Coming back from the system WRITE_SETTINGS screen. The stored request is retried only if
		// the grant took and a request was pending.
		if (requestCode == resRequestWriteSettings) {
			// We returned from the permission setting.
			// See if the user granted us the permission.
			if (canWriteSettings()) {
				// Permission granted! Repeat the request.
				if (pendingRequestType != -1
						&& pendingRequestValue != -1) {
					setSoundWithPermission(pendingRequestType,
										   pendingRequestValue);
				}
			} else {
				// Permission still not granted.
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Send the current playlist to the service!
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent =
							new Intent(audioService.getPlayAction(), null,
									   this, audioService.getClass());
					// Play the current track, or the first one if
					// there is no playlist.
					intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX",
									(playlist != null
									 ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Forward the message to the AudioService to pause
					// the player.
					Intent intent =
							new Intent(audioService.getPauseAction(), null,
									   this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Forward the message to the AudioService to stop
					// the player.
					Intent intent = new Intent(audioService.getStopAction(),
											   null, this, audioService
															   .getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, it moves the track; otherwise only the local
				// index moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
											   null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					// Update the view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Show an error.
					Toast.makeText(Radio5164.this
							, R
									  .string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
											   null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					// Update the view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Show an error.
					Toast.makeText(Radio5164.this,
								   R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else  {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 means no index and falls through to super.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case contextTypeRingtone:
				if (ringtoneEnabled) {
					// Setting a ringtone needs the WRITE_SETTINGS permission.
					if (canWriteSettings()) {
						setSoundWithPermission(resRequestReadExternalStorageForRingtones, index);
					} else {
						requestWriteSettingsPermission(resRequestReadExternalStorageForRingtones,
								index);
					}
					return true;
				}
				break;
			case contextTypeNotification:
				if (notificationSoundEnabled) {
					// Setting a notification sound needs the WRITE_SETTINGS
					// permission.
					if (canWriteSettings()) {
						setSoundWithPermission(resRequestReadExternalStorageForNotifications,
								index);
					} else {
						requestWriteSettingsPermission(resRequestReadExternalStorageForNotifications,
								index);
					}
					return true;
				}
				break;
			case contextTypeAlarm:
				if (alarmSoundEnabled) {
					// Setting an alarm sound needs the WRITE_SETTINGS
					// permission.
					if (canWriteSettings()) {
						setSoundWithPermission(resRequestReadExternalStorageForAlarms, index);
					} else {
						requestWriteSettingsPermission(resRequestReadExternalStorageForAlarms, index);
					}
					return true;
				}
				break;
			case contextTypeShare:
				if (shareEnabled) {
					Intent share = null;
					int errorResId;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							String msg = buildNowPlayingText(ai);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to,
										AppResources.getActivityTitle(Radio5164.this,
												appTitleResId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							errorResId = R.string
									.error_could_not_get_selected_item;
							Toast.makeText(Radio5164.this,
									errorResId,
									Toast.LENGTH_LONG).show();
						}
					} else {
						errorResId = R.string.error_no_playlist;
						Toast.makeText(Radio5164.this,
								errorResId, Toast.LENGTH_LONG)
								.show();
					}
					if (share != null) {
						startActivity(share);
						return true;
					}
				}
				break;
			case contextTypeDownload:
				// Cache and autoplay this track.
				if (playlist != null) {
					AudioItem i = playlist.getItem(index);
					if (i != null
						&& i.isCacheable()
						&& !i.type.isStream()) {
						// The play and load PendingIntents get different request codes from
						// IdGenerator, so PendingIntent does not treat them as the same intent and
						// reuse one for the other.
						int requestId = IdGenerator.nextId();
						Playlist p = playlist;
						String tag = i.title;
						Intent playIntent =
								new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null,
										   this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
						// Add the playlist id and manager prefix so
						// the downloaded track can be played.
						if (p != null) {
							playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", p.playlistId);
						}
						// The playlist id and manager prefix let the service find and reload this
						// list once the download finishes.
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
								Radio5164_PlaylistManager.getPrefsName());
						if (tag != null && (!tag.isEmpty())) {
							playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", tag);
						}
						Intent playlistLoadIntent =
								Radio5164_PlaylistManager
										.createLoadIntent(this, playlistFileName);
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent
										.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
						PendingIntent playlistPlayIntent =
								PendingIntent
										.getService(this, requestId, playIntent, 0);
						if (playlistPlayIntent != null) {
							// A bound cache service is asked directly; otherwise a DOWNLOAD intent
							// starts it with the same URI and autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(i.url, false, true,
										playlistPlayIntent);
							} else {
								// Cache service not bound; start it with
								// a download request.
								Intent downloadIntent =
										new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								downloadIntent
										.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", i.url);
								downloadIntent
										.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
								downloadIntent
										.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
												  playlistPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case contextTypeCache:
				// Cache this track if it can be cached.
				if (playlist != null) {
					AudioItem i = playlist.getItem(index);
					if (i != null
						&& i.isCacheable()
						&& !i.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(i.url);
						} else {
							// Cache service not bound; start it with
							// a download request.
							Intent downloadIntent =
									new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							downloadIntent
									.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", i.url);
							downloadIntent
									.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			case contextTypeRemoveDownload:
				if (playlist != null
					&& audioCacheService != null) {
					AudioItem i = playlist.getItem(index);
					if (i != null) {
						audioCacheService.cancelDownload(i.url);
						return true;
					}
				}
				break;
			case contextTypeRemoveCache:
				if (audioService != null
					&& playlist != null) {
					boolean changed = false;
					// If the item being cleared is the one playing from this list, playback stops
					// before its cache entry is cleared.
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
						// Playing the item we're removing. Stop it first.
						audioService.playerType = 3;
						audioService.setForceStart(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(index), 0);
						changed = true;
					}
					// Refresh the list.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case contextTypeRemoveFromCache:
				// Delete this item's cached file.
				if (playlist != null) {
					AudioItem i = playlist.getItem(index);
					if (i != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(i.url);
							return true;
						}
						Intent deleteIntent =
								new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", i.url);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			case contextTypeStop:
				// Stop if this is the current track.
				if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& (playlist.isCurrentIndex(index)) ) {
					audioService.playerType = 3;
					audioService.setForceStart(false);
					Intent intent = new Intent(audioService.getStopAction(),
											   null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case contextTypePause:
				// Pause if this is the current track.
				if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& (playlist.isCurrentIndex(index)) ) {
					audioService.playerType = 3;
					audioService.setForceStart(false);
					Intent intent = new Intent(audioService.getPauseAction(),
											   null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case contextTypePlayNow:
			case contextTypePlay:
				// Play this track.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case contextTypeTrackInfo:
				// Load and show the track info.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isStream();
						pendingTrackItem = trackItem;
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// metadata load for pendingTrackItem.
						showDialog(dialogIndexShowProgress);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio5164_activity_title);
		// Configure the music controls.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				// If the layout wasn't available, hide the UI.
				vs.setVisibility(View.GONE);
			}
		}
		// Cache control references.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Radio5164.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio5164.this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio5164.this);
		}
		// Set up the song list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Get the application title, which is used in share text.
		if (appTitleResId == -1) {
			appTitleResId = AppResources.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		// Restoring after recreation. A pending metadata item counts as restoring track info even
		// if the dialog was not shown yet.
		if (savedInstanceState != null) {
			// Recreated!
			restoringTrackInfo = savedInstanceState
									   .getBoolean(bundleShowingTrackInfo);
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState
									.getString(bundleLastBad7Html);
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable(bundleGettingTrackInfo);
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
									.getString(bundleTrackInfoTitle);
			trackInfoAlbum = savedInstanceState
									 .getString(bundleTrackInfoAlbum);
			trackInfoArtist = savedInstanceState
									  .getString(bundleTrackInfoArtist);
			trackInfoYear = savedInstanceState
									.getString(bundleTrackInfoYear);
			trackInfoShoutcast =
					savedInstanceState.getString(bundleTrackInfoShoutcast);
			trackInfoDescription =
					savedInstanceState.getString(bundleTrackInfoDescription);
			trackInfoScrollY =
					savedInstanceState.getInt(bundleTrackInfoScrollY, 0);
			statusText = savedInstanceState
								 .getString(bundleStatusText);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState
											 .getBoolean(bundleStartProgressWhenActionReady);
			refreshNeeded = savedInstanceState
									.getBoolean(bundleNeedRefreshAction);
			playlistExpandable =
					savedInstanceState.getBoolean(bundlePlaylistCanBeExpanded);
		} else {
			restoringTrackInfo = false;
		}
		// See if we were given a playlist start track.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launch intent asked for no specific track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;
		// If the manager is already loading or expanding, its broadcast will deliver the list, so
		// no second request is started here.
		if (!Radio5164_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.needsExpansion(this, resTrackTypesResId,
										resTrackFilesResId);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist, limiting its age unless
				// track info is being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo
							  ? 86400000L : 0L));
			} else {
				// Set up the playlist directly from the resources.
				Playlist.Builder expander =
						new Playlist.Builder(this);
				expander.storagePath = resPlaylistKey;
				expander = expander.withResources(this,
							resTrackFilesResId,
							resTrackTitlesResId,
							resTrackDescriptionsResId,
							resTrackTypesResId);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupPlaylistView();
			}
		} else {
			// On recreation, the expandable and refresh flags came from the bundle, so they are
			// only recomputed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.needsExpansion(this, resTrackTypesResId,
											resTrackFilesResId);
				refreshNeeded = playlistExpandable;
			}
			if (Radio5164_PlaylistManager.isExpanding(this)){
				// Show the refresh animation.
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Remember the display rotation.
		Display display = ((WindowManager) getSystemService
												   (Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case dialogIndexTrackInfo:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater
									.from(this)
									.inflate(R.layout
													 .audio_track_info,
											 null);
			return new AlertDialog.Builder(this)
					   .setTitle(R.string
								  .track_info_dialog_title)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok,
							   new DialogInterface
										   .OnClickListener() {
								   @Override
								   public void onClick(
										   DialogInterface dialogInterface,
										   int i) {
									   showingTrackInfo = false;
								   }
							   })
					   .setOnCancelListener(new DialogInterface
										  .OnCancelListener() {
								  @Override
								  public void onCancel(
										  DialogInterface dialogInterface) {
									  showingTrackInfo = false;
								  }
							  })
					   .create();
		case dialogIndexShowProgress:
			// Create a dialog to let the user know the track
			// info is loading and can be cancelled.
			ProgressDialog dialog =
					new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
					new DialogInterface
								.OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialogInterface) {
							// Cancelling the wait dialog cancels the task, so no result opens the
							// info dialog afterwards.
							if (trackInfoTask != null) {
								// Cancel loading metadata
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								// Forget what we were doing.
								pendingTrackItem = null;
								removeDialog(dialogIndexShowProgress);
							}
						}
					});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Set the share menu visibility.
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
		// Get the refresh item if we need one.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh might have started before
			// this was set up.
			if (refreshProgressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// Remove the menu item
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(
				Radio5164.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancel the track info task if needed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Forward the message to the AudioService to stop
				// the player.
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.share:
			// Build the share text.
			String status = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null
				    && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, trackTitle);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null) {
					if (ai.hasUrl()) {
						if (status.length() > 0) {
							status += " "; // add a space for the link.
						}
						status += ai.url;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem i = playlist.getCurrentItem();
				status = buildNowPlayingText(i);
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to, AppResources.getActivityTitle(
						Radio5164.this, appTitleResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
			startActivity(intent);
			consumed = true;
			break;
		}
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChangePending = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case dialogIndexTrackInfo:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
											 .findViewById(R.id.title_text);
				if (titleView != null) {
					String title = (trackInfoTitle != null && trackInfoTitle
																	  .length() > 0) ? trackInfoTitle :
										   getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
												 .findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
												.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
												.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
														.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scroll to the last-saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out; an
							// earlier scrollTo would be lost.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case dialogIndexShowProgress:
			// Start loading the track info for the pending track.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isStream()) {
					// A stream whose URL is the last one that failed skips the network load and
					// shows only the basic info.
					if (isNewBadUrl(item.url)) {
						// Load the stream metadata.
						pendingTrackItem = item;
						Radio5164LoadCallback resultHandler =
								new Radio5164LoadCallback(Radio5164.this, item);
						StreamMetadataTask task = new StreamMetadataTask
																	(resultHandler);
						trackInfoTask = task;
						task.execute(item.url);
					} else {
						// Known bad URL; show the basic info.
						LoadResult result = LoadResult.empty();
						showTrackInfo(item, result);
					}
				} else {
					pendingTrackItem = item;
					Radio5164TrackInfoCallback resultHandler = new Radio5164TrackInfoCallback(
							Radio5164.this, item);
					if (item.isAsset()) {
						// Load from the app's assets.
						AssetMetadataTask task = new AssetMetadataTask(
								resultHandler);
						trackInfoTask = task;
						try {
							String from = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the list's folder; folder "music" with
							// uri "a.mp3" opens "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								from = folder + "/" + from;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(from);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler
										.post(new Radio5164ShowTrackInfoTask(Radio5164
												.this, item));
							}
						}
					} else {
						HtmlFetchTask task = new HtmlFetchTask(
								resultHandler);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			} else {
				// No pending info!
				if (mainHandler != null) {
					mainHandler.post(new Radio5164UnableToGetTrackInfoTask(Radio5164
							.this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Handle the storage permission result.
		switch (requestCode) {
		case resRequestReadExternalStorageForRingtones:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager
							.PERMISSION_GRANTED) {
				// Permission granted! Repeat the request.
				setSoundFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case resRequestReadExternalStorageForNotifications:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager
							.PERMISSION_GRANTED) {
				// Permission granted! Repeat the request.
				setSoundFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case resRequestReadExternalStorageForAlarms:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager
							.PERMISSION_GRANTED) {
				// Permission granted! Repeat the request.
				setSoundFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
											 permissions, grantResults);
			break;
		}
		// Reset the request types.
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning, an expanded list is expanded again and a saved one is reloaded if it is
		// under 24 hours old.
		if (playlistExpandable) {
			AdManager.onActivityRestarted();
			// Check the playlist manager's status.
			PlaylistStatus status =
					Radio5164_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			// Save the item we were loading metadata for.
			savedInstanceState.putParcelable(bundleGettingTrackInfo,
													pendingTrackItem);
		}
		savedInstanceState.putString(bundleLastBad7Html,
												lastFailedUrl);
		savedInstanceState.putBoolean(bundleShowingTrackInfo,
											  showingTrackInfo);
		// The dialog's scroll position is only read while it is showing; otherwise the saved value
		// is not written.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position so we can restore it.
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt(bundleTrackInfoScrollY,
												  trackInfoScrollY);
			}
		}
		savedInstanceState.putString(bundleTrackInfoTitle,
											 trackInfoTitle);
		savedInstanceState.putString(bundleTrackInfoAlbum,
											 trackInfoAlbum);
		savedInstanceState.putString(bundleTrackInfoArtist,
											 trackInfoArtist);
		savedInstanceState.putString(bundleTrackInfoYear,
											 trackInfoYear);
		savedInstanceState.putString(bundleTrackInfoShoutcast,
											 trackInfoShoutcast);
		savedInstanceState.putString(bundleTrackInfoDescription,
											 trackInfoDescription);
		savedInstanceState.putBoolean(bundleStartProgressWhenActionReady, refreshProgressPending);
		savedInstanceState.putBoolean(bundleNeedRefreshAction, refreshNeeded);
		savedInstanceState.putBoolean(bundlePlaylistCanBeExpanded, playlistExpandable);
		savedInstanceState.putString(bundleStatusText, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Retrieve the player mode setting.
		playerMode = PodcastPreferences.getPlaybackMode(this);
		// Connect to the service again if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startService =
					new Intent("com.mivorio.dev130378.app157209.audio.action.START", null,
							   this, AudioService.class);
			startService.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
			bindService(startService, playbackConnection,
						Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Set up the receiver for AudioService's broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter i = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
			i.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
			i.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
			i.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, i);
			}
		}
		// Set up the receiver for SetRingtoneService's broadcasts.
		if (setRingtoneReceiver == null) {
			IntentFilter i = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, i);
			}
		}
		// Set up the receiver for PlaylistManager's broadcasts.
		if (playlistManagerReceiver == null) {
			IntentFilter i =
					new IntentFilter(
							"com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, i);
			}
		}
		// Update the controls in case broadcasts were missed.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist unless the manager is already saving
		// or expanding it.
		if (playlistExpandable
				&& !Radio5164_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancel the sync task if it isn't already finished.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind the playback service if needed.
		if (serviceBound) {
			// Only an established binding is undone. Both flags are reset so the next onStart
			// binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// Unregister the receivers.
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
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			// Set the transport's background to match the toolbar.
			LinearLayout music_controls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally empty.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone was set; nothing to do.
			} else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {
				// An error occurred; nothing to do.
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// A playlist has been loaded.
				boolean autoplay = (audioService != null &&
									   (audioService.getPlaylist() == null
										|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist sentList = Radio5164_PlaylistManager.getCurrentPlaylist();
				if (sentList != null) {
					playlist = sentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					// The freshly loaded list is saved straight back.
					savePlaylist();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Update the UI!
					updateNowPlayingUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The playlist couldn't be loaded, so rebuild it.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// A playlist has been expanded.
				boolean autoplay = (audioService != null &&
									   (audioService.getPlaylist() == null
										|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist sentList = Radio5164_PlaylistManager.getCurrentPlaylist();
				if (sentList != null) {
					playlist = sentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop animating.
				stopRefreshProgress();
			} else if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do here.
			} else if ("com.mivorio.dev130378.app157209.Radio5164.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// An error occurred during an operation.
				String s = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws on an unknown status name; load and save errors are ignored
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Stop animating!
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ensure we really are the ones who should act on this.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
				String s =
						intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					// Stop blinking.
					if (blinkTimer != null
						&& timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Clear the status text unless it's the "no track" message.
					if (statusText != null && !statusText
													  .equals(getString(R.string
																				.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					// Stop blinking.
					if (blinkTimer != null
						&& timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Start blinking.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					// Stop blinking.
					if (blinkTimer != null
						&& timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter
													.formatTime(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter
													.formatTime(pos));
				}
			} else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0) {
					// Keep the last status if playback has stopped.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.
			} else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the
	 * cached files and the audio service's current item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio5164 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist p = activity.playlist;
			boolean isAnythingChanged = false;
			if (p != null && activity.audioCacheService != null) {
				boolean loadCached = CacheSettings.isStorageAvailable();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isServicePlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isServicePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int j = 0; j < len; j++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(j);
						if (ai != null) {
							String ci = ai.url;
							boolean isPlaying = ai.matches(current);
							if (activity.audioCacheService.hasEntry(ci)) {
								CacheItem ci2 =
										activity.audioCacheService.getItem(ci);
								// A cached flag is kept only while caching is enabled and the file
								// still exists. A DOWNLOADED entry becomes cached if its file is
								// there, or goes back to NONE if not.
								if (ci2.keep) {
									// Marked cached; unmark it if the file is gone.
									if (!(loadCached && activity.isCachedFileAvailable(ci2.path))) {
										activity.audioCacheService.setAvailable(ci, false);
										isAnythingChanged = true;
									}
								} else if (ci2.state == CacheItem.CacheState.DOWNLOADED) {
									if (loadCached && activity.isCachedFileAvailable(ci2.path)) {
										activity.audioCacheService.setAvailable(ci, true);
									} else {
										activity.audioCacheService.setState(ci, CacheItem.CacheState.NONE);
									}
									isAnythingChanged = true;
								}
								CacheItem.CacheState cs = ci2.state;
								if (queueEnabled
									&& cs == CacheItem.CacheState.QUEUED) {
									// Start downloading queued items.
									if (ai.isCacheable()
										&& !ai.type.isStream()) {
										activity.audioCacheService.download(ai.url);
									}
								} else if ((cs == CacheItem.CacheState.PLAYING
										   || cs == CacheItem.CacheState.STREAMING)
										   && (!isServicePlaylist || !isPlaying)) {
									// No longer the current item.
									activity.audioCacheService.setState(ci,
											CacheItem.CacheState.STOPPED);
									isAnythingChanged = true;
								}
							}
							// Mark the service's current item with its state.
							if (isServicePlaylist && isPlaying) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// While neither playing nor paused, for example stopped or
									// preparing, the current item keeps its cache state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(ci, playState);
								isAnythingChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, only the cached flags are reconciled; play states
					// are left alone.
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String ci = ai.url;
							if (activity.audioCacheService.hasEntry(ci)) {
								CacheItem ci2 = activity.audioCacheService
																.getItem(ci);
								if (ci2.keep) {
									if (loadCached && activity.isCachedFileAvailable(ci2.path)) {
										continue;
									}
									activity.audioCacheService.setAvailable(ci, false);
								} else {
									if (ci2.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (loadCached && activity.isCachedFileAvailable(ci2.path)) {
										activity.audioCacheService.setAvailable(ci, true);
									} else {
										activity.audioCacheService.setState(ci, CacheItem.CacheState.NONE);
									}
								}
								isAnythingChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(isAnythingChanged);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changedFlag = (Boolean) o;
			// The rows are redrawn only if something changed and the task was not cancelled.
			if (!isCancelled() && changedFlag && activity.recyclerView != null) {
				// Notify the list view that data changed!
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
