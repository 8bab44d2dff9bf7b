/*
 * Runs a playlist screen for a radio-style list of tracks: it builds or loads a Playlist, shows it
 * in a RecyclerView, and turns button and menu taps into intents for a bound AudioService. onStart
 * binds the audio and audio-cache services and registers three local broadcast receivers, and
 * onStop undoes each of those, so audioService and audioCacheService may be null whenever a method
 * runs. Loading, expanding and saving the playlist go to Radio161345_PlaylistManager through
 * startService, and its broadcasts bring the resulting playlist back into this screen and the
 * service. Ringtone actions store a pending type and index before any permission prompt so the
 * later result callback can finish the job. Track info is fetched by a background task started
 * when dialog 3 is prepared, then shown in dialog 2 from fields that survive recreation.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Radio161345 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * Created once in the static initializer at the end of the class; isParentReachable passes it
   * this activity and the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker;
  /**
   * Set only by onToolbarSwatchReady when it gets a background color other than -1, and applied
   * there to the music controls layout.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; saved as
   * "StatusText" and compared with the no_track string when playback stops.
   */
  private String statusText;
  /**
   * Filled in onServiceConnected and cleared only in onDestroy, so it keeps the last service
   * reference between onStop's unbind and the next connection; every use first checks it for null.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart registers only when it is null and onStop
   * unregisters and clears it, which stops a second registration of the same receiver.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Bound cache service used by the cache context-menu actions; when it is null those actions send
   * an intent to AudioCacheService instead.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set in onCreate, before onStart registers or onStop unregisters the receivers through it.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled with interruption and cleared in onStop.
   */
  private PlaylistCacheTask cacheTask;
  /**
   * Root of the track-info layout, inflated once by onCreateDialog(2); onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info scroll view: saved in onSaveInstanceState, restored in
   * onCreate, applied by a posted scrollTo in onPrepareDialog and reset to 0 whenever new info
   * arrives.
   */
  int trackInfoScrollY;
  /**
   * Display fields for dialog 2. fillTrackInfo sets artist, album and year to empty strings, so
   * those sections stay hidden unless a restored bundle supplies text; null or empty fields hide
   * their section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set before showDialog(3), and saved as
   * "GettingTrackInfo" so onCreate can restart the request after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it with
   * interruption.
   */
  TrackInfoTask pendingTask;
  /**
   * Volatile so that a value written off the UI thread is seen by UI-thread reads; saved and
   * restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Whether the resource track list needs expanding, from Playlist.needsExpansion; it decides
   * whether onRestart reloads and onStop saves the playlist JSON.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to start playback at index 0; onServiceConnected and refreshPlaylistView
   * clear it after use, and onCreate resets it.
   */
  private boolean startFromBeginning;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item from the options menu; null before the menu exists or when the item was removed,
   * which makes updateRefreshMenu defer through progressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Deferred request to show refresh progress, set when progress is wanted before the menu exists
   * and applied by onCreateOptionsMenu.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh item in the options menu; saved and restored with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 should show; the dialog's OK button and cancel clear it, and
   * onPrepareDialog skips filling the view when it is false.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist; onServiceConnected may replace it with the service's own instance when
   * isSameAs matches, so both then share one object.
   */
  private Playlist playlist;
  private MetadataLoader cacheSession;
  /**
   * Looked up lazily in the Stopped broadcast case; progressRunnable and POSITION_CHANGED handling
   * fall back to updating only the time text while it is null.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not read yet; onCreate fills it from AppResources, and the share fallbacks pass it to
   * AppResources.getActivityTitle.
   */
  int themeIndex = -1;
  /**
   * Pending ringtone request: type 1, 2 or 3 from the context menu and the playlist index. -1 in
   * both means nothing pending; every exit path of the permission flows resets both.
   */
  private int pendingRequestType = -1;
  private int pendingRequestValue = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlaybackMode streamMode = PlaybackMode.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queueing another.
   */
  private Toast toast = null;
  /**
   * Starting colors, overwritten by applyToolbarColors, which onCreate calls.
   */
  private int themeColor = -536870913;
  private int toolbarTextColor = -536870913;
  /**
   * serviceBinding turns true when bindService is called and serviceBound when the connection
   * arrives; onStart binds only when both are false, and onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Gate the context-menu entries; onContextItemSelected checks them again before acting on the
   * ringtone, notification, alarm and share groups.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Current phase of the blinking time text, flipped on every blink tick.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created with the activity, so posted runnables run on the UI thread; used to move dialog
   * changes there from task callbacks.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
   * onServiceConnected and refreshPlaylistView first has both a playlist and a service plays it
   * and resets it.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the running service, and get() yields the AudioService
      // instance.
      Radio161345.this.audioService = ((AudioService)((ServiceBinder)binder).service.get());
      Radio161345.this.serviceBound = true;

      // Runs before the playlist is reconciled; it does nothing unless the service already plays
      // this screen's playlist.
      Radio161345.this.refreshPlaybackUi();
      // Restarts the blinking time display when the service is paused on this playlist, so a
      // paused state still shows after the screen reconnects.
      if ((Radio161345.this.audioService != null) && (Radio161345.this.isPlayingCurrentPlaylist()) && (Radio161345.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Radio161345.this.blinkRunner != null)) {
        Radio161345.this.blinkRunner.start();
      }

      if ((Radio161345.this.playlist != null) && (Radio161345.this.audioService != null)) {
        Playlist servicePlaylist = Radio161345.this.audioService.getPlaylist();
        // Three cases: the service holds a non-empty playlist matching ours, so we adopt its
        // instance and share its index and state; it holds none or an empty one, so it gets ours;
        // or it holds a non-empty different one, which is left playing untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (Radio161345.this.playlist.isSameAs(servicePlaylist)) {
            Radio161345.this.playlist = servicePlaylist;
            Radio161345.this.audioService.playerType = 3;
            Radio161345.this.audioService.setForceStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio161345.this.recyclerView.getAdapter();
            // The adapter must draw from the adopted instance, or its rows would follow the
            // replaced object.
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          Radio161345.this.audioService.setPlaylist(Radio161345.this.playlist);
          Radio161345.this.audioService.playerType = 3;
          Radio161345.this.audioService.setForceStart(false);
        }

        // An explicit auto-play index wins over startFromBeginning, and both are reset so the
        // start happens only once per request.
        if (Radio161345.this.autoPlayTrack >= 0) {
          Radio161345.this.playTrack(Radio161345.this.autoPlayTrack);
          Radio161345.this.autoPlayTrack = -1;
          Radio161345.this.startFromBeginning = false;
        } else if (Radio161345.this.startFromBeginning) {
          Radio161345.this.playTrack(0);
          Radio161345.this.startFromBeginning = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Radio161345.this.serviceBound = false;
    }

  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio161345.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).service.get());
      Radio161345.this.cacheBound = true;
      // Makes "audio_cache.dat" the service's current cache file, then has the service merge this
      // screen's own cache file and delete it.
      Radio161345.this.audioCacheService.setCurrent("audio_cache.dat");
      Radio161345.this.audioCacheService.mergeAndDelete("Radio161345_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // cacheSession is dropped with the connection; audioCacheService keeps its reference.
      Radio161345.this.cacheBound = false;
      Radio161345.this.cacheSession = null;
    }

  };
  /**
   * The runnable handed to BlinkTimer alternates the time text between VISIBLE (0) and INVISIBLE
   * (4); INVISIBLE keeps the text's layout space, so the controls do not shift while it blinks.
   */
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run() {
      if (Radio161345.this.timeCurrentView != null) {
        TextView textView;
        int visibility;
        if (Radio161345.this.timeBlinkOn) {
          textView = Radio161345.this.timeCurrentView;
          visibility = 0;
        } else {
          textView = Radio161345.this.timeCurrentView;
          visibility = 4;
        }
        textView.setVisibility(visibility);
        Radio161345.this.timeBlinkOn = !Radio161345.this.timeBlinkOn;
      }
    }
  });
  /**
   * Polls the service once a second while it plays and stops rescheduling itself once isPlaying is
   * false. A position of -1 shows "0:00" and is passed to the SeekBar, which clamps it to its
   * minimum.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run() {
      if (Radio161345.this.audioService == null) {
        return;
      }
      int position;
      if (Radio161345.this.seekBar != null) {
        position = Radio161345.this.audioService.getPosition();
        if (position != -1) {
          Radio161345.this.seekBar.setProgress(position);
          Radio161345.this.setTimeText(TimeFormatter.formatTime(position));
        } else {
          Radio161345.this.seekBar.setProgress(position);
          Radio161345.this.setTimeText("0:00");
        }
        // Reposting through the seek bar view ties the next tick to that view's message queue.
        if (Radio161345.this.audioService.isPlaying())
          Radio161345.this.seekBar.postDelayed(this, 1000L);
      }
      else {
        position = Radio161345.this.audioService.getPosition();
        if (position != -1) {
          Radio161345.this.setTimeText(TimeFormatter.formatTime(position));
        } else {
          Radio161345.this.setTimeText("0:00");
        }
        if (Radio161345.this.audioService.isPlaying())
          Radio161345.this.timeCurrentView.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * Builds share text as the title, then the non-empty parts of artist, album and year in that
   * order inside parentheses, then a space and the URL when hasUrl is true. Example: title "Song",
   * artist "Band", no album, year "1999" gives "Song (Band, 1999)". With an empty title only the
   * URL is used, and a null item yields an empty string; the result is always wrapped in
   * listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String shareText = "";
    boolean hasArtist;
    boolean hasAlbum;
    boolean hasYear;
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        hasArtist = (artist != null) && (artist.length() > 0);
        hasAlbum = (album != null) && (album.length() > 0);
        hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String fullTitle = title + " (";
          if (hasArtist) {
            fullTitle = fullTitle + artist;
            if (hasAlbum)
              fullTitle = fullTitle + ", " + album;
            if (hasYear)
              fullTitle = fullTitle + ", " + year;
          } else if (hasAlbum) {
            fullTitle = fullTitle + album;
            if (hasYear)
              fullTitle = fullTitle + ", " + year;
          } else if (hasYear) {
            fullTitle = fullTitle + year;
          }
          title = fullTitle + ")";
        }
        shareText = title;
        if (item.hasUrl())
        {
          if (shareText.length() > 0) shareText = shareText + " ";

          shareText = shareText + item.url;
        }

      }
      else if ((item.url != null) && (item.url.length() > 0)) {
        shareText = item.url;
      }

    }

    shareText = getString(R.string.listening_to, new Object[] { shareText });
    return shareText;
  }

  /**
   * requestType is the menu request type: 1 is ringtone, 2 is notification and 3 is alarm. trackIndex
   * is the playlist index. The pair is stored before any permission prompt, because the permission
   * result arrives later and reads the stored index.
   */
  private void setRingtoneForType(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingRequestValue = trackIndex;

    // 0 is PERMISSION_GRANTED. When storage access is missing, a rationale dialog comes first if
    // the platform asks for one; otherwise the request goes out at once with requestType as the
    // request code, which onRequestPermissionsResult maps back to a ringtone kind.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case -2:
              Radio161345.this.pendingRequestType = -1;
              Radio161345.this.pendingRequestValue = -1;
              break;
            case -1:
              // Uses the stored type as the request code, the same value the direct request
              // passes.
              ActivityCompat.requestPermissions(Radio161345.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio161345.this.pendingRequestType);
              break;
            default:
              Radio161345.this.pendingRequestType = -1;
              Radio161345.this.pendingRequestValue = -1;
            }
          }

        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio161345.this.pendingRequestType = -1;
            Radio161345.this.pendingRequestValue = -1;
          }

        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      }
    }
    else
    {
      // Permission is already held, so no callback follows and the work runs now; type 3 maps to
      // ringtone kind 4, and unknown types do nothing before the pending pair is cleared.
      switch (requestType) {
      case 1:
        setRingtoneFromItem(trackIndex, 1);
        break;
      case 2:
        setRingtoneFromItem(trackIndex, 2);
        break;
      case 3:
        setRingtoneFromItem(trackIndex, 4);
        break;
      }

      this.pendingRequestType = -1;
      this.pendingRequestValue = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. A file older than maxAgeMillis
   * milliseconds is presumably treated as stale by the manager. 0 forces a fresh result, and
   * 86400000 ms is 24 hours.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    // Explicit component plus an action; the same JSON file name is used by savePlaylist,
    // startPlaylistExpand and the cache play intent, so all of them read and write one stored
    // playlist.
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.action.LOAD", null, this, Radio161345_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161345_playlist.json");

    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Clearing the pending task and item first stops a late listener callback from matching this
   * item again. The dialog swap is posted to the handler because the callback may not arrive on
   * the UI thread.
   */
  // A file's info is in: the request is over, and the dialog opens at its top.
  void showTrackInfo() {
    // Leaves the dialogs and the track-info text untouched; only request state and the saved
    // scroll are reset.
    this.pendingTask = null;
    this.pendingTrackItem = null;
    this.trackInfoScrollY = 0;
  }

  /**
   * Called from the metadata callbacks with a fetched result, or from onPrepareDialog with
   * LoadResult.empty() when the stream URL matches lastBadHtml.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) this.handler.post(new Runnable()
      {
        @Override
        public final void run() {
          // Removing dialog 3 instead of dismissing it makes a later showDialog(3) rebuild it, so
          // onPrepareDialog runs again and starts a new fetch. The fields are filled before
          // showDialog(2) because onPrepareDialog reads them at that point.
          Radio161345.this.removeDialog(3);
          Radio161345.this.fillTrackInfo(item, result);
          Radio161345.this.trackInfoScrollY = 0;
          Radio161345.this.showingTrackInfo = true;
          Radio161345.this.showDialog(2);

          Radio161345.this.isDifferentFromLastHtml(item.url);
        }
      });
  }

  private void fillTrackInfo(AudioItem item, LoadResult result) {
    String streamInfo;

    // Compares against LoadResult.empty() by reference, so only that shared instance or null
    // counts as no result; both give the plain title and an empty stream section that
    // onPrepareDialog hides.
    if ((result != null) && (result != LoadResult.empty())) {
      String lineSeparator = System.getProperty("line.separator");

      // A result description is appended below the title after a blank line made of two platform
      // line separators.
      if (result.getDescription().length() > 0)
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
      else {
        this.trackInfoTitle = item.title;
      }
      // Five lines: online or offline status (any non-zero online value counts as online), current
      // and unique listeners, peak listeners, maximum listeners and bitrate.
      streamInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
    }
    else {
      this.trackInfoTitle = item.title;
      streamInfo = "";
    }

    this.trackInfoShoutcast = streamInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    // The description comes from the playlist item, not the fetched result.
    this.trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to this screen's playlist and to the service's playlist, which may be a
   * different object, then stores the mode name as "PLAYLIST_MODE" in the shared preferences file.
   * A null or empty message changes the mode without a toast, as the options-menu path does.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getPreferences3();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode, but the service side goes through setRepeatMode and the name
   * is stored as "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPreferences3();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One click listener serves both buttons, so callers tell them apart by which: -1 for the
   * positive button and -2 for the negative one.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only while playing and while the service holds this screen's
    // playlist; playback of another playlist leaves the play button showing.
    int showPause = (playing) && (isPlayingCurrentPlaylist()) ? 1 : 0;

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      // Exactly one of play and pause is visible; 8 is GONE, which also frees the button's space.
      if (showPause != 0)
        this.playButton.setVisibility(8);
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (showPause != 0)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
  }

  private boolean isCachedFilePresent(String path)
  {
    // False without a cache service or with a null or empty path; otherwise the stored path is
    // mapped through getCachedFilePath and checked on disk. PlaylistCacheTask calls this from its
    // background thread.
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getCachedFilePath(path)).exists());
  }

  private boolean isDifferentFromLastHtml(String url)
  {
    // lastBadHtml holds what Radio161345LoadCallback kept of the last status page that was not a status line. A null
    // URI, or one equal to it, returns false, and callers then skip a refetch.
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * Stores the pending pair before asking. The positive button opens the system write-settings
   * screen for this package with request code 50, and onActivityResult then resumes through
   * setRingtoneForType, which may ask for storage permission next.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingRequestValue = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -2:
          Radio161345.this.pendingRequestType = -1;
          Radio161345.this.pendingRequestValue = -1;
          break;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
          Radio161345.this.startActivityForResult(intent, 50);
          break;
        default:
          Radio161345.this.pendingRequestType = -1;
          Radio161345.this.pendingRequestValue = -1;
        }
      }

    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio161345.this.pendingRequestType = -1;
        Radio161345.this.pendingRequestValue = -1;
      }

    });
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its position. If the service
   * holds a playlist that isSameAs the loaded one, the current index carries over; if it is a
   * different playlist, nothing is handed over.
   */
  private void syncPlaylistWithService(Playlist loadedPlaylist) {
    if ((this.audioService != null) && (loadedPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service playlist's index is trusted only when its item matches the service's
          // current item; otherwise the current item is looked up in the loaded list, first as an
          // item and then by URL. Example: the service plays item X at index -1, X sits at index 5
          // in the loaded list, so index 5 is set.
          if ((currentIndex == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = loadedPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = loadedPlaylist.indexOf(currentItem.url);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index of -1 or one past the loaded list is skipped, leaving the loaded playlist's
          // own current index.
          if (loadedPlaylist.isValidIndex(currentIndex)) {
            loadedPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's playback state so later code sees whether this playlist is playing
        // or paused.
        loadedPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(loadedPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        // 0 is LENGTH_SHORT; the empty text is replaced before each show.
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void applyToolbarColors(int color) {
    // -1 means no swatch color, so the color comes from the toolbar_theme attribute; when that
    // attribute is missing themeColor keeps its previous value.
    if (color == -1) {
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) this.themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
    }
    else
    {
      this.themeColor = color;
    }
    // The text color starts equal to the icon color and is replaced by the theme's tint of it when
    // the theme attribute resolves.
    this.toolbarTextColor = this.themeColor;
    int tintThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (tintThemeId != 0) this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, tintThemeId), this.themeColor);

    ImageView imageView = (ImageView)findViewById(R.id.play);
    // SRC_IN keeps each icon's shape and alpha but paints it entirely in the theme color.
    if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(this.themeColor);

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(this.themeColor);

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * ringtoneType is a ringtone kind: 1, 2 or 4. Checks run in order: external storage must be
   * mounted, a playlist must exist, the index must be valid, and the item must not be a live
   * stream. Ringtone kind 1 additionally needs telephony. Each failure shows its own long toast.
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType)
  {
    AudioItem item = null;
    // Checks run in the order given in the comment above, each failure with its own long toast (1
    // is LENGTH_LONG).
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if (item != null) {
          if (!item.type.isStream())
          {
            // Only the ringtone kind needs telephony; notification and alarm sounds go ahead on
            // devices without a phone radio.
            if ((hasTelephony() == true) || (ringtoneType != 1)) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              // The item and the playlist's folder both go to the service, which needs the folder
              // to locate the track.
              intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
          }
          else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(ringtoneType) }), 1).show();
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(ringtoneType) }), 1).show();
  }

  private void setTrackTitle(String title)
  {
    // Stored first so the saved instance state keeps the text even when the view is not found.
    this.statusText = title;

    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }

    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }

    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  private void playTrack(int position)
  {
    AudioItem item = null;

    if (this.playlist != null) {
      // The current index is set before the playlist goes to the service, so the service starts
      // from the chosen track.
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The item is taken from the adapter; with no adapter, or a position it does not cover,
    // nothing is played.
    if (adapter != null) item = adapter.getItem(position);
    if (item != null) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setForceStart(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);

        // Started as well as bound so the service keeps running after onStop unbinds.
        startService(intent);

        // refreshPlaybackUi sets the title only when this view reference is null, so clearing it
        // makes the next refresh show the new track's title.
        this.trackTitleView = null;
        // When the binding has dropped, the same play intent is used to bind again;
        // onServiceConnected then refreshes the UI.
        if (!this.serviceBound) {
          this.serviceBinding = true;
          bindService(intent, this.serviceConnection, 1);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Maps kinds 1, 2 and 4 to their display names and throws IllegalArgumentException for any other
   * value.
   */
  private String ringtoneTypeName(int type) {
    int nameId;
    switch (type) {
    case 1:
      nameId = R.string.ringtone;
      break;
    case 2:
      nameId = R.string.notification_sound;
      break;
    case 4:
      nameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  private static String getEventName()
  {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void startPlaylistExpand()
  {
    // Uses the application context so the request does not hold on to this activity.
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio161345_PlaylistManager.class);

    // The intent carries only resource ids, so the playlist settings (storage path, automatic
    // expansion, current shuffle mode, repeat off, class name as id) are handed over through a
    // static before the service starts.
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.storagePath = "Radio161345/radio_playlist_157209_130378_161345";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    Radio161345_PlaylistManager.setCurrentPlaylist(builder.build());

    // The four resource arrays give each track's file, title, description and type.
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161345_track_files);

    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161345_track_titles);

    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161345_track_descriptions);

    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161345_track_types);

    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161345_playlist.json");

    // Asks the manager to write the expanded result to the JSON file, so the next start can load
    // it instead of expanding again.
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Shows refresh progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
    updateRefreshMenu();
  }

  private void refreshPlaylistView() {
    if (this.recyclerView == null)
      return;
    // The first call creates the adapter with this activity as both listeners; later calls only
    // swap in the current playlist.
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio161345));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(this.playlist);
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      // Restores the first fully visible row saved as "listIndex" by savePlaybackPosition, 0 when
      // none was saved.
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
    }

    if ((this.playlist != null) && (this.audioService != null))
    {
      boolean sharesPlaylist;
      if (this.autoPlayTrack >= 0) {
        sharesPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another playlist; a
        // track paused on this playlist is left alone.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sharesPlaylist)))
        {
          playTrack(this.autoPlayTrack);
        }
        // The auto-play index is used up even when the checks above decide not to play.
        this.autoPlayTrack = -1;
      } else {
        // Without an auto-play index, startFromBeginning alone decides; when it is false the
        // method returns before the flag reset below.
        if (!this.startFromBeginning) return;
        sharesPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sharesPlaylist)))
        {
          playTrack(0);
        }
      }
      this.startFromBeginning = false;
    }
  }

  private SharedPreferences getPreferences3() {
    // A named file shared by every activity in the app, unlike the activity-private
    // getPreferences(0) used for list position.
    return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // The local starts null, so the branch always runs: this screen's playlist mode first, then
    // the service's, then SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null) {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  private void savePlaybackPosition()
  {
    if (this.layoutManager != null)
    {
      // -1 means no row is fully visible, which is stored as 0.
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            // The playback state is stored by name, alongside the current index.
            editor.putString("playerState", this.playlist.playbackState.name());

            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // The service may hold another screen's playlist, so playback state is only trusted for this
    // screen when isSameAs matches.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    boolean canWrite = true;

    // Settings.System.canWrite exists from API 23; earlier versions grant the permission at
    // install time, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");

    // True when no TelephonyManager is available or the phone type is anything but 0
    // (PHONE_TYPE_NONE); a device with no radio returns false and loses the ringtone entry.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  private void updateRefreshMenu()
  {
    if (this.refreshMenuItem != null) {
      // Expanding the refresh item's action view shows the progress; without a menu yet the
      // request waits in progressWhenReady.
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressWhenReady = false;
    } else {
      this.progressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);

    this.progressWhenReady = false;
  }

  private void refreshPlaybackUi() {
    // Runs only while the service plays this screen's playlist, so another screen's track never
    // shows here.
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      int position = 0;
      if (this.audioService.hasTrack()) {
        // The title is set only when the title view reference was cleared, as playTrack and onStop
        // do.
        if (this.trackTitleView == null) setTrackTitle(this.audioService.getTrackTitle());

        position = this.audioService.getPosition();
        if (position != -1) setTimeText(TimeFormatter.formatTime(position)); else {
          setTimeText("0:00");
        }
        // Starts the once-a-second progress polling while playback runs.
        if ((this.audioService.isPlaying()) && (this.timeCurrentView != null))
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.action.SAVE", null, this, Radio161345_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161345_playlist.json");

    // The manager reads the playlist from this static, so it has to be set before the save intent
    // starts.
    Radio161345_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as -1 for no position, are ignored.
    if (position < 0) return;
    playTrack(position);

    getEventName(); getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Nothing is added for an invalid index. Group ids select the action and the item id carries
    // the position, which onContextItemSelected reads back.
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) return;

    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Group 6 opens track info, and 1 to 4 are ringtone, notification sound, alarm sound and
      // share.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs telephony, the same check setRingtoneFromItem makes.
    if ((this.ringtoneAllowed) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationSoundAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmSoundAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio161345_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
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
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // 50 is the request code used by requestWriteSettingsPermission.
    case 50:
      if (canWriteSettings()) {
        // Resumes with the stored pair, which may lead on to the storage-permission request.
        if ((this.pendingRequestType != -1) && (this.pendingRequestValue != -1))
          setRingtoneForType(this.pendingRequestType, this.pendingRequestValue);
      }
      else {
        this.pendingRequestType = -1;
        this.pendingRequestValue = -1;
      }
      break;
    }

    // super runs for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();

    if (id == R.id.play) {
      if (this.audioService != null) {
        // The service gets this screen's playlist first, so play starts from this list's current
        // index, or 0 without a playlist.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

        startService(intent);

        getEventName(); getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(intent);
      }

    }
    else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }

    }
    else if (id == R.id.prev) {
      // With the service on this playlist, previous and next go to the service; otherwise only the
      // local current index moves and the rows are redrawn, without any playback.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if (this.playlist != null) {
        this.playlist.previous();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF
      // when there is no playlist.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (repeatMode) {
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

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id holds the playlist position set in onCreateItemContextMenu; -1 belongs to items
    // this class did not add, which go to super.
    int position = menuItem.getItemId();
    boolean handled = true;
    Intent intent = null;

    if (position == -1) {
      handled = super.onContextItemSelected(menuItem);
    } else {
      switch (menuItem.getGroupId()) {
      case 6:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            item.type.isStream();
            // Only stores the item; showing dialog 3 triggers onPrepareDialog, which starts the
            // fetch.
            this.pendingTrackItem = item;
            showDialog(3);
          }
        }
        break;
      case 1:
        if (this.ringtoneAllowed) {
          // Without write-settings access the user is asked first; onActivityResult then resumes
          // with the stored pair.
          if (canWriteSettings())
            setRingtoneForType(1, position);
          else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (this.notificationSoundAllowed) {
          if (canWriteSettings())
            setRingtoneForType(2, position);
          else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (this.alarmSoundAllowed) {
          if (canWriteSettings())
            setRingtoneForType(3, position);
          else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (this.shareAllowed) {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
              String shareText = buildNowPlayingText(item);
              if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] { AppResources.getActivityTitle(this, this.themeIndex) });

              // Plain-text ACTION_SEND carrying the built text.
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if ((item != null) && (item.isCacheable()) && (!item.type.isStream()))
          {
            // Every PendingIntent gets its own request code from IdGenerator, because
            // PendingIntents that differ only in extras would otherwise be treated as the same
            // one.
            int playRequestId = IdGenerator.nextId();
            Playlist currentPlaylist = this.playlist;

            String title = item.title;

            Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);

            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

            if (currentPlaylist != null)
              playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", currentPlaylist.playlistId);

            // The play intent carries enough to rebuild playback after the download: index, player
            // type, playlist id, the manager's action prefix, the title if present, and a
            // PendingIntent that reloads the stored JSON playlist.
            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio161345_PlaylistManager.actionPrefix());

            if ((title != null) && (!title.isEmpty()))
            {
              playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
            }

            Intent loadIntent = Radio161345_PlaylistManager.createLoadIntent(this, "Radio161345_playlist.json");

            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
            if (pendingIntent != null) {
              // The bound cache service gets the play PendingIntent directly; otherwise a DOWNLOAD
              // intent carries it with AUTOPLAY set to true.
              if (this.audioCacheService != null)
                this.audioCacheService.startDownload(item.url, false, true, pendingIntent);
              else {
                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);

                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);

                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingIntent);

                startService(downloadIntent);
              }

              getEventName(); getActivityTitleForAnalytics();
            }
            else {
              // Shown only when the PendingIntent could not be created.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            }
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          // Same checks as group 11: cacheable and not a stream; the download has no autoplay.
          if ((item != null) && (item.isCacheable()) && (!item.type.isStream()))
          {
            if (this.audioCacheService != null)
              this.audioCacheService.download(item.url);
            else {
              intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);

              intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);

              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback.
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            this.audioCacheService.cancelDownload(item.url);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventName(); getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service is playing.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()))) {
          boolean isCurrent = this.playlist.isCurrentIndex(position);
          if (isCurrent) {
            this.audioService.playerType = 3;
            this.audioService.setForceStart(false);
            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

            startService(intent);
          }
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()))) {
          boolean isCurrent = this.playlist.isCurrentIndex(position);
          if (isCurrent) {
            this.audioService.playerType = 3;
            this.audioService.setForceStart(false);
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

            startService(intent);
          }
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean changed = false;

          // For the track now playing the player is reset and the cached progress zeroed; for any
          // other row only the cached progress is zeroed, which needs the cache service. Rows
          // redraw only if something changed.
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setForceStart(false);
            this.audioService.resetPlayer();
            if (this.audioCacheService != null) this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
            changed = true;
          }
          else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            // Deletes through the bound service, or through a DELETE intent when it is not bound.
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(item.url);
            } else {
              intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);

              startService(intent);
            }
          }
        }
        break;
      default:
        handled = super.onContextItemSelected(menuItem);
      }
    }

    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio161345_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      // Inflates the radio controls into the stub; -1 is View.NO_ID, so the inflated root keeps
      // its own id, which onToolbarSwatchReady later looks up as music_controls.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) stub.setVisibility(8);
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The recycler view is assumed present; later methods call getAdapter on it without a null
    // check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);

    // Read once; a value already set is kept.
    if (this.themeIndex == -1) this.themeIndex = AppResources.getThemeColor(this);

    Intent intent = null;
    int trackInfoPending = 0;

    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (savedInstanceState.getParcelable("GettingTrackInfo"));
      // A track info request that was in flight during recreation is restarted. Setting trackInfoPending forces a
      // fresh playlist load below.
      if (this.pendingTrackItem != null) trackInfoPending = 1;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The intent extras are read whether or not there is saved state, so recreation picks up
    // AutoPlayTrack again.
    intent = getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.startFromBeginning = false;

    // While the manager is busy, a result broadcast is coming, so no new load is started; a fresh
    // start only records whether expansion applies.
    if (Radio161345_PlaylistManager.isBusyLoading(this) == true) {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio161345_track_types, R.array.Radio161345_track_files);

        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio161345_PlaylistManager.isExpanding(this) == true)
        updateRefreshMenu();
    }
    else {
      this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio161345_track_types, R.array.Radio161345_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;

        // 86400000 ms is 24 hours; 0 is used when the track-info dialog was showing or pending.
        long maxAgeMillis = 86400000L;
        if ((this.showingTrackInfo) || (trackInfoPending != 0))
          maxAgeMillis = 0L;
        loadPlaylistWithMaxAge(maxAgeMillis);
      } else {
        // A list that needs no expansion is built directly from the resource arrays and shown at
        // once.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Radio161345/radio_playlist_157209_130378_161345";
        Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Radio161345_track_files, R.array.Radio161345_track_titles, R.array.Radio161345_track_descriptions, R.array.Radio161345_track_types);

        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }

    // 3 is STREAM_MUSIC, so the hardware volume keys change media volume on this screen.
    setVolumeControlStream(3);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) this.displayRotation = display.getRotation();

    // Runs after the controls are inflated, because it tints the play, pause and stop views found
    // by id.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case 2:
      // Inflated once per dialog creation; onPrepareDialog fills it on every show.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Radio161345.this.showingTrackInfo = false;
        }

      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Radio161345.this.showingTrackInfo = false;
        }

      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      // Indeterminate because the fetch reports no progress.
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling interrupts the task and removes the dialog, so the next showDialog(3)
          // rebuilds it and starts a new fetch.
          if (Radio161345.this.pendingTask != null) {
            Radio161345.this.pendingTask.cancel(true);
            Radio161345.this.pendingTask = null;
            Radio161345.this.pendingTrackItem = null;

            Radio161345.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (this.showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
        menuItem.setShowAsAction(2);
        if (menuItem != null) {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when needRefreshAction is set; progress wanted before the menu
    // existed is applied now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady == true) updateRefreshMenu();
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels the fetch so its callback does not act on a destroyed activity.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;

    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = true;

    switch (menuItem.getItemId()) {
    case R.id.refresh:
      // Saves the list position before the refresh replaces the playlist, so refreshPlaylistView
      // can scroll back to it.
      savePlaybackPosition();
      startPlaylistExpand();

      getEventName(); getActivityTitleForAnalytics();
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();

      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // Left unhandled so the base class also sees the item.
      handled = false;

      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;

      break;
    case R.id.repeat_mode_off:
      // Without a playlist these items are passed to the base class.
      if (this.playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        handled = false;

      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        handled = false;

      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        handled = false;

      break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }

      break;
    case R.id.share:
      String shareText = "";

      // The service's title is used unless it is the no_track placeholder, then a space and the
      // current item's URL; without a service track the text is built from this playlist's current
      // item.
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String trackTitle = this.audioService.getTrackTitle();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) shareText = getString(R.string.listening_to, new Object[] { trackTitle });

        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasUrl())) {
          if (shareText.length() > 0) shareText = shareText + " ";

          shareText = shareText + currentItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
      }

      // When nothing could be built, the text names the activity instead.
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, new Object[] { AppResources.getActivityTitle(this, this.themeIndex) });
      }

      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", shareText);

      startActivity(sendIntent);
      break;
    default:
      handled = false;
    }

    if (!handled)
    {
      handled = super.onOptionsItemSelected(menuItem);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saved on every pause, so the list position and track survive the activity being killed while
    // in the background.
    savePlaybackPosition();

    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Skips filling when the dialog is being recreated while not meant to show, or before its
      // view exists.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) return;

      TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        // An empty or null title shows the track_has_no_title string.
        textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
      View dividerView = this.trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      // Each section (artist, album, year, stream info, description) shows heading, divider and
      // text together when its value is non-empty, and hides all three with GONE otherwise.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (headingView != null) headingView.setVisibility(0);
        if (dividerView != null) dividerView.setVisibility(0);
        if (textView != null) {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(0);
        }
      } else {
        if (headingView != null) headingView.setVisibility(8);
        if (dividerView != null) dividerView.setVisibility(8);
        if (textView != null) textView.setVisibility(8);
      }
      headingView = this.trackInfoView.findViewById(R.id.album_heading);
      dividerView = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (headingView != null) headingView.setVisibility(0);
        if (dividerView != null) dividerView.setVisibility(0);
        if (textView != null) {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(0);
        }
      } else {
        if (headingView != null) headingView.setVisibility(8);
        if (dividerView != null) dividerView.setVisibility(8);
        if (textView != null) textView.setVisibility(8);
      }
      headingView = this.trackInfoView.findViewById(R.id.year_heading);
      dividerView = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (headingView != null) headingView.setVisibility(0);
        if (dividerView != null) dividerView.setVisibility(0);
        if (textView != null) {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(0);
        }
      } else {
        if (headingView != null) headingView.setVisibility(8);
        if (dividerView != null) dividerView.setVisibility(8);
        if (textView != null) textView.setVisibility(8);
      }
      headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      dividerView = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (headingView != null) headingView.setVisibility(0);
        if (dividerView != null) dividerView.setVisibility(0);
        if (textView != null) {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(0);
        }
      } else {
        if (headingView != null) headingView.setVisibility(8);
        if (dividerView != null) dividerView.setVisibility(8);
        if (textView != null) textView.setVisibility(8);
      }
      headingView = this.trackInfoView.findViewById(R.id.description_heading);
      dividerView = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (headingView != null) headingView.setVisibility(0);
        if (dividerView != null) dividerView.setVisibility(0);
        if (textView != null) {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(0);

          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll runs after the view is laid out; before layout there is nothing
            // to scroll to. The position is restored only when the description section shows.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Radio161345.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (headingView != null) headingView.setVisibility(8);
        if (dividerView != null) dividerView.setVisibility(8);
        if (textView != null) textView.setVisibility(8);
      }
    } else if (id == 3) {
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.type.isStream()) {
          // A stream whose URL equals lastBadHtml is not fetched again and gets empty info right
          // away.
          if (isDifferentFromLastHtml(item.url)) {
            this.pendingTrackItem = item;
            StreamMetadataTask.LoadCallback loadCallback = new Radio161345LoadCallback(this, item);
            StreamMetadataTask streamTask = new StreamMetadataTask(loadCallback);
            this.pendingTask = streamTask;
            streamTask.execute(new String[] { item.url });
          } else {
            showTrackInfo(item, LoadResult.empty());
          }

        }
        else
        {
          this.pendingTrackItem = item;

          TrackInfoTask.Callback callback = new Radio161345TrackInfoCallback(this, item);
          // Asset items are opened as file descriptors, relative to the playlist folder when it is
          // set; other items are fetched from their URL.
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            this.pendingTask = assetTask;
            try {
              String assetPath = item.url;
              String folder = this.playlist != null ? this.playlist.folder : null;
              if ((folder != null) && (!"".equals(folder))) assetPath = folder + "/" + assetPath;
              // openFd throws IOException for a missing asset or one stored compressed, which
              // leads to the fallback below.
              AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
              assetTask.execute(new AssetFileDescriptor[] { descriptor });
            }
            catch (IOException e) {
              e.printStackTrace();

              this.pendingTask = null;
              this.pendingTrackItem = null;
              // The item's info is still shown, built without fetched metadata.
              if (this.handler != null)
                this.handler.post(new Radio161345ShowTrackInfoTask(this, item));
            }
          }
          else {
            HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
            this.pendingTask = fetchTask;
            fetchTask.execute(new String[] { item.url });
          }
        }

      }
      else if (this.handler != null)
        this.handler.post(new Radio161345UnableToGetTrackInfoTask(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1:
      // 0 is PERMISSION_GRANTED; request codes 1, 2 and 3 map to ringtone kinds 1, 2 and 4 with
      // the stored index. A denial shows nothing.
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneFromItem(this.pendingRequestValue, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneFromItem(this.pendingRequestValue, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneFromItem(this.pendingRequestValue, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending pair is cleared after every result, including codes passed to super.
    this.pendingRequestType = -1;
    this.pendingRequestValue = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed: EXPANDED starts a new expansion, and SAVED reloads
    // the JSON with a 24-hour limit.
    if (this.playlistExpandable) {
      AdManager.onActivityRestarted();
      PlaylistStatus status = Radio161345_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED)
        loadPlaylistWithMaxAge(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set during configuration changes; onPause sets it back to false.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored only when a request is running, since onCreate treats a present item as a request to
    // restart.
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    View scrollView;
    // The scroll is read from the live view only while the dialog shows; otherwise the key is
    // omitted and onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    this.streamMode = PodcastPreferences.getPlaybackMode(this);

    // Binds with the START action and player type 3; flag 1 is BIND_AUTO_CREATE, which creates the
    // service if it is not running.
    if ((this.serviceBound != true) && (this.serviceBinding != true)) {
      this.serviceBinding = true;

      Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

      bindService(intent, this.serviceConnection, 1);
    }
    if (this.cacheBound != true) {
      Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // LocalBroadcastManager delivers only broadcasts sent inside this process.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");

      filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");

      filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");

      filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // audioService keeps its last reference through onStop, so the UI can refresh before the new
    // binding connects.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves the expandable playlist unless the manager is already saving.
    if ((this.playlistExpandable) &&
      (Radio161345_PlaylistManager.isBusySaving(this) == false)) {
      savePlaylist();
    }

    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // Unbinds only when connected and resets both flags so onStart binds again.
    if (this.serviceBound == true) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound == true) {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Clearing these makes the next refreshPlaybackUi set the title again and the Stopped case
    // look the seek bar up afresh.
    this.trackTitleView = null;
    this.seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means no background swatch, and the controls keep their color; the foreground value goes
    // to applyToolbarColors either way, where -1 means use the theme.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;

      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
    }

    applyToolbarColors(foregroundColor);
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

  static
  {
    parentChecker = new MivorioActivity.ParentChecker();
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's results to this screen: loaded or expanded playlists replace
   * this.playlist, a missing stored file starts an expansion, and errors end refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Playlist loadedPlaylist;
      int updateService;
      if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        updateService = 0;
        // Decided before this.playlist is replaced, because the check compares the service's
        // playlist with the old one; the service is updated when it has no playlist or held ours.
        if ((Radio161345.this.audioService != null) && ((Radio161345.this.audioService.getPlaylist() == null) || (Radio161345.this.audioService.getPlaylist().isSameAs(Radio161345.this.playlist))))
        {
          updateService = 1;
        }

        // Repeat is reset to OFF, while shuffle keeps the mode read here from the old playlist or
        // the service.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio161345.this.getPlaylistMode();

        loadedPlaylist = Radio161345_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio161345.this.playlist = loadedPlaylist;
          Radio161345.this.playlist.repeatMode = repeatMode;
          Radio161345.this.playlist.shuffleMode = shuffleMode;

          Radio161345.this.syncPlaylistWithService(Radio161345.this.playlist);

          Radio161345.this.refreshPlaylistView();
          // The loaded list is written back to the JSON file right away.
          Radio161345.this.savePlaylist();

          if (updateService != 0)
          {
            Radio161345.this.audioService.setPlaylist(Radio161345.this.playlist);
            Radio161345.this.audioService.playerType = 3;
          }

          Radio161345.this.refreshPlaybackUi();

          // A paused service on this playlist restarts the blinking time display after the reload.
          if ((Radio161345.this.audioService != null) && (Radio161345.this.isPlayingCurrentPlaylist()) && (Radio161345.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            if (Radio161345.this.blinkRunner != null)
              Radio161345.this.blinkRunner.start();
          }
        }
      }
      else if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored playlist could be loaded, so it is rebuilt from the resources.
        Radio161345.this.startPlaylistExpand();
      } else if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        updateService = 0;
        if ((Radio161345.this.audioService != null) && ((Radio161345.this.audioService.getPlaylist() == null) || (Radio161345.this.audioService.getPlaylist().isSameAs(Radio161345.this.playlist))))
        {
          updateService = 1;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio161345.this.getPlaylistMode();

        loadedPlaylist = Radio161345_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio161345.this.playlist = loadedPlaylist;
          Radio161345.this.playlist.repeatMode = repeatMode;
          Radio161345.this.playlist.shuffleMode = shuffleMode;

          Radio161345.this.syncPlaylistWithService(Radio161345.this.playlist);

          // No save here: the expand request already asked the manager to save after expanding.
          Radio161345.this.refreshPlaylistView();

          if (updateService != 0)
          {
            Radio161345.this.audioService.setPlaylist(Radio161345.this.playlist);
            Radio161345.this.audioService.playerType = 3;
          }
        }

        // Progress is hidden even when no playlist came back.
        Radio161345.this.hideRefreshProgress();
      }
      else if (!"com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusName = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
          if (statusName != null) {
            // valueOf throws IllegalArgumentException unless the extra is the exact name of a
            // PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio161345.this.hideRefreshProgress();

              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service plays this screen's playlist, so another
      // screen's playback never changes these controls.
      if (!Radio161345.this.isPlayingCurrentPlaylist()) {
        return;
      }
      String value;
      if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action))
      {
        value = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");

        intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

        // The STATE extra must be an exact PlaybackState name; valueOf throws NullPointerException
        // for null and IllegalArgumentException for any other name.
        switch (AudioService.PlaybackState.valueOf(value))
        {
        case Playing:
          Radio161345.this.refreshPlaybackUi();

          Radio161345.this.updatePlayPauseButtons(true);

          // Playing stops the blink and leaves the time visible, because the blink might have
          // stopped on its invisible phase.
          if ((Radio161345.this.blinkRunner != null) && (Radio161345.this.timeCurrentView != null))
          {
            Radio161345.this.blinkRunner.stop();
            Radio161345.this.timeCurrentView.setVisibility(0);
          }
          break;
        case Paused:
          Radio161345.this.updatePlayPauseButtons(false);

          if (Radio161345.this.blinkRunner != null) {
            Radio161345.this.blinkRunner.start();
          }
          break;
        case Preparing:
          // Preparing shows the new title and the pause button, and resets the position to 0:00
          // before playback begins.
          if (Radio161345.this.audioService != null) Radio161345.this.setTrackTitle(Radio161345.this.audioService.getTrackTitle());

          Radio161345.this.updatePlayPauseButtons(true);

          if ((Radio161345.this.blinkRunner != null) && (Radio161345.this.timeCurrentView != null))
          {
            Radio161345.this.blinkRunner.stop();
            Radio161345.this.timeCurrentView.setVisibility(0);
          }

          if (Radio161345.this.seekBar != null)
            Radio161345.this.seekBar.setProgress(0);
          Radio161345.this.setTimeText("0:00");
          break;
        case Stopped:
          if (Radio161345.this.seekBar == null) {
            Radio161345.this.seekBar = ((SeekBar)Radio161345.this.findViewById(R.id.seekbar));
          }
          if (Radio161345.this.seekBar != null) {
            Radio161345.this.seekBar.setProgress(0);
          }
          Radio161345.this.setTimeText("0:00");

          Radio161345.this.updatePlayPauseButtons(false);

          if ((Radio161345.this.blinkRunner != null) && (Radio161345.this.timeCurrentView != null))
          {
            Radio161345.this.blinkRunner.stop();
            Radio161345.this.timeCurrentView.setVisibility(0);
          }

          // On stop the title is cleared, except when it already shows the no_track placeholder.
          if ((Radio161345.this.statusText != null) && (!Radio161345.this.statusText.equals(Radio161345.this.getString(R.string.no_track))))
          {
            Radio161345.this.setTrackTitle("");
          }
          break;
        default:
          break;
        }

        // Every state change redraws all rows so their play markers follow the service.
        RecyclerView.Adapter adapter = Radio161345.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio161345.this.seekBar != null) {
          // The position defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

          Radio161345.this.seekBar.setProgress(position);
          Radio161345.this.setTimeText(TimeFormatter.formatTime(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

          Radio161345.this.setTimeText(TimeFormatter.formatTime(position));
        }
      } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        value = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder; non-empty text while stopped is blanked
        // unless the title already shows the placeholder.
        if ((value == null) || (value.length() == 0)) {
          value = Radio161345.this.getString(R.string.no_track);
        }
        else if ((Radio161345.this.audioService != null) && (Radio161345.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Radio161345.this.statusText != null) && (!Radio161345.this.statusText.equals(Radio161345.this.getString(R.string.no_track))))
        {
          value = "";
        }
        Radio161345.this.setTrackTitle(value);
      } else if (!"com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action))
      {
        if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
          // An error message replaces the title; a missing message leaves the title unchanged.
          String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            Radio161345.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Brings the cache service's entries for this playlist into line with the files on disk in the
   * background and returns whether any entry changed. The loop checks isCancelled on each item, so
   * onStop's cancel ends it early.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Radio161345 owner;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.owner.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.owner.audioCacheService != null)) {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.owner.audioService != null) {
          boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          // When this playlist is not the service's, AudioItem.empty() stands in as the current
          // item for the matches test below.
          AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

          int count = this.owner.playlist.size();
          changed = false;
          for (int k = 0; (k < count) && (!isCancelled()); k++) {
            AudioItem item = this.owner.playlist.getItem(k);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.matches(currentItem);
              if (this.owner.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                // A kept entry is marked unavailable when storage is gone or its file is missing.
                // Example: keep set, storage mounted, file deleted, so setAvailable(url, false)
                // and changed becomes true.
                if (cacheItem.keep) {
                  if (!((storageAvailable) && (this.owner.isCachedFilePresent(cacheItem.path)))) {
                    this.owner.audioCacheService.setAvailable(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((storageAvailable) && (this.owner.isCachedFilePresent(cacheItem.path))) {
                    this.owner.audioCacheService.setAvailable(url, true);
                  } else {
                    this.owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading only when auto-download is on, and only
                // cacheable non-stream items.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.type.isStream()))
                  {
                    this.owner.audioCacheService.download(item.url);
                  }
                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrent)))
                {
                  this.owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((isCurrentPlaylist) && (isCurrent)) {
                CacheItem.CacheState newState;
                // The current item's state follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused; any other state leaves the entry as it is.
                if (this.owner.audioService.isPlaying()) {
                  if (this.owner.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                } else {
                  if (!this.owner.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.owner.audioCacheService.setState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the availability pass runs, since there is no current item to
          // mark.
          int count = this.owner.playlist.size();
          changed = false;
          for (int j = 0; (j < count) && (!isCancelled()); j++) {
            AudioItem item = this.owner.playlist.getItem(j);
            if (item != null) {
              String url = item.url;
              if (this.owner.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                if (cacheItem.keep) {
                  if ((storageAvailable) && (this.owner.isCachedFilePresent(cacheItem.path))) {
                    continue;
                  }
                  this.owner.audioCacheService.setAvailable(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.owner.isCachedFilePresent(cacheItem.path))) {
                    this.owner.audioCacheService.setAvailable(url, true);
                  } else {
                    this.owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (this.owner.playlist != null) {
        AudioCacheService cacheService = this.owner.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;

      // Rows are redrawn only when the task was not cancelled and an entry changed.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.owner.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
