/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with a bound
 * AudioCacheService for cached copies. The playlist is built from resource arrays or, when those
 * need expanding, obtained from Radio161222_PlaylistManager, which takes load, save and expand
 * intents and answers with local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver turns player broadcasts into button, title and progress changes, but only
 * while isPlaybackReady finds the service holding this activity's playlist. Services are bound and
 * receivers registered in onStart and released in onStop. A track's context menu leads to an info
 * dialog, sharing, cache actions and a permission-gated ringtone flow.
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
import android.view.ViewGroup;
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
 * Acts as the click listener for the play, pause and stop buttons, and as the row-click and
 * row-context-menu listener that refreshPlaylistAdapter hands to PlaylistAdapter by passing this
 * three times.
 */
public class Radio161222 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean sFirstRun = true;
   /**
    * One checker is shared by every instance of this activity; isParentReachable asks it about
    * this activity with the "material" argument.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * File name sent as the FILENAME extra on every load, save and expand intent, and to
    * createLoadIntent, so the manager reads and writes one file for this activity.
    */
   static final String PLAYLIST_NAME = "Radio161222_playlist.json";

   /**
    * Passed to mergeAndDelete once the cache service connects, right after setCurrent has selected
    * "audio_cache.dat" as the service's current store.
    */
   static final String PLAYLIST_CACHE_KEY = "Radio161222_cache.dat";
   /**
    * Action names that PlaylistManagerReceiver is registered for in onStart; each must match
    * exactly what the playlist manager broadcasts, or the activity never learns that a load, save
    * or expand has finished.
    */
   static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.broadcast.PLAYLIST_SAVED";
   static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.broadcast.ERROR";

   /**
    * Actions for the intents that loadPlaylist and savePlaylist start at
    * Radio161222_PlaylistManager.
    */
   static final String AUDIO_SERVICE_LOAD_PLAYLIST_INTENT = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.action.LOAD";
   static final String AUDIO_SERVICE_SAVE_PLAYLIST_INTENT = "com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.action.SAVE";

   /**
    * A value of -1 means not yet resolved; onCreate fills it from AppResources.getThemeColor, and
    * the share paths use it to pick the activity title for fallback text.
    */
   int themeIndex = -1;

   // Context menu group IDs (the item IDs are list positions)
   private static final int MNUCTX_TRACK_INFO = 6;
   /**
    * Group IDs must stay distinct from each other because onContextItemSelected switches on the
    * group alone; the 1, 2 and 3 here are unrelated to the request codes with the same values,
    * which live in a different namespace.
    */
   private static final int MNUCTX_SUB_SET_AS_RINGTONE = 1;
   private static final int MNUCTX_SUB_SET_AS_NOTIFICATION_SOUND = 2;
   private static final int MNUCTX_SUB_SET_AS_ALARM_SOUND = 3;
   private static final int MNUCTX_SUB_SHARE = 4;
   private static final int MNUCTX_SUB_PLAY_CACHE = 11;
   private static final int MNUCTX_SUB_CACHE = 12;
   private static final int MNUCTX_SUB_CANCEL_CACHE = 13;
   private static final int MNUCTX_SUB_PLAY = 14;
   private static final int MNUCTX_SUB_PLAY_FILE = 15;
   private static final int MNUCTX_SUB_PAUSE = 16;
   private static final int MNUCTX_SUB_STOP = 17;
   private static final int MNUCTX_SUB_CLEAR_ENTRY = 18;
   private static final int MNUCTX_SUB_DELETE_FILE = 19;

   /**
    * Mirrors the last text given to setTrackTitle, even when the view was not found, so it
    * survives rotation through the "StatusText" key and can be compared with the no_track string.
    */
   private String statusText;

   /**
    * Created once in onCreate; all three receivers below are registered and unregistered through
    * it, so they only hear broadcasts sent within this app's process.
    */
   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Filled by playerConnection and cleared in onDestroy; nearly every playback action checks it
    * for null and does nothing when the service has not connected yet.
    */
   private AudioService audioService;
   /**
    * Filled by cacheConnection; when it is null the cache actions fall back to starting
    * AudioCacheService with an intent instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;

   /**
    * Cancelled and cleared in onStop, which makes a running MetadataCacheTask leave its loops at
    * their next isCancelled check.
    */
   private MetadataCacheTask refreshTask;

   /**
    * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog to fill the sections and
    * by onSaveInstanceState to capture the scroll offset.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog; reset to 0 when fresh info arrives, saved under
    * "TrackInfoScrollY" and reapplied in onPrepareDialog after layout.
    */
   int trackInfoScrollY;
   /**
    * Texts shown by dialog 2; setTrackInfo fills title, stream statistics and description and
    * blanks artist, album and year, and all six round-trip through the saved instance state.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * Non-null while an info request is pending for this item; it is saved as "GettingTrackInfo" so
    * onCreate knows a request was in flight, and onPrepareDialog(3) starts the fetch for it.
    */
   AudioItem trackInfoItem;
   /**
    * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
    */
   TrackInfoTask infoTask;
   /**
    * Volatile so a write from one thread is seen by reads on another; a stream whose URL equals it
    * skips the metadata task and shows empty statistics.
    */
   volatile String lastBadHtml;

   /**
    * True when Playlist.needsExpansion reports the track arrays must be expanded; it decides
    * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * Asks for track 0 to start once both a playlist and the service exist; onCreate sets it false
    * and the consumers clear it after use.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
    * between a configuration-change retain and the next pause.
    */
   private boolean retainingInstance;

   /**
    * Codes 1 to 3 are used both as runtime permission request codes and as the selector in
    * requestRingtonePermission for the RingtoneManager type; 50 marks the return from the system
    * write-settings screen in onActivityResult.
    */
   private static final int REQ_CODE_CAN_WRITE_SETTINGS = 50;
   private static final int REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
   private static final int REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
   private static final int REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_ALARM = 3;
   /**
    * Both pending fields hold -1 when nothing is pending; pendingRingtoneType holds the playlist
    * position passed by onContextItemSelected, which setAsRingtone later reads as its item index.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtoneType = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Held only while refreshNeeded is true, so startRefreshSpin and stopRefreshSpin can expand or
    * collapse its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spin request made before the options menu existed; onCreateOptionsMenu starts the
    * spin when it finds this set, and it is saved across rotation.
    */
   private boolean refreshSpinning;
   /**
    * Decides whether the refresh item stays in the options menu; set when the playlist is
    * expandable.
    */
   private boolean refreshNeeded;
   /**
    * Set just before dialog 2 is shown and cleared by its OK and cancel handlers;
    * onPrepareDialog(2) fills nothing while it is false.
    */
   boolean showingTrackInfo;

   /**
    * The activity's playlist; it can be replaced by the service's instance when both are the same
    * playlist, or by the manager's current playlist after a load or expand broadcast.
    */
   private Playlist playlist;
   private MetadataLoader cacheHandle;

   /**
    * Looked up lazily, and seekBar and trackTitleView are nulled in onStop so the next use finds
    * them again in the current view tree.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   private PlaybackMode dataSource = PlaybackMode.STREAM;
   /**
    * One Toast is reused so a quick series of messages replaces the text instead of queueing
    * several toasts.
    */
   private Toast toast = null;
   private int toolbarColor;
   /**
    * Default tints, an ARGB colour of mostly opaque white, used until applyThemeColors sets values
    * from the theme or toolbar swatch.
    */
   private int normalColor = 0xDFFFFFFF;
   private int accentColor = 0xDFFFFFFF;
   /**
    * serviceStarting blocks a second bindService in onStart while a connection is pending; both
    * flags are reset together in onStop after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   /**
    * Gates the Share entry in the row context menu and the handling of that entry in
    * onContextItemSelected.
    */
   private boolean menuPlaylistVisible = true;
   /**
    * Decides whether the toolbar share item is kept and pinned as an action, or removed from the
    * menu.
    */
   private boolean menuShareVisible = true;

   /**
    * Toggled on each blink tick so the time label alternates between visible and invisible while
    * paused.
    */
   private boolean blinkVisible = false;

   /**
    * Created when the activity is constructed on the main thread, so work posted from task
    * callbacks runs on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   private int lastRotation = -1;

   /**
    * Row to start when the activity opens, taken from the "AutoPlayTrack" extra; -1 means none and
    * takes priority over autoPlayPending.
    */
   private int autoPlayTrack = -1;

   /**
    * Bound in onStart with the START action and again from playTrack when not yet bound; on
    * connection it reconciles the playlists and runs any pending auto-play.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected (ComponentName name, IBinder service)
      {
         // The binder carries a reference to the running service, read here with get(); the UI is
         // refreshed at once so buttons and time reflect the service's current state.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.service.get();
         serviceBound = true;
         refreshPlaybackUi();

         // A service that is already paused on this playlist makes the time label start blinking
         // as soon as the activity reconnects.
         if ((audioService != null) && isPlaybackReady() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlink();

         if (playlist != null && audioService != null)
         {
            Playlist pl = audioService.getPlaylist();
            // An empty or missing service playlist gets the activity's, so later play intents have
            // something to index into.
            if (pl == null || pl.size() == 0) {
               // There is no current playlist in the service, so we just use the one we've got...
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setForceStart(false);
            }
            else {
               // When both describe the same playlist the activity adopts the service's instance,
               // so current index and playback state are shared objects; a different, non-empty
               // service playlist is left alone and isPlaybackReady then stays false.
               if (playlist.isSameAs(pl)) {
                  playlist = pl;
                  audioService.playerType = 3;
                  audioService.setForceStart(false);
                  PlaylistAdapter a2 = (PlaylistAdapter)recyclerView.getAdapter();
                  if (a2 != null)
                     a2.setPlaylist(pl);
               }
            }

            // A specific track wins over the generic pending request; the return keeps track 0
            // from also being started.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
               return;
            }
            if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected (ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * On connection the service's current store is selected before merging, since mergeAndDelete
    * works on the data under PLAYLIST_CACHE_KEY relative to that store.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected (ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.service.get();
         cacheBound = true;

         audioCacheService.setCurrent("audio_cache.dat");
         audioCacheService.mergeAndDelete(PLAYLIST_CACHE_KEY);
      }

      @Override
      public void onServiceDisconnected (ComponentName name)
      {
         // Dropping the flag lets onStart bind again after the service process goes away.
         cacheBound = false;
         cacheHandle = null;
      }
   };

   /**
    * Each tick flips the label's visibility; startBlink runs it for the paused state and stopBlink
    * ends it and makes the label visible again.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run ()
      {
         if (timeCurrentView != null)
         {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
    * ends the updates without an explicit cancel.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run ()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int progress = audioService.getPosition();
               // A position of -1 means none is known; the label shows 0:00 and the seek bar is
               // given the -1 itself.
               if (progress != -1)
               {
                  seekBar.setProgress(progress);
                  setTimeText(TimeFormatter.formatTime(progress));
               }
               else
               {
                  seekBar.setProgress(progress);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               int progress = audioService.getPosition();
               if (progress != -1)
                  setTimeText(TimeFormatter.formatTime(progress));
               else
                  setTimeText("0:00");
               if (audioService.isPlaying())
                  timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Builds share text as title, then any non-empty artist, album and year in parentheses joined
    * by ", ", then the URL when item.hasUrl() is true. Example: title "Song", artist "A", no
    * album, year "1999" gives "Song (A, 1999)" plus a space and the URL. With no title but a URL
    * the URL alone is used; a null item gives an empty subtitle, still passed to listening_to.
    */
   private String buildNowPlayingText (AudioItem item)
   {
      String subtitle = "";
      if (item != null && item.title != null && item.title.length() > 0)
      {
         subtitle = item.title;
         boolean hasTag = false;
         String artistTag = "";
         String albumTag = "";
         String yearTag = "";
         if (item.artist != null && item.artist.length() > 0)
         {
            hasTag = true;
            artistTag = item.artist;
         }
         if (item.album != null && item.album.length() > 0)
         {
            hasTag = true;
            albumTag = item.album;
         }
         if (item.year != null && item.year.length() > 0)
         {
            hasTag = true;
            yearTag = item.year;
         }
         // hasTag guarantees at least one of the three tags is non-empty, so the parentheses never
         // close around nothing.
         if (hasTag)
         {
            subtitle += " (";
            if (artistTag != null && artistTag.length() > 0)
            {
               subtitle += artistTag;
               if (albumTag != null && albumTag.length() > 0)
               {
                  subtitle += ", " + albumTag;
                  if (yearTag != null && yearTag.length() > 0)
                     subtitle += ", " + yearTag;
               }
               else if (yearTag != null && yearTag.length() > 0)
                  subtitle += ", " + yearTag;
            }
            else if (albumTag != null && albumTag.length() > 0)
            {
               subtitle += albumTag;
               if (yearTag != null && yearTag.length() > 0)
                  subtitle += ", " + yearTag;
            }
            else if (yearTag != null && yearTag.length() > 0)
               subtitle += yearTag;
            subtitle += ")";
         }
         if (item.hasUrl())
         {
            subtitle += " ";
            subtitle += item.url;
         }
      }
      else if (item != null && item.url != null && item.url.length() > 0)
         subtitle = item.url;

      return getString(R.string.listening_to, subtitle);
   }

   /**
    * Stores the request so every later path can finish it, then calls setAsRingtone directly if
    * storage write access is held; otherwise it asks the system, after a rationale dialog when
    * Android says one is due, and the answer arrives in onRequestPermissionsResult.
    */
   private void requestRingtonePermission (int requestCode, int ringtoneType)
   {
      // Save the data for use when user accepts the permission request
      pendingRequestCode = requestCode;
      pendingRingtoneType = ringtoneType;

      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // We do not have permission to write to external storage
         boolean needExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

         if (needExplanation)
         {
            // Show the user a dialog to explain why we need this permission
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
              {
                 public void onClick(DialogInterface dialog, int which)
                 {
                    switch (which)
                    {
                       case DialogInterface.BUTTON_POSITIVE:
                          // The stored pendingRequestCode equals requestCode here, so
                          // onRequestPermissionsResult receives the same code and picks the same
                          // ringtone type.
                          ActivityCompat.requestPermissions(Radio161222.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                          break;
                       case DialogInterface.BUTTON_NEGATIVE:
                          pendingRequestCode = -1;
                          pendingRingtoneType = -1;
                          break;
                       default:
                          pendingRequestCode = -1;
                          pendingRingtoneType = -1;
                          break;
                    }
                 }
              }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(final DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            });
         }
         else
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      else
      {
         // Request codes 1, 2 and 3 map to ringtone, notification and alarm; pendingRingtoneType
         // carries the row index into setAsRingtone.
         if (requestCode == REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE)
            setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
         else if (requestCode == REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION)
            setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
         else if (requestCode == REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_ALARM)
            setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
         // Cleared after the direct path so a later onActivityResult cannot replay this request.
         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * The manager accepts a saved playlist no older than maxAgeMillis; it answers with
    * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver expand the arrays instead.
    */
   private void loadPlaylist (long maxAgeMillis)
   {
      Intent intent = new Intent(AUDIO_SERVICE_LOAD_PLAYLIST_INTENT, null, this, Radio161222_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Runs from a metadata task callback. The dialog work is posted to the UI thread: the progress
    * dialog (3) is removed, then the info dialog (2) is shown.
    */
   // A file's info is in: the request is over, and the dialog opens at its top.
   void showTrackInfo ()
   {
      infoTask = null;
      trackInfoItem = null;
      trackInfoScrollY = 0;
   }

   /**
    * Called from a metadata task callback; the task and pending item are cleared at once, while
    * all dialog work is posted to the UI thread.
    */
   void showTrackInfo (final AudioItem item, final LoadResult lr)
   {
      infoTask = null;
      trackInfoItem = null;
      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public void run ()
            {
               // The progress dialog is removed, not dismissed, so the next showDialog(3) builds a
               // fresh one and onPrepareDialog starts a new fetch.
               removeDialog(3);
               setTrackInfo(item, lr);
               trackInfoScrollY = 0;
               // Must be set before showDialog(2), because onPrepareDialog(2) leaves the view
               // unfilled when this flag is false.
               showingTrackInfo = true;
               Radio161222.this.showDialog(2);
               hasNewBadHtml(item.url);
            }
         });
      }
   }

   /**
    * Applies the mode to both the activity's and the service's playlist, since they can be
    * separate objects, and persists it under "PLAYLIST_MODE"; callers from the options menu pass a
    * null message and get no toast.
    */
   private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
         playlist.shuffleMode = shuffleMode;

      Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
      if (playlist2 != null)
         playlist2.shuffleMode = shuffleMode;

      // commit() writes synchronously, so the saved mode is on disk before the toast appears.
      SharedPreferences prefs = getPreferences2();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * The service's mode changes through setRepeatMode rather than a field; the choice is persisted
    * under "REPEAT_MODE", though the load and expand handlers reset the playlist's repeat mode to
    * OFF.
    */
   private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      SharedPreferences prefs = getPreferences2();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Fills the info-dialog texts from the item and an optional load result; lr is used unless it
    * is null or the very object LoadResult.empty() returns, compared by reference.
    */
   private void setTrackInfo (AudioItem item, LoadResult lr)
   {
      String shoutcast;
      if (lr != null && lr != LoadResult.empty())
      {
         String nl = System.getProperty("line.separator");
         // A non-empty description is placed under the title after a blank line, built from two
         // platform line separators.
         trackInfoTitle = (lr.getDescription().length() > 0) ? item.title + nl + nl + lr.getDescription() : item.title;
         // Five lines of statistics: online or offline status when online is non-zero, current and
         // unique listeners, peak, maximum and bitrate, each formatted by its string resource.
         shoutcast = getString((lr.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                     getString(R.string.metadata_current_listeners, lr.currentListeners, lr.uniqueListeners) + nl +
                     getString(R.string.metadata_peak_listeners, lr.peakListeners) + nl +
                     getString(R.string.metadata_max_listeners, lr.maxListeners) + nl +
                     getString(R.string.metadata_bitrate, lr.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      // Artist, album and year are blanked, so onPrepareDialog hides those sections for any info
      // set here.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * The same listener handles OK and Cancel and tells them apart by the which argument;
    * dismissing by back or an outside touch goes to cancelListener.
    */
   private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause shows only when the service is playing this activity's playlist; in every other case
    * play shows, so exactly one of the two is visible when both exist.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playbackReady = isPlaying && isPlaybackReady();
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (playbackReady)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playbackReady)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False for an unbound cache service or a null or empty name; otherwise the name is resolved to
    * a path by the service and checked on disk. MetadataCacheTask calls it from its background
    * thread.
    */
   private boolean cacheFileExists (String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists();
   }

   /**
    * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
    */
   private boolean hasNewBadHtml (String url)
   {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Used on API 23 and above when the app may not write system settings; OK opens the system
    * screen for this package, and onActivityResult with code 50 resumes with
    * requestRingtonePermission using the stored values.
    */
   private void requestWriteSettingsPermission (int requestCode, int ringtoneType)
   {
      // Save the data for use when user accepts the permission request
      pendingRequestCode = requestCode;
      pendingRingtoneType = ringtoneType;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                        startActivityForResult(intent, Radio161222.REQ_CODE_CAN_WRITE_SETTINGS);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(final DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            }
      );
   }

   /**
    * Hands a freshly loaded or expanded playlist to the service, carrying the playing track's
    * position over when the service held the same playlist under another instance. A service
    * playlist that is a different playlist makes the method return without handing anything over.
    */
   private void syncServicePlaylist (Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null)
         {
            Playlist.ensureInitialized();
            // Unless the service already holds this playlist, carry the current track over to the new one
            if (!audioPlaylist.isEqualTo(playlist))
            {
               if (!audioPlaylist.isSameAs(newPlaylist))
                  return;

               // Example: the service sits at index 4 but the item there no longer matches what it
               // plays; that item is looked up in the new list, by item and then by URL, say found
               // at 2, and 2 becomes the new current index.
               int index = audioPlaylist.getCurrentIndex();

               // Check if the current item matches that at the current index
               if (index == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  // Try to find the index of the item that is playing
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                        index = newPlaylist.indexOf(item.url);
                  }
                  else
                     index = -1;
               }

               // An index still -1 or out of range leaves the new playlist's current index
               // unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied even when the index was not carried over, so
            // the list reflects playing or paused correctly.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Empty or null text is ignored; the single Toast is created on first use and its text swapped
    * afterwards.
    */
   private void showToast(String text)
   {
      if (text != null && text.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * A backColor of -1 means take the control colour from the toolbar theme; if that theme
    * attribute is missing, normalColor keeps its previous value.
    */
   private void applyThemeColors (int backColor)
   {
      if (backColor == -1)
      {
         // No colour given, so take it from the toolbar theme...
         int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (resId != 0)
         {
            backColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resId));
            normalColor = backColor;
         }
      }
      else
         normalColor = backColor;

      // The accent colour starts from the normal colour and is adjusted for the toolbar theme
      accentColor = normalColor;
      int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
         accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, resId), normalColor);

      // SRC_IN keeps each icon's shape and alpha but replaces its colour with normalColor.
      ImageView iv = (ImageView)findViewById(R.id.play);
      if (iv != null)
         iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null)
         iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null)
         tv.setTextColor(normalColor);
      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null)
         tv.setTextColor(normalColor);
      iv = (ImageView)findViewById(R.id.stop);
      if (iv != null)
         iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Works on the row at contextMenuIndex; live streams are refused, and so is a ringtone on a
    * device with no phone radio. Otherwise SetRingtoneService receives the item, the playlist
    * folder and the type, and reports back through the broadcasts SetRingtoneReceiver listens for.
    */
   private void setAsRingtone (int contextMenuIndex, int ringtoneType)
   {
      String state = Environment.getExternalStorageState();
      boolean isSdCardAvailable = Environment.MEDIA_MOUNTED.equals(state);
      // Only a mounted external storage state counts; every other state produces the
      // no-external-storage message.
      if (isSdCardAvailable)
      {
         if (playlist != null)
         {
            AudioItem item = (playlist.isValidIndex(contextMenuIndex) ? playlist.getItem(contextMenuIndex) : null);
            if (item != null)
            {
               if (item.type.isStream())
               {
                  String missing = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                  Toast.makeText(this, missing, Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               else
               {
                  Intent intent = new Intent(Radio161222.this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The label is looked up lazily, so calls made before the controls exist are dropped silently.
    */
   private void setTimeText (String text)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(text);
   }

   /**
    * Does nothing without the service; otherwise the service gets this playlist and a play intent
    * for the row, and a bind follows if the connection is not up yet. The index must be an adapter
    * position, since the item comes from the adapter.
    */
   private void playTrack (int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter a2 = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (a2 != null) ? a2.getItem(index) : null;
      if (item != null && audioService != null)
      {
         // The playlist is handed over before the intent, so TRACK_INDEX refers to this activity's
         // list.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setForceStart(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
         startService(intent);

         // Clearing the cached title view makes refreshPlaybackUi, which sets the title only when
         // this view is null, read the new track's title.
         trackTitleView = null;

         if (!serviceBound)
         {
            serviceStarting = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
            refreshPlaybackUi();
      }
   }

   /**
    * The title is stored in statusText first so it is kept for rotation even when the view cannot
    * be found.
    */
   private void setTrackTitle (String title)
   {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Only ringtone, notification and alarm are accepted; any other value throws
    * IllegalArgumentException before a string is loaded.
    */
   private String ringtoneTypeName (int ringtoneType)
   {
      int mesgId = -1;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            mesgId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            mesgId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            mesgId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(mesgId);
   }

   private static String analyticsEventName ()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Registers a fresh playlist descriptor as the manager's current one, then sends it the four
    * resource array IDs to expand; SAVE_AFTER_EXPANDING asks the manager to save the result, and
    * the spinner runs until EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist ()
   {
      Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio161222.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio161222_PlaylistManager
            .class);
      Playlist.Builder pe = new Playlist.Builder(this);
      // Must match the storage path used when onCreate builds the playlist directly, so both paths
      // refer to the same stored data.
      pe.storagePath = "Radio161222/radio_playlist_157209_130378_161222";
      pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
      pe.shuffleMode = getPlaylistMode();
      pe.repeatMode = Playlist.RepeatMode.OFF;
      pe.id = getClass().getName();
      Radio161222_PlaylistManager.setCurrentPlaylist(pe.build());
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161222_track_files);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161222_track_titles);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161222_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161222_track_types);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshSpin();
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
    * "listIndex" saved by savePlaybackState, 0 by default. Any pending auto-play runs only if the
    * service is stopped, or paused on a different playlist, so a same-playlist pause is not
    * interrupted.
    */
   private void refreshPlaylistAdapter ()
   {
      if (recyclerView == null)
         return;
      else if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio161222));
      }
      else
      {
         PlaylistAdapter a2 = (PlaylistAdapter)recyclerView.getAdapter();
         if (a2 != null)
            a2.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same))
               playTrack(0);
         }
         else
            return;
         // Reached after either auto-play branch, so a request is dropped even when the player was
         // busy; the no-request branch returns earlier.
         autoPlayPending = false;
      }
   }

   /**
    * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
    * per-activity file used for list position and playback state.
    */
   private SharedPreferences getPreferences2()
   {
      return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Prefers the activity's playlist, then the service, then SEQUENTIAL when neither is available.
    */
   private Playlist.ShuffleMode getPlaylistMode ()
   {
      Playlist.ShuffleMode mode = null;
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Stores the first fully visible row, the playback state name and the current track index in
    * this activity's preferences; nothing is saved before the layout manager exists.
    */
   private void savePlaybackState ()
   {
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // No fully visible row, as in an empty list, reports -1, which is stored as 0 so the
         // later scroll stays in range.
         if (listIndex == -1)
            listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * The key gate for player-driven UI: true only when the service is bound and holds the same
    * playlist as this activity.
    */
   private boolean isPlaybackReady ()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private void stopBlink ()
   {
      if (progressBlinker != null && timeCurrentView != null)
      {
         progressBlinker.stop();
         // The label is forced visible so stopping mid-blink never leaves the time hidden.
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Before API 23 no runtime grant exists for writing system settings, so true is returned.
    */
   private boolean canWriteSettings ()
   {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= 23)
         canWrite = Settings.System.canWrite(this);
      else
         canWrite = true;

      return canWrite;
   }

   private boolean hasPhoneService ()
   {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having phone service; a PHONE_TYPE_NONE device such
      // as a Wi-Fi-only tablet gets false, which hides and blocks ringtone setting.
      boolean hasPhoneService = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

      return hasPhoneService;
   }

   private void startRefreshSpin ()
   {
      // Without the menu item yet, remember to start spinning once it exists
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         // The spin has started, so the deferred request is cleared.
         refreshSpinning = false;
      }
      else
         refreshSpinning = true;
   }

   private void resetProgress ()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setTimeText("0:00");
   }

   /**
    * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not restart
    * the spinner.
    */
   private void stopRefreshSpin()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshSpinning = false;
   }

   /**
    * Only acts when the service is playing from this playlist: sets the title if the view is not
    * cached yet, shows the position or 0:00, starts the one-second updater while playing, and
    * picks play or pause.
    */
   private void refreshPlaybackUi()
   {
      if (audioService != null && isPlaybackReady())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
               setTrackTitle(audioService.getTrackTitle());
            int progress = audioService.getPosition();
            if (progress != -1)
               setTimeText(TimeFormatter.formatTime(progress));
            else
               setTimeText("0:00");
            if (audioService.isPlaying())
            {
               if (timeCurrentView != null)
                  timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else
            setTimeText("0:00");
         boolean isPlaying = audioService.isPlaying();
         updatePlayPauseButtons(isPlaying);
      }
   }

   /**
    * The manager saves whatever it holds as the current playlist, so this playlist is registered
    * first; the PLAYLIST_SAVED answer needs no action.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent(AUDIO_SERVICE_SAVE_PLAYLIST_INTENT, null, this, Radio161222_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
      Radio161222_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startBlink ()
   {
      if (progressBlinker != null)
         progressBlinker.start();
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position < 0)
         return;

      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's item ID is the row index so onContextItemSelected can recover the track; a row
    * with a null item gets a generic title and no Track Info entry.
    */
   @Override
   public void onCreateItemContextMenu (ContextMenu menu, int index)
   {
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item == null)
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         else
         {
            menu.setHeaderTitle(item.title);

            menu.add(MNUCTX_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         }

         // The ringtone entry also requires telephony, matching the check setAsRingtone makes.
         if (ringtoneEnabled && hasPhoneService())
            menu.add(MNUCTX_SUB_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            menu.add(MNUCTX_SUB_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            menu.add(MNUCTX_SUB_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
         if (menuPlaylistVisible)
            menu.add(MNUCTX_SUB_SHARE, index, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics ()
   {
      return getString(R.string.Radio161222_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics ()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor ()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray ()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity ()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable ()
   {
      // The checker decides whether the parent activity can be navigated to, given this activity
      // and the "material" argument.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled ()
   {
      return true;
   }

   /**
    * Only the write-settings return is handled here; if settings may now be written and a request
    * is still pending, the storage-permission step follows, and super runs for every code.
    */
   @Override
   protected void onActivityResult (int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case REQ_CODE_CAN_WRITE_SETTINGS:
            if (canWriteSettings())
            {
               // User has enabled the permission - continue with pending operation...
               if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                  requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed ()
   {
      super.onBackPressed();
   }

   /**
    * Dispatches on the clicked view's ID; transport actions go to the service as intents so the
    * service, not the activity, changes the player state.
    */
   @Override
   public void onClick (View v)
   {
      if (v == null)
         return;
      int id = v.getId();

      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Resumes at the playlist's current index, which can be -1 when none is set, or 0 when
            // there is no playlist.
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // With the service on this playlist it moves tracks; otherwise only the local cursor
         // moves and the list is redrawn to show the new current row.
         if (isPlaybackReady())
         {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null)
                  a.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.next)
      {
         if (isPlaybackReady())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter a = recyclerView.getAdapter();
               if (a != null)
                  a.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Toggles between SEQUENTIAL and SHUFFLE, reading the mode through getPlaylistMode so a
         // missing playlist still has a defined mode.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode counts
         // as OFF, so the first tap picks ONE_TRACK.
         Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (mode)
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
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();
      // Entries not built by onCreateItemContextMenu carry no row index and go to the superclass.
      if (index == -1)
         return super.onContextItemSelected(item);

      boolean handled = true;
      int groupId = item.getGroupId();
      switch (groupId)
      {
         case MNUCTX_SUB_SET_AS_RINGTONE:
            if (ringtoneEnabled)
            {
               // Write-settings permission is checked first; only with it does the
               // storage-permission step start.
               if (canWriteSettings())
                  requestRingtonePermission(REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, index);
               else
                  requestWriteSettingsPermission(REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, index);
            }
            break;
         case MNUCTX_TRACK_INFO:
            if (playlist != null)
            {
               AudioItem trackInfoItem = playlist.getItem(index);
               if (trackInfoItem != null)
               {
                  trackInfoItem.type.isStream();
                  this.trackInfoItem = trackInfoItem;
                  // The item is stored before showing dialog 3, because onPrepareDialog(3) reads
                  // trackInfoItem to start the fetch.
                  showDialog(3);
               }
            }
            break;
         case MNUCTX_SUB_SHARE:
         {
            if (menuPlaylistVisible)
            {
               Intent intent = null;
               if (playlist != null)
               {
                  AudioItem item2 = playlist.getItem(index);
                  if (item2 != null)
                  {
                     String nowPlayingText = buildNowPlayingText(item2);
                     String sharedText;
                     // Empty now-playing text falls back to "listening to" plus the activity title
                     // chosen by themeIndex.
                     if (nowPlayingText.length() == 0)
                     {
                        String longName = AppResources.getActivityTitle(this, themeIndex);
                        sharedText = getString(R.string.listening_to, longName);
                     }
                     else
                        sharedText = nowPlayingText;
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               if (intent != null)
                  startActivity(intent);
            }
            break;
         }
         case MNUCTX_SUB_PLAY:
         case MNUCTX_SUB_PLAY_FILE:
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
         case MNUCTX_SUB_PLAY_CACHE:
         {
            if (playlist != null)
            {
               AudioItem cacheTrack = playlist.getItem(index);
               // Only cacheable non-stream items can be downloaded and then played from the cache.
               if (cacheTrack != null && cacheTrack.isCacheable() && !cacheTrack.type.isStream())
               {
                  // A fresh request code per PendingIntent keeps the play and load intents from
                  // matching an earlier PendingIntent and reusing its extras, which flags 0 would
                  // otherwise allow.
                  int requestId = IdGenerator.nextId();

                  Playlist pl = playlist;
                  String title = cacheTrack.title;

                  Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
                  cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
                  cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                  if (pl != null)
                     cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", pl.playlistId);
                  cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio161222_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty())
                     cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                  // The load intent travels inside the play intent as a PendingIntent, so the
                  // player can reload this playlist from its file when it runs.
                  Intent pendingLoadIntent = Radio161222_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                  cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), pendingLoadIntent, 0));

                  PendingIntent playIntent = PendingIntent.getService(this, requestId, cacheIntent, 0);
                  if (playIntent != null)
                  {
                     // A bound cache service starts the download directly with playIntent to run
                     // afterwards; otherwise a DOWNLOAD intent carries the same request with
                     // AUTOPLAY set.
                     if (audioCacheService != null)
                        audioCacheService.startDownload(cacheTrack.url, false, true, playIntent);
                     else
                     {
                        cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", cacheTrack.url);
                        cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", playIntent);
                        startService(cacheIntent);
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     // Without a PendingIntent the download is not started and the analytics calls
                     // below are skipped.
                     break;
                  }
                  analyticsEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }
         case MNUCTX_SUB_CACHE:
         {
            if (playlist != null)
            {
               AudioItem cacheTrack = playlist.getItem(index);
               if (cacheTrack != null && cacheTrack.isCacheable() && !cacheTrack.type.isStream())
               {
                  // Plain download with no auto-play; the unbound fallback sends AUTOPLAY false.
                  if (audioCacheService != null)
                     audioCacheService.download(cacheTrack.url);
                  else
                  {
                     Intent cacheIntent =
                           new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", cacheTrack.url);
                     cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         }
         case MNUCTX_SUB_CANCEL_CACHE:
         {
            // Cancelling needs a bound cache service; there is no intent fallback here.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem cacheTrack = playlist.getItem(index);
               if (cacheTrack != null)
                  audioCacheService.cancelDownload(cacheTrack.url);
            }
            break;
         }
         case MNUCTX_SUB_PAUSE:
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            if (isPlaybackReady() && playlist.isCurrentIndex(index))
            {
               audioService.playerType = 3;
               audioService.setForceStart(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case MNUCTX_SUB_STOP:
            if (isPlaybackReady() && playlist.isCurrentIndex(index))
            {
               audioService.playerType = 3;
               audioService.setForceStart(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case MNUCTX_SUB_CLEAR_ENTRY:
         {
            if (audioService != null && playlist != null)
            {
               boolean changed = false;
               // The row playing in the service has its player reset and its saved progress
               // zeroed; other rows only have their progress zeroed, and that needs a bound cache
               // service.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 3;
                  audioService.setForceStart(false);
                  audioService.resetPlayer();
                  if (audioCacheService != null)
                     audioCacheService.setProgress(playlist.getUrl(index), 0);
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress(playlist.getUrl(index), 0);
                  changed = true;
               }
               if (changed)
               {
                  // Redrawn only when something changed, so each row shows its new progress.
                  RecyclerView.Adapter a = recyclerView.getAdapter();
                  if (a != null)
                     a.notifyDataSetChanged();
               }
            }
            break;
         }
         case MNUCTX_SUB_DELETE_FILE:
         {
            if (playlist != null)
            {
               AudioItem cacheTrack = playlist.getItem(index);
               if (cacheTrack != null)
               {
                  // A bound cache service deletes directly; otherwise a DELETE intent asks the
                  // service to do it.
                  if (audioCacheService != null)
                     audioCacheService.deleteCachedFile(cacheTrack.url);
                  else
                  {
                     Intent cacheIntent =
                           new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", cacheTrack.url);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         }
         case MNUCTX_SUB_SET_AS_NOTIFICATION_SOUND:
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  requestRingtonePermission(REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, index);
               else
                  requestWriteSettingsPermission(REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION, index);
            }
            break;
         case MNUCTX_SUB_SET_AS_ALARM_SOUND:
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  requestRingtonePermission(REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_ALARM, index);
               else
                  requestWriteSettingsPermission(REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_ALARM, index);
            }
            break;
         default:
            handled = super.onContextItemSelected(item);
            break;
      }

      return handled;
   }

   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set before onStart registers receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio161222_activity_title);

      // The control bar is inflated into a stub; a stub that inflates to nothing is hidden.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // An inflated ID of View.NO_ID leaves the inflated layout's own root ID in place.
         stub.setInflatedId(-1);
         View view = stub.inflate();
         if (view == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Row changes never resize the list itself, letting RecyclerView skip layout of the whole
      // view on item updates.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeIndex == -1)
         themeIndex = AppResources.getThemeColor(this);

      boolean restoringTrackInfo;
      // Restores the dialog texts, scroll offset, title and spinner and menu flags saved by
      // onSaveInstanceState, under the same keys.
      if (savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         String lastBad7Html = savedInstanceState.getString("LastBad7Html");
         lastBadHtml = lastBad7Html;
         // A saved pending item means an info request was in flight, which counts as restoring
         // track info even if the dialog was not yet open.
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
            restoringTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         int scroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
         trackInfoScrollY = scroll;
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         restoringTrackInfo = false;

      // An "AutoPlayTrack" extra selects a row to start; -1 means none.
      Intent intent = getIntent();
      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // If the manager is idle, an expandable playlist is loaded through it, otherwise built at
      // once from the arrays; if it is busy, its broadcasts will deliver the playlist.
      if (!Radio161222_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Was there a tracks array to expand?
         playlistExpandable = Playlist.needsExpansion(this, R.array.Radio161222_track_types, R.array.Radio161222_track_files);
         if (playlistExpandable)
         {
            // Accept a saved playlist up to a day old, unless track info is being restored
            refreshNeeded = true;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms; a max age of 0 is sent when track info is being
            // shown or restored.
            long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
            loadPlaylist(maxAge);
         }
         else
         {
            // Build the playlist directly from the resource arrays.
            Playlist.Builder expander = new Playlist.Builder(this);
            expander.storagePath = "Radio161222/radio_playlist_157209_130378_161222";
            expander = expander.withResources(this, R.array.Radio161222_track_files, R.array.Radio161222_track_titles, R.array
                  .Radio161222_track_descriptions, R.array.Radio161222_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = getClass().getName();
            playlist = expander.build();
            // The directly built playlist goes to the adapter at once, which also runs any pending
            // auto-play if the service is already bound.
            refreshPlaylistAdapter();
         }
      }
      else
      {
         // On a fresh start the flags are computed here; after rotation they were already restored
         // from the saved state.
         if (savedInstanceState == null)
         {
            refreshNeeded = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio161222_track_types, R.array.Radio161222_track_files);
         }

         // Show progress while the playlist manager is still expanding
         if (Radio161222_PlaylistManager.isExpanding(this))
            startRefreshSpin();
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      ViewGroup adLayout = (ViewGroup)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, (LinearLayout)adLayout);

      // The rotation at creation is recorded in lastRotation.
      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      if (d != null)
         lastRotation = d.getRotation();

      // -1 asks for the colours to come from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it loads; other IDs
    * go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog (int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         case 2:
         {
            LayoutInflater factory = LayoutInflater.from(this);
            // A new view is inflated each time dialog 2 is created, and trackInfoView is then the
            // only reference onPrepareDialog can fill.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog =
                  new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener()
                        {
                           public void onClick (DialogInterface dlg, int whichButton)
                           {
                              // Closing by OK or by cancel clears the flag, so onSaveInstanceState
                              // stops saving the dialog as open.
                              Radio161222.this.showingTrackInfo = false;
                           }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel (final DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;
         }
         case 3:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel (DialogInterface dialog)
               {
                  // Cancelling stops a running fetch and removes the dialog so it is rebuilt next
                  // time; with no running task the dialog is just dismissed.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = pd;
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu (Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // Share is pinned as an always-shown action with its icon when menuShareVisible is set,
      // otherwise removed.
      if (menuShareVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // Keep a reference to the refresh item, so that its progress can be started and stopped
      if (refreshNeeded)
      {
         // Kept only when refresh applies; a spin requested before the menu existed starts here.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
            startRefreshSpin();
      }
      else
      {
         // Dropping the reference makes later spinner calls no-ops.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad ()
   {
      // A delayed ad load refills the content ad area through AdManager.
      super.onDelayedAdLoad();

      ViewGroup vg = (ViewGroup)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, (LinearLayout)vg);
   }

   @Override
   protected void onDestroy ()
   {
      // The running fetch is cancelled so its callback does not post dialog work to a destroyed
      // activity.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;

      // Cleared so later callbacks treat the service as unavailable.
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected (MenuItem item)
   {
      boolean handled = true;

      // Handle item selection
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            // Shuffle items return false to handled, so super.onOptionsItemSelected also sees them
            // after the mode has changed.
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
            break;
         }
         case R.id.repeat_mode_off:
         {
            // Repeat items count as handled only when a playlist exists; otherwise super decides.
            if (playlist != null)
            {
               Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, null);
            }
            else
               handled = false;
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, null);
            }
            else
               handled = false;
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, null);
            }
            else
               handled = false;
            break;
         }
         case R.id.share:
         {
            String sharedText = "";
            // With a loaded track, the text is "listening to" plus the service's title unless that
            // equals no_track, then a space and the item's URL if it has one.
            if (audioService != null && audioService.hasTrack())
            {
               String nowPlaying = audioService.getTrackTitle();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(
                     getString(R.string.no_track)))
                  sharedText += getString(R.string.listening_to, nowPlaying);

               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.hasUrl())
               {
                  if (sharedText.length() > 0)
                     sharedText += " ";
                  sharedText += item2.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Without a service track, the playlist's current item supplies the text through
               // buildNowPlayingText.
               AudioItem item2 = playlist.getCurrentItem();
               sharedText = buildNowPlayingText(item2);
            }
            // Any empty result falls back to "listening to" with the activity title.
            if (sharedText.length() == 0)
            {
               String longName = AppResources.getActivityTitle(this, themeIndex);
               sharedText = getString(R.string.listening_to, longName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
            break;
         }
         case R.id.refresh:
         {
            // The list position is saved first so the expanded playlist reopens at the same row.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         default:
         {
            handled = false;
            break;
         }
      }

      return (handled ? true : super.onOptionsItemSelected(item));
   }

   @Override
   protected void onPause ()
   {
      super.onPause();

      // Pausing stores the list position and playback state so refreshPlaylistAdapter can restore
      // them.
      savePlaybackState();

      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog (int id, final Dialog dialog)
   {
      // Runs before every showing, so dialog 2 is refilled from the fields and dialog 3 starts a
      // new fetch each time.
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
         {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
               break;

            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
               String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
               tv.setText(title);
            }
            View head = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section hides its heading, divider line and text together when its value is
            // empty, so no blank block remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (head != null)
                  head.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (head != null)
                  head.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            head = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (head != null)
                  head.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (head != null)
                  head.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            head = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (head != null)
                  head.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (head != null)
                  head.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            head = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (head != null)
                  head.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (head != null)
                  head.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
            head = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (head != null)
                  head.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after layout; an immediate scrollTo on an
                     // unmeasured ScrollView would not take effect.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run ()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (head != null)
                  head.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            break;
         }
         case 3:
         {
            // No item to fetch info for, so just close the progress dialog
            if (trackInfoItem == null)
            {
               // Without an item there is nothing to fetch, so an error runnable is posted to
               // close the progress dialog.
               if (uiHandler != null)
               {
                  uiHandler.post(new TrackInfoErrorRunnable(this));
               }
               break;
            }
            // The item is copied to a final local so the callbacks and tasks below keep the same
            // reference.
            final AudioItem item = trackInfoItem;
            if (item.type.isStream())
            {
               // Streams whose URL is not the recorded bad one get a metadata task; the one
               // matching lastBadHtml is shown at once with LoadResult.empty().
               if (hasNewBadHtml(item.url))
               {
                  trackInfoItem = item;
                  StreamMetadataTask.LoadCallback cb = new TrackLoadCallback(this, item);
                  StreamMetadataTask newTask = new StreamMetadataTask(cb);
                  infoTask = newTask;
                  newTask.execute(new String[]{item.url});
                  break;
               }

               showTrackInfo(item, LoadResult.empty());
            }
            else {
               trackInfoItem = item;
               TrackInfoTask.Callback cb = new TrackInfoHandler(this, item);
               // Asset tracks are opened from the APK assets, under the playlist folder when it is
               // non-empty.
               if (item.isAsset())
               {
                  AssetMetadataTask newTask = new AssetMetadataTask(cb);
                  infoTask = newTask;
                  String fullPath = item.url;
                  final String baseFolder = (playlist != null) ? playlist.folder : null;
                  // Example: folder "music" and url "a.mp3" give the asset path "music/a.mp3".
                  if (baseFolder != null && !"".equals(baseFolder))
                     fullPath = baseFolder + "/" + item.url;
                  try
                  {
                     AssetFileDescriptor afd = getAssets().openFd(fullPath);
                     newTask.execute(new AssetFileDescriptor[]{afd});
                  }
                  catch (IOException ex)
                  {
                     ex.printStackTrace();
                     // When the asset cannot be opened the request is cleared and a runnable is
                     // posted to finish the dialog for this item.
                     infoTask = null;
                     trackInfoItem = null;
                     if (uiHandler != null)
                     {
                        uiHandler.post(new TrackInfoRunnable(this, item));
                     }
                  }
               }
               else {
                  // Other non-stream items are fetched by URL with an HtmlFetchTask.
                  HtmlFetchTask newTask = new HtmlFetchTask(cb);
                  infoTask = newTask;
                  newTask.execute(new String[]{item.url});
               }
            }
            break;
         }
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
      // A granted result continues with the stored row index and the type chosen by the request
      // code; a denial or an empty result array does nothing further.
      switch (requestCode)
      {
         case REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQ_CODE_READ_WRITE_EXTERNAL_STORAGE_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared on every path, so a later dialog or settings return cannot
      // replay it.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   @Override
   protected void onRestart ()
   {
      super.onRestart();

      // Only expandable playlists react to a restart: an EXPANDED status triggers a new expansion
      // and a SAVED status a load accepting a file up to a day old.
      if (playlistExpandable)
      {
         AdManager.onActivityRestarted();

         PlaylistStatus status = Radio161222_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxAge = 24 * 60 * 60 * 1000L;
            loadPlaylist(maxAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState (Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume ()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance ()
   {
      // Marks that the activity is being kept across a configuration change; onPause clears it
      // again.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState (Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // A pending request is saved so onCreate knows a fetch was in progress.
      if (trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the info dialog is showing; otherwise onCreate reads
      // the default of 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            int scrollY = scrollView.getScrollY();
            trackInfoScrollY = scrollY;
            outState.putInt("TrackInfoScrollY", scrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      // Spinner and menu flags are saved so onCreateOptionsMenu after rotation restores the
      // refresh item and its spinning state.
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart ()
   {
      super.onStart();

      // The playback mode preference is read again on each start.
      dataSource = PodcastPreferences.getPlaybackMode(this);

      // Binds only when neither bound nor already binding; PLAYER_TYPE 3 is the player type this
      // activity uses on every play request.
      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound separately; its connection selects the cache store and merges
      // the playlist data.
      if (!cacheBound)
      {
         Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when null, so repeated starts never register twice;
      // onStop unregisters and nulls them.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Refreshes the UI with whatever service reference is held; onServiceConnected refreshes
      // again once the binding completes.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop ()
   {
      super.onStop();

      // An expandable playlist is saved on stop unless the manager is saving or expanding, so two
      // writes to the same file are not started.
      if (playlistExpandable && !Radio161222_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (refreshTask != null)
      {
         refreshTask.cancel(true);
         refreshTask = null;
      }

      // Unbinding and unregistering mirror onStart, so each start pairs with exactly one stop.
      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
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

      // Views are nulled so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;

      stopRefreshSpin();
   }

   @Override
   protected void onToolbarSwatchReady (int backgroundColor, int bodyTextColor)
   {
      // A background of -1 means no swatch colour, and the control bar keeps its background.
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;
         LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
         if (ll != null)
            ll.setBackgroundColor(toolbarColor);
      }

      // A bodyTextColor of -1 makes applyThemeColors fall back to the toolbar theme.
      applyThemeColors(bodyTextColor);
   }

   @Override
   protected void onUserLeaveHint ()
   {
   }

   @Override
   protected void setContentView ()
   {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Turns the manager's broadcasts into activity state: adopt a loaded or expanded playlist,
    * expand when loading failed, and stop the spinner after expansion or its error.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action))
         {
            // Worked out before the playlist field is replaced: true when the service has no
            // playlist or holds the same one as the old playlist.
            boolean wasPlaying = ((audioService != null) ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false);
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist pl = Radio161222_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               // The manager's playlist replaces the activity's, with repeat reset to OFF and
               // shuffle kept from getPlaylistMode.
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               // The loaded playlist is saved back, which also registers it as the manager's
               // current playlist.
               savePlaylist();
               // A service that was on the old playlist gets the new one, keeping playback tied to
               // the list shown.
               if (wasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlaybackUi();

               if ((audioService != null) && isPlaybackReady() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  startBlink();
            }
         }
         else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
         {
            // No usable saved file, so the resource arrays are expanded instead.
            expandPlaylist();
         }
         else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action))
         {
            // Same adoption as the loaded case, without saving, since expandPlaylist already asked
            // the manager to save after expanding.
            boolean wasPlaying = ((audioService != null) ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false);
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist pl = Radio161222_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               if (wasPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            stopRefreshSpin();
         }
         else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action))
         {
         }
         else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action))
         {
            String prop = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
            if (prop != null)
            {
               // The status extra must name a PlaylistStatus constant; valueOf throws
               // IllegalArgumentException for any other text.
               PlaylistStatus status = PlaylistStatus.valueOf(prop);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     stopRefreshSpin();
                     break;
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Applies player broadcasts to the controls, title and list; every broadcast is dropped unless
    * the service is playing this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlaybackReady())
            return;

         if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action))
         {
            String stateText = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
            intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

            // The STATE extra must name a PlaybackState constant or valueOf throws.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
            switch (state)
            {
               // Preparing shows the pause button, stops blinking and zeroes the seek bar and time
               // ahead of playback.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getTrackTitle());
                  updatePlayPauseButtons(true);
                  stopBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;
               // Stopped resets progress, shows play, and blanks the title unless it already reads
               // no_track.
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               // Playing restarts the updater through refreshPlaybackUi and stops blinking.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlink();
                  break;
               // Paused shows play and blinks the time label.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlink();
                  break;
               default:
                  break;
            }
            // The list is redrawn after each state change so row indicators match the new state.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
               a.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.formatTime(position));
            }
            else
            {
               int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.formatTime(position));
            }
         }
         else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Empty text becomes no_track; while stopped, non-empty text is replaced by an empty
            // title unless the title already reads no_track.
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track)))
               nowPlayingText = "";
            setTrackTitle(nowPlayingText);
         }
         else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action))
         {
            // A player error message replaces the title, so the user sees it in the control bar.
            String error = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
            if (error != null)
               setTrackTitle(error);
         }
      }
   }

   // Brings the cache states of the playlist's tracks in line with the files and the player
   final class MetadataCacheTask extends AsyncTask
   {
      /**
       * Must be assigned before execute; the background work reads the activity's playlist and
       * both services through it.
       */
      Radio161222 activity;

      /**
       * Runs off the UI thread, visits every playlist item with a cache entry and corrects its
       * state; it returns whether anything changed so onPostExecute can redraw once.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed = false;

         // Without a bound cache service no entries are read and false is returned.
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            boolean storageAvailable = CacheSettings.isStorageAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist, nowPlaying is AudioItem.empty() and
               // samePlaylist is false, so every PLAYING or STREAMING entry is set to STOPPED
               // below.
               AudioItem nowPlaying = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
               int trackCount = activity.playlist.size();
               // isCancelled is checked before each item, so onStop's cancel ends the loop early.
               for (int index = 0; index < trackCount && !isCancelled(); index++)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null)
                  {
                     String key = item.url;
                     boolean isNowPlaying = item.matches(nowPlaying);

                     if (activity.audioCacheService.hasEntry(key))
                     {
                        CacheItem updated = activity.audioCacheService.getItem(key);
                        // Kept entries are marked unavailable when storage is missing or the file
                        // is gone; non-kept DOWNLOADED entries become available if the file
                        // exists, else drop back to NONE.
                        if (updated.keep)
                        {
                           if (!(storageAvailable && activity.cacheFileExists(updated.path)))
                           {
                              activity.audioCacheService.setAvailable(key, false);
                              changed = true;
                           }
                        }
                        else if (updated.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (storageAvailable && activity.cacheFileExists(updated.path))
                              activity.audioCacheService.setAvailable(key, true);
                           else
                              activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                           changed = true;
                        }

                        CacheItem.CacheState state = updated.state;
                        // With auto-download on, queued cacheable non-stream items start
                        // downloading; otherwise a playing or streaming entry that is not the
                        // current track is set to STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && !item.type.isStream())
                              activity.audioCacheService.download(item.url);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                 && (!samePlaylist || !isNowPlaying))
                        {
                           activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The track the service is on gets STREAMING or PLAYING while it plays, or
                     // PAUSED when paused, even without an existing entry.
                     if (samePlaylist && isNowPlaying)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                           else
                              activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                           changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // With no player bound only the file checks run; playback states are left
               // unchanged.
               int trackCount = activity.playlist.size();
               for (int index = 0; index < trackCount && !isCancelled(); index++)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null)
                  {
                     String key = item.url;
                     if (activity.audioCacheService.hasEntry(key))
                     {
                        CacheItem updated = activity.audioCacheService.getItem(key);
                        if (updated.keep)
                        {
                           if (!(storageAvailable && activity.cacheFileExists(updated.path)))
                           {
                              activity.audioCacheService.setAvailable(key, false);
                              changed = true;
                           }
                        }
                        else if (updated.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (storageAvailable && activity.cacheFileExists(updated.path))
                              activity.audioCacheService.setAvailable(key, true);
                           else
                              activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService a = activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object o)
      {
         Boolean changed = (Boolean)o;

         // Runs on the UI thread; the list is redrawn only if the task was not cancelled and
         // something changed.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter a = activity.recyclerView.getAdapter();
            if (a != null)
               a.notifyDataSetChanged();
         }
      }
   }

}
