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

public class Radio161345 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  private static MivorioActivity.ParentChecker parentChecker;
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistCacheTask cacheTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask pendingTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean startFromBeginning;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private MetadataLoader cacheSession;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  int themeIndex = -1;
  private int pendingRequestType = -1;
  private int pendingRequestValue = -1;
  private PlaybackMode streamMode = PlaybackMode.STREAM;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int toolbarTextColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  private boolean timeBlinkOn = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private int autoPlayTrack = -1;
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      // The binder is expected to be a ServiceBinder holding a reference to the running
      // AudioService. If that reference has been cleared, audioService becomes null, and the null
      // checks below skip the playlist sync.
      Radio161345.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).service.get());
      Radio161345.this.serviceBound = true;

      Radio161345.this.refreshPlaybackUi();
      // The time display only blinks when this screen's playlist is the one loaded in the service
      // and that playback is paused. A paused state from another playlist must not make this
      // screen blink.
      if ((Radio161345.this.audioService != null) && (Radio161345.this.isPlayingCurrentPlaylist()) && (Radio161345.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Radio161345.this.blinkRunner != null)) {
        Radio161345.this.blinkRunner.start();
      }

      if ((Radio161345.this.playlist != null) && (Radio161345.this.audioService != null)) {
        Playlist localPlaylist = Radio161345.this.audioService.getPlaylist();
        // An empty or null service playlist is treated as "no playlist" and is replaced by ours. A
        // non-empty one is adopted only when it matches ours. Adopting the service's own instance
        // keeps its current index and state, so this screen and the service share one object.
        if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
          if (Radio161345.this.playlist.isSameAs(localPlaylist)) {
            Radio161345.this.playlist = localPlaylist;
            // Player type 3 tags requests from this radio screen. The same value is sent as the
            // PLAYER_TYPE extra in every intent this class builds, so these must stay in step.
            Radio161345.this.audioService.playerType = 3;
            // Resume-on-start is cleared whenever this screen takes over the service playlist, so
            // the service does not restart a previous track on its own.
            Radio161345.this.audioService.setForceStart(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Radio161345.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else {
          Radio161345.this.audioService.setPlaylist(Radio161345.this.playlist);
          Radio161345.this.audioService.playerType = 3;
          Radio161345.this.audioService.setForceStart(false);
        }

        // A pending auto-play index from the launching intent takes priority over
        // startFromBeginning. Both flags are cleared after one use so that a later reconnection
        // does not start playback again.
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
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
      // Only the bound flag is cleared here. The audioService reference is kept, and onDestroy
      // nulls it.
      Radio161345.this.serviceBound = false;
    }

  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      Radio161345.this.audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).service.get());
      Radio161345.this.cacheBound = true;
      // Two file names configure the cache. The cache file name is shared, while the index file is
      // specific to this screen.
      Radio161345.this.audioCacheService.setCurrent("audio_cache.dat");
      Radio161345.this.audioCacheService.mergeAndDelete("Radio161345_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
      Radio161345.this.cacheBound = false;
      // The metadata session depends on the cache service, so it is dropped together with the
      // binding.
      Radio161345.this.cacheSession = null;
    }

  };
  /**
   * Each tick flips the current-time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
   * the layout space, so the controls do not shift while paused.
   */
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run() {
      if (Radio161345.this.timeCurrentView != null) {
        TextView localTextView;
        int i;
        if (Radio161345.this.timeBlinkOn) {
          localTextView = Radio161345.this.timeCurrentView;
          i = 0;
        } else {
          localTextView = Radio161345.this.timeCurrentView;
          i = 4;
        }
        localTextView.setVisibility(i);
        // The flag records what the next tick will do. After a tick that showed the text, the next
        // tick hides it.
        Radio161345.this.timeBlinkOn = !Radio161345.this.timeBlinkOn;
      }
    }
  });
  /**
   * This runnable reschedules itself every 1000 ms only while the service reports playing. Once
   * playback stops or pauses it ends by itself, and nothing needs to cancel it.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run() {
      if (Radio161345.this.audioService == null) {
        return;
      }
      int i;
      if (Radio161345.this.seekBar != null) {
        i = Radio161345.this.audioService.getPosition();
        // A position of -1 means the service has no position. The bar still receives -1, but the
        // label shows "0:00" instead of a formatted negative time.
        if (i != -1) {
          Radio161345.this.seekBar.setProgress(i);
          Radio161345.this.setTimeText(TimeFormatter.formatTime(i));
        } else {
          Radio161345.this.seekBar.setProgress(i);
          Radio161345.this.setTimeText("0:00");
        }
        if (Radio161345.this.audioService.isPlaying())
          Radio161345.this.seekBar.postDelayed(this, 1000L);
      }
      else {
        i = Radio161345.this.audioService.getPosition();
        if (i != -1) {
          Radio161345.this.setTimeText(TimeFormatter.formatTime(i));
        } else {
          Radio161345.this.setTimeText("0:00");
        }
        if (Radio161345.this.audioService.isPlaying())
          Radio161345.this.timeCurrentView.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * Builds the text for sharing a track. For title "Song", artist "A" and year "1999" the inner
   * text is "Song (A, 1999)", and empty fields are skipped along with their separators. A web link
   * appends its URI after a space. An item without a title falls back to its URI alone. The result
   * is always wrapped in the listening_to string, so it is never empty, even for a null item.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem) {
    String str = "";
    boolean bool1;
    boolean bool2;
    boolean bool3;
    if (paramAudioItem != null) {
      String str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0))
      {
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;

        bool1 = (str2 != null) && (str2.length() > 0);
        bool2 = (str3 != null) && (str3.length() > 0);
        bool3 = (str4 != null) && (str4.length() > 0);
        if ((bool1) || (bool2) || (bool3)) {
          String str5 = str1 + " (";
          if (bool1) {
            str5 = str5 + str2;
            if (bool2)
              str5 = str5 + ", " + str3;
            if (bool3)
              str5 = str5 + ", " + str4;
          } else if (bool2) {
            str5 = str5 + str3;
            if (bool3)
              str5 = str5 + ", " + str4;
          } else if (bool3) {
            str5 = str5 + str4;
          }
          str1 = str5 + ")";
        }
        str = str1;
        if (paramAudioItem.hasUrl())
        {
          if (str.length() > 0) str = str + " ";

          str = str + paramAudioItem.url;
        }

      }
      else if ((paramAudioItem.url != null) && (paramAudioItem.url.length() > 0)) {
        str = paramAudioItem.url;
      }

    }

    str = getString(R.string.listening_to, new Object[] { str });
    return str;
  }

  /**
   * paramInt1 is the menu request type: 1 is ringtone, 2 is notification and 3 is alarm. paramInt2
   * is the playlist index. The pair is stored before any permission prompt, because the permission
   * result arrives later and reads the stored index.
   */
  private void setRingtoneForType(int paramInt1, int paramInt2) {
    this.pendingRequestType = paramInt1;
    this.pendingRequestValue = paramInt2;

    // A result other than 0 (PERMISSION_GRANTED) means storage cannot be written yet. In that case
    // the ringtone is set only after the user grants the permission in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            // -1 is the positive button and -2 the negative one. Only the positive button
            // continues the flow. Every other outcome clears the pending request so a stale index
            // is never applied later.
            switch (paramAnonymousInt) {
            case -2:
              Radio161345.this.pendingRequestType = -1;
              Radio161345.this.pendingRequestValue = -1;
              break;
            case -1:
              // The request type is reused as the permission request code.
              // onRequestPermissionsResult switches on the same 1, 2 and 3 values.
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            Radio161345.this.pendingRequestType = -1;
            Radio161345.this.pendingRequestValue = -1;
          }

        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // Request type 3 (alarm) maps to ringtone kind 4, while 1 and 2 pass through unchanged.
      // ringtoneTypeName and onRequestPermissionsResult use the same mapping.
      switch (paramInt1) {
      case 1:
        setRingtoneFromItem(paramInt2, 1);
        break;
      case 2:
        setRingtoneFromItem(paramInt2, 2);
        break;
      case 3:
        setRingtoneFromItem(paramInt2, 4);
        break;
      }

      this.pendingRequestType = -1;
      this.pendingRequestValue = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. A file older than paramLong
   * milliseconds is presumably treated as stale by the manager. 0 forces a fresh result, and
   * 86400000 ms is 24 hours.
   */
  private void loadPlaylistWithMaxAge(long paramLong) {
    Intent localIntent = new Intent("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.action.LOAD", null, this, Radio161345_PlaylistManager.class);

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161345_playlist.json");

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);

    startService(localIntent);
  }

  /**
   * Clearing the pending task and item first stops a late listener callback from matching this
   * item again. The dialog swap is posted to the handler because the callback may not arrive on
   * the UI thread.
   */
  // A file's info is in: the request is over, and the dialog opens at its top.
  void showTrackInfo() {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    this.trackInfoScrollY = 0;
  }

  void showTrackInfo(final AudioItem paramAudioItem, final LoadResult paramLoadResult) {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) this.handler.post(new Runnable()
      {
        @Override
        public final void run() {
          // The progress dialog (3) is removed, not just dismissed, so it is rebuilt on the next
          // request. The track info dialog (2) is then shown with its scroll position reset to the
          // top.
          Radio161345.this.removeDialog(3);
          Radio161345.this.fillTrackInfo(paramAudioItem, paramLoadResult);
          Radio161345.this.trackInfoScrollY = 0;
          Radio161345.this.showingTrackInfo = true;
          Radio161345.this.showDialog(2);

          Radio161345.this.isDifferentFromLastHtml(paramAudioItem.url);
        }
      });
  }

  private void fillTrackInfo(AudioItem paramAudioItem, LoadResult paramLoadResult) {
    String str1;

    // LoadResult.empty() is compared by reference and treated like null, so only a real stream
    // result fills the listener and bitrate lines.
    if ((paramLoadResult != null) && (paramLoadResult != LoadResult.empty())) {
      String str2 = System.getProperty("line.separator");

      if (paramLoadResult.getDescription().length() > 0)
        this.trackInfoTitle = paramAudioItem.title + str2 + str2 + paramLoadResult.getDescription();
      else {
        this.trackInfoTitle = paramAudioItem.title;
      }
      // A status of 0 shows "offline" and any other value shows "online". Every line is joined
      // with the platform line separator.
      str1 = getString(paramLoadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + str2 + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramLoadResult.currentListeners), Integer.valueOf(paramLoadResult.uniqueListeners) }) + str2 + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramLoadResult.peakListeners) }) + str2 + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramLoadResult.maxListeners) }) + str2 + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramLoadResult.bitrate) });
    }
    else {
      this.trackInfoTitle = paramAudioItem.title;
      str1 = "";
    }

    this.trackInfoShoutcast = str1;
    // Artist, album and year are always cleared here. onPrepareDialog then hides those rows
    // because they are empty.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * The shuffle mode is applied to both the local playlist and the service's playlist, because
   * they can be different objects. It is then persisted under PLAYLIST_MODE in the shared
   * AudioActivity preferences. A null or empty message skips the toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = paramShuffleMode;
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = paramShuffleMode;
    }
    SharedPreferences localSharedPreferences = getPreferences3();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * Mirrors setPlaylistMode for repeat mode. The service is updated through its setter, and the
   * value is persisted under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getPreferences3();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
    // The same listener serves both OK and Cancel. The listener tells them apart by the button
    // value, -1 or -2.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean paramBoolean) {
    // The pause button shows only when the service is playing this screen's playlist. Playback of
    // another playlist leaves Play visible here.
    int i = (paramBoolean) && (isPlayingCurrentPlaylist()) ? 1 : 0;

    // Buttons are looked up lazily because the controls come from a ViewStub. The cached reference
    // may be null before inflation.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      // 8 is GONE and 0 is VISIBLE. Exactly one of play and pause is visible when both exist.
      if (i != 0)
        this.playButton.setVisibility(8);
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (i != 0)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
  }

  private boolean isCachedFilePresent(String paramString)
  {
    // False when the cache service is not bound, so cached files count as missing until the
    // binding completes.
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getCachedFilePath(paramString)).exists());
  }

  private boolean isDifferentFromLastHtml(String paramString)
  {
    // lastBadHtml holds what Radio161345LoadCallback kept of the last status page that was not a status line. A null
    // URI, or one equal to it, returns false, and callers then skip a refetch.
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * From API 23 on, setting system sounds needs WRITE_SETTINGS, which is granted on a system
   * settings screen rather than through a runtime prompt. The result returns to onActivityResult
   * with request code 50.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2) {
    this.pendingRequestType = paramInt1;
    this.pendingRequestValue = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
        switch (paramAnonymousInt) {
        case -2:
          Radio161345.this.pendingRequestType = -1;
          Radio161345.this.pendingRequestValue = -1;
          break;
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI sends the user straight to this app's entry in the settings screen.
          localIntent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
          Radio161345.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
        Radio161345.this.pendingRequestType = -1;
        Radio161345.this.pendingRequestValue = -1;
      }

    });
  }

  /**
   * Puts the freshly loaded playlist into the service while keeping the service's current track.
   * If the service holds a playlist that does not match this one, the method returns early and the
   * service is left untouched.
   */
  private void syncPlaylistWithService(Playlist paramPlaylist) {
    if ((this.audioService != null) && (paramPlaylist != null)) {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null) {
        Playlist.ensureInitialized();
        // A playlist that is the same object needs no index remapping.
        if (!localPlaylist.isEqualTo(this.playlist)) {
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          // When the service's stored index is missing or points at a different item than the one
          // it is actually playing, the playing item is located in the new list. The lookup is by
          // item first, then by URI.
          if ((i == -1) || (!AudioItem.isSameItem(localPlaylist.getItem(i), this.audioService.getCurrentItem()))) {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null) {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOf(localAudioItem.url);
              }
            } else {
              i = -1;
            }
          }
          // An index that is still -1 or out of range leaves the new playlist's own current index
          // unchanged.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The playback state is copied even when no remapping happened, so the list rows reflect
        // pause or play correctly.
        paramPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private void showToast(String paramString) {
    if ((paramString != null) && (paramString.length() > 0)) {
      // One Toast is reused so that rapid toggles replace the text instead of queueing many
      // toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null) {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no swatch color, and the color then comes from the toolbar theme's text color. The
   * controls use themeColor. toolbarTextColor is a contrast color derived from it when the theme
   * attribute resolves.
   */
  private void applyToolbarColors(int paramInt) {
    if (paramInt == -1) {
      int i = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (i != 0) this.themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, i));
    }
    else
    {
      this.themeColor = paramInt;
    }
    this.toolbarTextColor = this.themeColor;
    int j = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (j != 0) this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, j), this.themeColor);

    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) localImageView1.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

    localImageView1 = (ImageView)findViewById(R.id.pause);
    if (localImageView1 != null) localImageView1.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null) localTextView.setTextColor(this.themeColor);

    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null) localTextView.setTextColor(this.themeColor);

    localImageView1 = (ImageView)findViewById(R.id.stop);
    if (localImageView1 != null) localImageView1.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * paramInt2 is a ringtone kind: 1, 2 or 4. Checks run in order: external storage must be
   * mounted, a playlist must exist, the index must be valid, and the item must not be a live
   * stream. Ringtone kind 1 additionally needs telephony. Each failure shows its own long toast.
   */
  private void setRingtoneFromItem(int paramInt1, int paramInt2)
  {
    AudioItem localAudioItem = null;
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        }

        if (localAudioItem != null) {
          if (!localAudioItem.type.isStream())
          {
            // Notification and alarm sounds are allowed on devices without telephony. Only a
            // ringtone (1) needs a phone.
            if ((hasTelephony() == true) || (paramInt2 != 1)) {
              Intent localIntent = new Intent(this, SetRingtoneService.class);
              localIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", localAudioItem);
              // The playlist folder is passed along so the service can resolve relative asset URIs
              // in the same way onPrepareDialog does.
              localIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              localIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", paramInt2);
              startService(localIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
          }
          else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(paramInt2) }), 1).show();
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(paramInt2) }), 1).show();
  }

  private void setTrackTitle(String paramString)
  {
    // statusText is saved in the instance state and compared against no_track, so it must be
    // updated even when the view is not yet found.
    this.statusText = paramString;

    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }

    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  private void setTimeText(String paramString)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }

    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(paramString);
  }

  private void playTrack(int paramInt)
  {
    AudioItem localAudioItem = null;

    if (this.playlist != null) {
      // The index is set locally first, so the playlist handed to the service already points at
      // the chosen track.
      this.playlist.setCurrentIndex(paramInt);
    }
    // The item is read from the adapter, not from the playlist. A null adapter or a null item does
    // nothing, and in that case no service intent is sent.
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (localPlaylistAdapter != null) localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    if (localAudioItem != null) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setForceStart(false);
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        localIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", paramInt);

        startService(localIntent);

        // The title view is nulled so that refreshPlaybackUi looks it up again and writes the new
        // now-playing text. refreshPlaybackUi writes the title only while this reference is null.
        this.trackTitleView = null;
        if (!this.serviceBound) {
          this.serviceBinding = true;
          // If the service is not yet bound, the bind with flag 1 (BIND_AUTO_CREATE) leads to
          // onServiceConnected, which refreshes the UI.
          bindService(localIntent, this.serviceConnection, 1);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Accepts only the ringtone kinds 1, 2 and 4, not the menu request types 1 to 3. Any other value
   * throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int paramInt) {
    int i;
    switch (paramInt) {
    case 1:
      i = R.string.ringtone;
      break;
    case 2:
      i = R.string.notification_sound;
      break;
    case 4:
      i = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(i);
  }

  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  private void startPlaylistExpand()
  {
    // Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
    // The template playlist is handed over through a static setter before the service starts, so
    // it must be set before startService.
    Intent localIntent = new Intent("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio161345_PlaylistManager.class);

    Playlist.Builder localPlaylistExpander = new Playlist.Builder(this);
    localPlaylistExpander.storagePath = "Radio161345/radio_playlist_157209_130378_161345";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.id = getClass().getName();

    Radio161345_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161345_track_files);

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161345_track_titles);

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161345_track_descriptions);

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161345_track_types);

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161345_playlist.json");

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(localIntent);

    // This shows refresh progress now, or defers it until the menu exists.
    updateRefreshMenu();
  }

  private void refreshPlaylistView() {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null) {
      // The adapter is created once. Later calls only swap the playlist, which keeps the scroll
      // state and the listeners.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio161345));
    }
    else {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) localPlaylistAdapter.setPlaylist(this.playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null) {
      // This restores the list position saved by savePlaybackPosition and defaults to the top.
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) this.layoutManager.scrollToPosition(i);
    }

    if ((this.playlist != null) && (this.audioService != null))
    {
      boolean bool;
      if (this.autoPlayTrack >= 0) {
        bool = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play runs when the service is stopped, or when it is paused on a different
        // playlist. A paused session of this same playlist is left alone so the user can resume
        // it.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.startFromBeginning) return;
        bool = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
        {
          playTrack(0);
        }
      }
      this.startFromBeginning = false;
    }
  }

  /**
   * The name is shared with other audio screens, so the shuffle and repeat preferences stored here
   * are not specific to this screen.
   */
  private SharedPreferences getPreferences3() {
    return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode localShuffleMode = null;

    if (localShuffleMode == null) {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return localShuffleMode;
  }

  private void savePlaybackPosition()
  {
    // A value of -1 from findFirstCompletelyVisibleItemPosition, meaning no item is fully visible,
    // is stored as 0.
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();

        if (localEditor != null) {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null) {
            // playerState and currentTrack are written beside the list index. The code shown here
            // reads back only listIndex.
            localEditor.putString("playerState", this.playlist.playbackState.name());

            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          localEditor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Below API 23 the WRITE_SETTINGS permission is granted at install time, so the check counts
    // as passed.
    boolean bool = true;

    if (Build.VERSION.SDK_INT >= 23) {
      bool = Settings.System.canWrite(this);
    }

    return bool;
  }

  private boolean hasTelephony() {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");

    // 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having telephony.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * If the menu is not created yet, progressWhenReady defers the indicator. onCreateOptionsMenu
   * applies it and the flag survives recreation.
   */
  private void updateRefreshMenu()
  {
    if (this.refreshMenuItem != null) {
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
    // Nothing is shown for a session that belongs to another playlist.
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      int i = 0;
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) setTrackTitle(this.audioService.getTrackTitle());

        i = this.audioService.getPosition();
        if (i != -1) setTimeText(TimeFormatter.formatTime(i)); else {
          setTimeText("0:00");
        }
        // The progress loop starts only while playing. It then keeps itself going.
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
    // The playlist is handed to the manager through the static setter before the save intent runs.
    Intent localIntent = new Intent("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.action.SAVE", null, this, Radio161345_PlaylistManager.class);

    localIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161345_playlist.json");

    Radio161345_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions, such as NO_POSITION from the adapter, are ignored.
    if (paramInt < 0) return;
    playTrack(paramInt);

    getEventName(); getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt) {
    // Menu groups encode the action and the item id encodes the playlist index.
    // onContextItemSelected relies on both.
    if ((this.playlist == null) || (!this.playlist.isValidIndex(paramInt))) return;

    AudioItem localAudioItem = this.playlist.getItem(paramInt);
    if (localAudioItem != null) {
      paramContextMenu.setHeaderTitle(localAudioItem.title);
      paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
    }
    else {
      paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone option needs telephony as well as permission. Notification and alarm options do
    // not.
    if ((this.ringtoneAllowed) && (hasTelephony())) {
      paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationSoundAllowed) {
      paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmSoundAllowed) {
      paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed)
      paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    // Code 50 is the return from the WRITE_SETTINGS screen. If permission is now granted, the
    // stored request is replayed. Otherwise it is dropped.
    switch (paramInt1) {
    case 50:
      if (canWriteSettings()) {
        if ((this.pendingRequestType != -1) && (this.pendingRequestValue != -1))
          setRingtoneForType(this.pendingRequestType, this.pendingRequestValue);
      }
      else {
        this.pendingRequestType = -1;
        this.pendingRequestValue = -1;
      }
      break;
    }

    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View paramView) {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();

    // Play sends the playlist's current index, or 0 without a playlist, with player type 3.
    if (i == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        localIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

        localIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

        startService(localIntent);

        getEventName(); getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause) {
      if (this.audioService != null) {
        Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(localIntent);
      }

    }
    else if (i == R.id.stop) {
      if (this.audioService != null) {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(localIntent);
      }

    }
    else if (i == R.id.prev) {
      // When this playlist is loaded in the service, previous and next go through the service.
      // Otherwise only the local index moves and the list redraws.
      if (isPlayingCurrentPlaylist()) {
        Intent localIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

        startService(localIntent);
      }
      else if (this.playlist != null) {
        this.playlist.previous();

        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

        startService(localIntent);
      }
      else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else if (i == R.id.indicator_shuffle) {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (localRepeatMode) {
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
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // An item id of -1 means no index was attached, and the item is passed to the superclass.
    int i = paramMenuItem.getItemId();
    boolean bool = true;
    Intent localIntent = null;

    if (i == -1) {
      bool = super.onContextItemSelected(paramMenuItem);
    } else {
      switch (paramMenuItem.getGroupId()) {
      case 6:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null) {
            // The live-stream flag does not change the flow here. onPrepareDialog picks stream or
            // HTML metadata loading for dialog 3 from pendingTrackItem.
            localAudioItem.type.isStream();
            this.pendingTrackItem = localAudioItem;
            showDialog(3);
          }
        }
        break;
      case 1:
        if (this.ringtoneAllowed) {
          if (canWriteSettings())
            setRingtoneForType(1, i);
          else {
            requestWriteSettingsPermission(1, i);
          }
        }
        break;
      case 2:
        if (this.notificationSoundAllowed) {
          if (canWriteSettings())
            setRingtoneForType(2, i);
          else {
            requestWriteSettingsPermission(2, i);
          }
        }
        break;
      case 3:
        if (this.alarmSoundAllowed) {
          if (canWriteSettings())
            setRingtoneForType(3, i);
          else {
            requestWriteSettingsPermission(3, i);
          }
        }
        break;
      case 4:
        if (this.shareAllowed) {
          if (this.playlist != null) {
            AudioItem localAudioItem = this.playlist.getItem(i);
            if (localAudioItem != null) {
              String str = buildNowPlayingText(localAudioItem);
              if (str.length() == 0)
                str = getString(R.string.listening_to, new Object[] { AppResources.getActivityTitle(this, this.themeIndex) });

              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }

          if (localIntent != null) {
            startActivity(localIntent);
          }
        }
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isStream()))
          {
            // Separate ids are drawn for the play PendingIntent and the load PendingIntent.
            // Otherwise two getService calls with equal request codes could resolve to the same
            // PendingIntent.
            int j = IdGenerator.nextId();
            Playlist localPlaylist = this.playlist;

            String str1 = localAudioItem.title;

            Intent localIntent1 = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);

            localIntent1.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", i);

            localIntent1.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

            if (localPlaylist != null)
              localIntent1.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", localPlaylist.playlistId);

            localIntent1.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio161345_PlaylistManager.actionPrefix());

            if ((str1 != null) && (!str1.isEmpty()))
            {
              localIntent1.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", str1);
            }

            Intent localIntent2 = Radio161345_PlaylistManager.createLoadIntent(this, "Radio161345_playlist.json");

            // The nested load intent lets the service reload this playlist from its JSON file when
            // it starts from the download callback.
            localIntent1.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), localIntent2, 0));

            PendingIntent localPendingIntent = PendingIntent.getService(this, j, localIntent1, 0);
            if (localPendingIntent != null) {
              // If the cache service is bound, it is called directly. Otherwise a DOWNLOAD intent
              // with AUTOPLAY reaches the same result through startService.
              if (this.audioCacheService != null)
                this.audioCacheService.startDownload(localAudioItem.url, false, true, localPendingIntent);
              else {
                Intent localIntent3 = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                localIntent3.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", localAudioItem.url);

                localIntent3.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);

                localIntent3.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", localPendingIntent);

                startService(localIntent3);
              }

              getEventName(); getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            }
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isStream()))
          {
            if (this.audioCacheService != null)
              this.audioCacheService.download(localAudioItem.url);
            else {
              localIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              localIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", localAudioItem.url);

              localIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);

              startService(localIntent);
            }
          }
        }
        break;
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null) {
            this.audioCacheService.cancelDownload(localAudioItem.url);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(i);
        getEventName(); getActivityTitleForAnalytics();
        break;
      case 16:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()))) {
          boolean bool1 = this.playlist.isCurrentIndex(i);
          if (bool1) {
            this.audioService.playerType = 3;
            this.audioService.setForceStart(false);
            localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

            startService(localIntent);
          }
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()))) {
          boolean bool1 = this.playlist.isCurrentIndex(i);
          if (bool1) {
            this.audioService.playerType = 3;
            this.audioService.setForceStart(false);
            localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

            startService(localIntent);
          }
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean bool1 = false;

          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.playerType = 3;
            this.audioService.setForceStart(false);
            this.audioService.resetPlayer();
            // Releasing the track before resetting the cache entry frees the file the player holds
            // for the current item. For any other item only the reset is needed.
            if (this.audioCacheService != null) this.audioCacheService.setProgress(this.playlist.getUrl(i), 0);
            bool1 = true;
          }
          else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUrl(i), 0);
            bool1 = true;
          }

          if (bool1) {
            RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(localAudioItem.url);
            } else {
              localIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              localIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", localAudioItem.url);

              startService(localIntent);
            }
          }
        }
        break;
      default:
        bool = super.onContextItemSelected(paramMenuItem);
      }
    }

    return bool;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio161345_activity_title);

    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null) {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      // -1 (NO_ID) keeps the stub's inflated layout without an id. onToolbarSwatchReady looks up
      // R.id.music_controls, so that id must come from inside the inflated layout.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) localViewStub.setVisibility(8);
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
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeIndex == -1) this.themeIndex = AppResources.getThemeColor(this);

    Intent localIntent = null;
    int i = 0;

    if (paramBundle != null) {
      this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A track info request that was in flight during recreation is restarted. Setting i forces a
      // fresh playlist load below.
      if (this.pendingTrackItem != null) i = 1;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }

    localIntent = getIntent();
    if (localIntent != null) {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.startFromBeginning = false;

    // While the manager service runs, a load is already under way and its broadcast will deliver
    // the playlist. Only the refresh flags are derived here.
    if (Radio161345_PlaylistManager.isBusyLoading(this) == true) {
      if (paramBundle == null) {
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

        // The maximum age is 24 hours (86400000 ms). It becomes 0 when the track info dialog was
        // open or pending, so a fresh playlist is available to resolve the item.
        long l = 86400000L;
        if ((this.showingTrackInfo) || (i != 0))
          l = 0L;
        loadPlaylistWithMaxAge(l);
      } else {
        // Playlists that cannot be expanded are built straight from the resource arrays, with no
        // service round trip.
        Playlist.Builder localPlaylistExpander = new Playlist.Builder(this);
        localPlaylistExpander.storagePath = "Radio161345/radio_playlist_157209_130378_161345";
        Playlist.Builder localPlaylistExpander2 = localPlaylistExpander.withResources(this, R.array.Radio161345_track_files, R.array.Radio161345_track_titles, R.array.Radio161345_track_descriptions, R.array.Radio161345_track_types);

        localPlaylistExpander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = getPlaylistMode();
        localPlaylistExpander2.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistExpander2.id = getClass().getName();
        this.playlist = localPlaylistExpander2.build();
        refreshPlaylistView();
      }
    }

    // 3 is STREAM_MUSIC, so the volume keys control playback volume on this screen.
    setVolumeControlStream(3);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) this.displayRotation = localDisplay.getRotation();

    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt) {
    switch (paramInt) {
    case 2:
      // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can fill it and
      // read its scroll position.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          Radio161345.this.showingTrackInfo = false;
        }

      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          Radio161345.this.showingTrackInfo = false;
        }

      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          // Cancelling the progress dialog aborts the fetch and clears the item. Otherwise the
          // listener would still match the item and open the info dialog.
          if (Radio161345.this.pendingTask != null) {
            Radio161345.this.pendingTask.cancel(true);
            Radio161345.this.pendingTask = null;
            Radio161345.this.pendingTrackItem = null;

            Radio161345.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);

    if (this.showShareAction) {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null) {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

      }

    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }

    // The refresh action appears only for expandable playlists. A pending progress request
    // recorded before the menu existed is applied now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.progressWhenReady == true) updateRefreshMenu();
    } else {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;

    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // Shuffle items return false so the superclass also handles them. For repeat items false is
    // returned only when there is no playlist.
    boolean bool = true;

    switch (paramMenuItem.getItemId()) {
    case R.id.refresh:
      savePlaybackPosition();
      startPlaylistExpand();

      getEventName(); getActivityTitleForAnalytics();
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();

      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      bool = false;

      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool = false;

      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        bool = false;

      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        bool = false;

      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        bool = false;

      break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(localIntent);
      }

      break;
    case R.id.share:
      String str = "";

      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String str1 = this.audioService.getTrackTitle();
        // The no_track placeholder is never shared as a title.
        if ((str1 != null) && (str1.length() > 0) && (!str1.equals(getString(R.string.no_track)))) str = getString(R.string.listening_to, new Object[] { str1 });

        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl())) {
          if (str.length() > 0) str = str + " ";

          str = str + localAudioItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        str = buildNowPlayingText(this.playlist.getCurrentItem());
      }

      // With nothing to share, the text falls back to "listening to" plus the app name.
      if (str.length() == 0) {
        str = getString(R.string.listening_to, new Object[] { AppResources.getActivityTitle(this, this.themeIndex) });
      }

      Intent localIntent1 = new Intent("android.intent.action.SEND");
      localIntent1.setType("text/plain");
      localIntent1.putExtra("android.intent.extra.TEXT", str);

      startActivity(localIntent1);
      break;
    default:
      bool = false;
    }

    if (!bool)
    {
      bool = super.onOptionsItemSelected(paramMenuItem);
    }

    return bool;
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackPosition();

    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);

    // Dialog 2 fills each section and hides its heading, divider and text when the value is empty.
    // The scroll position is restored after layout through post.
    if (paramInt == 2) {
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) return;

      TextView localTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (localTextView != null) {
        localTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
      View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (localView1 != null) localView1.setVisibility(0);
        if (localView2 != null) localView2.setVisibility(0);
        if (localTextView != null) {
          localTextView.setText(this.trackInfoArtist);
          localTextView.setVisibility(0);
        }
      } else {
        if (localView1 != null) localView1.setVisibility(8);
        if (localView2 != null) localView2.setVisibility(8);
        if (localTextView != null) localTextView.setVisibility(8);
      }
      localView1 = this.trackInfoView.findViewById(R.id.album_heading);
      localView2 = this.trackInfoView.findViewById(R.id.album_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (localView1 != null) localView1.setVisibility(0);
        if (localView2 != null) localView2.setVisibility(0);
        if (localTextView != null) {
          localTextView.setText(this.trackInfoAlbum);
          localTextView.setVisibility(0);
        }
      } else {
        if (localView1 != null) localView1.setVisibility(8);
        if (localView2 != null) localView2.setVisibility(8);
        if (localTextView != null) localTextView.setVisibility(8);
      }
      localView1 = this.trackInfoView.findViewById(R.id.year_heading);
      localView2 = this.trackInfoView.findViewById(R.id.year_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (localView1 != null) localView1.setVisibility(0);
        if (localView2 != null) localView2.setVisibility(0);
        if (localTextView != null) {
          localTextView.setText(this.trackInfoYear);
          localTextView.setVisibility(0);
        }
      } else {
        if (localView1 != null) localView1.setVisibility(8);
        if (localView2 != null) localView2.setVisibility(8);
        if (localTextView != null) localTextView.setVisibility(8);
      }
      localView1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      localView2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (localView1 != null) localView1.setVisibility(0);
        if (localView2 != null) localView2.setVisibility(0);
        if (localTextView != null) {
          localTextView.setText(this.trackInfoShoutcast);
          localTextView.setVisibility(0);
        }
      } else {
        if (localView1 != null) localView1.setVisibility(8);
        if (localView2 != null) localView2.setVisibility(8);
        if (localTextView != null) localTextView.setVisibility(8);
      }
      localView1 = this.trackInfoView.findViewById(R.id.description_heading);
      localView2 = this.trackInfoView.findViewById(R.id.description_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (localView1 != null) localView1.setVisibility(0);
        if (localView2 != null) localView2.setVisibility(0);
        if (localTextView != null) {
          localTextView.setText(this.trackInfoDescription);
          localTextView.setVisibility(0);

          final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (localScrollView != null) {
            localScrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                localScrollView.scrollTo(0, Radio161345.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (localView1 != null) localView1.setVisibility(8);
        if (localView2 != null) localView2.setVisibility(8);
        if (localTextView != null) localTextView.setVisibility(8);
      }
    } else if (paramInt == 3) {
      // Dialog 3 starts the matching fetch. Live streams get stream metadata unless their URI
      // failed last time. Assets use the asset file descriptor, and other items use an HTML fetch.
      final AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem != null) {
        if (localAudioItem.type.isStream()) {
          if (isDifferentFromLastHtml(localAudioItem.url)) {
            this.pendingTrackItem = localAudioItem;
            StreamMetadataTask.LoadCallback local15 = new Radio161345LoadCallback(this, localAudioItem);
            StreamMetadataTask localStreamMetadataTask = new StreamMetadataTask(local15);
            this.pendingTask = localStreamMetadataTask;
            localStreamMetadataTask.execute(new String[] { localAudioItem.url });
          } else {
            showTrackInfo(localAudioItem, LoadResult.empty());
          }

        }
        else
        {
          this.pendingTrackItem = localAudioItem;

          TrackInfoTask.Callback local16 = new Radio161345TrackInfoCallback(this, localAudioItem);
          if (localAudioItem.isAsset()) {
            AssetMetadataTask localAssetMetadataTask = new AssetMetadataTask(local16);
            this.pendingTask = localAssetMetadataTask;
            try {
              String str = localAudioItem.url;
              String str1 = this.playlist != null ? this.playlist.folder : null;
              // Asset URIs are relative to the playlist folder when one is set.
              if ((str1 != null) && (!"".equals(str1))) str = str1 + "/" + str;
              AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(str);
              localAssetMetadataTask.execute(new AssetFileDescriptor[] { localAssetFileDescriptor });
            }
            catch (IOException localIOException) {
              localIOException.printStackTrace();

              // When the asset cannot be opened, the request is cleared and the progress dialog is
              // removed on the UI thread.
              this.pendingTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Radio161345ShowTrackInfoTask(this, localAudioItem));
            }
          }
          else {
            HtmlFetchTask localHtmlFetchTask = new HtmlFetchTask(local16);
            this.pendingTask = localHtmlFetchTask;
            localHtmlFetchTask.execute(new String[] { localAudioItem.url });
          }
        }

      }
      else if (this.handler != null)
        this.handler.post(new Radio161345UnableToGetTrackInfoTask(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt) {
    case 1:
      // The request code matches the type passed to requestPermissions. An index still at -1 leads
      // to the "could not get item" toast. The pending state is cleared in every case below.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromItem(this.pendingRequestValue, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromItem(this.pendingRequestValue, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setRingtoneFromItem(this.pendingRequestValue, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }

    this.pendingRequestType = -1;
    this.pendingRequestValue = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to the screen, an expanded but unsaved playlist is expanded again, and a saved one
    // is reloaded if it is older than 24 hours.
    if (this.playlistExpandable) {
      AdManager.onActivityRestarted();
      PlaylistStatus localPlaylistStatus = Radio161345_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylistWithMaxAge(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The retain call sets the flag and onPause clears it. The flag therefore tells whether the
    // current pause is part of a configuration change.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);

    if (this.pendingTrackItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    View localView;
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        // The live scroll position is read only while the dialog is shown. Otherwise the last
        // stored value is kept.
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);

    paramBundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    this.streamMode = PodcastPreferences.getPlaybackMode(this);

    // serviceBinding stops a second bind while one is in progress. onStop clears it only after a
    // completed bind.
    if ((this.serviceBound != true) && (this.serviceBinding != true)) {
      this.serviceBinding = true;

      Intent localIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);

      localIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

      bindService(localIntent, this.serviceConnection, 1);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");

      localIntentFilter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");

      localIntentFilter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_LOADED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_SAVED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      localIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.ERROR");

      localIntentFilter.addCategory("android.intent.category.DEFAULT");

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist that the manager has not saved is saved before the screen stops, so
    // the next start can load it.
    if ((this.playlistExpandable) &&
      (Radio161345_PlaylistManager.isBusySaving(this) == false)) {
      savePlaylist();
    }

    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if (this.serviceBound == true) {
      // Receivers are unregistered to mirror onStart, and cached views are dropped so that the
      // next start looks them up again.
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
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

    this.trackTitleView = null;
    this.seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means the swatch has no background color. Only the foreground colors are applied then.
    if (paramInt1 != -1) {
      this.toolbarColor = paramInt1;

      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) localLinearLayout.setBackgroundColor(this.toolbarColor);
    }

    applyToolbarColors(paramInt2);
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(str);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      Playlist localPlaylist;
      int i;
      if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        i = 0;
        // Captured before the playlist is replaced. The service adopts the new list only if it had
        // none, or if its list matched the old local one.
        if ((Radio161345.this.audioService != null) && ((Radio161345.this.audioService.getPlaylist() == null) || (Radio161345.this.audioService.getPlaylist().isSameAs(Radio161345.this.playlist))))
        {
          i = 1;
        }

        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode = Radio161345.this.getPlaylistMode();

        localPlaylist = Radio161345_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          Radio161345.this.playlist = localPlaylist;
          // A freshly loaded playlist gets repeat OFF and the current shuffle mode, which
          // overrides the saved values.
          Radio161345.this.playlist.repeatMode = localRepeatMode;
          Radio161345.this.playlist.shuffleMode = localShuffleMode;

          Radio161345.this.syncPlaylistWithService(Radio161345.this.playlist);

          Radio161345.this.refreshPlaylistView();
          // A load is saved again right away, so the manager reports the file as saved.
          Radio161345.this.savePlaylist();

          if (i != 0)
          {
            Radio161345.this.audioService.setPlaylist(Radio161345.this.playlist);
            Radio161345.this.audioService.playerType = 3;
          }

          Radio161345.this.refreshPlaybackUi();

          if ((Radio161345.this.audioService != null) && (Radio161345.this.isPlayingCurrentPlaylist()) && (Radio161345.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            if (Radio161345.this.blinkRunner != null)
              Radio161345.this.blinkRunner.start();
          }
        }
      }
      else if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1)) {
        // With no saved playlist, the playlist is expanded from the resources instead.
        Radio161345.this.startPlaylistExpand();
      } else if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        i = 0;
        if ((Radio161345.this.audioService != null) && ((Radio161345.this.audioService.getPlaylist() == null) || (Radio161345.this.audioService.getPlaylist().isSameAs(Radio161345.this.playlist))))
        {
          i = 1;
        }

        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode = Radio161345.this.getPlaylistMode();

        localPlaylist = Radio161345_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          Radio161345.this.playlist = localPlaylist;
          Radio161345.this.playlist.repeatMode = localRepeatMode;
          Radio161345.this.playlist.shuffleMode = localShuffleMode;

          Radio161345.this.syncPlaylistWithService(Radio161345.this.playlist);

          Radio161345.this.refreshPlaylistView();

          if (i != 0)
          {
            Radio161345.this.audioService.setPlaylist(Radio161345.this.playlist);
            Radio161345.this.audioService.playerType = 3;
          }
        }

        // Progress is hidden even when the expanded playlist came back null.
        Radio161345.this.hideRefreshProgress();
      }
      else if (!"com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
      {
        if ("com.mivorio.dev130378.app157209.Radio161345.PlaylistManager.broadcast.ERROR".equals(str1)) {
          String str2 = paramIntent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
          if (str2 != null) {
            // valueOf throws for an unknown status name. Only an expansion error stops the refresh
            // indicator.
            PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
            switch (localPlaylistStatus) {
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();

      // Broadcasts about another playlist's playback are ignored on this screen.
      if (!Radio161345.this.isPlayingCurrentPlaylist()) {
        return;
      }
      String str3;
      if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(str1))
      {
        str3 = paramIntent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");

        paramIntent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

        // valueOf throws when the STATE extra is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(str3))
        {
        case Playing:
          Radio161345.this.refreshPlaybackUi();

          Radio161345.this.updatePlayPauseButtons(true);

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

          // On stop the title is cleared unless it already shows the no_track placeholder.
          if ((Radio161345.this.statusText != null) && (!Radio161345.this.statusText.equals(Radio161345.this.getString(R.string.no_track))))
          {
            Radio161345.this.setTrackTitle("");
          }
          break;
        default:
          break;
        }

        RecyclerView.Adapter localAdapter = Radio161345.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(str1)) {
        if (Radio161345.this.seekBar != null) {
          int j = paramIntent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

          Radio161345.this.seekBar.setProgress(j);
          Radio161345.this.setTimeText(TimeFormatter.formatTime(j));
        } else {
          int j = paramIntent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

          Radio161345.this.setTimeText(TimeFormatter.formatTime(j));
        }
      } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1)) {
        str3 = paramIntent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
        if ((str3 == null) || (str3.length() == 0)) {
          str3 = Radio161345.this.getString(R.string.no_track);
        }
        else if ((Radio161345.this.audioService != null) && (Radio161345.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Radio161345.this.statusText != null) && (!Radio161345.this.statusText.equals(Radio161345.this.getString(R.string.no_track))))
        {
          str3 = "";
        }
        Radio161345.this.setTrackTitle(str3);
      } else if (!"com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(str1))
      {
        if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(str1)) {
          String str2 = paramIntent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
          if (str2 != null)
            Radio161345.this.setTrackTitle(str2);
        }
      }
    }
  }

  /**
   * Runs off the UI thread and reconciles cache entries with the files on disk and with the
   * service's playback. It returns TRUE when any entry changed, which makes onPostExecute redraw
   * the list. Cancellation is checked before each item.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Radio161345 owner;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.owner.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.owner.audioCacheService != null)) {
        boolean bool8 = CacheSettings.isStorageAvailable();
        boolean bool4 = CacheSettings.isAutoDownloadEnabled();
        if (this.owner.audioService != null) {
          boolean bool2 = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          // With another playlist in the service, a placeholder item is used, so no row matches as
          // current.
          AudioItem localAudioItem = bool2 ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

          int i = this.owner.playlist.size();
          bool1 = false;
          for (int k = 0; (k < i) && (!isCancelled()); k++) {
            AudioItem localAudioItem2 = this.owner.playlist.getItem(k);
            if (localAudioItem2 != null) {
              String str2 = localAudioItem2.url;
              boolean bool5 = localAudioItem2.matches(localAudioItem);
              if (this.owner.audioCacheService.hasEntry(str2)) {
                CacheItem localCacheItem = this.owner.audioCacheService.getItem(str2);
                if (localCacheItem.keep) {
                  // Entries marked downloaded whose file is missing, or whose storage is
                  // unavailable, are unmarked.
                  if (!((bool8) && (this.owner.isCachedFilePresent(localCacheItem.path)))) {
                    this.owner.audioCacheService.setAvailable(str2, false);
                    bool1 = true;
                  }
                } else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((bool8) && (this.owner.isCachedFilePresent(localCacheItem.path))) {
                    this.owner.audioCacheService.setAvailable(str2, true);
                  } else {
                    this.owner.audioCacheService.setState(str2, CacheItem.CacheState.NONE);
                  }
                  bool1 = true;
                }

                CacheItem.CacheState localCacheState = localCacheItem.state;
                if ((bool4) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                  if ((localAudioItem2.isCacheable()) && (!localAudioItem2.type.isStream()))
                  {
                    this.owner.audioCacheService.download(localAudioItem2.url);
                  }
                } else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!bool2) || (!bool5)))
                {
                  this.owner.audioCacheService.setState(str2, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              if ((bool2) && (bool5)) {
                CacheItem.CacheState localCacheState2;
                if (this.owner.audioService.isPlaying()) {
                  if (this.owner.audioService.isStreaming())
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  else
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                } else {
                  // A current item that is neither playing nor paused keeps its cache state.
                  if (!this.owner.audioService.isPaused()) {
                    continue;
                  }
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                this.owner.audioCacheService.setState(str2, localCacheState2);
                bool1 = true;
              }
            }
          }
        } else {
          int i = this.owner.playlist.size();
          bool1 = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++) {
            AudioItem localAudioItem1 = this.owner.playlist.getItem(j);
            if (localAudioItem1 != null) {
              String str1 = localAudioItem1.url;
              if (this.owner.audioCacheService.hasEntry(str1)) {
                CacheItem localCacheItem2 = this.owner.audioCacheService.getItem(str1);
                if (localCacheItem2.keep) {
                  if ((bool8) && (this.owner.isCachedFilePresent(localCacheItem2.path))) {
                    continue;
                  }
                  this.owner.audioCacheService.setAvailable(str1, false);
                } else {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((bool8) && (this.owner.isCachedFilePresent(localCacheItem2.path))) {
                    this.owner.audioCacheService.setAvailable(str1, true);
                  } else {
                    this.owner.audioCacheService.setState(str1, CacheItem.CacheState.NONE);
                  }
                }
                bool1 = true;
              }
            }
          }
        }
      } else if (this.owner.playlist != null) {
        AudioCacheService localAudioCacheService = this.owner.audioCacheService;
      }
      return new Boolean(bool1);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject) {
      Boolean localBoolean = (Boolean)paramObject;

      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.owner.recyclerView != null)) {
        RecyclerView.Adapter localAdapter = this.owner.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
