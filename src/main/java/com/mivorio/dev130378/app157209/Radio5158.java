/*
 * Drives a radio playlist screen: it builds a Playlist from resource arrays or loads a saved JSON
 * copy through Radio5158_PlaylistManager, shows it in a RecyclerView, and starts playback by
 * sending intents to a bound AudioService. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them. State comes
 * back through AudioServiceReceiver, which updates the title, time text, seek bar, play/pause
 * buttons and a paused blink, but only while the service is playing this screen's playlist.
 * Context-menu choices set a track as a system sound after settings and storage permission checks,
 * share it, drive the audio cache, or open a track-info dialog filled by background metadata
 * tasks.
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

import java.io.File;
import java.io.IOException;

public class Radio5158 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  private static boolean DEBUG = true;
  /**
   * One checker shared by every instance; isParentReachable asks it, with the "material" key,
   * whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Ids for the managed dialogs. Showing DIALOG_PROGRESS makes onPrepareDialog start a metadata
   * fetch, and that fetch's result ends up in DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_PROGRESS = 3;
  private static final int DIALOG_TRACK_INFO = 2;

  /**
   * Set in onCreate and used by onStart and onStop to register and unregister the three receivers,
   * so it must exist before the first onStart.
   */
  private LocalBroadcastManager localBroadcastManager;

  /** Track info **/
  int defaultArtResId = -1;
  /**
   * Last text passed to setTrackTitleText. It is kept even when the title view is missing, saved
   * under "StatusText", and compared with the no_track string before the title is cleared on stop.
   */
  private String statusText;
  /**
   * The track* strings are what the track-info dialog shows. fillTrackInfo or
   * TrackInfoLoadCallback fill them, onPrepareDialog reads them, and onSaveInstanceState keeps
   * them across recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Scroll offset of the info dialog's scroll view. It is reset to 0 for each new result, read
   * from the live view on save, and applied with a post after the description is filled.
   */
  int trackInfoScrollY;

  /** If not negative, the track to start playing once the playlist and the service are ready. */
  private int autoPlayTrack = -1;

  /** Service Binding */
  private AudioService audioService;
  /**
   * Set when cacheServiceConnection connects. onStop unbinds without clearing it, so code reading
   * it cannot use it as a sign of being bound.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private MetadataLoader cacheServiceListener;

  /**
   * bindRequested stops onStart from binding again while a bind is pending. playTrackAt also sets
   * it when it binds itself, and onStop clears both flags only after unbinding a connected
   * service.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /** Display Components */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * View references are looked up lazily with findViewById. onStop drops trackTitleView and
   * seekBar so they are found again, and seekBar is assigned only in resetProgress.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /** Playlist */
  private Playlist playlist;
  /**
   * When true, the next service connection or list refresh starts the first track. onCreate resets
   * it, and each path that starts a track clears it.
   */
  private boolean refreshPending;

  /**
   * True when the resource track list needs expansion. In that case the playlist lives in a JSON
   * file managed by the playlist service, which onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable;

  /**
   * needRefresh decides whether the refresh item stays in the options menu. progressActive records
   * that the refresh animation was requested before the menu existed, so onCreateOptionsMenu can
   * start it once the item is there.
   */
  private MenuItem refreshMenuItem;
  private boolean needRefresh;
  private boolean progressActive;

  // Actionbar
  private int toolbarColor;

  /**
   * These flags pick which context-menu entries onCreateItemContextMenu adds and which choices
   * onContextItemSelected accepts; shareMenuShown controls the share item of the options menu
   * instead.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;

  /**
   * Flipped on each blink tick to alternate the time text between shown and hidden.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so posted runnables run on its thread; task callbacks use it to
   * change dialogs there.
   */
  private final Handler handler = new Handler();

  /**
   * Cancelled and dropped in onStop so a running cache scan does not outlive the visible screen.
   */
  private CacheSyncTask cacheTask;

  /*** Track info */
  private View trackInfoView;

  /**
   * pendingTrackItem is the item whose info is being fetched, and trackInfoTask is the running
   * fetch that the progress dialog's cancel stops. Both are cleared when a result or an error is
   * handled.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  boolean showingTrackInfo;
  /**
   * Stream URL whose metadata request last failed with status -3 or -1. It is volatile because
   * TrackLoadCallback writes it from the fetch callback; isNewHtml compares against it to skip a
   * second fetch.
   */
  volatile String lastBadHtml;

  /**
   * Pending permission flow. The code is 1 for ringtone, 2 for notification and 3 for alarm, or -1
   * for none. permissionRingtoneType holds the playlist position taken from the context-menu item
   * id.
   */
  private int permissionRequestCode = -1;
  private int permissionRingtoneType = -1;

  private boolean retainingConfig;

  private int lastRotation = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlaybackMode streamingPreference = PlaybackMode.STREAM;

  /**
   * Each receiver is null while unregistered. onStart creates and registers it only when null, and
   * onStop unregisters and nulls it, so repeated starts never register it twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * One reused Toast: showToast sets new text on it and shows it again, so quick messages replace
   * each other's text.
   */
  private Toast toast = null;

  /**
   * Start colours that applyToolbarColor overwrites once a theme or swatch colour is known.
   */
  private int toolbarTint = -536870913;

  private int toolbarAccentColor = -536870913;

  /**
   * On connection the activity either adopts the service's matching playlist or installs its own,
   * then runs a pending autoplay or first-track start.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // The service's playlist is adopted only when it is non-empty and isSameAs this one, so both
    // sides share one object with one current index and state. If the service has no playlist it
    // receives this one. If it holds a different non-empty playlist, that playlist is left in
    // place. An autoplay request wins over refreshPending: with AutoPlayTrack=2, playTrackAt(2)
    // runs, autoPlayTrack returns to -1, refreshPending becomes false, and the method returns
    // before the refreshPending check.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder localBinder) {
      // The later audioService null checks cover the case where the binder's reference yields no
      // service.
      audioService = (AudioService) ((ServiceBinder) localBinder).service.get();
      serviceBound = true;
      refreshPlaybackUi();
      // If the service is paused on this playlist when the screen reconnects, the time text starts
      // blinking at once instead of waiting for the next state broadcast.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist pl = audioService.getPlaylist();
        if (pl != null && pl.size() != 0) {
          if (playlist.isSameAs(pl)) {
            playlist = pl;
            audioService.playerType = 3;
            audioService.setForceStart(false);
            // Point the adapter at the shared instance so row highlighting follows the service's
            // current index.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(pl);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setForceStart(false);
        }
        // Returning here keeps refreshPending from restarting at track 0 right after the requested
        // track was started.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
          return;
        }
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * On connection the cache service gets its current cache file, then the screen-specific cache
   * file is handed to mergeAndDelete.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder localBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).service.get();
      cacheBound = true;
      // The current file is set first so it is already in place when the screen's own file is
      // passed to mergeAndDelete.
      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio5158_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // The flags are cleared but audioCacheService keeps its reference.
      cacheBound = false;
      cacheServiceListener = null;
    }
  };

  /**
   * Each tick flips the time text between visible and invisible. stopBlinking forces it visible
   * again, so stopping never leaves the time hidden.
   */
  private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /** Updates the seek bar and time text once a second while playing. */
  private Runnable progressUpdater = new Runnable() {
    // The runnable reschedules itself one second ahead only while isPlaying is true, so the chain
    // ends by itself on pause or stop. A position of -1 means there is no position, and the text
    // shows "0:00".
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(getTimeText(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // With no seek bar only the time text is updated, and the next tick is posted on the time
        // view instead.
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(getTimeText(position));
        }
        else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /** Convenience method for formatting text for listeners. */
  private String buildNowPlayingText(AudioItem item) {
    // desc stays empty when the item is null or has neither a title nor a URL; it is still passed
    // to the listening_to format.
    String desc = "";

     if (item != null) {
          String title = item.title;
          if (title != null && title.length() > 0) {
               String artist = item.artist;
               String album = item.album;
               String year = item.year;
               boolean hasArtist = artist != null && artist.length() > 0;
               boolean hasAlbum = album != null && album.length() > 0;
               boolean hasYear = year != null && year.length() > 0;
               // Example: title "Song", no artist, album "Live", year "1999", and URL "u" produce
               // "Song (Live, 1999) u". Separators appear only between fields that are present,
               // and the parentheses appear only when at least one of the three is present.
               if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                         desc += artist;
                         if (hasAlbum) {
                           desc += ", " + album;
                         }
                         if (hasYear) {
                           desc += ", " + year;
                         }
                    }
                    else {
                         if (hasAlbum) {
                            desc += album;
                            if (hasYear) {
                              desc += ", " + year;
                            }
                         }
                         else {
                            if (hasYear) {
                              desc += year;
                            }
                         }
                    }
                    desc += ")";
               }
               else {
                 desc = title;
               }
               // The URL always follows the title part, separated by one space.
               if (item.hasUrl()) {
                 if (desc.length() > 0) {
                   desc += " ";
                 }
                 desc += item.url;
               }
          }
          else {
               // With no title the URL alone is the description, without a leading space.
               String uri = item.url;
               if (uri != null && uri.length() > 0) {
                 desc = item.url;
               }
          }
     }

     return getString(R.string.listening_to, desc);
  }

  /**
   * Permissions.
   */
  private void setTrackAsSoundWithPermission(int permissionRequestCode, int soundTypeId) {
    // Both values are stored before anything else because the rationale dialog and the system
    // request finish later. onRequestPermissionsResult then reads permissionRingtoneType to know
    // which track to set. Example: choosing "alarm" on row 4 calls this with (3, 4), and with
    // storage already granted it leads to setTrackAsSound(4, TYPE_ALARM).
    this.permissionRequestCode = permissionRequestCode;
    permissionRingtoneType = soundTypeId;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, a dialog explains it first. OK sends the real request with the
      // stored code, and cancel, the negative button or the back key clear the pending state.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio5158.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        Radio5158.this.permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    Radio5158.this.permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                    break;
                  default:
                    Radio5158.this.permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Radio5158.this.permissionRequestCode = -1;
                permissionRingtoneType = -1;
              }
            });
        return;
      }
      // Without a rationale the request goes out directly; the result arrives in
      // onRequestPermissionsResult with the same code.
      ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
          permissionRequestCode);
      return;
    }

    // Storage is already granted, so the code maps straight to a RingtoneManager type. The pending
    // fields are cleared afterwards because nothing is awaited anymore.
    switch (permissionRequestCode) {
      case 1:
        setTrackAsSound(soundTypeId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsSound(soundTypeId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsSound(soundTypeId, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.permissionRequestCode = -1;
    permissionRingtoneType = -1;
  }

  private void requestWriteSettingsPermission(int permissionRequestCode, int soundTypeId) {
    // Opens the system write-settings screen for this package with request code 50 after the user
    // confirms. onActivityResult checks the grant and continues with the stored code and position,
    // and any decline clears them.
    this.permissionRequestCode = permissionRequestCode;
    permissionRingtoneType = soundTypeId;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio5158.this.permissionRequestCode = -1;
                permissionRingtoneType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                startActivityForResult(intent, 50);
                break;
              default:
                Radio5158.this.permissionRequestCode = -1;
                permissionRingtoneType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio5158.this.permissionRequestCode = -1;
            permissionRingtoneType = -1;
          }
        });
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; the cancel
    // listener covers back-key dismissal.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist if its file is younger than
   * maxFileAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and the second makes the receiver expand the playlist from resources.
   */
  private void loadPlaylist(long maxFileAgeMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.LOAD", null,
        this, Radio5158_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5158_playlist.json");
    loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
    startService(loadIntent);
  }

  /**
   * Called from a metadata task when loading is done; the task and pending item are cleared first
   * so a later cancel of the progress dialog does nothing, and the dialog swap itself is posted to
   * the main thread.
   */
  // A file's info is in: the request is over, and the dialog opens at its top.
  void showTrackInfo() {
    // TrackInfoLoadCallback calls this before it fills the track fields and shows the dialog
    // itself.
    trackInfoTask = null;
    pendingTrackItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * Called by TrackLoadCallback with a stream result, and by onPrepareDialog with
   * LoadResult.empty() when the URL failed before. Inside the posted runnable, showingTrackInfo is
   * set before showDialog because onPrepareDialog skips filling the dialog while that flag is
   * false.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_PROGRESS);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * With a real result, the title gets the result's description after a blank line, and the status
   * text is five lines: online or offline, current and unique listeners, peak listeners, max
   * listeners and bitrate. Without one, the title alone is used and the status text is empty,
   * which hides that section. Artist, album and year are cleared on both paths, so their rows are
   * hidden for streams.
   */
  private void fillTrackInfo(AudioItem item, LoadResult result) {
    String shoutcastText;
    // LoadResult.empty() is compared by reference, so only that exact instance counts as no
    // result.
    if (result != null && result != LoadResult.empty()) {
      String newline = System.getProperty("line.separator");
      // Example: title "Radio X" with description "Jazz" gives "Radio X", two line separators,
      // then "Jazz"; an empty description leaves just "Radio X".
      trackTitle = result.getDescription().length() > 0
          ? item.title + newline + newline + result.getDescription() : item.title;
      shoutcastText = getString(result.online != 0
          ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + newline
          + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
          + newline
          + getString(R.string.metadata_peak_listeners, result.peakListeners)
          + newline
          + getString(R.string.metadata_max_listeners, result.maxListeners)
          + newline
          + getString(R.string.metadata_bitrate, result.bitrate);
    }
    else {
      trackTitle = item.title;
      shoutcastText = "";
    }
    trackShoutcast = shoutcastText;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * The mode goes to the activity's playlist and to the service's playlist separately, since they
   * can be different objects. It is then saved under PLAYLIST_MODE with a synchronous commit. A
   * toast appears only for a non-empty message, and the options menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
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

  /**
   * Like setShuffleMode, but the service is told through its own setRepeatMode and the mode is
   * saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when the service is playing this screen's playlist; playback of
    // another playlist leaves the play button visible here. Exactly one of the two buttons is
    // visible once both are found.
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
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

  /**
   * Needs a connected cache service and a non-empty name, and then checks that a file exists at
   * the path the service maps the name to. CacheSyncTask calls this from its background thread.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  /**
   * False for null and for the URL that last failed, so onPrepareDialog opens the info dialog with
   * an empty result instead of querying that stream again.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  private static String getTimeText(int position) {
    return TimeFormatter.formatTime(position);
  }

  /** Hands the reloaded playlist to the service, keeping the service's current track selected. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // The index work runs only when the service's playlist is not isEqualTo the activity's
    // playlist, which both callers have already set to newPlaylist, and only when it isSameAs
    // newPlaylist. It keeps the service's index if that row is still the service's current item,
    // and otherwise searches newPlaylist by item and then by URL. Example: stale index 5, with the
    // current item's URL at row 3 of the new list, gives index 3. A service with no playlist just
    // receives newPlaylist.
    if (audioService != null && newPlaylist != null) {
      Playlist playing = audioService.getPlaylist();
      if (playing != null) {
        Playlist.ensureInitialized();
        if (!playing.isEqualTo(playlist)) {
          if (!playing.isSameAs(newPlaylist)) {
            // A different playlist is playing, so the service keeps it and nothing is handed over.
            return;
          }
          int trackIndex = playing.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.isSameItem(playing.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem track = audioService.getCurrentItem();
            if (track != null) {
              trackIndex = newPlaylist.indexOf(track);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(track.url);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The service's state is copied so the new list shows the same playing or paused state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * The view is looked up only while the cached reference is null, and the call is a no-op if the
   * layout has no such view.
   */
  private void setCurrentTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  private void setTrackTitleText(String s) {
    // statusText is recorded before the view lookup, so the text survives recreation even when the
    // view is missing.
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  /**
   * An accentColor of -1 means the colour is derived from the toolbar theme, whose resource id is
   * held in textColor; if the theme attribute is missing, toolbarTint keeps its previous value.
   * toolbarAccentColor is then the tint adjusted by the same theme. The tint is applied to the
   * play, pause and stop icons and to the title and time text. onCreate passes -1, and
   * onToolbarSwatchReady passes the swatch accent.
   */
  private void applyToolbarColor(int accentColor) {
    if (accentColor == -1) {
      int textColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (textColor != 0) {
        accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, textColor));
        toolbarTint = accentColor;
      }
    }
    else {
      toolbarTint = accentColor;
    }
    toolbarAccentColor = toolbarTint;
    int textColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (textColor != 0) {
      toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, textColor), toolbarTint);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(toolbarTint);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(toolbarTint);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * itemNumber is a playlist position. The checks run in order, and each failure shows a long
   * toast: external storage mounted, playlist present, valid index, item not a live stream, and a
   * phone service when a ringtone is requested. Only then does SetRingtoneService receive the
   * item, the playlist folder and the sound type.
   */
  private void setTrackAsSound(int itemNumber, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(itemNumber)) {
          item = playlist.getItem(itemNumber);
        }
        else {
          item = null;
        }
        if (item != null) {
          if (item.type.isStream()) {
             Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                 Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
             Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                 Toast.LENGTH_LONG).show();
          } else {
             Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
             setRingtoneIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
             setRingtoneIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER",
                 playlist.folder);
             setRingtoneIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", soundType);
             startService(setRingtoneIntent);
          }
        }
        else {
           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
               .show();
        }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /** Convenience method for showing toasts. */
  private void showToast(String text) {
    // Null or empty text is ignored; otherwise the shared toast is created once and reused.
    if (text != null && text.length() > 0) {
      if (toast == null) {
           toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
           toast.setText(text);
           toast.show();
      }
    }
  }

  /**
   * The track is looked up through the adapter rather than the playlist, so nothing starts unless
   * the adapter exists and has that row, and nothing starts without a service reference. The
   * playlist index is still moved first. recyclerView must already be set, which onCreate does.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem track;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      track = adapter.getItem(index);
    }
    else {
      track = null;
    }

    if (track != null) {
      if (audioService != null) {
           audioService.setPlaylist(playlist);
           audioService.playerType = 3;
           audioService.setForceStart(false);
           // The play intent carries the row as TRACK_INDEX. The service receives the playlist
           // first so that index refers to this list.
           Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
           intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
           startService(intent);
           // Dropping the cached title view makes refreshPlaybackUi set the title again, because
           // it writes the title only while that reference is null.
           trackTitleView = null;
           if (serviceBound) {
                refreshPlaybackUi();
           }
           else {
                // Without a connection, the same play intent is used to bind, and
                // onServiceConnected refreshes the UI later.
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
           }
      }
    }
  }

  /**
   * Only the three RingtoneManager types used by the context menu are valid; any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  private static String getEventPrefix() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * A fresh descriptor with the storage path, this class's name as id, the current shuffle mode
   * and repeat OFF is registered with the manager before the EXPAND intent goes out. The intent
   * names the four resource arrays and the JSON file and asks for a save after expanding. The
   * result comes back as PLAYLIST_EXPANDED, which stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio5158_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.storagePath = "Radio5158/radio_playlist_157209_130378_5158";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio5158_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio5158_track_files);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio5158_track_titles);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio5158_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio5158_track_types);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5158_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist. The row saved by
   * savePlaybackState under "listIndex" is then scrolled to. Autoplay and the first-track start
   * run only with both a playlist and a service; otherwise the requests stay set for
   * onServiceConnected.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5158));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Reads as isStopped() || (isPaused() && !samePlaylist). A service that is playing, or
        // paused on this same list, is not interrupted, and the request is dropped anyway because
        // autoPlayTrack is reset next.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!refreshPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      refreshPending = false;
    }
  }

  /**
   * Shuffle and repeat modes are kept in this named file, apart from getPreferences(0), which
   * holds the list position and player state.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
  }

  private static Playlist.RepeatMode getRepeatModeDefault() {
    return Playlist.RepeatMode.OFF;
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // mode starts null, so the block always runs. The order of preference is this playlist's mode,
    // then the service's, then SEQUENTIAL.
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
   * state name and current index, all with a synchronous commit. Nothing is written before the
   * layout manager exists. It is called from onPause and before a manual refresh.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Gate used throughout: true only when a service reference exists and its playlist isSameAs this
   * screen's playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Does nothing until the time view has been found, and then leaves it visible.
   */
  private void stopBlinking() {
    if (blinkAnimator != null && currentTimeView != null) {
      blinkAnimator.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * From API 23 writing system settings needs the user's grant, checked with
   * Settings.System.canWrite; earlier versions return true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having phone service; only a device reporting
    // PHONE_TYPE_NONE is refused ringtones.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the refresh item exists, its action view is expanded now and nothing stays pending.
   * Otherwise progressActive is set so onCreateOptionsMenu starts the animation once the item
   * exists.
   */
  private void updateRefreshAction() {
    boolean waitingForMenu;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      waitingForMenu = false;
    }
    else {
      waitingForMenu = true;
    }
    progressActive = waitingForMenu;
  }

  /**
   * Also looks up the seek bar, which is the one place seekBar is assigned.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Clears the pending flag even when no menu item exists, so a later menu build does not start
   * the animation.
   */
  private void stopProgressAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * Acts only while the service plays this playlist. The title is written only when the cached
   * title view is null, meaning after onStop or playTrackAt. A one-second progress chain starts
   * only while playing.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitleText(audioService.getTrackTitle());
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is registered with the manager before the SAVE intent, so the save has something
   * to write.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.action.SAVE", null, this,
        Radio5158_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5158_playlist.json");
    Radio5158_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinkAnimator != null) {
      blinkAnimator.start();
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    String prefix = getEventPrefix();
    String screenName = getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses the row position as its item id, and the group id selects the action: 6
    // info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. A row whose item is null gets a
    // generic header and no info entry. The ringtone entry also needs phone service.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio5158_activity_title);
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

  /**
   * Request 50 is the write-settings screen. If the grant now exists and a request is still
   * pending, the flow continues with the storage permission step using the stored values. If it
   * does not, the pending state is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
          setTrackAsSoundWithPermission(permissionRequestCode, permissionRingtoneType);
        }
      }
      else {
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and starts its current index (0 without a playlist)
   * with PLAYER_TYPE 3. Pause and stop go to the service directly. Previous and next move the
   * service only when it plays this playlist; otherwise they just move the local index and redraw
   * the list without starting playback.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          int playerType = 3;
          audioService.playerType = playerType;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", playerType);
          startService(intent);
          String prefix = getEventPrefix();
          String screenName = getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (viewId == R.id.prev) {
        // The service changes tracks itself when it plays this list; the local index follows
        // through the shared playlist object.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else {
          if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                 adapter.notifyDataSetChanged();
               }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else {
          if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                 adapter.notifyDataSetChanged();
               }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode and shows a toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist counts
        // as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position, and -1 falls through to the base class. Group 6 stores the
   * item and shows the progress dialog, whose onPrepareDialog starts the fetch. Groups 1 to 3
   * check the write-settings grant first, then storage; group 4 shares the row's text. Groups 11
   * to 19 handle cache and playback actions. A plain break leaves only the inner switch and
   * returns true at its end, break outer jumps to the final return true, and an unknown group in
   * the inner switch goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int mi = item.getItemId();
    if (mi != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        outer:
        switch (groupId) {
          case 1:
            // A disabled action falls out of the switch and is still reported as handled.
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                setTrackAsSoundWithPermission(1, mi);
              }
              else {
                requestWriteSettingsPermission(1, mi);
              }
              return true;
            }
            break;
          case 2:
            if (notificationSoundAllowed) {
              if (canWriteSettings()) {
                setTrackAsSoundWithPermission(2, mi);
              }
              else {
                requestWriteSettingsPermission(2, mi);
              }
              return true;
            }
            break;
          case 3:
            if (alarmSoundAllowed) {
              if (canWriteSettings()) {
                setTrackAsSoundWithPermission(3, mi);
              }
              else {
                requestWriteSettingsPermission(3, mi);
              }
              return true;
            }
            break;
          case 4:
            if (shareAllowed) {
              Intent shareIntent = null;
              if (playlist != null) {
                 AudioItem item2 = playlist.getItem(mi);
                 if (item2 != null) {
                   // The share text comes from buildNowPlayingText; when it is empty, the activity
                   // title is formatted in instead.
                   String text = buildNowPlayingText(item2);
                   if (text.length() == 0) {
                     text = getString(R.string.listening_to, AppResources.getActivityTitle(this, defaultArtResId));
                   }
                   shareIntent = new Intent(Intent.ACTION_SEND);
                   shareIntent.setType("text/plain");
                   shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                 }
                 else {
                   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                       .show();
                 }
              }
              else {
                 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              // Downloads the track and plays it when done. The play intent carries the row,
              // player type 3, playlist id, manager prefix, title and a pending reload intent.
              // Each PendingIntent gets a new IdGenerator request code so separate requests are
              // not merged. A bound cache service starts the download directly; otherwise a
              // DOWNLOAD intent with AUTOPLAY is sent. Streams and non-cacheable items do nothing.
              case 11:
                if (playlist != null) {
                  AudioItem track = playlist.getItem(mi);
                  if (track != null && track.isCacheable() && !track.type.isStream()) {
                    int requestCode = IdGenerator.nextId();
                    String title = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", mi);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                      playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", playlist.playlistId);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio5158_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio5158_PlaylistManager.createLoadIntent(this, "Radio5158_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                      if (audioCacheService != null) {
                        audioCacheService.startDownload(track.url, false, true, playPendingIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                      downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
                          playPendingIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break outer;
              // Download only. A bound service is called directly, otherwise a DOWNLOAD intent
              // with AUTOPLAY false is sent; streams and non-cacheable items are skipped.
              case 12:
                if (playlist != null) {
                  AudioItem track = playlist.getItem(mi);
                  if (track != null && track.isCacheable() && !track.type.isStream()) {
                    if (audioCacheService != null) {
                      audioCacheService.download(track.url);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                    downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break outer;
              // Cancelling needs the bound cache service; there is no intent path for it.
              case 13:
                if (playlist != null && audioCacheService != null) {
                  AudioItem track = playlist.getItem(mi);
                  if (track != null) {
                    audioCacheService.cancelDownload(track.url);
                    return true;
                  }
                }
                break outer;
              case 14:
              case 15:
                playTrackAt(mi);
                break;
              // Pause and stop act only when the row is the service's current index in this same
              // playlist.
              case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(mi)) {
                  audioService.playerType = 3;
                  audioService.setForceStart(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(mi)) {
                  audioService.playerType = 3;
                  audioService.setForceStart(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              // Resetting a row clears its saved progress in the cache. If it is the service's
              // current track, the player is reset too. The list redraws only if something
              // changed.
              case 18:
                if (audioService != null && playlist != null) {
                  boolean changed = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(mi)) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    audioService.resetPlayer();
                    if (audioCacheService != null) {
                      audioCacheService.setProgress(playlist.getUrl(mi), 0);
                    }
                    changed = true;
                  }
                  else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(mi), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break outer;
              // Delete uses the bound cache service when present and otherwise sends a DELETE
              // intent for the track URL.
              case 19:
                if (playlist != null) {
                  AudioItem track = playlist.getItem(mi);
                  if (track != null) {
                    if (audioCacheService != null) {
                      audioCacheService.deleteCachedFile(track.url);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break outer;
              default:
                return super.onContextItemSelected(item);
            }
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
        }
      }
      else if (playlist != null) {
        AudioItem track = playlist.getItem(mi);
        if (track != null) {
          boolean isStreaming = track.type.isStream();
          // The fetch is not started here. showDialog makes onPrepareDialog read pendingTrackItem
          // and start the matching task.
          pendingTrackItem = track;
          showDialog(DIALOG_PROGRESS);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Setup runs in order: controls stub, button listeners, list, restored state, launch extras,
    // playlist source, then volume, ad, rotation and colours.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio5158_activity_title);

    ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
    if (toolbarStub != null) {
      toolbarStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      toolbarStub.setInflatedId(-1);
      View toolbarView = toolbarStub.inflate();
      if (toolbarView == null) {
        toolbarStub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // The adapter is set later by refreshTrackList, once a playlist exists.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultArtResId == -1) {
      // Fetched once; it is the fallback argument used when share text is built from the activity
      // title.
      defaultArtResId = AppResources.getThemeColor(this);
    }

    boolean needInfo = false;
    // Keys match those written in onSaveInstanceState. A restored pending item means a fetch was
    // interrupted, and like an open info dialog it forces the playlist to load without age limit.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      needInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
           needInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
           setTrackTitleText(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    if (startIntent != null) {
      // A non-negative AutoPlayTrack starts that row once both the playlist and the service are
      // ready.
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;
    // While the manager is already loading or expanding, no new request is sent; the result
    // arrives as a broadcast.
    boolean isExpanding = Radio5158_PlaylistManager.isLoadingOrExpanding(this);
    if (!isExpanding) {
      playlistExpandable = Playlist.needsExpansion(this, R.array.Radio5158_track_types,
           R.array.Radio5158_track_files);
      if (playlistExpandable) {
           needRefresh = true;
           // 86400000 ms is 24 × 60 × 60 × 1000, one day; a 0 age limit is used while track info
           // is being restored.
           loadPlaylist(!showingTrackInfo && !needInfo ? 86400000L : 0L);
      }
      else {
           // A playlist that needs no expansion is built straight from the four resource arrays
           // with the current shuffle mode and repeat OFF.
           Playlist.Builder expander = new Playlist.Builder(this);
           expander.storagePath = "Radio5158/radio_playlist_157209_130378_5158";
           Playlist.Builder builder = expander.withResources(this, R.array.Radio5158_track_files,
               R.array.Radio5158_track_titles,
               R.array.Radio5158_track_descriptions,
               R.array.Radio5158_track_types);
           builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
           Playlist.ShuffleMode playlistMode = getPlaylistMode();
           builder.shuffleMode = playlistMode;
           Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
           builder.repeatMode = repeatMode;
           builder.id = this.getClass().getName();
           playlist = builder.build();
           refreshTrackList();
      }
    }
    else {
      // Only a fresh start recomputes expandability; a recreated activity keeps the saved flags.
      if (savedInstanceState == null) {
           playlistExpandable = Playlist.needsExpansion(this, R.array.Radio5158_track_types,
               R.array.Radio5158_track_files);
           needRefresh = playlistExpandable;
      }
      if (Radio5158_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyToolbarColor for the theme-derived tint until a swatch arrives.
    applyToolbarColor(-1);
  }

  /**
   * Managed dialogs. The info dialog's view is kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach it. Both of its exits clear showingTrackInfo, so recreation does
   * not reopen it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
      {
        trackInfoView = LayoutInflater.from(this)
        .inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
      }
      case DIALOG_PROGRESS:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // Cancelling only acts while a fetch runs. removeDialog discards the managed
                // instance, so it is created fresh the next time.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(DIALOG_PROGRESS);
                }
              }
            });
        return progressDialog;
      }
      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is forced into the action bar with its icon, or removed when shareMenuShown
    // is false.
    if (shareMenuShown) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
           shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                     shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                     shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
         }
    }
    else {
         menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when the playlist is refreshable. A progress request made
    // before the menu existed is started now.
    if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressActive) {
           updateRefreshAction();
         }
    }
    else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * A running metadata fetch is cancelled and its references dropped before the activity goes
   * away.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that are handled return true; everything else, including the two shuffle items, which
   * set conHandled false after acting, also goes to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean conHandled = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
             Toast.LENGTH_LONG).show();
        conHandled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the list is rebuilt from resources.
        savePlaybackState();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        conHandled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
           setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
           conHandled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
           setRepeatMode(Playlist.RepeatMode.OFF, null);
           conHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
           setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
           conHandled = true;
        }
        break;
      // Prefers the service's now-playing title, skipping the no_track text, plus the current
      // item's URL. Otherwise it uses the playlist's current item, and if the text is still empty,
      // the activity title. Example: title "Jazz FM" and URL "u" give the listening_to text for
      // "Jazz FM" followed by " u".
      case R.id.share:
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getTrackTitle();
          if (nowPlayingText != null && nowPlayingText.length() > 0
               && !nowPlayingText.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem nowPlaying = audioService.getCurrentItem();
          if (nowPlaying != null && nowPlaying.hasUrl()) {
               if (text.length() > 0) {
                 text += " ";
               }
               text += nowPlaying.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          text = buildNowPlayingText(item2);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
               AppResources.getActivityTitle(this, defaultArtResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        conHandled = true;
        break;
      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        conHandled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        conHandled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        conHandled = true;
        break;
      default:
        break;
    }
    if (!conHandled) {
      conHandled = super.onOptionsItemSelected(item);
      return conHandled;
    } else {
      return true;
    }
  }

  @Override
  protected void onPause() {
    // Saves the list position and playback state on each pause.
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  /**
   * For the progress dialog, a null pending item posts an error task. A stream whose URL failed
   * before opens the info dialog with an empty result; any other stream gets a StreamMetadataTask.
   * Other items use an AssetMetadataTask for assets and an HtmlFetchTask otherwise. Every task is
   * stored in trackInfoTask so the cancel listener can stop it. For the info dialog, each row is
   * hidden when its text is empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_PROGRESS:
      {
        final AudioItem item = pendingTrackItem;
        if (item == null) {
          if (handler != null) {
            handler.post(new TrackInfoErrorTask(this));
          }
          return;
        }
        if (item.type.isStream()) {
          String html = item.url;
          if (!isNewHtml(html)) {
               showTrackInfo(item, LoadResult.empty());
               return;
          }
          else {
            pendingTrackItem = item;
            StreamMetadataTask.LoadCallback callback = new TrackLoadCallback(this, item);
            StreamMetadataTask task = new StreamMetadataTask(callback);
            trackInfoTask = task;
            task.execute(html);
          }
        }
        else {
          pendingTrackItem = item;
          TrackInfoTask.Callback callback = new TrackInfoLoadCallback(this, item);

          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            trackInfoTask = task;
            try {
              String fd = item.url;
              // Asset paths are relative to the playlist folder: folder "music" and URL "a.mp3"
              // open "music/a.mp3"; a null or empty folder leaves the URL as is.
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                   fd = folder + "/" + fd;
              }
              AssetFileDescriptor afd = getAssets().openFd(fd);
              task.execute(afd);
            }
            catch (IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                   // The failure is reported on a later loop, which still opens the dialog with the
                   // item title.
                   handler.post(new ClearTrackInfoTask(this, item));
              }
            }
          }
          else {
            HtmlFetchTask task = new HtmlFetchTask(callback);
            trackInfoTask = task;
            task.execute(item.url);
          }
        }
        return;
      }
      default:
        break;
      case DIALOG_TRACK_INFO:
      {
        // Nothing is filled once the dialog has been dismissed or before it was first inflated.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView tv;
        View titleHeading;
        View titleLine;
        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
           String title;
           if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
           } else {
                title = getString(R.string.track_has_no_title);
           }
           tv.setText(title);
        }
        titleHeading = trackInfoView.findViewById(R.id.artist_heading);
        titleLine = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Heading, divider line and text of each optional row are shown or hidden together.
        if (trackArtist == null || trackArtist.length() <= 0) {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.GONE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.GONE);
           }
           if (tv != null) {
             tv.setVisibility(View.GONE);
           }
        }
        else {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.VISIBLE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.VISIBLE);
           }
           if (tv != null) {
             tv.setText(trackArtist);
             tv.setVisibility(View.VISIBLE);
           }
        }
        titleHeading = trackInfoView.findViewById(R.id.album_heading);
        titleLine = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum == null || trackAlbum.length() <= 0) {
          if (titleHeading != null) {
             titleHeading.setVisibility(View.GONE);
          }
          if (titleLine != null) {
             titleLine.setVisibility(View.GONE);
          }
          if (tv != null) {
             tv.setVisibility(View.GONE);
          }
        }
        else {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.VISIBLE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.VISIBLE);
           }
           if (tv != null) {
             tv.setText(trackAlbum);
             tv.setVisibility(View.VISIBLE);
           }
        }
        titleHeading = trackInfoView.findViewById(R.id.year_heading);
        titleLine = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear == null || trackYear.length() <= 0) {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.GONE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.GONE);
           }
           if (tv != null) {
             tv.setVisibility(View.GONE);
           }
        }
        else {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.VISIBLE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.VISIBLE);
           }
           if (tv != null) {
             tv.setText(trackYear);
             tv.setVisibility(View.VISIBLE);
           }
        }
        titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast == null || trackShoutcast.length() <= 0) {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.GONE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.GONE);
           }
           if (tv != null) {
             tv.setVisibility(View.GONE);
           }
        }
        else {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.VISIBLE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.VISIBLE);
           }
           if (tv != null) {
             tv.setText(trackShoutcast);
             tv.setVisibility(View.VISIBLE);
           }
        }
        titleHeading = trackInfoView.findViewById(R.id.description_heading);
        titleLine = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription == null || trackDescription.length() <= 0) {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.GONE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.GONE);
           }
           if (tv != null) {
             tv.setVisibility(View.GONE);
           }
        }
        else {
           if (titleHeading != null) {
             titleHeading.setVisibility(View.VISIBLE);
           }
           if (titleLine != null) {
             titleLine.setVisibility(View.VISIBLE);
           }
           if (tv != null) {
             tv.setText(trackDescription);
             tv.setVisibility(View.VISIBLE);
             // The saved scroll offset is applied in a post so it runs after the new text is laid
             // out, and only when the description row is shown.
             final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
             if (sv != null) {
                sv.post(new Runnable() {
                     @Override
                     public void run() {
                        sv.scrollTo(0, trackInfoScrollY);
                     }
                });
             }
           }
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 mirror the ones sent by setTrackAsSoundWithPermission and use the stored row. An
   * empty result array, as for an interrupted request, or a denial does nothing. Other codes go to
   * the base class, and the pending state is always cleared.
   */
  @Override
  public void onRequestPermissionsResult(
      int permissionRequestCode, String[] permissions, int[] grantResults) {
    switch (permissionRequestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
        break;
    }
    this.permissionRequestCode = -1;
    permissionRingtoneType = -1;
  }

  /**
   * For expandable playlists the manager's last status decides: EXPANDED re-runs the expansion,
   * SAVED reloads the JSON copy if it is younger than one day, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestarted();
      final PlaylistStatus status = Radio5158_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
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
    Object obj;
    retainingConfig = true;
    obj = super.onRetainCustomNonConfigurationInstance();
    return obj;
  }

  /**
   * Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is read
   * from the live view only while the info dialog shows; otherwise no offset is written and
   * onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
           View sv = trackInfoView.findViewById(R.id.scrollview);
           if (sv != null) {
             trackInfoScrollY = sv.getScrollY();
             savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
           }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent and PLAYER_TYPE 3 unless already bound or pending,
   * then binds the cache service and registers the receivers. refreshPlaybackUi does nothing while
   * audioService is null, so a first start waits for onServiceConnected.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamingPreference = PodcastPreferences.getPlaybackMode(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // These actions feed AudioServiceReceiver; the other filters feed the ringtone and
      // playlist-manager receivers.
      IntentFilter stateFilter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
      stateFilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneSetFilter =
          new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
      ringtoneSetFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
      ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter(
          "com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction(
          "com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction(
          "com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction(
          "com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Radio5158_PlaylistManager.isSavingOrExpanding(this)) {
           savePlaylist();
      }
    }
    if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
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

    // Cached views are dropped so they are looked up again after a restart, and the refresh
    // animation is stopped because the menu item may be gone.
    trackTitleView = null;
    seekBar = null;
    stopProgressAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    // A toolbar colour of -1 leaves the controls background as it was. The accent is still
    // applied, and -1 there selects the theme tint.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
           controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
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
       }
       else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {
       }
     }
  }

  /**
   * LOADED and EXPANDED both take the manager's playlist and note beforehand whether the service
   * had no playlist or the same one. They then apply repeat OFF and the previous shuffle mode,
   * sync the service, refresh the list, and give the service the playlist when it matched. LOADED
   * also saves it and restarts a paused blink; EXPANDED stops the refresh animation. NOT_LOADED
   * falls back to expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
           boolean wasSame = false;
           if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
             wasSame = true;
           }
           Playlist.RepeatMode repeatMode = getRepeatModeDefault();
           // Read before playlist is replaced, so the old playlist's shuffle mode carries over to
           // the new one.
           Playlist.ShuffleMode shuffleMode = getPlaylistMode();
           final Playlist pl = Radio5158_PlaylistManager.getCurrentPlaylist();
           if (pl != null) {
             playlist = pl;
             playlist.repeatMode = repeatMode;
             playlist.shuffleMode = shuffleMode;
             syncServicePlaylist(playlist);
             refreshTrackList();
             savePlaylist();
             if (wasSame) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
             }
             refreshPlaybackUi();
             if (audioService != null && isPlayingCurrentPlaylist()
                 && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               startBlinking();
             }
           }
      }
      else if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
           expandPlaylist();
      }
      else if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
           boolean wasSame = false;
           if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
             wasSame = true;
           }
           Playlist.RepeatMode repeatMode = getRepeatModeDefault();
           Playlist.ShuffleMode shuffleMode = getPlaylistMode();
           final Playlist pl = Radio5158_PlaylistManager.getCurrentPlaylist();
           if (pl != null) {
             playlist = pl;
             playlist.repeatMode = repeatMode;
             playlist.shuffleMode = shuffleMode;
             syncServicePlaylist(playlist);
             refreshTrackList();
             if (wasSame) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
             }
           }
           stopProgressAnimation();
      }
      else if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app157209.Radio5158.PlaylistManager.broadcast.ERROR".equals(action)) {
           String statusError = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
           if (statusError != null) {
             // valueOf throws IllegalArgumentException for a status name not in PlaylistStatus.
             // Only ERROR_EXPANDING acts, by stopping the refresh animation.
             PlaylistStatus status = PlaylistStatus.valueOf(statusError);
             switch (status) {
                  case ERROR_LOADING:
                    break;
                  case ERROR_EXPANDING:
                    stopProgressAnimation();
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this screen's playlist.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name. Preparing and Playing show the pause
        // button and stop the blink; Stopped resets the progress and clears a real title; Paused
        // shows the play button and blinks. The list redraws after every state change.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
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
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0; the seek bar is moved only when it has been found.
        int seekPos;
        if (seekBar != null) {
          seekPos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(getTimeText(seekPos));
        } else {
          seekPos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
          setCurrentTimeText(getTimeText(seekPos));
        }
      } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows the no_track string. A real text arriving while stopped, when a real
        // title is already shown, clears the title instead: with statusText "Song" and state
        // Stopped, the title becomes "".
        String currentTitle = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
        if (currentTitle == null || currentTitle.length() == 0) {
           currentTitle = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                currentTitle = "";
            }
        }
        setTrackTitleText(currentTitle);
      } else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
        // Error messages replace the title text.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache entries with files on disk and with playback state, and
   * returns whether anything changed so onPostExecute redraws the list. activity must be set
   * before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio5158 activity;

    @Override
    protected final Object doInBackground(Object[] parameters) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean externalStorageAvailable = CacheSettings.isStorageAvailable();
        boolean useQueue = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist plays, currentTrack is AudioItem.empty() instead of the
          // service's item.
          AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String cacheName = track.url;
              boolean isCurrentTrack = track.matches(currentTrack);
              if (activity.audioCacheService.hasEntry(cacheName)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(cacheName);
                // Kept entries are marked unavailable when storage or the file is missing.
                // Non-kept DOWNLOADED entries become available when the file exists and drop to
                // NONE otherwise.
                if (cacheItem.keep) {
                  if (!(externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                    activity.audioCacheService.setAvailable(cacheName, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                    activity.audioCacheService.setAvailable(cacheName, true);
                  } else {
                    activity.audioCacheService.setState(cacheName, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, QUEUED cacheable non-stream tracks start downloading.
                // PLAYING or STREAMING entries that are not the service's current track become
                // STOPPED.
                if (useQueue && cacheState == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isStream()) {
                    activity.audioCacheService.download(track.url);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setState(cacheName, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING or PLAYING while playing and PAUSED while
              // paused. In any other state its entry is left alone.
              if (isCurrentPlaylist && isCurrentTrack) {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(cacheName, playState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; no play states are written.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String cacheName = track.url;
              if (activity.audioCacheService.hasEntry(cacheName)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(cacheName);
                if (cacheItem.keep) {
                  if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                    continue;
                  }
                  activity.audioCacheService.setAvailable(cacheName, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (externalStorageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                    activity.audioCacheService.setAvailable(cacheName, true);
                  } else {
                    activity.audioCacheService.setState(cacheName, CacheItem.CacheState.NONE);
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
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws only when the scan changed something and was not cancelled.
     */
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

/**
 * Posted by onPrepareDialog when the progress dialog opens with no pending item; it closes that
 * dialog and reports the failure.
 */
static final class TrackInfoErrorTask implements Runnable
{
	final Radio5158 radio;
	
	TrackInfoErrorTask(final Radio5158 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(DIALOG_PROGRESS);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * Callback for the asset and HTML tasks. It closes the progress dialog and clears the task state,
 * then fills title and description from the item, and artist, album and year from the result, or
 * empty ones when there is none. The status row stays empty, and showingTrackInfo is set before
 * the info dialog opens.
 */
static final class TrackInfoLoadCallback implements TrackInfoTask.Callback
{
	final Radio5158 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Radio5158 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo cached_item)
	{
		radio.removeDialog(DIALOG_PROGRESS);

		radio.showTrackInfo();

		radio.trackTitle = item.title;

		if (cached_item != null)
		{
			radio.trackArtist = cached_item.artist;
			radio.trackAlbum = cached_item.album;
			radio.trackYear = cached_item.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.showingTrackInfo = true;

		radio.showDialog(DIALOG_TRACK_INFO);
	}
}

/**
 * Callback for stream metadata. Results go through showTrackInfo, which posts the dialog change to
 * the handler.
 */
static final class TrackLoadCallback implements StreamMetadataTask.LoadCallback
{
	final Radio5158 radio;
	final AudioItem item;
	
	TrackLoadCallback(final Radio5158 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult html_info)
	{
		radio.showTrackInfo(item, html_info);
	}

	@Override
	public final void onError(String html, int status_code)
	{
		// Only these two status codes record the URL in lastBadHtml, so the next info request for
		// it skips the fetch; other codes leave it unrecorded.
		if ((status_code == -3) || (status_code == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
}
