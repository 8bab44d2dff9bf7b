/*
 * Runs a radio-style screen that lists a playlist of audio tracks and drives playback, caching,
 * track-info lookups and system-sound setting for it. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of them.
 * The playlist is either built at once from bundled resource arrays or loaded and expanded in the
 * background by Radio5156_PlaylistManager. In the background case the result comes back as a
 * broadcast, replaces the local playlist and is handed to the audio service. Track info is fetched
 * by showing a progress dialog, whose onPrepareDialog starts a metadata task for pendingTrack; the
 * task's callbacks end in showTrackInfo, which fills the trackInfo fields and shows the info
 * dialog. Setting a ringtone, notification or alarm sound first passes write-settings and storage
 * permission checks, carried across dialogs by the pendingPermission fields.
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.mivorio.dev130378.app157209.AudioService.PlaybackState;
import com.mivorio.dev130378.app157209.Playlist.AdvanceReason;
import com.mivorio.dev130378.app157209.Playlist.RepeatMode;
import com.mivorio.dev130378.app157209.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio5156 extends MivorioActivity implements 
	View.OnClickListener, 
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener 
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about reachability with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private static boolean enableHtmlFetch = true;
	
	/**
	 * The local playlist, null until it is built in onCreate or delivered by the playlist manager.
	 * When the service already holds a playlist that isSameAs this one, this field is pointed at
	 * the service's instance, so index and playback state are shared with the service from then
	 * on.
	 */
	private Playlist playlist;
	private View trackInfoView;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private AudioService audioService;
	/**
	 * Set only when the audio service connection reports connected; onStop clears both flags after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from binding a second time while a bind made by onStart or playTrack is still
	 * pending.
	 */
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private MetadataLoader cacheRequest;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean retainingInstance;
	/**
	 * True when the bundled track arrays need expansion; this decides whether onStop saves the
	 * playlist and whether onRestart reloads or re-expands it. It is kept in the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always resets this to false, so only the explicit autoPlayTrack index can trigger
	 * playback on startup.
	 */
	private boolean autoPlayFirst;
	/**
	 * A pending request to start the refresh animation, used when the refresh menu item does not
	 * exist yet; onCreateOptionsMenu acts on it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh menu item stays in the options menu; without it onCreateOptionsMenu
	 * removes the item.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Overwritten from PodcastPreferences on every onStart, so this starting value only holds
	 * until the first start.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	private CacheSyncTask cacheTask;
	/**
	 * -1 means not yet looked up; onCreate fills it once, and the share paths pass it to
	 * AppResources.getActivityTitle for their fallback text.
	 */
	int appNameResId = -1;

	/**
	 * Both colors start at the same fixed value and are replaced by applyToolbarColor, which
	 * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch's text color.
	 */
	private int textColor = -536870913; 
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * These flags gate the matching context menu entries and, separately, the handlers in
	 * onContextItemSelected, so a disabled entry does nothing even if its group id arrives.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Keys for the activity's own SharedPreferences, not for the instance bundle; only the list
	 * index is read back, in updateTrackList.
	 */
	private final static String KEY_LIST_INDEX = "listIndex";
	private final static String KEY_PLAYER_STATE = "playerState";
	private final static String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; GETTING_TRACK_INFO stores
	 * the Parcelable pendingTrack, and its presence marks a track-info request that was under way.
	 */
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String LAST_BAD_7_HTML = "LastBad7Html";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final static String REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH = "NeedRefreshAction";
	private final static String IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATUS_TEXT = "StatusText";
	private final static String AUTOPLAY_TRACK = "AutoPlayTrack";
	
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view exists, so it can be
	 * saved in the bundle and compared against the no_track string.
	 */
	private String statusText; 
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent, -1 for none; it is consumed once, by onServiceConnected
	 * or updateTrackList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These ids serve three roles: context menu group ids, permission request codes
	 * (checkStoragePermissionThenSet passes the menu id to requestPermissions), and the switch
	 * keys in onRequestPermissionsResult. The first three must therefore stay distinct from
	 * REQUEST_CODE_WRITE_SETTINGS and from any other request code the base class uses.
	 */
	private final static int MENU_RINGTONE = 1;
	private final static int MENU_NOTIFICATION = 2;
	private final static int MENU_ALARM = 3;
	private final static int MENU_SHARE = 4;
	private final static int MENU_TRACK_INFO = 6;
	private final static int MENU_CACHE_AND_PLAY = 11;
	private final static int MENU_CACHE = 12;
	private final static int MENU_UNCACHE = 13;
	private final static int MENU_PLAY = 14;
	private final static int MENU_STREAM_AND_PLAY = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_RESET = 18;
	private final static int MENU_FORCE_UNCACHED = 19;

	/**
	 * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * The single file name sent to the playlist manager for every load, save and expand request,
	 * so all three operate on the same stored playlist.
	 */
	private final static String FILENAME = "Radio5156_playlist.json";
	/**
	 * Receivers and intents build full actions by appending a suffix such as "LOAD" or
	 * "PLAYLIST_LOADED" to these prefixes, so a change here must be matched by the services that
	 * send and receive them.
	 */
	private final static String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev130378.app157209.Radio5156.PlaylistManager.action.";
	private final static String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev130378.app157209.Radio5156.PlaylistManager.broadcast.";
	private final static String AUDIO_SERVICE_BROADCAST_PREFIX = "com.mivorio.dev130378.app157209.broadcast.";
	private final static String AUDIO_CACHE_ACTION_PREFIX = "com.mivorio.dev130378.app157209.AudioCache.action.";
	
	@Override
	public void onDelayedAdLoad() {
		// The base class runs first; then a content ad is loaded into contentAdLayout, the same
		// call onCreate makes.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int textColor) {
		// -1 stands for no window color from the swatch, so the controls keep their current
		// background; the text color is applied either way.
		if (windowColor != -1) {
			this.toolbarColor = windowColor;
			LinearLayout musicContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (musicContainer != null) {
				musicContainer.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(textColor);
	}
	
	/**
	 * A textColor of -1 derives the color from the toolbar theme's control color, and if the theme
	 * attribute is missing (style id 0) the previous textColor is kept. The accent starts as the
	 * text color and becomes the theme's tint for it when the theme exists. The play, pause and
	 * stop icons and the title and time texts are then tinted; each lookup is null-checked because
	 * the controls come from a view stub that may not have been inflated.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				this.textColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, styleId));
			}
		}
		else {
			this.textColor = textColor;
		}
		
		// accent color starts as the text color and is adjusted for the toolbar theme
		this.accentColor = this.textColor;
		int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			this.accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, styleId), this.textColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private int displayRotation = -1;
	/**
	 * Connection for AudioService. On connect it refreshes the controls, reconciles the local
	 * playlist with the service's, and then performs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder)service;
			// The binder hands out the service through a reference whose get() may return null;
			// every use below is guarded against a null audioService.
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			
			// This runs before the playlists are reconciled and only changes the UI when the
			// service is already playing a playlist that isSameAs the local one.
			refreshPlaybackUi();
			if (audioService != null) {
				// A paused service playing this playlist restarts the blinking time display,
				// matching what AudioServiceReceiver does on a Paused broadcast.
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			
			if (playlist == null || audioService == null) {
				// no local playlist...can't play
				return;
			}
			
			// There are three cases. If the service holds a non-empty playlist that isSameAs the
			// local one, the service's instance is adopted so its current index and state survive.
			// If it holds a non-empty different playlist, nothing is handed over and that playlist
			// keeps playing. If it holds none or an empty one, the local playlist is given to it.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (playlist.isSameAs(servicePlaylist)) {
					// playlists are the same, update local playlist with service 
					// playlist to preserve playback state
					playlist = servicePlaylist;
					// The same playerType value and setForceStart(false) are applied wherever this
					// activity hands a playlist to the service.
					audioService.playerType = 3;
					audioService.setForceStart(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setForceStart(false);
			}
			
			// An explicit track from the launch intent takes precedence over autoPlayFirst, and
			// both are cleared so the autoplay happens only once even if the service reconnects.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else {
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps pointing at the old instance, so code
			// that checks audioService for null still sees it.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. Each connect selects "audio_cache.dat" as the current
	 * cache file and then merges and deletes "Radio5156_cache.dat", in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;
			
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Radio5156_cache.dat");
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// cacheRequest is dropped with the connection.
			cacheRequest = null;
		}
	};

	/**
	 * Toggles the time text on each tick: blinkState starts false, so the first tick hides the
	 * text and the next shows it again. It is started when this playlist pauses and stopped on
	 * Playing, Stopped and Preparing, which also force the text visible so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			public final void run() {
				if (timeCurrentView != null) {
					int visibility = View.INVISIBLE; 
					if (blinkState) {
						visibility = View.VISIBLE;
					}
					timeCurrentView.setVisibility(visibility);
					blinkState = !blinkState;
				}
			}
		}
	);

	/**
	 * Shows the service's playback position, as "0:00" when the service reports -1. The runnable
	 * reposts itself every 1000 ms only while the service isPlaying, so it stops on its own after
	 * a pause or stop. It posts through the seek bar when one exists and otherwise through the
	 * time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String duration = TimeFormatter.formatTime(position);
						setTimeText(duration);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String duration = TimeFormatter.formatTime(position);
						setTimeText(duration);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio5156_activity_title);

		// music controls are in a viewstub. inflate, then grab the controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
			    stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, and gets this activity as its click
		// listener when present.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// trackList is used without a null check here and in several later methods, so the layout
		// must contain R.id.recycler.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppResources.getThemeColor(this);
		}
		
		// Becomes true when the saved bundle holds a pendingTrack, meaning a track-info request
		// was under way; this affects the load age chosen below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Restores the title text that was shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which means no autoplay.
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
		    intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		
		// build or load the playlist unless the playlist manager is already working on it
		if (!Radio5156_PlaylistManager.isLoadingOrExpanding(this)) {
			// playlist is not being loaded or expanded in background...
			playlistExpandable = Playlist.needsExpansion(this, 
				R.array.Radio5156_track_types, 
				R.array.Radio5156_track_files
			); 
			// When expansion is needed the playlist is requested from storage. maxage is 0 while a
			// track-info dialog is shown or pending, and otherwise 86400000 ms (24 hours); the
			// reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxage = 0L;
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxage = 86400000L;
				}
				startPlaylistLoad(maxage);
			}
			else {
				// create new playlist from the bundled resources
				ShuffleMode shuffleMode = getShuffleMode();

				// Builds the playlist from the four bundled arrays with the same storage path,
				// automatic expand mode, current shuffle mode, repeat OFF and class-name id that
				// expandPlaylist uses, so both routes produce comparable playlists.
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.storagePath = "Radio5156/radio_playlist_157209_130378_5156";
				Playlist.Builder loaded = expander.withResources(this, 
					R.array.Radio5156_track_files, 
					R.array.Radio5156_track_titles,
					R.array.Radio5156_track_descriptions, 
					R.array.Radio5156_track_types
				);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = shuffleMode;
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				// This creates the adapter; its autoplay part returns early because the service is
				// not bound yet.
				updateTrackList();
			}
		} 
		else {
			// playlist is being loaded or expanded in background
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this, 
					R.array.Radio5156_track_types, 
					R.array.Radio5156_track_files
				); 
				refreshNeeded = playlistExpandable; 
			}
			
			// The menu is usually not created yet at this point, so this normally only sets
			// refreshAnimating, and onCreateOptionsMenu starts the animation later.
			if (Radio5156_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// remember the current display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		applyToolbarColor(-1); // force setup of UI colors
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case MENU_RINGTONE:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case MENU_NOTIFICATION:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case MENU_ALARM:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    
	    pendingPermissionType = -1;
	    pendingPermissionTrack = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: 
		        final LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		        return new android.support.v7.app.AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	showingTrackInfo = false;
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	showingTrackInfo = false;
		                }
		            })
		            .create();
			case DIALOG_GETTING_TRACK_INFO:
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        // Cancelling the progress dialog stops the running task and drops pendingTrack.
		        // removeDialog discards the cached dialog, so the next showDialog builds a fresh
		        // one through onCreateDialog. Nothing happens when no task is running.
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
		        return progressDialog;
			default:
				return super.onCreateDialog(id);
        }
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							String title = trackInfoTitle;
							if (title == null || title.length() == 0) {
								title = getString(R.string.track_has_no_title);
							}
							titleTextView.setText(title);
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The saved scroll offset is applied in a posted runnable so
									// it runs after the dialog has been laid out.
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			// Starts the lookup for pendingTrack, choosing the task by track kind. A stream gets a
			// StreamMetadataTask unless its URL equals lastBad7Html, in which case the dialog is
			// filled at once with an empty result. An asset gets an AssetMetadataTask on a
			// descriptor opened from the assets; any other track gets an HtmlFetchTask on its URL.
			// With no pendingTrack a not-available message is posted instead.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isStream()) {
						String link = track.url;
						boolean hasNewHtml = isNewHtml(link);
						if (hasNewHtml) {
							pendingTrack = track;
							StreamMetadataTask.LoadCallback listener = new Radio5156LoadCallback(this, track);
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							trackInfoTask = streamTask;
							String[] tasks = new String[] { link };
							streamTask.execute(tasks);
						}
						else {
							showTrackInfo(track, LoadResult.empty());
						}
					}
					else {
						pendingTrack = track;
						TrackInfoTask.Callback listener = new Radio5156TrackInfoCallback(this, track);
						if (track.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetName = track.url;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed; for example folder
								// "radio" and URL "a.mp3" open the asset "radio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								AssetFileDescriptor[] tasks = new AssetFileDescriptor[] { afd };
								assetTask.execute(tasks);
							} catch (IOException exception) {
								exception.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Radio5156ShowTrackInfoTask(this, track));
								}
							}
						}
						else {
							String html = track.url;
							HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
							trackInfoTask = htmlTask;
							String[] tasks = new String[] { html };
							htmlTask.execute(tasks);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Radio5156UnableToGetTrackInfoTask(this));
					}
				}
				break;
			}
		}
	}
	
	// A file's info is in: the request is over, and the dialog opens at its top.
	void showTrackInfo() {
		trackInfoTask = null;
		pendingTrack = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the request and posts the rest to the handler, which runs it on the thread that created
	 * the activity, so task callbacks may call this from anywhere. With a non-empty result the
	 * title becomes the item title, two line separators and the result description, and the
	 * shoutcast text lists online status, listeners, peak, maximum and bitrate, one per line.
	 * Otherwise only the item title is used and the shoutcast text is empty.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrack = null;
		final AudioItem lastItem = item;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (result != null && result != LoadResult.empty()) {
						String eol = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (result.getDescription().length() > 0) {
							trackInfoTitle = item.title + eol + eol + result.getDescription();
						}
						trackInfoShoutcast =
							getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + eol +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These fields are always cleared here, so the artist, album and year sections
					// are hidden for every track shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
			        // A newly shown track always opens scrolled to the top; only a recreated
			        // dialog restores an older offset.
			        trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(lastItem.url);
				}
			});
		}
	}

	
	/**
	 * Applies the mode to the service and the local playlist and stores its name under
	 * "REPEAT_MODE" in the shared audio preferences. A toast appears only for a non-empty message,
	 * so the menu paths that pass null change the mode silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode; 
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
	
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service's playlist is updated separately because it may be a different instance from the
	 * local one; the mode name is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode; 
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist(); 
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// must be called on main thread
	private void showConfirmDialog(String message, DialogInterface.OnClickListener doit, DialogInterface.OnCancelListener dontdoit) {
		// Both buttons share doit, so that listener must switch on the button that was pressed,
		// while dontdoit only covers cancelling the dialog by back or outside touch.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, doit)
			.setNegativeButton(android.R.string.cancel, doit)
			.setOnCancelListener(dontdoit)
			.create()
			.show();
	}

	// must be called on main thread
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text of the one on screen instead of
		// queueing behind it; null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// must be called on main thread
	private void checkStoragePermissionThenSet(final int menuId, final int trackIndex) {
		// The pending fields are set first so the result callbacks and confirm-dialog listeners
		// know which sound and track to apply. There are three outcomes: explain and ask, ask
		// directly, or apply at once when the permission is already granted.
		pendingPermissionType = menuId;
		pendingPermissionTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showConfirmDialog(
		    		getString(R.string.file_save_permission_request),
		    		new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	switch (which) {
				        		default:
				        		case DialogInterface.BUTTON_NEGATIVE:
				        			pendingPermissionType = -1;
				        			pendingPermissionTrack = -1;
				        			break;
				        		case DialogInterface.BUTTON_POSITIVE:
				        			// The request code is read from pendingPermissionType, which
				        			// at this point holds the menuId stored above.
				        			ActivityCompat.requestPermissions(Radio5156.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
				        			break;
				        	}
				        }
				    }, 
		    		new DialogInterface.OnCancelListener() {
				        public void onCancel(DialogInterface dialog) {
		        			pendingPermissionType = -1;
		        			pendingPermissionTrack = -1;
				        }
		    		}
		    	);

		        return;
		        
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
		    }
		}
		else {
		    // We already have permission. do stuff
			switch (menuId) {
				case MENU_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only a reported phone type of
		// NONE counts as no phone.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M the system-settings write check does not exist, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * -1 means nothing pending. The values survive the trip to the permission prompt or the
	 * settings screen, but they are not put in the saved bundle, so they are lost if the activity
	 * is recreated meanwhile.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * After confirmation this opens the system screen that grants write-settings access for this
	 * package; onActivityResult continues with the storage check when the user comes back.
	 */
	private void requestWriteSettingsPermission(final int menuId, final int trackIndex) {
		pendingPermissionType = menuId;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	switch (which) {
	            		default:
	            		case DialogInterface.BUTTON_NEGATIVE:
	            			pendingPermissionType = -1;
	            			pendingPermissionTrack = -1;
	            			break;
	            		case DialogInterface.BUTTON_POSITIVE:
	            			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	            			intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
	            			startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
	            			break;
	            	}
	            }
	        }, 
			new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
        			pendingPermissionType = -1;
        			pendingPermissionTrack = -1;
	            }
			}
		);
	}

	/**
	 * Before SetRingtoneService is started, external storage must be mounted, a playlist must
	 * exist, the index must be valid, the track must not be a stream, and a ringtone also needs
	 * phone service. Each failed condition shows its own long toast. The service gets the item,
	 * the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isStream()) {
						String name = getSoundTypeName(soundType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
				    	intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
				    	intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} 
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String name = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, and this class only passes those three.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	private boolean isPlayingThisPlaylist() {
		// False while either side is missing; otherwise it is the playlists' own isSameAs check.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is fetched from the
	 * service only when trackTitleView is null, which playTrack and onStop arrange on purpose.
	 * When playing, the position updater is scheduled to run after one second.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			// audioService is running, and is playing our local playlist
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String current = audioService.getTrackTitle();
					setTrackTitle(current);
				}
				
				int position = audioService.getPosition();
				String duration;
				if (position != -1) {
					duration = TimeFormatter.formatTime(position); 
				} else {
					duration = "0:00";
				}
				setTimeText(duration);
				
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing and its playlist is this one;
		// otherwise play shows. Exactly one of the two buttons is visible when both exist.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is updated before the view lookup so the text is still saved when the view is
		// missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * The track is taken from the adapter, so nothing plays before updateTrackList has created
	 * one. The local playlist is handed to the service and a play action carrying the index is
	 * started. If the service is not bound yet the same intent is used to bind, and
	 * onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setForceStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
			intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null; // makes refreshPlaybackUi reload the title

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void updateTrackList() {
		// The adapter is created once and later only given the new playlist, which keeps the
		// RecyclerView's state across playlist reloads.
		if (trackList == null) {
			return;
		}
		
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5156));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences savedInstanceState = getPreferences(Context.MODE_PRIVATE);
		if (savedInstanceState != null) {
			// The scroll position saved by saveListPosition is restored, defaulting to the top
			// (0).
			int listIndex = savedInstanceState.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			// no local playlist...can't play
			return;
		}
		
		// Autoplay only takes over an idle service. It plays when the service is stopped, or when
		// it is paused on a different playlist. A service that is playing anything, or paused on
		// this playlist, is left alone, and the autoplay request is dropped either way.
		if (autoPlayTrack >= 0) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean arePlaylistsTheSame = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped()) {
				playTrack(autoPlayTrack);
			}
			else if (audioService.isPaused() && !arePlaylistsTheSame) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayFirst = false;
		}
		else if (autoPlayFirst) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean arePlaylistsTheSame = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped()) {
				playTrack(0);
			}
			else if (audioService.isPaused() && !arePlaylistsTheSame) {
				playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	private void savePlaylist() {
		// The playlist is passed through the manager's static current-playlist slot, which must be
		// set before startService so the SAVE request sees it.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE", null, this, Radio5156_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", FILENAME);
		Radio5156_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sends an empty playlist built with the same settings as onCreate, plus the resource ids of
	 * the four arrays, and asks the manager to save after expanding. The finished playlist arrives
	 * as PLAYLIST_EXPANDED, where the refresh animation is stopped, as it also is on
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND", null, getApplicationContext(), Radio5156_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.storagePath = "Radio5156/radio_playlist_157209_130378_5156";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode(); // use current shuffle
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio5156_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5156_track_files);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5156_track_titles);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5156_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5156_track_types);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's playback
	 * position. If the service's playlist is neither equal to the old local one nor the same as
	 * the fresh one, it is left untouched and the method returns. Otherwise the fresh playlist
	 * takes the service's playback state and, when they differ, its current track.
	 */
	private void attachPlaylistToService(Playlist freshPlaylist) {
		if (audioService != null && freshPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(freshPlaylist)) {
						return;
					}
					// keep the service's current track selected in the fresh playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the fresh playlist is searched by item, then by URL;
					// for example, a current item whose URL appears at position 3 of the fresh
					// playlist makes 3 current. An index of -1 leaves the fresh playlist's index
					// unchanged.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = freshPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = freshPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (freshPlaylist.isValidIndex(index)) {
						freshPlaylist.setCurrentIndex(index);
					}
				}
				freshPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.playerType = 3;
		}
	}

	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (pendingTrack != null) {
    		outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
    	}
    	
    	outState.putString(LAST_BAD_7_HTML, lastBad7Html);
    	outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
    			View scrollView = trackInfoView.findViewById(R.id.scrollview);
    			if (scrollView != null) {
    				trackInfoScrollY = scrollView.getScrollY();
    				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
    			}
    		}
    	}
    	outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	outState.putBoolean(REFRESH_ANIMATING, refreshAnimating);
    	outState.putBoolean(NEED_REFRESH, refreshNeeded);
    	outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status starts another
		// expansion, SAVED reloads with the 24-hour limit, and any other status does nothing here.
		if (playlistExpandable) {
			AdManager.onActivityRestarted();
			PlaylistStatus status = Radio5156_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L); // 24 hours
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on leaving only when the manager is not already saving or
		// expanding, which avoids two writes to FILENAME at once.
		if (playlistExpandable && !Radio5156_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding and unregistering here balance the binds and registrations in onStart, and the
		// flags and fields are reset so onStart repeats them.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes the next refreshPlaybackUi look the views up again and
		// reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the audio and cache services unless already bound, registers the three receivers,
		// and refreshes the controls. audioService may still point at the previous instance here,
		// because onStop does not clear it.
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Both flags are checked so a bind already started by playTrack is not repeated.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class); 
			intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3); 
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
        if (audioServiceReceiver == null) {
        	// Each receiver is registered only when its field is null, which onStop ensures, so
        	// registrations never double up.
        	IntentFilter intentFilter = new IntentFilter(AUDIO_SERVICE_BROADCAST_PREFIX + "STATE_CHANGED");
        	intentFilter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + "POSITION_CHANGED");
        	intentFilter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + "TRACK_CHANGED");
        	intentFilter.addAction(AUDIO_SERVICE_BROADCAST_PREFIX + "ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    		}
        }    
        if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    		}
        }    
        if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
    			broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    		}
        }    
		refreshPlaybackUi();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
				intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3); 
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); 
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass()); 
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); 
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}			
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
			// local playlist's mode, or OFF when there is no playlist.
			RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;

			RepeatMode mode;
			switch (repeatMode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Preferences shared under a fixed name, holding the "REPEAT_MODE" and "PLAYLIST_MODE"
		// entries.
		return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode() {
		// The local playlist's mode is preferred, then the service's, and SEQUENTIAL is used when
		// neither exists.
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static Playlist.RepeatMode getRepeatModeForReceiver() {
		// Playlists delivered by the playlist manager always get repeat OFF from this, so a repeat
		// mode chosen earlier is not carried into the reloaded playlist.
		return RepeatMode.OFF;
	}

	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, together with the
		// playlist's playback state name and current index.
		if (layoutManager != null) {
			int dataPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (dataPosition == RecyclerView.NO_POSITION) {
				dataPosition = 0;
			}

			SharedPreferences savedInstanceState = getPreferences(Context.MODE_PRIVATE);
			if (savedInstanceState != null) {
				SharedPreferences.Editor editor = savedInstanceState.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, dataPosition);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so updateTrackList can restore it on any later
		// rebuild.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio5156_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconResId = R.drawable.ic_share_black_24dp;
					menuItem.setIcon(iconResId);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
        
        if (refreshNeeded) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (refreshAnimating) {
           		startRefreshAnimation();
        	}
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
    	return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				String text = ""; 
				// Share text comes first from the service's current track: the listening_to text
				// with its title (unless it is the no_track string), then a space and the item
				// URL. Without a service track the local current item is described. If nothing was
				// produced, the app title is used.
				if (audioService != null && audioService.hasTrack()) {
					String currentTrackName = audioService.getTrackTitle(); 
					if (currentTrackName != null && currentTrackName.length() > 0 &&
						!currentTrackName.equals(getString(R.string.no_track))) 
					{
						text = getString(R.string.listening_to, currentTrackName);
					}
					AudioItem icyItem = audioService.getCurrentItem();
					if (icyItem != null) {
						if (icyItem.hasUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += icyItem.url;
						}
					}
				} 
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
					startService(intent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
						handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
						handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
						handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Builds "title (album, artist, year)" followed by a space and the URL, listing only the
	 * non-empty parts; for example title "Song", album "A", empty artist and year "1999" give
	 * "Song (A, 1999)". An empty title uses the URL alone, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String describeItem(final AudioItem item) {
		String text = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				
				text = name;
				if (hasAlbum || hasArtist || hasShoutcast) {
	 				text += " (";
	 				if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasShoutcast) {
							text += ", " + shoutcast;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasShoutcast) {
							text += ", " + shoutcast;
						}
					}
					else if (hasShoutcast) {
						text += shoutcast;
					}
	 				text += ")";
				}
				
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			}
			else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	private void startRefreshAnimation() {
		// Without a menu item the request is only remembered in refreshAnimating, and
		// onCreateOptionsMenu starts it once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
		        if (ringtoneEnabled && hasPhoneService()) {
		        	menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		        }
		        if (notificationEnabled) {
		        	menu.add(MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		        }
		        if (alarmEnabled) {
		        	menu.add(MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		        }
		        if (shareEnabled) {
		        	menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		        }
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index chosen in onCreateItemContextMenu. Handled groups
		// return true, and unknown groups go to the base class.
		if (item.getItemId() != -1) {
			int index = item.getItemId(); 
			switch (item.getGroupId()) {
				// Write-settings access is secured first, then storage permission, for each of the
				// three sound types.
				case MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(MENU_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(MENU_RINGTONE, index);
						}
					}
					break;
				case MENU_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(MENU_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(MENU_NOTIFICATION, index);
						}
					}
					break;
				case MENU_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(MENU_ALARM, index);
						} else {
							requestWriteSettingsPermission(MENU_ALARM, index);
						}
					}
					break;
				case MENU_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								String text = describeItem(shareItem); 
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameResId));
								}
						        intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							infoItem.type.isStream();
							// Setting pendingTrack before showDialog matters because
							// onPrepareDialog reads it to choose and start the lookup.
							pendingTrack = infoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_CACHE_AND_PLAY: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isCacheable() && !track.type.isStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// PendingIntent does not treat it as an earlier one with equal extras.
							// The autoplay intent carries the index, playlist id, manager prefix,
							// optional title and a nested load intent. The cache service fires it
							// once the download allows playback.
							int autoplayRequestCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String autoplayTitle = track.title;
							Intent autoplayIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class); 
							autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
							autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
					        if (currentPlaylist != null) {
					        	autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", currentPlaylist.playlistId);
					        }
					        autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio5156_PlaylistManager.getActionPrefix());
					        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
					        	autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", autoplayTitle);
					        }
					        Intent loadIntent = Radio5156_PlaylistManager.createLoadIntent(this, FILENAME);
					        autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0); 
							if (autoplayPendingIntent != null) {
								// The bound service is called directly; otherwise the same request
								// is sent as a DOWNLOAD intent to the service.
								if (cacheService != null) {
									cacheService.startDownload(track.url, false, true, autoplayPendingIntent);
								}
								else {
									Intent cacheIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
									cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MENU_CACHE: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isCacheable() && !track.type.isStream()) {
							if (cacheService != null) {
								cacheService.download(track.url);
							}
							else {
								Intent cacheIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
								cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case MENU_UNCACHE: {
					// Cancelling a download needs the bound cache service; without it this entry
					// does nothing.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.url);
						}
					}
					break;
				}
				case MENU_PLAY:
				case MENU_STREAM_AND_PLAY:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_PAUSE: {
					// Pause and stop are sent only when the service is playing this playlist and
					// the chosen row is its current track.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setForceStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case MENU_STOP: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setForceStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case MENU_RESET: {
					// For the current track of this playlist the player is reset and cached
					// progress set to 0. For any other track only the cached progress is reset,
					// which needs the cache service. The list is redrawn only when something
					// changed.
					boolean needToRefresh = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setForceStart(false);
							audioService.resetPlayer();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(index), 0);
							}
							needToRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(index), 0);
							needToRefresh = true;
						}
						if (needToRefresh) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					} 
					break;
				}
				case MENU_FORCE_UNCACHED: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.url);
							}
							else {
								Intent cacheIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}


    /**
     * Track-info dialog state, filled by showTrackInfo, shown by onPrepareDialog and kept in the
     * instance bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is under way, and saved so the lookup can be restarted after
     * recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * A stream whose URL equals this value skips the metadata fetch; see isNewHtml.
     */
    volatile String lastBad7Html;
    boolean showingTrackInfo;
    
    private boolean isNewHtml(String url) {
		// A null URL is never new; any other URL is new unless it equals lastBad7Html.
		boolean isNew = (url != null && !url.equals(lastBad7Html)); 
		return isNew ;
    }

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service is playing
	 * this playlist; all other broadcasts are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		boolean isPlayingThis = isPlayingThisPlaylist();
    		String trackName;
        	if (isPlayingThis) {
	            if ((AUDIO_SERVICE_BROADCAST_PREFIX + "STATE_CHANGED").equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
	            	// Playing shows pause and a steady time; Paused blinks the time; Stopped
	            	// resets progress and time and clears the title; Preparing shows the new title
	            	// with progress at zero.
	            	switch (PlaybackState.valueOf(stateName)) {
		        		case Playing:
		        			refreshPlaybackUi();
		        			updatePlayPauseButtons(true);
		        			if (blinker != null && timeCurrentView != null) {
		        				blinker.stop();
		            			timeCurrentView.setVisibility(View.VISIBLE);
		        			}
		                    break;
		        		case Paused:
		        			updatePlayPauseButtons(false);
		        			if (blinker != null) {
		        				blinker.start();
		        			}
		                    break;
		        		case Stopped:
		        			if (seekBar == null) {
		            			seekBar = (SeekBar)findViewById(R.id.seekbar);
		            		}
		        			if (seekBar != null) {
		            			seekBar.setProgress(0);
		        			}
		            		setTimeText("0:00");
		        			updatePlayPauseButtons(false);
		        			if (blinker != null && timeCurrentView != null) {
		        				blinker.stop();
		        				timeCurrentView.setVisibility(View.VISIBLE);
		        			}
		        			// The title is cleared on stop unless it already shows the no_track
		        			// text.
		        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        				setTrackTitle("");
		        			}
		                    break;
		        		case Preparing:
		        			if (audioService != null) {
			        			setTrackTitle(audioService.getTrackTitle());
		        			}
		        			updatePlayPauseButtons(true);
		        			if (blinker != null && timeCurrentView != null) {
		        				blinker.stop();
		        				timeCurrentView.setVisibility(View.VISIBLE);
		        			}
		        			if (seekBar != null) {
		        				seekBar.setProgress(0);
		        			}
		            		setTimeText("0:00");
		        			break;
		        		default:
		        			break;
	                }
	            	
	            	// remove checked state on new item
	            	RecyclerView.Adapter adapter = trackList.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	            } 
	            else if ((AUDIO_SERVICE_BROADCAST_PREFIX + "POSITION_CHANGED").equals(action)) {
        			int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
        			if (seekBar != null) {
            			seekBar.setProgress(position);
        				setTimeText(TimeFormatter.formatTime(position));
        			}
        			else {
        				setTimeText(TimeFormatter.formatTime(position));
        			}
	            } 
	            else if ((AUDIO_SERVICE_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
	            	trackName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
	            	boolean showDefault = false;
	            	// An empty text falls back to the no_track string. A real text that arrives
	            	// while the service is stopped is blanked, unless the title already shows
	            	// no_track.
	            	if (trackName == null || trackName.length() == 0) {
	            		showDefault = true;
	            		trackName = getString(R.string.no_track);
	            	}

					if (!showDefault && audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackName = "";
						}
					}
	    	            
        			setTrackTitle(trackName);
	            }
	            else if ((AUDIO_SERVICE_BROADCAST_PREFIX + "ERROR").equals(action)) {
	            	String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
        			if (errorMessage != null) {
        				setTrackTitle(errorMessage);
        			}
	            }
        	}
        }
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Reconciles cache entries with files on disk and with playback, then redraws the list if
	 * anything changed. The activity field must be set before execute, since doInBackground uses
	 * it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio5156 activity;
		
		final protected void onCancelled() {
		}

		final protected Object doInBackground(Object[] args) {
			boolean needToRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When storage is unavailable, the file checks below are skipped and every cached
				// file counts as missing.
				boolean autoCache = CacheSettings.isStorageAvailable();
				boolean checkForUncached = CacheSettings.isAutoDownloadEnabled(); 
				
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrentTrack is only used together with isCurrentPlaylist, so tracks of
					// another playlist are never marked as playing.
					AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.url;
							boolean isCurrentTrack = item.matches(audioItem);

							if (activity.cacheService.hasEntry(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// A kept entry whose file is missing is marked unavailable. A
								// DOWNLOADED entry is marked available when its file exists and
								// reset to NONE when it does not.
								if (cacheItem.keep) {
									boolean bFileExists = false;
									if (autoCache) {
										if (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
											File cacheFile = new File(activity.cacheService.getCachedFilePath(cacheItem.path)); 
											boolean cacheFileExists = cacheFile.exists();
											if (cacheFileExists) {
												bFileExists = true;
											}
										}
									}
								
									if (!bFileExists) {
										activity.cacheService.setAvailable(path, false);
										needToRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bFileExists = false;
									if (autoCache) {
										if (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
											File cacheFile = new File(activity.cacheService.getCachedFilePath(cacheItem.path)); 
											boolean cacheFileExists = cacheFile.exists();
											if (cacheFileExists) {
												bFileExists = true;
											}
										}
									}
									
									if (bFileExists) {
										// restore the pinned state
										activity.cacheService.setAvailable(path, true);
									}
									else {
										activity.cacheService.setState(path, CacheItem.CacheState.NONE);
									}
									needToRefresh = true;
								}

								CacheItem.CacheState currentState = cacheItem.state;
								// With auto-download on, queued cacheable non-stream tracks start
								// downloading. A PLAYING or STREAMING entry that is not the
								// service's current track is set to STOPPED.
								if (checkForUncached && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.cacheService.download(item.url);
									}
								}
								else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
										needToRefresh = true;
									}
								}
							}
							
							// The service's current track is then marked STREAMING, PLAYING or
							// PAUSED to match the service.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
									}
									needToRefresh = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
									needToRefresh = true;
								}
							}
	                    }
	                }
	            }
	            else {
	            	// no audio service bound
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.url;
							if (activity.cacheService.hasEntry(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.keep) {
									boolean bFileExists = false;
									if (autoCache) {
										if (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
											File cacheFile = new File(activity.cacheService.getCachedFilePath(cacheItem.path)); 
											boolean cacheFileExists = cacheFile.exists();
											if (cacheFileExists) {
												bFileExists = true;
											}
										}
									}
								
									if (!bFileExists) {
										activity.cacheService.setAvailable(path, false);
									}
									else {
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bFileExists = false;
									if (autoCache) {
										if (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
											File cacheFile = new File(activity.cacheService.getCachedFilePath(cacheItem.path)); 
											boolean cacheFileExists = cacheFile.exists();
											if (cacheFileExists) {
												bFileExists = true;
											}
										}
									}
									
									if (bFileExists) {
										// restore the pinned state
										activity.cacheService.setAvailable(path, true);
									}
									else {
										activity.cacheService.setState(path, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								needToRefresh = true;
			                }
						}
	                }
	            }
	        } 
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
        	
	        return new Boolean(needToRefresh);
		}

	    final protected void onPostExecute(Object result) {
	    	// A cancelled task never redraws the list, even when changes were made.
	    	Boolean needToRefresh = (Boolean)result;
    		if (!isCancelled()) {
    			if (needToRefresh) {
    				if (activity.trackList != null) {
		        		RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
        		}
        	}
	    }
	}
	
	/**
	 * maxAge is sent as MAX_AGE_MILLISECS; the reply arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD", null, this, Radio5156_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the local one and
     * are handed to the service. A missing stored playlist starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)) {
    			// This is worked out before the local playlist is replaced, so it compares the
    			// service with the old playlist; a bound service holding no playlist also counts
    			// as the same.
    			boolean arePlaylistsTheSame = audioService != null && (
  					audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
  				);
				Playlist.RepeatMode repeatMode = getRepeatModeForReceiver();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Radio5156_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
     				playlist = freshPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
                    
                    // The freshly loaded playlist is attached, shown, and saved again through the
                    // manager.
                    attachPlaylistToService(playlist);
                    
                    // update adapter and persist the updated playlist
                    updateTrackList();
        			savePlaylist();
        			if (arePlaylistsTheSame) {
						// When the service held no playlist or the old local one, it is given the
						// fresh playlist even if attachPlaylistToService returned early.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                    
                	refreshPlaybackUi();
                	
                	if (audioService != null) {
            			if (isPlayingThisPlaylist()) {
            				if (audioService.getPlaybackState() == PlaybackState.Paused) {
    							if (blinker != null) {
    								blinker.start();
    							}
    						}
            			}
            		}
                }
            }
            else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
            	// not saved on the device yet, expand it in the background
            	expandPlaylist();
            }
            else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
    			boolean arePlaylistsTheSame = audioService != null && (
  					audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
  				);
				Playlist.RepeatMode repeatMode = getRepeatModeForReceiver();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Radio5156_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
     				playlist = freshPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
                    
                    attachPlaylistToService(playlist);
                    
                    // update adapter
                    updateTrackList();
        			// Unlike the loaded case there is no save here, since expandPlaylist asked the
        			// manager to save after expanding.
        			if (arePlaylistsTheSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }
            	// The animation stops even when no playlist was delivered.
            	stopRefreshAnimation();
            }
            else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)) {
            }
            else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
        		// The status name is sent as an extra; only ERROR_EXPANDING has a visible effect,
        		// ending the refresh animation.
        		String statusName = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
        		if (statusName != null) {
        			PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
    					case ERROR_EXPANDING:
    						stopRefreshAnimation();
    						break;
	                    case ERROR_LOADING:
	                    	break;
	                    case ERROR_SAVING:
	                    	break;
	                    default:
	                    	break;
                    }
        		}
            }
        }
    }
}
