/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it intents, while AudioCacheService handles downloads and
 * cached files. The playlist is either built at once from resource arrays or, when it needs
 * expansion, loaded, expanded and saved by Radio161395_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver turns into adapter and service updates.
 * AudioServiceReceiver copies player state, position and now-playing text into the controls, but
 * only while the service holds this activity's playlist. Services are bound and receivers
 * registered in onStart and released in onStop, so the service fields can be null at many points
 * and most paths test them first. Track info, sound settings and sharing come from a per-row
 * context menu, with track info fetched by background tasks behind a progress dialog.
 */
package com.mivorio.dev130378.app157209;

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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev130378.app157209.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev130378.app157209.PlaylistAdapter.ItemClickListener;
import com.mivorio.dev130378.app157209.AudioService.PlaybackState;
import com.mivorio.dev130378.app157209.CacheItem.CacheState;
import com.mivorio.dev130378.app157209.Playlist.AdvanceReason;
import com.mivorio.dev130378.app157209.Playlist.ExpandMode;
import com.mivorio.dev130378.app157209.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app157209.Playlist.RepeatMode;
import com.mivorio.dev130378.app157209.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio161395 extends MivorioActivity
    implements View.OnClickListener, ItemClickListener, ContextMenuListener {

  /**
   * Ids for the legacy showDialog and removeDialog calls; onCreateDialog builds each dialog and
   * onPrepareDialog fills or starts work for it every time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  // Context menu group ids.
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  /**
   * onCreateItemContextMenu in this class adds only the track info, ringtone, notification, alarm
   * and share entries; the groups from here down are handled in onContextItemSelected for any menu
   * item that carries them.
   */
  private static final int CONTEXT_MENU_START_PLAYING = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_ABORT = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_RESUME = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_DELETE_ON_SELECTED_TRACK = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  private static boolean controlsEnabled = true;
  /**
   * Static, so one checker serves every instance; isParentReachable hands it this activity and the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker parentNavigation =
      new MivorioActivity.ParentChecker();

  // Fields updated as the result of a broadcast from AudioService.
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Passed to AppResources.getActivityTitle when share text falls back to the station title.
   */
  int stationId = -1;

  // Whether the playlist has to be expanded by the playlist manager.
  private boolean playlistExpandable;

  // Flag used to start playing automatically when the service is bound after the playlist is loaded.
  private boolean autoPlayPending;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, by
   * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
   * service, and then reset to -1 so a later rebind or reload does not start playback again.
   */
  private int autoPlayTrack = -1;

  /**
   * Compared with a track URL by hasNewStatus; a stream whose URL equals it skips the live
   * metadata query. It is volatile and travels across recreation under the LastBad7Html key.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist is expandable, so onCreateOptionsMenu keeps the refresh item; saved
   * under NeedRefreshAction so a recreated activity keeps the same menu.
   */
  private boolean needRefreshAction;

  /**
   * The refresh menu item whose action view is expanded to show progress while the manager works;
   * null until the menu is built, and null for good when refresh is removed from the menu.
   */
  private MenuItem refreshItem;
  /**
   * Set by hideRefreshIcon when progress was asked for before the menu existed, so
   * onCreateOptionsMenu can start it as soon as refreshItem is found.
   */
  private boolean progressStartPending;
  /**
   * True while the track info dialog is meant to be on screen; cleared by the dialog's OK and
   * cancel handlers, saved across recreation, and read by onCreate to ask for a playlist max age
   * of 0.
   */
  boolean showingTrackInfo;

  // These members are populated once the track info has been fetched.
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Looked up lazily by resetProgress and cleared in onStop; while it is null the progress code
   * updates only the time text.
   */
  private SeekBar seekBar;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog; set back to 0 whenever fresh info is shown so new text starts at the top.
   */
  int trackInfoScrollY;

  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept so the title survives recreation and so the Stopped and
   * now-playing paths can tell a real title from the no_track placeholder.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and nulled in onDestroy; it is null until the first
   * connection, so every use is guarded.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Track whose info is being fetched. It is saved as a Parcelable so a recreated activity shows
   * the info again, and cleared when the fetch finishes, fails or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The background fetch behind the progress dialog; cancelled by the dialog's cancel listener and
   * in onDestroy, and cleared by each showTrackInfo overload.
   */
  TrackInfoTask currentTask;
  /**
   * The activity's playlist. onServiceConnected may replace it with the service's own object when
   * both describe the same list, after which local and service changes touch one object.
   */
  private Playlist playlist;
  private MetadataLoader cacheListener;

  // Pending permission request and the track it was made for.
  private int pendingPermissionRequest = -1;
  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm in saveWithPermission and
   * onRequestPermissionsResult; -1 in both fields means nothing is pending.
   */
  private int pendingPermissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * Reused by showToast so a new message replaces the one on screen instead of queuing behind it.
   */
  private Toast toast = null;
  /**
   * Keeps this starting value only when applyToolbarTheme is given -1 and finds no toolbar theme;
   * otherwise it is overwritten before the controls are tinted.
   */
  private int controlsColor = -536870913;
  private int controlsContrastColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Stops onStart from binding a second time while a bind is still in flight; onStop clears it
   * together with serviceBound after unbinding.
   */
  private boolean serviceBindRequested = false;
  /**
   * The ringtone, notification and alarm features start off and sharing starts on; each flag gates
   * both the context menu entry and its handler, so a disabled entry is also ignored if selected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareIconEnabled = true;
  /**
   * Toggled on every blink tick; the next tick shows the time when it is true and hides it when it
   * is false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from background callbacks
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; -1 until then or when no display is returned.
   */
  private int rotation = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Unwraps the service from the ServiceBinder; the steps below still test audioService for
      // null before using it.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      isTimeDisplayEnabled();
      updateNowPlayingUi();
      // If the service is already paused on this playlist, start the blinking time so a reopened
      // screen shows the paused state at once.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlaybackState() == PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        // Reconciles the two playlists. A non-empty service list that is the same as ours replaces
        // the local one and is pushed into the adapter, so both sides share one object; an absent
        // or empty service list is given ours instead.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service holds a different, non-empty list it is left alone here; only the
          // auto-play step below can hand it this playlist, through playTrack.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setForceStart(isCachingEnabled());
            isCachingEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setForceStart(isCachingEnabled());
        }
        isCachingEnabled();
        // Auto-play runs once per request: an explicit track index wins over the plain pending
        // flag, and both are cleared so a later reconnect does not restart playback.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          // A pending auto-play without an index starts from the first track.
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      // Only the flag changes here; audioService keeps its reference until onDestroy or the next
      // connection replaces it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      // Selects the current cache data file before merging Radio161395_cache.dat, so the merge
      // runs against the file just chosen.
      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio161395_cache.dat");
      isCachingEnabled();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      // Drops the listener along with the bound flag, so the next onStart binds again.
      cacheServiceBound = false;
      cacheListener = null;
      isCachingEnabled();
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override public final void run() {
      if (timeCurrentView != null) {
        // INVISIBLE rather than GONE keeps the time's space in the layout, so the controls do not
        // shift on every tick.
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second and reposts itself only while the service reports
   * playing, so the loop ends by itself on pause or stop without being removed.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the text then shows 0:00 while the seek
          // bar is given the raw value.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) {
            // Posting through a view keeps the next tick on the UI thread; the seek bar is used
            // when present, the time view otherwise.
            seekBar.postDelayed(Radio161395.this.progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text follows the position.
        isTimeDisplayEnabled();
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeCurrent(formatTime(position));
        } else {
          setTimeCurrent("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(Radio161395.this.progressUpdater, 1000L);
        }
      }
    }
  };

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Candidate parent activity class names come from the activity_000_classes resource array.
   */
  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isParentReachable() {
    return parentNavigation.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Loads the content ad again when the base class signals a delayed ad load; onCreate also loads
   * one directly.
   */
  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Created first because onStart registers all three receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio161395_activity_title);

    // Inflate the layout for the toolbar controls.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // Swaps in the radio control layout; NO_ID as the inflated id lets the inflated view keep
      // its own id, so the play, pause and stop lookups below find its buttons.
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and wired to this activity's onClick; updatePlayPauseButtons
    // repeats the lookup if a button is still null.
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

    // Create playlist view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Collects whether track info was on screen before recreation, either the dialog itself or an
    // unfinished fetch; it only affects the playlist max age chosen below.
    boolean showTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showTrackInfo = showingTrackInfo;
      // The key spelling LastBad7Html must match onSaveInstanceState exactly, or the value is lost
      // across recreation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showTrackInfo = true;
      }

      // Restore track info data.
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The title is restored only when one was saved; setTrackTitle assigns statusText again as
      // it writes the view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A non-negative AutoPlayTrack extra asks for that track to start as soon as both the
      // playlist and the service are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Plain auto-play is reset on every create; only the explicit index from the intent can start
    // playback on launch.
    autoPlayPending = false;
    // When the manager is not already loading, this decides between a manager-driven load and a
    // playlist built directly from resources; when it is loading, the PLAYLIST_LOADED broadcast
    // fills the list later.
    if (!Radio161395_PlaylistManager.isLoading(this)) {
      playlistExpandable =
          Playlist.needsExpansion(this, R.array.Radio161395_track_types, R.array.Radio161395_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Track info on screen before recreation asks for a max age of 0; otherwise a stored
        // playlist up to 86400000 ms (24 hours) old is acceptable.
        long maxAge = showingTrackInfo || showTrackInfo ? 0L : 86400000L;
        loadPlaylist(maxAge);
      } else {
        // Build the playlist from the resource arrays.
        Playlist.Builder expander = new Playlist.Builder(this);
        // Same storage path, modes and id as the builder in expandPlaylist, so playlists from both
        // paths are built alike.
        expander.storagePath = "Radio161395/radio_playlist_157209_130378_161395";
        Playlist.Builder filledExpander = expander.withResources(this, R.array.Radio161395_track_files,
            R.array.Radio161395_track_titles, R.array.Radio161395_track_descriptions,
            R.array.Radio161395_track_types);
        filledExpander.expandMode = ExpandMode.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = RepeatMode.OFF;
        // The activity's class name becomes the playlist id.
        filledExpander.id = getClass().getName();
        playlist = filledExpander.build();

        // The adapter can be set at once because the list is complete; the expandable path waits
        // for the manager's broadcast instead.
        refreshPlaylistAdapter();
      }
    } else {
      // Only a fresh launch recomputes the flags here; after recreation the values restored from
      // the bundle are kept.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.needsExpansion(this, R.array.Radio161395_track_types, R.array.Radio161395_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio161395_PlaylistManager.isExpanding(this)) {
        // The PlaylistManager is already expanding the playlist.
        hideRefreshIcon();
      }
    }

    // Set the player controls stream so appropriate volume slider shows when using hardware keys.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load a content ad.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the current display rotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // getDefaultDisplay can give null, in which case rotation stays -1.
    if (display != null) {
      rotation = display.getRotation();
    }

    // Apply the toolbar theme colors to the controls.
    applyToolbarTheme(-1);
  }

  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields after the dialog is built once.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int whichButton) {
            // Both ways of closing the dialog clear the flag, so a recreated activity does not
            // reopen it.
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        return dialog;

      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the fetch; the cleanup runs only while a task
        // exists, so a finished fetch is left alone.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // Cancel the running task and clean up.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              // removeDialog drops the cached dialog so the next showDialog builds a new one.
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        return progressDialog;
    }

    dialog = super.onCreateDialog(id);
    return dialog;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Set up share button.
    if (shareIconEnabled) {
      // Pins share to the toolbar with the share icon.
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Remove the refresh icon if this activity shouldn't have an option to refresh the playlist.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // A progress request that came in before the menu existed is honoured now that refreshItem
      // is set.
      if (progressStartPending) {
        hideRefreshIcon();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio161395_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettingsPermission uses for the system write settings
    // screen. On return the saved sound request is retried only if the permission is now held and
    // a request is still pending; otherwise the pending fields are cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
          saveWithPermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        // Play hands our playlist to the service and asks it to start at the playlist's current
        // index, or 0 with no playlist; startService keeps playback running independently of the
        // binding.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Prev and next go through the service only when it holds this playlist; otherwise they
        // just move the local cursor and redraw the rows, without starting playback.
        if (isPlayingThisPlaylist()) {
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
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles shuffle from the mode getShuffleMode reports, which reads the playlist first and
        // the service second.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it counts as
        // OFF, so the first tap selects ONE_TRACK.
        RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    // Get the index of this track item in the playlist. The ordinal was stored in the menu item
    // ID, though groupId is used to indicate the context menu type (ringtone etc).
    int index = item.getItemId();
    // An item id of -1 carries no track index and goes to the base class.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int menuType = item.getGroupId();
    switch (menuType) {
      // Remembers the item and opens the progress dialog; onPrepareDialog then starts the fetch
      // for pendingItem.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            item2.type.isStream();
            pendingItem = item2;
            showDialog(DIALOG_PROGRESS);
          }
        }
        return true;

      case CONTEXT_MENU_RINGTONE:
        // Each sound type needs WRITE_SETTINGS first. Without it the user is sent to the system
        // screen through a dialog, and the request code 1, 2 or 3 and the track index wait in the
        // pending fields until onActivityResult.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
          return true;
        }
        break;

      case CONTEXT_MENU_NOTIFICATION_SOUND:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
          return true;
        }
        break;

      case CONTEXT_MENU_ALARM_SOUND:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
          return true;
        }
        break;

      // Share text comes from describeItem, with the station title as fallback. When the item or
      // playlist is missing a toast is shown and the case breaks out, which still ends in the
      // final return true.
      case CONTEXT_MENU_SHARE: {
        if (shareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(index);
            if (item2 != null) {
              String shareText = describeItem(item2);
              if (shareText.length() == 0) {
                shareText =
                    getString(R.string.listening_to, AppResources.getActivityTitle(this, stationId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
            return true;
          }
        }
        break;
      }

      // For a cacheable track that is not a stream, builds a PLAY intent for AudioService, wraps
      // it in a PendingIntent and hands it to the cache service with the download, with autoplay
      // set.
      case CONTEXT_MENU_START_PLAYING:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null && item2.isCacheable() && !item2.type.isStream()) {
            // A fresh id per request keeps this PendingIntent from matching an earlier one, since
            // the platform treats intents with equal filters and request codes as one
            // PendingIntent and extras do not count.
            int requestId = IdGenerator.nextId();

            Playlist thePlaylist = playlist;
            String currentTitle = item2.title;
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            if (thePlaylist != null) {
              intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", thePlaylist.playlistId);
            }
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio161395_PlaylistManager.prefsName());
            if (currentTitle != null && !currentTitle.isEmpty()) {
              intent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", currentTitle);
            }
            // Also attaches a PendingIntent for the manager's load intent for
            // Radio161395_playlist.json, under a separate fresh request code.
            Intent serviceIntent =
                Radio161395_PlaylistManager.buildLoadIntent(this,
                                                             "Radio161395_playlist.json");
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), serviceIntent, 0));

            PendingIntent pendingIntent =
                PendingIntent.getService(this, requestId, intent, 0);
            if (pendingIntent != null) {
              // The bound cache service is called directly; without it the same request is sent as
              // a DOWNLOAD intent carrying the URL, the autoplay flag and the PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(item2.url, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(),
                                                   AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item2.url);
                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            // Reached only when PendingIntent.getService returned null; the event still counts as
            // handled.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
            return true;
          }
        }
        break;

      case CONTEXT_MENU_DOWNLOAD: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null && item2.isCacheable() && !item2.type.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item2.url);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item2.url);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;
      }

      // Aborting needs the bound cache service; without it the case breaks out, which still
      // returns true.
      case CONTEXT_MENU_ABORT: {
        if (playlist != null && audioCacheService != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            audioCacheService.cancelDownload(item2.url);
            return true;
          }
        }
        break;
      }

      // Play and resume share one path through playTrack with the selected index.
      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_RESUME:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case CONTEXT_MENU_PAUSE:
        // Pause and stop act only on the row the service is currently on in this same playlist;
        // any other row falls through to the final return true.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setForceStart(false);
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;

      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setForceStart(false);
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;

      // If the row is the track the service is on, the player is reset first; in either branch the
      // stored progress for its URL is set to 0 when the cache service is bound, and the rows are
      // redrawn.
      case CONTEXT_MENU_DELETE_ON_SELECTED_TRACK:
        if (audioService != null && playlist != null) {
          boolean needRefresh = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setForceStart(false);
            audioService.resetPlayer();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(index), 0);
            }
            needRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(index), 0);
            needRefresh = true;
          }
          if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case CONTEXT_MENU_DELETE: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item2.url);
              return true;
            }
            Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
                                       getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item2.url);
            startService(intent);
            return true;
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Every case that breaks out ends here, so each known group is reported as handled, including
    // those whose conditions failed.
    return true;
  }

  @Override public final void onItemClick(int index) {
    // A negative index is ignored; any other tap plays that track.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

    // Without a playlist or for an out-of-range index no entries are added.
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }

    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
    if (selectedAudioItem != null) {
      menu.setHeaderTitle(selectedAudioItem.title);
      // Each entry stores the action in its group id and the track index in its item id;
      // onContextItemSelected reads both back.
      menu.add(CONTEXT_MENU_TRACK_INFO,
               trackIndex, 0,
               R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs telephony, as reported by hasTelephony.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(CONTEXT_MENU_RINGTONE,
               trackIndex, 0,
               R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
               trackIndex, 0,
               R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      menu.add(CONTEXT_MENU_ALARM_SOUND,
               trackIndex, 0,
               R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(CONTEXT_MENU_SHARE,
               trackIndex, 0,
               R.string.audio_context_menu_share);
    }
  }

  @Override protected void onDestroy() {
    // Cancelling the fetch and dropping the service reference keep late results from reaching this
    // activity; a cancelled AsyncTask gets onCancelled instead of onPostExecute.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // Saves the list position and player state first, then asks the manager to rebuild the
        // playlist, which also swaps the refresh icon for progress.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.share: {
        String shareText = "";
        // Share text prefers the service's current title and URL, then the local current item,
        // then the station title. For example title "X" and URL "u" give the listening_to text for
        // "X", then a space and "u".
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getTrackTitle();
          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeItem(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppResources.getActivityTitle(this, stationId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        // The shuffle items report false, so the base class also receives them after the mode is
        // set.
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override protected void onPause() {
    super.onPause();

    // Saves the list position and player state on every pause; retainingInstance is cleared here
    // and set again only by onRetainCustomNonConfigurationInstance.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled when the dialog is not meant to be shown or its view was never inflated.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      // Title
      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // An empty title still shows a placeholder text, while each section below is hidden
        // entirely when its value is empty.
        if (trackTitle == null || trackTitle.length() == 0) {
          textView.setText(getString(R.string.track_has_no_title));
        } else {
          textView.setText(trackTitle);
        }
      }

      // Artist
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      // Heading, divider and value are shown or hidden together so an empty field leaves no gap;
      // album, year, trackShoutcast and description follow the same pattern.
      if (trackArtist == null || trackArtist.length() == 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }

      // Album
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackAlbum == null || trackAlbum.length() == 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }

      // Year
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackYear == null || trackYear.length() == 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }

      // Shoutcast
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackShoutcast == null || trackShoutcast.length() == 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }

      // Description
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackDescription == null || trackDescription.length() == 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after layout, once the ScrollView has measured its
          // content and can reach the restored offset.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // For the progress dialog this is where the fetch starts, and the source depends on the
      // item: a live stream query, a bundled asset or an HTTP page.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isStream()) {
          // A stream whose URL equals lastBadHtml skips the live query and shows the info with an
          // empty result, which fillTrackInfo treats as no status block.
          if (hasNewStatus(item.url)) {
            // Active stream so get fresh data from streaming server.
            pendingItem = item;
            StreamMetadataTask.LoadCallback loadCallback = new Radio161395LoadCallback(this, item);

            StreamMetadataTask metadataTask = new StreamMetadataTask(loadCallback);
            currentTask = metadataTask;
            metadataTask.execute(item.url);
          } else {
            showTrackInfo(item, LoadResult.empty());
          }
        } else {
          pendingItem = item;

          TrackInfoTask.Callback loadCallback = new Radio161395TrackInfoCallback(this, item);
          if (item.isAsset()) {
            // Asset so get data from file on device.
            AssetMetadataTask metadataTask = new AssetMetadataTask(loadCallback);
            currentTask = metadataTask;
            try {
              String trackUri = item.url;
              String filename = trackUri;

              // Asset names are relative to the playlist folder when one is set; for example
              // folder "audio" and URL "a.mp3" open "audio/a.mp3".
              String audioFolder = playlist != null ? playlist.folder : null;
              if (audioFolder != null && ! "".equals(audioFolder)) {
                filename = audioFolder + '/' + trackUri;
              }
              AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
              metadataTask.execute(assetFileDescriptor);
            } catch (IOException e) {
              e.printStackTrace();
              currentTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Radio161395ShowTrackInfoTask(this, item));
              }
            }
          } else {
            // Non-asset track, so fetch the data over HTTP.
            HtmlFetchTask metadataTask = new HtmlFetchTask(loadCallback);
            currentTask = metadataTask;
            metadataTask.execute(item.url);
          }
        }
      } else {
        // Without a pending item there is nothing to fetch, so a task reporting that info could
        // not be got is posted instead.
        if (handler != null) {
          handler.post(new Radio161395UnableToGetTrackInfoTask(this));
        }
      }
    }
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                   int[] grantResults) {
    // Codes 1 to 3 are the storage permission requests from saveWithPermission, and a first grant
    // result of 0 is PERMISSION_GRANTED. The pending fields are cleared whatever the outcome, so a
    // denied request is not retried.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * On return to the screen an expandable playlist follows the manager's stored status: EXPANDED
   * starts a new expansion, SAVED reloads with the 24-hour limit, and any other status leaves the
   * list as it is.
   */
  @Override protected void onRestart() {
    super.onRestart();

    // Expand or reload the playlist if necessary.
    if (playlistExpandable) {
      AdManager.onActivityRestarted();
      PlaylistStatus playlistStatus = Radio161395_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * Set while the platform retains a non-configuration instance and cleared in onPause.
   */
  private boolean retainingInstance;

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    // Writes every key onCreate reads back. The scroll offset is taken from the live dialog only
    // while it is showing; otherwise the key is left out and onCreate falls back to 0.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override protected void onStart() {
    super.onStart();

    // Read on each start so a changed preference applies when the screen returns.
    playerType = PodcastPreferences.getPlaybackMode(this);

    // BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra carries the same value
    // this class assigns to audioService.playerType.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.START",
                                     null,
                                     this,
                                     AudioService.class);
      playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
      bindService(playIntent,
                  audioServiceConnection,
                  Context.BIND_AUTO_CREATE);
    }
    // The cache service has no in-flight flag, so it is bound whenever its last connection is not
    // marked bound.
    if (!cacheServiceBound) {
      Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null,
                                      this, AudioCacheService.class);
      bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register receiver for player state, position and now playing text changes.
    if (audioReceiver == null) {
      // Each receiver is registered once per start; onStop unregisters it and nulls the field so
      // the next onStart registers it again.
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Register ringtone receiver for handling completion and errors in SetRingtoneService.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register PlaylistManagerReceiver to handle loaded and expanded broadcasts.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls in case the service is already bound; otherwise onServiceConnected
    // does it when the bind completes.
    updateNowPlayingUi();
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // Moves the local cursor before the service receives this same playlist object, so both
      // agree on the current track.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read through the adapter; without an adapter, item or service nothing is sent,
    // though the cursor has already moved.
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setForceStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                 audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing trackTitleView makes updateNowPlayingUi look the view up again and write the
      // service's current title into it.
      trackTitleView = null;

      // If the service is not bound, the same play intent is used to bind, and onServiceConnected
      // refreshes the controls when it arrives.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  @Override protected void onStop() {
    super.onStop();
    // An expandable playlist is written out on stop unless the manager is already saving or
    // expanding it.
    if (playlistExpandable && !Radio161395_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel cache sync.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from AudioService so we don't leak the service connection.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    // Unregister BroadcastReceivers.
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Resources with references to this activity must be freed.
    trackTitleView = null;
    seekBar = null;

    // Ends any refresh progress so the next menu starts with the plain icon.
    showRefreshIcon();
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * A swatch color of -1 means none, so the control background keeps its color; the theme color is
   * applied to the control tint either way.
   */
  @Override protected void onToolbarSwatchReady(int vibrantColor2, int themeColor) {
    // Use the swatch color as the background of the controls.
    if (vibrantColor2 != -1) {
      toolbarColor = vibrantColor2;

      LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (buttonLayout != null) {
        buttonLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(themeColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    // Inflates the shared audio layout that holds the recycler, controls stub and ad container.
    setContentView(R.layout.audio_main);
  }

  // Builds the share text for a track.
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details join the non-empty artist, album and year with commas; for example title "Song",
        // artist "A" and year "1999" give "Song (A, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = "";
          if (hasArtist) {
            details = artist;
          }
          if (hasAlbum) {
            details = details.length() > 0 ? details + ", " + album : album;
          }
          if (hasYear) {
            details = details.length() > 0 ? details + ", " + year : year;
          }
          title = title + " (" + details + ")";
        }
        // A URL is added after a space; with no title the bare URL is used, and whatever text
        // results is always wrapped in the listening_to string.
        text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      } else {
        String uri = item.url;
        if (uri != null && uri.length() > 0) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  private void saveWithPermission(int request, int trackIndex) {
    // The request is recorded first so the rationale dialog and onRequestPermissionsResult can
    // find it.
    pendingPermissionRequest = request;
    pendingPermissionTrack = trackIndex;
    // A nonzero result means storage permission is not held. A rationale dialog may come first,
    // and the system request uses the pending request code so the result maps back to the same
    // sound type.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio161395.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingPermissionRequest);
                    return;
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
      return;
    }
    // With permission already held, the sound is set at once and the pending state cleared.
    switch (request) {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  private void loadPlaylist(long maxAge) {
    // Asks the manager to load Radio161395_playlist.json with maxAge as the allowed age in
    // milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
    // PlaylistManagerReceiver.
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.action.LOAD",
        null, this, Radio161395_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
        "Radio161395_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * May be called from a background task's callback. State is cleared at once, and the dialog work
   * is posted to the main thread.
   */
  // A file's info is in: the request is over, and the dialog opens at its top.
  void showTrackInfo() {
    currentTask = null;
    pendingItem = null;
    trackInfoScrollY = 0;
  }

  void showTrackInfo(final AudioItem item, final LoadResult result) {
    // Clears the request state at once, then posts the dialog swap to the handler: the progress
    // dialog is removed, the fields filled from item and result, and the info dialog shown from
    // the top.
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(DIALOG_PROGRESS);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewStatus(item.url);
        }
      });
    }
  }

  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    // Applies the mode to the local and the service playlist, which may be one object, then stores
    // it under PLAYLIST_MODE; commit writes synchronously. A null message, as from the options
    // menu, shows no toast.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(RepeatMode repeatMode, String message) {
    // The service gets the mode through its own setter and the local list directly; the mode is
    // stored under REPEAT_MODE in the same preferences.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void fillTrackInfo(AudioItem item, LoadResult result) {
    String shoutcastInfo;
    // A non-empty result gives a title with the result's description under a blank line and a
    // five-line status block for online state, listeners, peak, max and bitrate; otherwise only
    // the title is kept. Artist, album and year are always cleared, so onPrepareDialog hides their
    // sections.
    if (result != null && result != LoadResult.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackTitle = result.getDescription().length() > 0
          ? item.title + lineSeparator + lineSeparator + result.getDescription() : item.title;
      shoutcastInfo = new StringBuilder()
          .append(getString(result.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              result.currentListeners, result.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
    } else {
      trackTitle = item.title;
      shoutcastInfo = "";
    }
    trackShoutcast = shoutcastInfo;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by its which argument; closing with
    // back goes to cancelListener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create().show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playing and the service holds this playlist; play is shown exactly
    // when pause is not.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean isSeekingEnabled() {
    return false;
  }

  private boolean cacheFileExists(String fileName) {
    // False without the cache service or a name; otherwise checks the file at the path the service
    // gives for that name.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  private boolean hasNewStatus(String uri) {
    // A null URL counts as having no new status.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private static String formatTime(int position) {
    return TimeFormatter.formatTime(position);
  }

  private void requestWriteSettingsPermission(int request, int trackIndex) {
    pendingPermissionRequest = request;
    pendingPermissionTrack = trackIndex;
    // OK opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50,
    // handled in onActivityResult; Cancel or back clear the pending request.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                startActivityForResult(intent, 50);
                return;
              }
              default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  // Hands the loaded playlist to the service, keeping its current track when it is the same list.
  private void updateServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.ensureInitialized();
        // When the service's list equals ours its index is kept as is; a different list that is
        // not the same playlist is left in the service and the handover is skipped.
        if (!currentPlaylist.isEqualTo(playlist)) {
          if (!currentPlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          // Keeps the service's index if it still points at the item being played; otherwise the
          // item is looked up in the new list, first as an item and then by URL. For example an
          // item moved from 3 to 5 by expansion is found at 5.
          int matchedTrackIndex = currentPlaylist.getCurrentIndex();
          if (matchedTrackIndex == -1
              || !AudioItem.isSameItem(currentPlaylist.getItem(matchedTrackIndex),
                                    audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              matchedTrackIndex = loadedPlaylist.indexOf(item);
              if (matchedTrackIndex == -1) {
                matchedTrackIndex = loadedPlaylist.indexOf(item.url);
              }
            } else {
              matchedTrackIndex = -1;
            }
          }
          // An unmatched -1 leaves the new list's cursor where it was.
          if (loadedPlaylist.isValidIndex(matchedTrackIndex)) {
            loadedPlaylist.setCurrentIndex(matchedTrackIndex);
          }
        }
        // Copies the service's playback state onto the new list before it replaces the service's
        // old one.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and reused for later messages.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isTimeDisplayEnabled() {
    return true;
  }

  private void applyToolbarTheme(int color) {
    // -1 derives the control color from the toolbar theme; any other value is used as given.
    if (color == -1) {
      int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
        controlsColor = color;
      }
    } else {
      controlsColor = color;
    }
    // The contrast color starts as the control color and is replaced by the theme's tint for it
    // when a toolbar theme exists.
    controlsContrastColor = controlsColor;
    int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      controlsContrastColor = ThemeUtils.getTintColor(
          ThemeUtils.createThemedContext(this, themeResId), controlsColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN keeps each icon's shape and fills it with the control color.
      playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlsColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(controlsColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRingtone(int trackIndex, int ringtoneType) {
    // Checks run in order: external storage mounted, playlist present, valid index, not a stream,
    // and telephony for ringtones. Only when all pass is SetRingtoneService started with the item,
    // folder and type; each failure shows its own toast.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  private void setTimeCurrent(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private void setTrackTitle(String text) {
    // statusText is updated even when the view is missing, so the text is still saved and restored
    // across recreation.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  private static RepeatMode getRepeatMode() {
    return RepeatMode.OFF;
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int nameResId;
    // Alarm is tested first; ringtone and notification are mapped by the switch and any other type
    // throws, so callers must pass one of the three RingtoneManager types.
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameResId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameResId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      nameResId = R.string.alarm_sound;
    }
    return getString(nameResId);
  }

  private static String getEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio161395_PlaylistManager.class);
    // A playlist built with the same settings as onCreate's, but without the resource arrays, is
    // published as the manager's current playlist before the intent is sent.
    Playlist.Builder expander = new Playlist.Builder(this);
    expander.storagePath = "Radio161395/radio_playlist_157209_130378_161395";
    expander.expandMode = ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio161395_PlaylistManager.setCurrentPlaylist(expander.build());
    // The manager receives the resource array ids rather than their contents, plus the file name
    // and a flag to save after expanding; the result arrives as PLAYLIST_EXPANDED or ERROR.
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio161395_track_files);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio161395_track_titles);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio161395_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio161395_track_types);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
        "Radio161395_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows progress in place of the refresh icon until PLAYLIST_EXPANDED or an expansion error
    // restores it.
    hideRefreshIcon();
  }

  // Creates the playlist adapter or hands the current playlist to the existing one.
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio161395));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the list position saved by savePlaybackState under listIndex, or 0 when none was
    // saved.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play starts only when it would not interrupt: the service is stopped, or paused on a
    // different playlist. A service paused on this list stays paused, and one that is playing is
    // left playing. Without a playlist or service the request is kept for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no index and nothing pending, the method returns before clearing anything.
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    // The file read and written by the shuffle and repeat setters.
    return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
  }

  private ShuffleMode getShuffleMode() {
    // Falls back from the playlist's mode to the service's, then to SEQUENTIAL.
    ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row, or 0 when none is fully visible, is stored as listIndex; the
      // playlist's state name and current index are stored with it.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // Checks only that the service holds the same playlist, not that it is playing.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void stopBlinking() {
    // Leaves the time visible after stopping so a blink cannot leave it hidden.
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 this permission needs no runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void hideRefreshIcon() {
    boolean pending;
    // Expands the refresh item's action view to show progress; if the menu is not built yet,
    // progressStartPending keeps the request for onCreateOptionsMenu.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    } else {
      pending = true;
    }
    progressStartPending = pending;
  }

  private void resetProgress() {
    // The seek bar is looked up lazily because onStop drops the reference.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  private void showRefreshIcon() {
    // Collapses the progress view if the menu exists and clears any pending request either way.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressStartPending = false;
  }

  private void updateNowPlayingUi() {
    // Does nothing unless the service holds this playlist. The title is written only when
    // trackTitleView is unset, and the poll loop is started while the service plays.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getTrackTitle());
        }
        int position = audioService.getPosition();
        setTimeCurrent(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeCurrent("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.action.SAVE",
        null, this, Radio161395_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
        "Radio161395_playlist.json");
    // The playlist travels through the manager's static current playlist, not the intent, so it
    // must be set before startService.
    Radio161395_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    // Starts the timer whose ticks toggle the time display.
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Handles completion broadcasts from the SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles broadcasts from the AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      isCachingEnabled();
    }
  }

  /**
   * Handles broadcasts from the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Only react while the service is playing this activity's playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
        // valueOf throws on a missing or unknown state name, so the service must send one of the
        // PlaybackState names.
        PlaybackState playbackState = PlaybackState.valueOf(stateName);
        switch (playbackState) {
          // Preparing shows pause early and zeroes the progress so the new track starts at 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stop clears the title unless it already shows the no_track placeholder.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            isSeekingEnabled();
            isTimeDisplayEnabled();
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so each can show the new player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when absent.
          int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrent(formatTime(position));
        } else {
          isTimeDisplayEnabled();
          int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
          setTimeCurrent(formatTime(position));
        }
      } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. While the service is stopped, other text is
        // replaced by an empty title unless the current title is null or the placeholder.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null
                   && audioService.getPlaybackState() == PlaybackState.Stopped) {
          if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
        // Errors replace the title only when the broadcast carries a message.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Handles broadcasts from the playlist manager such as playlist loading etc.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Decided before the swap: the service counts as on the same list when it has none or its
        // list matches the old local one, and then it follows the new list below.
        boolean isSamePlaylist =
            audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));
        // Repeat is set from getRepeatMode, which returns OFF, while shuffle carries over from the
        // old list or the service.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio161395_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          updateServicePlaylist(playlist);

          // Create the playlist adapter or notify the existing adapter the data has changed.
          refreshPlaylistAdapter();

          // Save the playlist locally once it has loaded.
          savePlaylist();

          // Hands the list to the service even when updateServicePlaylist skipped the handover.
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          isSeekingEnabled();
          isTimeDisplayEnabled();
          updateNowPlayingUi();

          // Update player state blinking indicator (paused).
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == PlaybackState.Paused) {
            startBlinking();
          }
          isCachingEnabled();
        }
      } else if ("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Try again, expanding the playlist.
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same swap as for a loaded list, but with no save request, since expandPlaylist already
        // asks the manager to save after expanding.
        boolean isSamePlaylist =
            audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio161395_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          updateServicePlaylist(playlist);

          // Create the playlist adapter or notify the existing adapter the data has changed.
          refreshPlaylistAdapter();

          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCachingEnabled();
        }

        // Show the Refresh menu button.
        showRefreshIcon();
      } else if (!"com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.mivorio.dev130378.app157209.Radio161395.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR broadcasts reach here; PLAYLIST_SAVED is ignored. valueOf throws on an
        // unknown status name, and only an expansion error restores the refresh icon.
        String value = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            case ERROR_EXPANDING:
              showRefreshIcon();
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

  /**
   * Asynchronously updates cache status of every track in the playlist.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * The owning activity, whose playlist and services are read directly; it must be set before
     * execute.
     */
    Radio161395 radio;

    @Override protected final Object doInBackground(Object... params) {
      boolean notifyAdapter = false;
      if (radio.playlist != null && radio.audioCacheService != null) {
        // Both settings are read once per run.
        boolean streamCacheEnabled = CacheSettings.isStorageAvailable();
        boolean singleDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (radio.audioService != null) {
          boolean isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          // When the service is on another list, currentItem is AudioItem.empty(), and
          // isCurrentItem is only used together with isPlayingThisPlaylist.
          AudioItem currentItem =
              isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = radio.playlist.size();
          for (int track = 0; track < trackCount && !isCancelled(); track++) {
            AudioItem item = radio.playlist.getItem(track);
            if (item != null) {
              String uri = item.url;
              boolean isCurrentItem = item.matches(currentItem);
              if (radio.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                // A kept entry is marked unavailable when its file is gone or storage is off; a
                // downloaded entry that is not kept is marked available or reset to NONE depending
                // on its file.
                if (cacheItem.keep) {
                  // The cached file has to exist, else the item is no longer cached.
                  if (!(streamCacheEnabled && radio.cacheFileExists(cacheItem.path))) {
                    radio.audioCacheService.setAvailable(uri, false);
                    notifyAdapter = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (streamCacheEnabled && radio.cacheFileExists(cacheItem.path)) {
                    radio.audioCacheService.setAvailable(uri, true);
                  } else {
                    radio.audioCacheService.setState(uri, CacheState.NONE);
                  }
                  notifyAdapter = true;
                }

                CacheState cacheState = cacheItem.state;
                // Queued items are downloaded when auto-download is on; otherwise a PLAYING or
                // STREAMING state on any track the service is not currently playing here becomes
                // STOPPED.
                if (singleDownloadEnabled && cacheState == CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isStream()) {
                    radio.audioCacheService.download(item.url);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                           && (!isPlayingThisPlaylist || !isCurrentItem)) {
                  // Fix any streams that didn't stop correctly.
                  radio.audioCacheService.setState(uri, CacheState.STOPPED);
                  notifyAdapter = true;
                }
              }

              // Mirror the state of the track the service is playing.
              if (isPlayingThisPlaylist && isCurrentItem) {
                CacheState newState;
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    newState = CacheState.STREAMING;
                  } else {
                    newState = CacheState.PLAYING;
                  }
                } else {
                  // A current track that is neither playing nor paused keeps its stored state.
                  if (!radio.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheState.PAUSED;
                }
                radio.audioCacheService.setState(uri, newState);
                notifyAdapter = true;
              }
            }
          }
        } else {
          // Without the audio service only file availability is reconciled, with the same rules as
          // above.
          int trackCount = radio.playlist.size();
          for (int track = 0; track < trackCount && !isCancelled(); track++) {
            AudioItem item = radio.playlist.getItem(track);
            if (item != null) {
              String uri = item.url;
              if (radio.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                if (cacheItem.keep) {
                  if (streamCacheEnabled && radio.cacheFileExists(cacheItem.path)) {
                    continue;
                  }
                  radio.audioCacheService.setAvailable(uri, false);
                } else {
                  if (cacheItem.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (streamCacheEnabled && radio.cacheFileExists(cacheItem.path)) {
                    radio.audioCacheService.setAvailable(uri, true);
                  } else {
                    radio.audioCacheService.setState(uri, CacheState.NONE);
                  }
                }
                notifyAdapter = true;
              }
            }
          }
        }
      } else if (radio.playlist != null) {
        AudioCacheService audioCacheService = radio.audioCacheService;
      }
      // The flag tells onPostExecute whether the rows need redrawing.
      return new Boolean(notifyAdapter);
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Object result) {
      Boolean needNotify = (Boolean) result;
      // Redraws on the main thread only when the task was not cancelled, something changed and the
      // list still exists.
      if (! isCancelled() && needNotify && radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
