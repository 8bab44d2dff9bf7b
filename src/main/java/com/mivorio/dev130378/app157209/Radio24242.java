/*
 * Shows a playlist of radio streams and audio files, and drives playback through a bound
 * AudioService while an AudioCacheService tracks downloaded copies. The playlist is either built
 * straight from resource arrays or loaded or expanded by the Radio24242_PlaylistManager service,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop unbinds and unregisters them, so every
 * service reference is usable only between those two calls. Context-menu actions set tracks as
 * system sounds, share them, fetch track info, and queue cache downloads. Track info moves from a
 * progress dialog (id 3) through a background task and its callback to showTrackInfo, which opens
 * the info dialog (id 2).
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
import android.content.res.Resources;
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

/**
 * The activity is its own click handler for the control buttons and also the item-click and
 * context-menu listener passed to PlaylistAdapter, so list rows route taps and long-presses back
 * into playTrack and onContextItemSelected.
 */
public class Radio24242 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// This is the application name resource id
	int appNameRes = -1;
	/**
	 * Holds the sound kind (1 ringtone, 2 notification, 3 alarm) while a permission dialog or the
	 * write-settings screen is open; -1 means nothing is pending, and every exit path resets it.
	 */
	private int pendingType = -1;
	/**
	 * List position paired with pendingType; onActivityResult and onRequestPermissionsResult read
	 * it to resume setTrackAs after the user answers.
	 */
	private int pendingIndex = -1;

    /**
     * Non-null only between onStart and onStop; onStart tests for null to avoid registering a
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process, so receivers registered here never see
     * system-wide intents with the same action names.
     */
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last text passed to setTrackTitle; saved in instance state and compared against the no_track
	 * string so a stop does not flash a placeholder title.
	 */
	private String statusText;
	/**
	 * Set only from onToolbarSwatchReady when the swatch color is not the 0xffffffff sentinel, and
	 * used as the controls bar background.
	 */
	private int toolbarColor;

	private PlaybackMode sourceType = PlaybackMode.STREAM;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	// Theme colors for whole UI
	private int themeColor = 0xdfffffff;
	/**
	 * Derived from themeColor in applyToolbarColor through the toolbar theme when that theme
	 * attribute exists; otherwise it equals themeColor.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Button references are looked up again by id whenever they are null, so they can be rebuilt
	 * lazily after the views change.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The activity's own playlist; it may be replaced by the service's instance when both hold the
	 * same tracks, so the two then share one current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Valid only while bound; onDestroy nulls it, and most methods guard on null because
	 * broadcasts and clicks can arrive before the connection completes.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart and playTrack never
	 * issue a second bind while the first connection is still pending.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Set by cacheConnection; when null, download, delete and cancel actions fall back to sending
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private MetadataLoader cacheObserver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; with these values only share and track info appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with its own icon; when
	 * false the item is removed from the menu.
	 */
	private boolean shareAction = true;
	/**
	 * Null until the options menu is built, and also when the refresh item was removed;
	 * updateRefreshAction defers through progressPending while it is null.
	 */
	private MenuItem refreshItem;

    /**
     * True while the track info dialog should display its saved fields; both dialog buttons and
     * cancel clear it, and it survives rotation through instance state.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; captured on save, restored after layout by posting
     * scrollTo, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line block of listener counts and bitrate built in showTrackInfo for streams; empty
     * for files, which hides the shoutcast rows.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The stream url whose metadata is not fetched again: when a stream's url equals it,
     * onPrepareDialog shows an empty result instead of starting a task. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null means a request is in flight, which onCreate
     * treats as the info dialog being active after a restart.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

	/**
	 * Looked up only when a Stopped broadcast arrives and cleared in onStop; while null, position
	 * updates go to the time text alone.
	 */
	private SeekBar seekBar;
	/**
	 * Current phase of the paused-state blink; the blink runnable flips it after each visibility
	 * change.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private TextView currentTimeView;
	
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * runnables posted here from fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, either when the service connects or in refreshList.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks the first service connection or list refresh to start track 0 when no explicit
	 * autoPlayTrack is given; it is cleared once used.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the options menu keeps the refresh item; true when the playlist needs expansion, and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
	 * replays updateRefreshAction.
	 */
	private boolean progressPending;
	/**
	 * True when the resource playlist needs expansion by the manager; gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is retained for a configuration change and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * On connect it updates the now-playing UI, then either adopts the service's playlist or hands
	 * it ours, and finally consumes any pending autoplay request, which is why playback from the
	 * intent waits for this callback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; get() may yield null, and the null
			// checks below then skip the playlist handover.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			showsElapsedTime();
			updateNowPlayingUi();
			// Restarts the time blink when the service is already paused on this playlist, such as
			// after returning to the activity.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				// See if audio service already has a playlist
				Playlist p = audioService.getPlaylist();
				// A non-empty playlist in the service means playback state already exists there,
				// so it is kept instead of being overwritten.
				if (p != null && p.size() != 0)
				{
					// Take over the service's playlist when it has the same tracks
					if (playlist.isSameAs(p))
					{
						// Taking the service's instance makes the list show the service's current
						// index and state rather than a fresh copy's.
						playlist = p;

						// Each path that hands a playlist to the service in this class also sets
						// playerType to 3, matching the PLAYER_TYPE extra of 3 sent with play and
						// start intents.
						audioService.playerType = 3;
						audioService.setForceStart(isCachingEnabled());
						isCachingEnabled();

						// The adapter holds its own playlist reference, so it must be rebound to
						// the adopted instance or rows would read the stale list.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					// Tell audio service to use our playlist
					audioService.setPlaylist(playlist);

					// Same player type as every other handover; isCachingEnabled returns false, so
					// setForceStart receives false.
					audioService.playerType = 3;
					audioService.setForceStart(isCachingEnabled());
				}
				isCachingEnabled();

				// An explicit track index from the intent wins over the generic pending flag; both
				// are reset so a later reconnect does not replay them.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so
			// callers keep guarding on serviceBound where it matters.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Unwraps the cache service the same way as the audio service; later cache actions
			// call it directly while it is bound.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			audioCacheService.setCurrent("audio_cache.dat");
			// The shared file name is set before the activity-specific file is passed to
			// mergeAndDelete, so the merge lands in the file just made current.
			audioCacheService.mergeAndDelete("Radio24242_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Dropping cacheObserver on disconnect keeps it from outliving the service it watched.
			cacheServiceBound = false;
			cacheObserver = null;
			isCachingEnabled();
		}
	};
	
	/**
	 * Created in onCreate with a fixed-size linear layout; refreshList attaches or rebinds its
	 * adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Started when playback is paused on this playlist and stopped on Preparing, Stopped and
	 * Playing, after which the time view is forced visible so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Trace: blinkVisible starts false, so the first tick hides the time and sets the
				// flag true; the next tick shows it again, alternating while the timer runs.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Task for updating the progress
	private Runnable progressTicker = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service reports playing, so one tick
		// after a pause or stop the loop ends on its own.
		@Override
		public final void run()
		{
			// No service means nothing to show, and the ticker ends without rescheduling.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none; the bar is set to -1 and the
					// text shows "0:00" instead of a formatted time.
					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.formatTime(time));
					}
					else
					{
						seekBar.setProgress(time);
						setTimeText("0:00");
					}
					// The delayed post is tied to the seek bar view, so the loop keeps running
					// only through that view.
					if (audioService.isPlaying())
					{
						// Still playing - requeue after one second.
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated, and the loop reschedules
					// through the time view instead.
					showsElapsedTime();
					int time = audioService.getPosition();
					if (time != -1)
					{
						setTimeText(TimeFormatter.formatTime(time));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Still playing - requeue after one second.
						currentTimeView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Builds share text for one item: the title with any non-empty artist, album and year in
	 * parentheses, joined by ", ", then a space and the url when the item has one; with no title
	 * the url is used alone. Trace: title "Song", artist "A", no album, year "1999", no url gives
	 * "Song (A, 1999)". The result is always wrapped in the listening_to string, even when msg
	 * stays empty.
	 */
	private String describeItem(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistOK = (artist != null && artist.length() > 0);
				boolean albumOK = (album != null && album.length() > 0);
				boolean yearOK = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of artist, album or year is
				// present, so a bare title stays unadorned.
				if (artistOK || albumOK || yearOK)
				{
					msg = title + " (";
					if (artistOK)
					{
						msg += artist;
						if (albumOK)
						{
							msg += ", " + album;
							if (yearOK)
								msg += ", " + year;
						}
						else if (yearOK)
						{
							msg += ", " + year;
						}
					}
					else if (albumOK)
					{
						msg += album;
						if (yearOK)
							msg += ", " + year;
					}
					else if (yearOK)
					{
						msg += year;
					}
					// title now holds the decorated form, which the url step below builds on.
					title = msg + ")";
				}
				// title is non-empty here, so a single space always separates it from the url.
				if (item.hasUrl())
					msg = (title.length() > 0 ? title + " " : title) + item.url;
				else
					msg = title;
			}
			else
			{
				// Without a title the url alone is used; a null or empty url leaves msg empty.
				title = item.url;
				if (title != null && title.length() > 0)
					msg = item.url;
			}
		}
		return getString(R.string.listening_to, msg);
	}
	
	/**
	 * Records the request, then checks storage write permission: if granted it calls setTrackAs
	 * directly, otherwise it shows a rationale dialog or asks right away. The request code equals
	 * the type, so onRequestPermissionsResult can map 1, 2 and 3 back to the sound kind.
	 */
	private void chooseSoundWithPermission(int type, int position)
	{
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the system says the user denied the
			// permission before; its OK button then raises the same request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Ask user for permission
								ActivityCompat.requestPermissions(Radio24242.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Any answer other than OK drops the pending request so a later
								// result cannot act on a stale position.
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Dismissing the dialog without a button clears the request the same
							// way as Cancel.
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
			{
				// Ask user for permission
				ActivityCompat.requestPermissions(Radio24242.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch (type)
			{
				// Maps the internal codes to RingtoneManager types: 1 to ringtone, 2 to
				// notification, 3 to alarm; other values do nothing.
				case 1:
					setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request has been carried out, so the pending values are cleared.
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Asks Radio24242_PlaylistManager to load the saved playlist file, passing the largest
	 * accepted age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; callers pass 86400000 (24
	 * hours) or 0.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.action.LOAD", null, this, Radio24242_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24242_playlist.json");
		loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

    // A file's info is in: the request is over.
    void clearTrackInfo()
    {
        // Clearing both means onSaveInstanceState stops saving the item under "GettingTrackInfo",
        // so a later restart no longer treats the request as in flight.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // The info dialog opens at its top.
    void refreshTrackInfo()
    {
        // onPrepareDialog scrolls the description to this offset after layout, so 0 shows it from
        // the start.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info fields from a fetch result and shows dialog 2. The task references are
     * cleared at once, and the UI work is posted to the main-thread handler so the dialogs are
     * touched only there.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String shoutcast = "";
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    // The empty result is recognised by reference, so only a real metadata result
                    // produces the description and listener block.
                    if (info != null && info != LoadResult.empty())
                    {
                        String crlf = System.getProperty("line.separator");
                        // With a description the title becomes the item title, two platform line
                        // separators, then the description; otherwise it is the plain title.
                        trackInfoTitle = (info.getDescription().length() > 0) ? item.title + crlf + crlf + info.getDescription() : item.title;
                        // One line each for online state, current and unique listeners, peak,
                        // maximum and bitrate, joined by the platform line separator.
                        shoutcast =
                            getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Blanked because this path provides no artist, album or year, so
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the rows instead of leaving
                    // the dialog empty.
                    showingTrackInfo = true;

                    showDialog(2);
                    Radio24242.this.differsFromLastHtml(item.url);
                }
            });
        }
    }
	
	/**
	 * Applies the shuffle mode to both this playlist and the service's, persists it under
	 * "PLAYLIST_MODE" with a synchronous commit, and shows msg only when it is non-empty; the
	 * options-menu paths pass null and show nothing.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, String msg)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist serviceList = null;
		if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
		// The service may hold a different instance than this.playlist, so both are updated to
		// keep shuffling consistent.
		if (serviceList != null)
			serviceList.shuffleMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * Sets the repeat mode through the service's own setter and on this playlist, then persists it
	 * under "REPEAT_MODE"; a playlist later delivered by the manager is reset to OFF by
	 * PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps, which press neither button.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		alert.show();
	}
	
	/**
	 * The pause button appears only when the given flag is true and the service is playing this
	 * playlist; otherwise the play button shows, so exactly one of the two is visible whenever
	 * both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    private static boolean isSeekable()
    {
        return false;
    }

    /**
     * Needs the bound cache service to turn a cache path into a file path; a null service, null
     * path or empty path yields false without touching the file system.
     */
    private boolean cacheFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * A null url yields false, so onPrepareDialog skips the fetch and shows an empty result for
     * it.
     */
    private boolean differsFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package
	 * with request code 50; onActivityResult resumes with the stored type and position if the user
	 * grants it.
	 */
	private void requestSettingsWritePermission(int type, int position)
	{
		pendingType = type;
		pendingIndex = position;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener,
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
	 * neither our playlist nor the same tracks, it returns and leaves the service alone. Otherwise
	 * the current index is carried over when it still points at the playing item, or else found
	 * again by item and then by url; the service's playback state is copied before the handover.
	 */
	private void syncServicePlaylist(Playlist refreshed)
	{
		if (audioService != null && refreshed != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds our current playlist the index transfer is
				// skipped, but the state copy and handover below still run.
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSameAs(refreshed))
						return;
					// Transfer current track position
					int index = current.getCurrentIndex();
					// Trace: the service list at index 4 holds the playing item, so refreshed gets
					// index 4; if index 4 no longer matches, or the index is -1, the playing item
					// is looked up in refreshed, for example found at 2.
					if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = refreshed.indexOf(currentItem);
							// Falls back to matching by url when the item itself is not found,
							// such as when the entry was rebuilt with other metadata.
							if (index == -1)
								index = refreshed.indexOf(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves refreshed's own current index
					// unchanged.
					if (refreshed.isValidIndex(index))
						refreshed.setCurrentIndex(index);
				}
				// Copying the state keeps the list's playing or paused display in line with the
				// service after the swap.
				refreshed.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(refreshed);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Ignores null or empty messages; the single Toast instance is created on first use and its
	 * text replaced afterwards.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private static boolean showsElapsedTime()
	{
		return true;
	}

	/**
	 * 0xffffffff is a sentinel for taking the control color of the toolbar theme; when that theme
	 * attribute is missing, themeColor keeps its previous value, initially 0xdfffffff. Any other
	 * input is used directly. tintColor is then derived, and themeColor is applied to the control
	 * icons with SRC_IN and to the title and time text.
	 */
	private void applyToolbarColor(int inputColor)
	{
		if (inputColor == 0xffffffff)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				inputColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				themeColor = inputColor;
			}
		}
		else
		{
			themeColor = inputColor;
		}
		tintColor = themeColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// The tint is computed against the toolbar theme's context so it contrasts with that
			// theme rather than the activity's.
			tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
		}

		// SRC_IN keeps the icon's alpha shape and replaces its color, so every control icon takes
		// the exact theme color.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(themeColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(themeColor);
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

    /**
     * Set a track as a ringtone, notification sound, or alarm.
     *
     * @param position position of track to set.
     * @param type Ringtone type (RINGTONE, NOTIFICATION, or ALARM).
     */
    private void setTrackAs(int position, int type)
    {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // kind through ringtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(position))
                {
                    track = playlist.getItem(position);
                }
                if (track != null)
                {
                    // Live streams are rejected because they have no fixed file to copy.
                    if (track.type.isStream())
                    {
                        // Can't set live streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Can't set ringtones for devices with no telephone
                        // support
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, its playlist folder and the RingtoneManager type go to
                        // SetRingtoneService, which works in the background; its results come back
                        // as RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    // An out-of-range position leaves track null and ends here.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // External storage is not writeable
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily and silently skips the update if the layout has none.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }
	
	/**
	 * Makes position current in this playlist, hands the playlist to the service and sends a play
	 * intent with the track index. Both the adapter item and the service must exist, or nothing is
	 * sent. If not bound yet, it binds with the same intent and the connection callback refreshes
	 * the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
			track = adapter.getItem(position);
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setForceStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the cached title view makes updateNowPlayingUi fetch the service's track
			// title again, since it sets the title only when that view is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}
	
	private void setTrackTitle(String title)
	{
		// The text is saved even when no view exists yet, so it can be restored after recreation.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

    /**
     * Returns the localized name used in error toasts; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns the analytics event name for this activity.
     */
    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Builds an empty playlist carrying only storage path, modes and id, publishes it to the
	 * manager through setLoadedPlaylist, then sends EXPAND with the resource arrays and a request
	 * to save afterwards. The built list reaches this activity through the PLAYLIST_EXPANDED
	 * broadcast, and the refresh indicator stays active until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio24242_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.storagePath = "Radio24242/radio_playlist_157209_130378_24242";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here as it does in every other playlist this class builds or receives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio24242_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio24242_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio24242_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio24242_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio24242_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24242_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on first use and rebinds it afterwards, restores the scroll position
	 * saved by savePreferences, then consumes any autoplay request. Autoplay runs only if the
	 * service is stopped, or paused on a different playlist, so a paused session on this playlist
	 * is not restarted.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24242));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences is private to this activity, unlike the shared audio preferences file
		// used for the playback modes.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or else paused on another
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request it returns before the reset below, which is harmless
				// since the flag is already false.
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file shared by name, holding the shuffle and repeat modes written by
	 * setPlaylistMode and setRepeatMode.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode by precedence: this playlist's mode, then the service's, then
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row as the scroll position, with -1 (nothing fully visible)
	 * stored as 0, together with the playlist's state and current index; nothing is saved before
	 * the layout manager exists.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; isSameAs decides whether the service holds this
	 * activity's tracks.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Only API 23 and later ask the system whether this app may modify system settings; older
	 * versions allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing telephony service counts as having telephony, so only devices reporting
	 * PHONE_TYPE_NONE lose the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records
	 * progressPending so onCreateOptionsMenu calls it again once the item is available.
	 */
	private void updateRefreshAction()
	{
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			// Menu is not ready yet - start once it is created
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Collapses the refresh action view and drops any deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Acts only while the service plays this playlist. It sets the title only when the cached
	 * title view is null, shows the position or "0:00", starts the progress ticker if playing, and
	 * syncs the play/pause buttons.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getTrackTitle());
				int time = audioService.getPosition();
				setTimeText(time != -1 ? TimeFormatter.formatTime(time) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressTicker, 1000);
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published to the manager before SAVE is sent, because the intent carries
	 * only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.action.SAVE", null, this,
			Radio24242_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24242_playlist.json");
		Radio24242_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as a row that is no longer bound, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the list position, which is
	 * how onContextItemSelected recovers both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setTrackAs makes before
			// starting the service.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio24242_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
    protected boolean getHandleCustomWindowColor()
    {
	    return false;
    }
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the parent class names from the activity_000_classes array resource.
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestSettingsWritePermission;
		// on success the pending request resumes, now going through the storage-permission check.
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
					chooseSoundWithPermission(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		// Ignores a null view; prev and next are handled here, but onCreate registers this
		// listener only on play, pause and stop.
		if (view == null)
			return;
		switch (view.getId())
		{
		case R.id.play:
			// Play starts at this playlist's current index, or 0 without a playlist, and hands the
			// playlist to the service first so that index refers to these tracks.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				i.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case R.id.prev:
			// When the service plays this playlist, skipping is delegated to it; otherwise only
			// this playlist's cursor moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
			// mode counts as OFF, so the next one is ONE_TRACK.
			switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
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
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateItemContextMenu; -1 marks entries not
		// created there, which go to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					// Write-settings permission is checked first; only once it is held does
					// chooseSoundWithPermission check storage permission.
					if (canWriteSettings())
					{
						chooseSoundWithPermission(1, position);
					}
					else
					{
						requestSettingsWritePermission(1, position);
                    }
					return true;
				}
				break;
			case 2: // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						chooseSoundWithPermission(2, position);
					}
					else
					{
						requestSettingsWritePermission(2, position);
                    }
					return true;
				}
				break;
			case 3: // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						chooseSoundWithPermission(3, position);
					}
					else
					{
						requestSettingsWritePermission(3, position);
                    }
					return true;
				}
				break;
			case 4: // Share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							// The share text comes from describeItem; if it is empty, the activity
							// title is used inside the same listening_to string.
							String shareText = describeItem(shareItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
                                    AppResources.getActivityTitle(this, appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null)
					{
						// Both branches only record the item and show the progress dialog;
						// onPrepareDialog for id 3 picks the fetch method by item type.
						if (infoItem.type.isStream())
						{
							trackInfoItem = infoItem;
							showDialog(3);
						}
						else
						{
							trackInfoItem = infoItem;
							showDialog(3);
						}
					}
				}
				// Returns true even when the position has no item, so the menu closes without
				// further handling.
				return true;
			case 11: // Download and play when done
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(position);
					if (playItem != null && playItem.isCacheable() && !playItem.type.isStream())
					{
						// Separate ids from IdGenerator keep this PendingIntent and the nested
						// load PendingIntent from matching and replacing each other, since
						// PendingIntents that share a request code and an equal intent are reused.
						int requestCode = IdGenerator.nextId();
						Playlist autoPlaylist = playlist;
						String playbackTitle = playItem.title;
						// The play intent carries the index, player type, playlist id, manager
						// prefs name and optional title so playback can start after the download
						// with no activity running.
						Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
						if (autoPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", autoPlaylist.playlistId);
                        }
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio24242_PlaylistManager.getPrefsName());
						if (playbackTitle != null && !playbackTitle.isEmpty())
							playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", playbackTitle);
						// Wrapped as a PendingIntent so the receiver of the play intent can ask
						// the manager to reload the playlist file first.
						Intent loadIntent = Radio24242_PlaylistManager.createLoadIntent(this, "Radio24242_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent starts the service with AUTOPLAY set and the play
							// intent attached.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(playItem.url, false, true, pi);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", playItem.url);
								downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(position);
					if (playItem != null && playItem.isCacheable() && !playItem.type.isStream())
					{
						// The plain download uses the same direct-or-intent fallback, with
						// AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.download(playItem.url);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", playItem.url);
							downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; without one this falls through to the
				// final return true.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null)
					{
						audioCacheService.cancelDownload(cancelItem.url);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause current track
				// Pause and stop apply only when this playlist is the service's and position is
				// its current track, so they cannot act on another list's playback.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setForceStart(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				break;
			case 17: // Stop current track
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setForceStart(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				break;
			case 18: // Reset track position
				if (audioService != null && playlist != null)
				{
					boolean refreshed = false;
					// For the track now playing the player is reset and its cache progress zeroed;
					// for any other track only the cache progress is zeroed, which needs the cache
					// service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setForceStart(false);
						audioService.resetPlayer();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						refreshed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						refreshed = true;
					}
					if (refreshed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete cached file
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null)
					{
						// Deletion uses the direct call when bound, else a DELETE intent carrying
						// the url.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(deleteItem.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", deleteItem.url);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Entries that reach break, including disabled or failed ones, still report the selection
		// as handled.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass runs first so the layout is in place before the views below are looked
		// up.
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio24242_activity_title);

		// Inflate the radio controls into the stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The radio controls layout is inflated into the music_controls stub; the stub is hidden
		// if inflation yields no view.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
			// instead of replacing it.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// recyclerView must exist in the layout; the following calls are not null-guarded.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			// Filled only while still -1, from AppResources.getThemeColor; the value is later
			// passed to AppResources.getActivityTitle for fallback share text.
			appNameRes = AppResources.getThemeColor(this);
		}
		
		boolean showingInfo = false;

		// Restore state
		if (savedInstanceState != null)
		{
			// Restore show track info state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// showingInfo collects both signs of an active info dialog: it was visible, or a fetch
			// was in flight when state was saved.
			showingInfo = showingTrackInfo;
			// The key must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore track title
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is pushed to the view at once so the now-playing line survives
			// rotation.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null)
		{
			// Read on every creation, so a recreated activity whose intent still carries the extra
			// asks for autoplay again.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise the playlist is built synchronously from resources and shown at once.
		if (!Radio24242_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Radio24242_track_types, R.array.Radio24242_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; while the info dialog is active the age is passed as 0
				// instead.
				long maxAge = 86400000;
				if (showingTrackInfo || showingInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Synchronous path: the builder reads the resource arrays directly, so the list is
				// ready before onCreate returns.
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.storagePath = "Radio24242/radio_playlist_157209_130378_24242";
				expander = expander.withResources(this, R.array.Radio24242_track_files, R.array.Radio24242_track_titles,
					R.array.Radio24242_track_descriptions, R.array.Radio24242_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, expandability is computed only on a fresh start, because
			// after recreation it was restored from state; an expansion in progress shows the
			// refresh indicator.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this, R.array.Radio24242_track_types, R.array.Radio24242_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio24242_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

        // The 0xffffffff sentinel makes applyToolbarColor take the toolbar theme's control color
        // until onToolbarSwatchReady supplies one.
        applyToolbarColor(0xffffffff);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder;
		View dialogView;
		switch (id)
		{
        // The view is kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
        // shown.
        case 2: // Track info
            dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            trackInfoView = dialogView;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface d, int arg1)
                    {
                        // Closing by OK or cancel clears the flag, so a later rotation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        showingTrackInfo = false;
                    }
                });
            return builder.create();
		case 3: // Progress while getting track info
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// rebuilds it and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						Radio24242.this.removeDialog(3);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon; the inner check repeats the outer
		// one.
		if (shareAction)
		{
			MenuItem sharer = menu.findItem(R.id.share);
			if (sharer != null)
			{
				sharer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sharer != null)
				{
					sharer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharer.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only while the playlist needs expansion; a progress request
		// made before the menu existed is replayed now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				updateRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload receives the inflater with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch keeps its callback from showing a dialog on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;

		// Dropping the reference keeps this activity from holding the service after destruction.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Items left with handled false, including both shuffle items, are also passed to the
		// superclass.
		switch (item.getItemId())
		{
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// With a track loaded, the share text is the service's title inside listening_to,
				// skipped when it equals no_track, followed by the current item's url; otherwise
				// the playlist's current item is described.
				if (audioService != null && audioService.hasTrack())
				{
					shareText = audioService.getTrackTitle();
					if (shareText != null && shareText.length() > 0 &&
						!shareText.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, shareText);
					else
						shareText = "";
					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null)
					{
						if (shareItem.hasUrl())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += shareItem.url;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Build description of current item
					shareText = describeItem(playlist.getCurrentItem());
				}
				// Falls back to the activity title so the share intent never carries empty text.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
                        AppResources.getActivityTitle(this, appNameRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (handled == false)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		return handled;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here persists the scroll position and playback index whenever the activity leaves
		// the foreground.
		savePreferences();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
        case 2: // Track info
            // Each of artist, album, year, shoutcast and description shows its heading, divider
            // and text only when the text is non-empty, and hides all three otherwise, so empty
            // fields leave no blank rows.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A missing or empty title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    int visibility;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (artistHeading != null)
                            artistHeading.setVisibility(visibility);
                        if (artistLine != null)
                            artistLine.setVisibility(visibility);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (artistHeading != null)
                            artistHeading.setVisibility(visibility);
                        if (artistLine != null)
                            artistLine.setVisibility(visibility);
                        if (artistText != null)
                            artistText.setVisibility(visibility);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (albumHeading != null)
                            albumHeading.setVisibility(visibility);
                        if (albumLine != null)
                            albumLine.setVisibility(visibility);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (albumHeading != null)
                            albumHeading.setVisibility(visibility);
                        if (albumLine != null)
                            albumLine.setVisibility(visibility);
                        if (albumText != null)
                            albumText.setVisibility(visibility);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (yearHeading != null)
                            yearHeading.setVisibility(visibility);
                        if (yearLine != null)
                            yearLine.setVisibility(visibility);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (yearHeading != null)
                            yearHeading.setVisibility(visibility);
                        if (yearLine != null)
                            yearLine.setVisibility(visibility);
                        if (yearText != null)
                            yearText.setVisibility(visibility);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(visibility);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(visibility);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(visibility);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(visibility);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(visibility);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        visibility = View.VISIBLE;
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(visibility);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(visibility);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(visibility);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; without the post the offset would
                                // be clamped to the unmeasured content.
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        visibility = View.GONE;
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(visibility);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(visibility);
                        if (descriptionText != null)
                            descriptionText.setVisibility(visibility);
                    }
                }
            }
            break;
        case 3: // Progress while getting track info
            // Chooses the fetch by item type: stream metadata for live streams, asset metadata for
            // files in assets, and a page fetch for online tracks. A null item posts the
            // unable-to-get-info task instead.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isStream())
                {
                    // Live stream - load Shoutcast/Icecast meta-data
                    if (differsFromLastHtml(item.url))
                    {
                        // The item and the task are stored so cancelling the dialog or onDestroy
                        // can stop the fetch.
                        trackInfoItem = item;
                        StreamMetadataTask.LoadCallback callback = new Radio24242LoadCallback(this, item);

                        // Get meta-data from stream
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        // A stream whose url equals lastBadHtml, or whose url is null, skips the
                        // network and shows the empty result.
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoTask.Callback callback = new Radio24242TrackInfoCallback(this, item);

                    // See if file is in assets or online
                    if (item.isAsset())
                    {
                        // Get meta-data from asset
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        // Assets are opened by descriptor, prefixed by the playlist folder when
                        // one is set; for example folder "music" and url "a.mp3" open
                        // "music/a.mp3".
                        trackInfoTask = task;
                        try
                        {
                            String name = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                name = folder + "/" + name;

                            task.execute(getAssets().openFd(name));
                        }
                        catch (IOException ex)
                        {
                            // A missing asset clears the request and posts a task that still shows
                            // the info dialog, so the progress dialog does not stay open.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio24242ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Get meta-data from online track
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        // Items that are not assets are fetched over the network by url.
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // Posted to the handler so the message appears after the current dialog
                    // preparation finishes.
                    handler.post(new Radio24242UnableToGetTrackInfoTask(this));
                }
            }
            break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// The request code equals the pending sound type, and only a granted first result
				// continues with setTrackAs at the stored position.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, granted or not, so no request outlives its answer.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
		// status reloads the file with a 24-hour maximum age, and other states leave the list as
		// it is.
		if (playlistExpandable)
		{
            AdManager.onActivityRestarted();
			PlaylistStatus status = Radio24242_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change rather than
		// finished.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The in-flight item is saved only when present, which onCreate reads as a fetch to
		// resume.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the field keeps its last value.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// Keys here must match the reads in onCreate.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// The playback mode is read again on each start so preference changes made elsewhere
		// apply.
		sourceType = PodcastPreferences.getPlaybackMode(this);

        // See if audio service is already running
        if (!serviceBound)
        {
            // Binding with the START action and player type 3 creates the service if needed;
            // serviceBindRequested stops a second bind before the first connects.
            if (!serviceBindRequested)
            {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound)
        {
            // The cache service is bound on each start when not bound; onStop unbinds it again.
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // See if we need to register the audio service receiver
        if (audioServiceReceiver == null)
        {
            // Covers state, now-playing text, position, track and error broadcasts from the audio
            // service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // See if we need to register the set ringtone receiver
        if (setRingtoneReceiver == null)
        {
            // Receives the result of the SetRingtoneService request started by setTrackAs.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // See if we need to register the playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Receives load, save, expand and error results from the playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI
		updateNowPlayingUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio24242_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			// The cache sync task reads activity state, so it is cancelled before the services it
			// uses are unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind audio service
		if (serviceBound)
		{
			// Unbinding resets both flags so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

        // Stop broadcast receivers
        if (audioServiceReceiver != null)
		{
			// Nulling each receiver lets onStart register a fresh one.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart, and the refresh
		// indicator is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int fallbackColor)
	{
		// 0xffffffff means the swatch gave no color; the controls background then keeps its
		// current color, while applyToolbarColor still runs with the fallback color.
		if (color != 0xffffffff)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(fallbackColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another activity's playlist are ignored, so this UI reflects only
            // its own tracks.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action))
            {
                // Get new play state
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                case Preparing:
                    // Play button is now pause
                    if (audioService != null)
                    {
                        // Preparing shows the pause button at once and resets time and progress to
                        // zero before audio starts.
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Stopped:
                    // Play button is now play
                    if (seekBar == null)
                    {
                        // The seek bar is looked up only on Stopped, and its progress is reset to
                        // zero.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Don't flash title if playlist is at end and nothing to
                    // play
                    if (statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        break;
                    }
                    // A real title is blanked on stop, while a null or no_track title is left as
                    // it is.
                    setTrackTitle("");
                    break;
                case Playing:
                    isSeekable();
                    showsElapsedTime();
                    // Playing refreshes the now-playing UI, which also starts the progress ticker.
                    updateNowPlayingUi();

                    // Play button is now pause
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused starts the blink timer that flashes the time text until another state
                // stops it.
                case Paused:
                    // Play button is now play
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Each state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from the SEEK_POSITION extra, 0 when absent, and updates the
                // seek bar when present as well as the time text.
                if (seekBar != null)
                {
                    int p = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    setTimeText(TimeFormatter.formatTime(p));
                }
                else
                {
                    showsElapsedTime();
                    int p = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(p));
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String s = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; during a stop a real title is replaced
                // by blank text.
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // Don't flash "no track" if playlist is at end and
                    // nothing to play
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        s = "";
                    }
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; a null message leaves it as it is.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    /**
     * Applies playlist manager results to this activity: loaded or expanded playlists replace the
     * current one, a failed load starts an expansion, and expansion errors end the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because isSameAs must compare the
                // service's list with the old playlist.
                boolean refreshAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap so the new list keeps the old playlist's shuffle mode,
                // while repeat is forced OFF.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio24242_PlaylistManager.getLoadedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service handover happens before the list is rebound and the file saved,
                    // so the saved copy includes the carried-over index.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (refreshAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    showsElapsedTime();
                    updateNowPlayingUi();
                    // Restarts the time blink when the service is paused on the newly loaded
                    // playlist.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Need to expand playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover decision as for a loaded playlist, but without saving, since the
                // expand request already asked the manager to save.
                boolean refreshAudioService = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)))
                {
                    refreshAudioService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio24242_PlaylistManager.getLoadedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (refreshAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // Expansion has finished, so the refresh indicator is hidden whether or not a
                // playlist arrived.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev130378.app157209.Radio24242.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by hiding the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

	/**
	 * Reconciles cache entries for each playlist item with the files on disk and the current
	 * playback, working off the main thread, and returns whether the list needs redrawing. It
	 * reads activity, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio24242 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentList = activity.playlist;
			boolean reinitLayouts = false;
			if (currentList != null && activity.audioCacheService != null)
			{
				// wifiOnly holds CacheSettings.isStorageAvailable() and autoDelete holds
				// isAutoDownloadEnabled(); a cached copy counts as usable only when wifiOnly is
				// true and its file exists.
				boolean wifiOnly = CacheSettings.isStorageAvailable();
				boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (currentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the loop between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean currentTrack = item.matches(currentItem);
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.keep)
								{
									// Clear cached flag when the cached file is not usable
									if (!(wifiOnly && activity.cacheFileExists(cacheItem.path)))
									{
										// A kept entry whose copy is not usable is marked
										// unavailable, and the list is redrawn.
										activity.audioCacheService.setAvailable(uri, false);
										reinitLayouts = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry becomes available when its file is
									// usable; otherwise it is reset to NONE.
									if (wifiOnly && activity.cacheFileExists(cacheItem.path))
									{
										activity.audioCacheService.setAvailable(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									// Update UI
									reinitLayouts = true;
								}
                                // The state comes from the snapshot read above, so changes made in
                                // this pass are not seen by the checks below.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when auto-download is on, but
                                // only for cacheable items that are not streams.
                                if (autoDelete && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isStream())
									{
										activity.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentTrack))
								{
									// A PLAYING or STREAMING mark left on a track that is not
									// playing now is changed to STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

									// Update UI
									reinitLayouts = true;
								}
							}

							// See if we need to show currently playing
							if (currentPlaylist && currentTrack)
							{
								// The track the service is playing is marked STREAMING or PLAYING
								// by how it is fed, or PAUSED.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										reinitLayouts = true;
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										reinitLayouts = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									reinitLayouts = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only file availability is reconciled; playback
					// marks are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.keep)
								{
									// Usable kept copies are skipped; all others are marked
									// unavailable.
									if (wifiOnly && activity.cacheFileExists(cacheItem.path))
										continue;
									activity.audioCacheService.setAvailable(uri, false);
								}
								else
								{
									// Entries not yet downloaded are skipped; downloaded ones
									// become available or are reset to NONE, as above.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (wifiOnly && activity.cacheFileExists(cacheItem.path))
									{
										activity.audioCacheService.setAvailable(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								reinitLayouts = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}

			return new Boolean(reinitLayouts);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean reinitLayouts = (Boolean)result;

			// A cancelled task skips the redraw, since the activity may be stopping.
			if (!isCancelled())
			{
				if (reinitLayouts)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
