/*
 * Shows a playlist of radio and audio tracks in a RecyclerView, with play, pause, stop, previous
 * and next controls. Playback runs through a bound AudioService, and cached downloads run through
 * a bound AudioCacheService. The playlist is either built straight from resource arrays or loaded
 * and expanded by the Radio24244_PlaylistManager service; those results come back as local
 * broadcasts and are read from that manager's static current playlist. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them; in between, the
 * playlist and audioService fields are the shared state the handlers null-check before use.
 * Long-pressing a row opens a menu for track info, sharing, ringtone settings behind a two-step
 * permission flow, and cache actions.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so button, row and menu events all land in the
 * methods below.
 */
public class Radio24244 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Menu group IDs choose the action in onContextItemSelected, while the item ID carries the row
     * position. The ringtone, notification and alarm groups are also reused as the pending
     * permission type and as the request code passed to ActivityCompat.requestPermissions, which
     * is how onRequestPermissionsResult knows which sound type to set.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_LOCAL = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_SET_CACHE_PRIORITY = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_CACHE = 19;

    /**
     * IDs for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog: preparing the fetching dialog starts the info request, and the info dialog
     * shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_FETCHING_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Player type tag set on the service and put in start intents whenever this activity hands its
     * playlist to AudioService.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances of this class; isParentReachable queries it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppResources, and the share fallbacks pass
     * it to AppResources.getActivityTitle.
     */
    int themeColor = -1;
    /**
     * Both stay -1 while no sound request is pending. They carry the menu group and the track
     * index across the confirm dialog, the system write-settings screen and the runtime permission
     * prompt. The outcome handlers reset them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionRequest = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * object already in use instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Starting colours for the player controls; applyToolbarColors overwrites both, deriving
     * toolbarTextColor from toolbarIconColor.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last theme colour reported to onToolbarSwatchReady, used as the controls background.
     */
    private int toolbarColor;

    /**
     * serviceBound is set only by the connection callback, while bindRequested is set as soon as
     * bindService is called. This keeps onStart from binding a second time while a connection is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected. With the values given here, the ringtone, notification and alarm
     * entries are not offered and the share entry is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar share item is kept and pinned as an action or removed from the
     * menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blink runnable on each tick, so the elapsed-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it from metadata callbacks run on
     * the main thread that constructed the activity, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display when one is available.
     */
    private int displayRotation = -1;
    
    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private View trackInfoView;
    /**
     * The refresh menu item while it exists in the options menu. It is null before the menu is
     * built or when refresh is removed; in that case showRefreshAction stores the request in
     * refreshPending instead.
     */
    private MenuItem refreshItem;

    // State data
    private boolean playlistExpandable;
    /**
     * playlistExpandable means the resource playlist is loaded and expanded by the manager rather
     * than built locally. pendingAutoPlay asks for track 0 once the service is ready.
     * refreshPending asks for the refresh progress as soon as refreshItem exists, and
     * refreshAvailable keeps the refresh item in the menu. configurationChanging is raised when a
     * non-configuration instance is retained and lowered in onPause.
     */
    private boolean pendingAutoPlay;
    private boolean refreshPending;
    private boolean refreshAvailable;
    private boolean configurationChanging;
    
    /**
     * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, and it is saved so a recreated activity knows to refill the dialog.
     */
    boolean trackInfoShowing;

    /**
     * Contents of the info dialog, written by showTrackInfo and read by onPrepareDialog. They are
     * saved and restored with the instance state, so a recreated dialog shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is parcelled into
     * the saved state, and onCreate treats a restored value as a reason to load the playlist with
     * a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task; it is cancelled when the fetching dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml. A stream whose URL equals it gets no metadata fetch and goes
     * straight to an empty result. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Read from the AutoPlayTrack extra in onCreate, and reset to -1 after one attempt, either in
     * the service callback or in refreshList.
     */
    private int autoPlayTrack = -1; // if >=0, play this track instead of the usual initial track
    
    /**
     * The activity's current playlist. Load and expand results replace it, and it may be swapped
     * for the service's own object when both describe the same list, so code should not hold on to
     * an older reference.
     */
    private Playlist playlist;

    // Utility objects
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is null while unregistered: onStart creates and registers a missing one with
     * the local broadcast manager, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio player
    private AudioService audioService;
    /**
     * Binding callback for AudioService. On connect it takes the service from the binder,
     * refreshes the controls, resumes blinking if the service is paused on this playlist,
     * reconciles the two playlist objects, and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the title and buttons first reflect
            // whatever the service is already doing.
            refreshPlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    final AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    // If this playlist has never been used before
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service gets this activity's playlist with forceStart set to false;
                    // nothing starts playing at this step.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setForceStart(false);
                    }
                    else
                    {
                        // When the service already holds an equivalent playlist, the activity
                        // adopts the service's object, so rows show the service's current index
                        // and state. A different playlist in the service is left untouched.
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // Make sure we're actually showing the latest playlist
                            playlist = servicePlaylist;
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setForceStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Autoplay runs after the handoff above, so playTrack works with the settled
                    // playlist. An explicit track wins over pendingAutoPlay: with AutoPlayTrack 3
                    // in the launch intent, track 3 starts and both requests are cleared, so
                    // refreshList does not start it again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else if (pendingAutoPlay)
                    {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }

                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops here; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // Audio cache
    private AudioCacheService cacheService;
    /**
     * cacheBound is the cache counterpart of serviceBound. cacheSyncTask is cancelled in onStop,
     * and cacheHolder is dropped when the cache service disconnects.
     */
    private boolean cacheBound;
    private PlaylistCacheSyncTask cacheSyncTask;
    private MetadataLoader cacheHolder;
    /**
     * Binding callback for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // On each connection the service is first pointed at the shared cache data file and
            // then given the activity-specific file to merge, in that order.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Radio24244_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible. It starts when playback
     * pauses on this playlist. It stops, with the view forced visible, on the playing, preparing
     * and stopped states. The tick rate is set inside BlinkTimer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flips the flag after applying it, so the next tick shows the opposite state.
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * Progress loop: copies the service position into the seek bar and the time text. It reposts
     * itself after 1000 ms only while the service reports playing, so the loop ends on its own
     * once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the time then reads "0:00" and
                    // the -1 is passed on to the seek bar unchanged.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else
                {
                    // Without a seek bar only the time text is updated, and the loop is reposted
                    // on the time view instead.
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives local broadcasts from the audio service. Every action is ignored unless the service
     * holds a playlist that isSameAs this activity's, so playback of some other playlist does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                //- Handle audio service messages

                if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state name is mapped with Enum.valueOf, so the extra must hold the exact
                    // name of an AudioService.PlaybackState constant; a missing extra or an
                    // unknown name throws.
                    final String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                    final int playerType = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

                    final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                    // Playing: refreshes the title and progress, shows the pause button, and stops
                    // blinking with the time forced visible.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: only the buttons change and the time starts blinking. The progress
                    // loop stops by itself because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    // Stopped: the seek bar is looked up again because onStop sets the field to
                    // null. The position, the time and the buttons are then reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than the
                        // no-track text, so that message stays visible after a stop.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing: shows the title of the track being prepared, switches to the
                    // pause button right away, and resets the progress to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so each row's playing or paused
                    // marker follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra defaults to 0 when absent; the time text is updated
                    // whether or not a seek bar exists.
                    if (seekBar != null)
                    {
                        final int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        final int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // A missing or empty text becomes the no-track string. A real text is replaced
                    // by an empty title when the service is stopped and the title currently shows
                    // something other than no-track, so after a stop the last track's text is not
                    // put back.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");

                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                             statusText != null &&
                             !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }

                else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action))
                {
                    // Errors are shown in the title line; a missing message leaves the title as it
                    // is.
                    String message = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives results from Radio24244_PlaylistManager. The loaded playlist does not travel in the
     * intent. It is read from the manager's static current playlist, so this code depends on the
     * manager having stored it there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the service is connected, but the service and the activity are using different playlist objects,
                // then we will have to synch the service with the activity after we get the new playlist.

                boolean syncService = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // getRepeatMode always returns OFF, so a loaded playlist starts with repeat off.
                // The shuffle mode comes from the current playlist, or the service, before the
                // replacement.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist loaded = Radio24244_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // syncServicePlaylist carries the service's current index into the new object
                    // before refreshList redraws the rows and may autoplay. savePlaylist then
                    // hands the object to the manager and starts a SAVE.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // Set again so the service also gets the radio player tag; syncServicePlaylist
                    // may already have done both.
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    refreshPlaybackUi();

                    // Restores the paused blink when the service is paused on this playlist, as
                    // the service callback does.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        final AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays
                // through an expand request.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the service is connected, but the service and the activity are using different playlist objects,
                // then we will have to synch the service with the activity after we get the new playlist.
                boolean syncService = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Same sequence as a load, except the result is not saved here; the expand request
                // itself carries SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode mode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio24244_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Runs even when no playlist came back, so the refresh progress is collapsed after
                // any expand result.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is mapped with PlaylistStatus.valueOf. Only ERROR_EXPANDING
                // changes anything here, by collapsing the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);

                    switch (managerStatus)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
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
     * Negative positions, such as the -1 that RecyclerView reports for a row no longer bound, are
     * ignored; any other position starts that row.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item ID is the row position, so onContextItemSelected gets the row back from
     * getItemId while the group ID names the action. Track info is offered only when the row has
     * an item. The sound and share entries also need their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        final AudioItem item = playlist.getItem(position);

        if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

        // The ringtone entry also requires hasTelephony, which is false only when the device
        // reports PHONE_TYPE_NONE.
        if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

        if (notificationAllowed)
        {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

        if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
    }

    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio24244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * request is still pending, the ringtone flow resumes at the storage-permission step;
     * otherwise the pending request is dropped. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case WRITE_SETTINGS_REQUEST_CODE:
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1)
                {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionRequest);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        //- Standard back navigation behavior

        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's ID; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play)
        {
            // Play hands the activity playlist to the service before starting it with the play
            // action, so the service plays this list even if it held another. The index sent is
            // the playlist's current index, or 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", ((playlist != null) ? (playlist.getCurrentIndex()) : 0));
                intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // only the local current index moves and the rows are redrawn, so nothing starts
            // playing.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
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
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
            // shuffle off.
            Playlist.ShuffleMode curMode = getPlaylistMode();

            if (curMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist. Example: a playlist on ONE_TRACK moves to ALL_TRACKS and the
            // repeating-all toast is shown.
            Playlist.RepeatMode curMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (curMode)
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
        }
    }

    /**
     * The menu item ID is the row position set in onCreateItemContextMenu, and the group ID picks
     * the action. Handled groups return true even when a flag or null check skipped the action;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int listPosition = item.getItemId();

        // An ID of -1 carries no row, so the item is left to the superclass.
        if (listPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        Intent intent = null;

        switch (groupId)
        {
            // Track info only records the item and shows the fetching dialog. The fetch itself
            // starts in onPrepareDialog, which reads pendingTrackInfoItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                    {
                        final AudioItem info = playlist.getItem(listPosition);

                        if (info != null)
                            {
                                final boolean isStream = info.type.isStream();

                                // Store the item in case we need to restore it.
                                pendingTrackInfoItem = info;

                                showDialog(DIALOG_TRACK_FETCHING_INFO);
                            }
                    }
                break;

            // The sound entries need two grants: first the system write-settings permission, then,
            // inside requestRingtonePermission, storage write access. Without the first, the
            // settings screen is opened and the flow resumes in onActivityResult.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE, listPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, listPosition);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION, listPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, listPosition);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM, listPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, listPosition);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_LOCAL:
                playTrack(listPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Sharing sends plain text built from the row's title, details and URL, falling back
            // to the activity title when that text is empty.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(listPosition);

                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppResources.getActivityTitle(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Only cacheable, non-stream items are downloaded. With the cache service bound the
            // call is direct; otherwise a DOWNLOAD intent starts the service with autoplay off.
            case CONTEXT_MENU_GROUP_CACHE:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent downloadIntent;

                            downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI",
                                                    audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY",
                                                    false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;

            // Builds a PendingIntent that replays this row through AudioService when the download
            // finishes, then starts the download with it. The download is started directly when
            // the cache service is bound, or through a DOWNLOAD intent otherwise.
            case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        // Each PendingIntent gets a fresh ID from IdGenerator as its request code,
                        // so the autoplay and load intents of different downloads stay distinct
                        // instead of matching and sharing one PendingIntent.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The cache service starts this intent once the download is done.
                        Intent autoplayIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY",
                                                           null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", listPosition);
                        autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (currentPlaylist != null)
                        {
                            autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID",
                                                    currentPlaylist.playlistId);
                        }

                        autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio24244_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                        }

                        // The nested PendingIntent asks the playlist manager to load the saved
                        // playlist file, and it travels to the service inside the autoplay intent.
                        Intent loadIntent = Radio24244_PlaylistManager.createLoadIntent(this, "Radio24244_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, pendingIntentId,
                                                                         autoplayIntent, 0);

                        if (pending != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.url, false, true, pending);
                            }
                            else
                            {
                                Intent downloadIntent;

                                downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI",
                                                        audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY",
                                                        true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
                                                        pending);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Cancelling needs the cache service bound; without it nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Removal mirrors caching: a direct call when the service is bound, a DELETE intent
            // otherwise.
            case CONTEXT_MENU_GROUP_REMOVE_CACHE:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent removeIntent;

                            removeIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE",
                                                      null, getApplicationContext(),
                                                      AudioCacheService.class);

                            removeIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI",
                                                  audioItem.url);

                            startService(removeIntent);
                        }
                    }
                }
                break;

            // If the row is the service's current track in this playlist, the player is reset
            // first and the cache progress is set to 0. For any other row, only the cache progress
            // is reset, and only when the cache service is bound. Rows are redrawn when either
            // happened.
            case CONTEXT_MENU_GROUP_SET_CACHE_PRIORITY:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setForceStart(false);

                        audioService.resetPlayer();

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(listPosition), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(listPosition), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Pause and stop are sent only when the row is the current track of the playlist the
            // service holds; for any other row the menu choice does nothing.
            case CONTEXT_MENU_GROUP_PAUSE:
            {
                boolean sendPause = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(listPosition))
                        {
                            sendPause = true;
                        }
                    }
                }

                if (sendPause == true)
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setForceStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_STOP:
            {
                boolean sendStop = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(listPosition))
                        {
                            sendStop = true;
                        }
                    }
                }

                if (sendStop == true)
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setForceStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list and restores the dialog and refresh state. It then starts
     * a load, builds the playlist from resources, or waits for a load or expand the manager
     * already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24244_activity_title);

        // The controls stub is inflated with the radio layout. NO_ID as the inflated ID lets the
        // inflated view keep the ID from its own layout.
        final ViewStub radioControls = (ViewStub) findViewById(R.id.music_controls);

        if (radioControls != null)
            {
                radioControls.setLayoutResource(R.layout.radio_controls);
                radioControls.setInflatedId(ViewStub.NO_ID);

                if (radioControls.inflate() == null)
                    {
                        radioControls.setVisibility(View.GONE);
                    }
            }

        // Buttons are looked up once and wired to onClick; updatePlayPauseButtons repeats the
        // lookup if a field is still null.
        if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }

        if (playButton != null)
            {
                playButton.setOnClickListener(this);
            }

        if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

        if (pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }

        if (stopButton == null)
            {
                stopButton = (ImageButton) findViewById(R.id.stop);
            }

        if (stopButton != null)
            {
                stopButton.setOnClickListener(this);
            }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
        // contents, so item changes do not force a relayout of the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            {
                themeColor = AppResources.getThemeColor(this);
            }

        boolean showTrackInfo = false;
        
        // Restores the state written in onSaveInstanceState. A restored pending fetch item counts
        // as showing track info for the load below.
        if (savedInstanceState != null)
            {
                trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
                showTrackInfo = trackInfoShowing;
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

                if (pendingTrackInfoItem != null)
                {
                    showTrackInfo = true;
                }

                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                statusText = savedInstanceState.getString("StatusText");

                // The title is restored through setTrackTitle so statusText and the view agree.
                if (statusText != null)
                {
                    setTrackTitle(statusText);
                }

                refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

                refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        final Intent startIntent = getIntent();

        if (startIntent != null)
        {
            // -1 means no explicit track; a value of 0 or more is played once the service and the
            // playlist are ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            final boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded through the manager, and any
        // other playlist is built right here from the resource arrays. When the manager is already
        // loading or expanding, its broadcast delivers the playlist, and only a fresh start
        // recomputes whether expansion is needed.
        if (!Radio24244_PlaylistManager.isLoadingOrExpanding(this))
            {
                playlistExpandable =
                    Playlist.needsExpansion(this, R.array.Radio24244_track_types, R.array.Radio24244_track_files);

                if (playlistExpandable)
                    {
                        refreshAvailable = true;

                        // The max age is 0 while track info is showing or being fetched, and
                        // 86400000 ms (one day) otherwise. The value goes out as the
                        // MAX_AGE_MILLISECS extra.
                        long maxAge = (trackInfoShowing || showTrackInfo) ? 0L : 86400000L;
                        loadPlaylist(maxAge);
                    }
                else
                    {
                        // Builds the playlist locally with the storage path, automatic expansion,
                        // the current shuffle mode, repeat off and the class name as ID, then
                        // shows it.
                        Playlist.Builder expander = new Playlist.Builder(this);
                        expander.storagePath = "Radio24244/radio_playlist_157209_130378_24244";

                        Playlist.Builder tracks = expander.withResources(this,
                                                       R.array.Radio24244_track_files,
                                                       R.array.Radio24244_track_titles,
                                                       R.array.Radio24244_track_descriptions,
                                                       R.array.Radio24244_track_types);
                        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                        tracks.shuffleMode = getPlaylistMode();
                        tracks.repeatMode = Playlist.RepeatMode.OFF;
                        tracks.id = getClass().getName();

                        playlist = tracks.build();

                        refreshList();
                    }
            }
        else
            {
                if (savedInstanceState == null)
                    {
                        playlistExpandable =
                            Playlist.needsExpansion(this, R.array.Radio24244_track_types, R.array.Radio24244_track_files);
                        refreshAvailable = playlistExpandable;
                    }

                // Shows the refresh progress for an expand already under way; if the menu does not
                // exist yet, the request waits in refreshPending.
                if (Radio24244_PlaylistManager.isExpanding(this))
                    {
                        showRefreshAction();
                    }
            }

        // Set up volume control
        {
            // The hardware volume keys then adjust the music stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }


        // Ad Banner Stuff
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // The rotation is stored only when a default display is available.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates its content into trackInfoView for
     * onPrepareDialog to fill. Its OK and cancel handlers both clear trackInfoShowing, so it is
     * not restored as open.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
            {
            case DIALOG_TRACK_INFO:

                LayoutInflater infoLayoutInflater = LayoutInflater.from(this);
                trackInfoView = infoLayoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                trackInfoShowing = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                    .create();

                return dlg;

            case DIALOG_TRACK_FETCHING_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                // Cancelling the fetch aborts the task and removes the dialog, so the next
                // showDialog builds a fresh one. With no task running, cancelling only closes the
                // dialog.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_FETCHING_INFO);
                                }
                        }
                    });

                return progDialog;
            }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu and keeps and pins the share item when sharing is on. The refresh item is
     * kept only when refreshAvailable is set. A refresh progress requested before the menu existed
     * is applied here from refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable)
            {
                refreshItem = menu.findItem(R.id.refresh);

                if (refreshPending)
                {
                    showRefreshAction();
                }
            }
        else
            {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }

        // The overload is passed the inflater and false. Its effect is defined in MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    /**
     * Cancels any metadata fetch and clears the fetch state and the service reference before the
     * superclass runs.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        // Share prefers what the service is playing: its title, unless empty or the no-track text,
        // followed by the item URL. Example: title "Song" and URL "u" give the listening_to text
        // for "Song" followed by " u". Without a service track it uses the playlist's current
        // item, and finally the activity title.
        case R.id.share:
        {
            String text = "";

            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getTrackTitle();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += audioItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppResources.getActivityTitle(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        }

        // Always shows the no-current-track toast.
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
        }

        // The repeat items count as handled only when a playlist exists. The shuffle items never
        // set handled, so they also reach the superclass, and its answer decides the return value.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Saves the scroll position and playback state, then re-expands the playlist from
        // resources with the refresh progress shown.
        case R.id.refresh:
        {
            savePlaybackState();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        }
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground,
     * and lowers configurationChanging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configurationChanging = false;
    }

    
    /**
     * For the info dialog, fills the views from the trackInfo fields while trackInfoShowing is
     * set. For the fetching dialog, starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
            {
                if (trackInfoShowing && trackInfoView != null)
                    {
                        TextView textView;
                        View headingView1;
                        View lineView1;
                        View headingView2;
                        View lineView2;
                        View headingView3;
                        View lineView3;
                        View headingView4;
                        View lineView4;
                        View headingView5;
                        View lineView5;
                        View headingView6;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null)
                            {
                                // An empty title falls back to the no-title string. The other
                                // sections are shown only when their text is non-empty.
                                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                                 ? trackInfoTitle
                                                 : getString(R.string.track_has_no_title));
                            }

                        headingView1 = trackInfoView.findViewById(R.id.artist_heading);
                        lineView1 = trackInfoView.findViewById(R.id.artist_line);
                        TextView view1 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Each section's heading, divider line and text share one visibility, so
                        // an empty artist hides all three. The album, year, stream and description
                        // sections follow the same rule.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                            {
                                if (headingView1 != null)
                                {
                                    headingView1.setVisibility(View.VISIBLE);
                                }

                                if (lineView1 != null)
                                {
                                    lineView1.setVisibility(View.VISIBLE);
                                }

                                if (view1 != null)
                                {
                                    view1.setText(trackInfoArtist);
                                    view1.setVisibility(View.VISIBLE);
                                }
                            }
                        else
                            {
                                if (headingView1 != null)
                                {
                                    headingView1.setVisibility(View.GONE);
                                }

                                if (lineView1 != null)
                                {
                                    lineView1.setVisibility(View.GONE);
                                }

                                if (view1 != null)
                                {
                                    view1.setVisibility(View.GONE);
                                }
                            }

                        headingView2 = trackInfoView.findViewById(R.id.album_heading);
                        lineView2 = trackInfoView.findViewById(R.id.album_line);
                        TextView view2 = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                            {
                                if (headingView2 != null)
                                {
                                    headingView2.setVisibility(View.VISIBLE);
                                }

                                if (lineView2 != null)
                                {
                                    lineView2.setVisibility(View.VISIBLE);
                                }

                                if (view2 != null)
                                {
                                    view2.setText(trackInfoAlbum);
                                    view2.setVisibility(View.VISIBLE);
                                }
                            }
                        else
                            {
                                if (headingView2 != null)
                                {
                                    headingView2.setVisibility(View.GONE);
                                }

                                if (lineView2 != null)
                                {
                                    lineView2.setVisibility(View.GONE);
                                }

                                if (view2 != null)
                                {
                                    view2.setVisibility(View.GONE);
                                }
                            }

                        headingView3 = trackInfoView.findViewById(R.id.year_heading);
                        lineView3 = trackInfoView.findViewById(R.id.year_line);
                        TextView view3 = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                            {
                                if (headingView3 != null)
                                {
                                    headingView3.setVisibility(View.VISIBLE);
                                }

                                if (lineView3 != null)
                                {
                                    lineView3.setVisibility(View.VISIBLE);
                                }

                                if (view3 != null)
                                {
                                    view3.setText(trackInfoYear);
                                    view3.setVisibility(View.VISIBLE);
                                }
                            }
                        else
                            {
                                if (headingView3 != null)
                                {
                                    headingView3.setVisibility(View.GONE);
                                }

                                if (lineView3 != null)
                                {
                                    lineView3.setVisibility(View.GONE);
                                }

                                if (view3 != null)
                                {
                                    view3.setVisibility(View.GONE);
                                }
                            }

                        headingView4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView4 = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView view4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                            {
                                if (headingView4 != null)
                                {
                                    headingView4.setVisibility(View.VISIBLE);
                                }

                                if (lineView4 != null)
                                {
                                    lineView4.setVisibility(View.VISIBLE);
                                }

                                if (view4 != null)
                                {
                                    view4.setText(trackInfoShoutcast);
                                    view4.setVisibility(View.VISIBLE);
                                }
                            }
                        else
                            {
                                if (headingView4 != null)
                                {
                                    headingView4.setVisibility(View.GONE);
                                }

                                if (lineView4 != null)
                                {
                                    lineView4.setVisibility(View.GONE);
                                }

                                if (view4 != null)
                                {
                                    view4.setVisibility(View.GONE);
                                }
                            }

                        headingView5 = trackInfoView.findViewById(R.id.description_heading);
                        lineView5 = trackInfoView.findViewById(R.id.description_line);
                        TextView view5 = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                            {
                                if (headingView5 != null)
                                {
                                    headingView5.setVisibility(View.VISIBLE);
                                }

                                if (lineView5 != null)
                                {
                                    lineView5.setVisibility(View.VISIBLE);
                                }

                                if (view5 != null)
                                {
                                    view5.setText(trackInfoDescription);
                                    view5.setVisibility(View.VISIBLE);

                                    // The scroll offset is applied in a posted runnable, so it
                                    // runs after the new text has been laid out and the saved
                                    // offset can be reached.
                                    headingView6 = trackInfoView.findViewById(R.id.scrollview);

                                    if (headingView6 != null)
                                    {
                                        final ScrollView scrollView = (ScrollView) headingView6;

                                        scrollView.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                    }
                                }
                            }
                        else
                            {
                                if (headingView5 != null)
                                {
                                    headingView5.setVisibility(View.GONE);
                                }

                                if (lineView5 != null)
                                {
                                    lineView5.setVisibility(View.GONE);
                                }

                                if (view5 != null)
                                {
                                    view5.setVisibility(View.GONE);
                                }
                            }
                    }
            }
        else if (id == DIALOG_TRACK_FETCHING_INFO)
            {
                // Picks the fetch by item kind. A stream whose URL passes isNewBadHtml gets a
                // StreamMetadataTask, and any other stream shows info with an empty result at
                // once. An asset is read through an AssetMetadataTask, and everything else is
                // fetched as HTML. Each started task is kept in trackInfoTask so it can be
                // cancelled.
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null)
                    {
                        if (audioItem.type.isStream())
                            {
                                if (isNewBadHtml(audioItem.url))
                                    {
                                        pendingTrackInfoItem = audioItem;
                                        StreamMetadataTask.LoadCallback callback = new Radio24244LoadCallback(this, audioItem);

                                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                                        trackInfoTask = streamTask;
                                        streamTask.execute(new String[]{audioItem.url});
                                        return;
                                    }

                                showTrackInfo(audioItem, LoadResult.empty());
                                return;
                            }

                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Callback callback = new Radio24244TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset())
                            {
                                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                                trackInfoTask = assetTask;

                                try {
                                    String url = audioItem.url;

                                    String asset = playlist != null ? playlist.folder : null;

                                    // The asset path joins the playlist folder and the item URL:
                                    // folder "audio" and URL "a.mp3" open "audio/a.mp3", while a
                                    // null or empty folder uses the URL alone.
                                    String path = (asset != null && !"".equals(asset)) ? asset + "/" + url : url;

                                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                    return;
                                }
                                catch (IOException exc)
                                {
                                    // If the asset cannot be opened, the fetch state is cleared
                                    // and a posted task handles the display for this item.
                                    exc.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Radio24244ShowTrackInfoTask(this, audioItem));
                                    }
                                    return;
                                }
                            }

                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.url});
                        return;
                    }

                // With no pending item, for example after the fetch state was cleared, a posted
                // task reports that the info could not be fetched.
                if (handler != null)
                    {
                        handler.post(new Radio24244UnableToGetTrackInfoTask(this));
                    }
            }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group that was passed to requestPermissions. On a grant, the
     * stored track is set as that sound type; a denial does nothing. The pending request is
     * cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case CONTEXT_MENU_GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }
    
    /**
     * For an expandable playlist, coming back re-expands when the manager reports EXPANDED and
     * reloads with a one-day max age when it reports SAVED. Other statuses leave the playlist as
     * it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
            {
                AdManager.onActivityRestarted();

                PlaylistStatus managerStatus = Radio24244_PlaylistManager.getStatus(this);

                if (managerStatus == PlaylistStatus.EXPANDED)
                {
                    expandPlaylist();
                }
                else if (managerStatus == PlaylistStatus.SAVED)
                {
                    loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause lowers the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fetch item, the dialog state and contents, the refresh state and the title. The
     * scroll offset is read from the live scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            {
                outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
            }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null)
                    {
                        trackInfoScrollY = view.getScrollY();
                        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                    }
            }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and the cache service, registers the three local receivers, and
     * refreshes the controls. Each step is guarded, so a repeated onStart does not bind or
     * register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested)
        {
            // Start the media player in case it isn't already running
            bindRequested = true;

            // The START intent carries the radio player type; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, Radio24244.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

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
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist when the manager is not already saving or expanding, and
     * cancels the cache sync. It then unbinds both services, unregisters the receivers, and drops
     * cached views so the next lookups find fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Radio24244_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }

        if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

        if (serviceBound)
            {
                unbindService(playerConnection);
                serviceBound = false;
                bindRequested = false;
            }
        if (cacheBound)
            {
                unbindService(cacheConnection);
                cacheBound = false;
            }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Setting trackTitleView to null also makes refreshPlaybackUi rewrite the title on the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A theme colour of -1 leaves the controls background alone. The text colour is passed on,
     * where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor)
    {
        if (themeColor != -1)
            {
                toolbarColor = themeColor;

                LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

                if (controlsView != null)
                    {
                        controlsView.setBackgroundColor(toolbarColor);
                    }
            }

        applyToolbarColors(textColor);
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
     * Updates the title, time, progress loop and buttons, but only when the service holds this
     * playlist. The title is written only when trackTitleView has not been looked up yet, which
     * playTrack and onStop arrange by setting it to null.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.hasTrack())
                {
                    // if we're already playing (service has track), set the track title if we haven't

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // The progress loop is started only while playing, and only when the time view
                    // has already been found.
                    if (audioService.isPlaying())
                    {
                        final TextView currentText = currentTimeView;

                        if (currentText != null)
                        {
                            currentText.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
    }

    /**
     * Play is hidden and pause shown only when playback is on and the service holds this playlist;
     * in every other case it is the other way round.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingThis)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingThis)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * -1 means take the control colour from the toolbar theme; with no such theme the previous
     * icon colour stays. The text colour becomes the theme's tint of the icon colour, or the icon
     * colour itself without a theme. The icon colour is then applied as an SRC_IN filter to play,
     * pause and stop, and as the text colour of the title and time.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
            {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeRes));
                toolbarIconColor = color;
            }
        }
        else
        {
            toolbarIconColor = color;
        }

        toolbarTextColor = toolbarIconColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), toolbarIconColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(toolbarIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for an item: the title, then a parenthesised list of whichever of
     * artist, album and year are present, then the URL. Example: title "Song", artist "A", year
     * "1999" and URL "u" give "Song (A, 1999) u". Without a title only the URL is used. The result
     * is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            text = item.title;

            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String info = text + " (";

                    if (hasArtist)
                    {
                        info += artist;

                        if (hasAlbum)
                        {
                            info += ", " + album;
                        }

                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        info += album;

                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }

                    info += ")";

                    text = info;
                }

                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.url;
                }
            }
            else
            {
                text = "";

                String url = item.url;

                if (url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo()
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once. Then, on the handler, it removes the fetching dialog, fills
     * the info fields from the item and the stream result, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_FETCHING_INFO);

                        String shoutcastInfo;

                        // A null result, or the empty result compared by identity, gives the plain
                        // title and no stream section.
                        if (loadResult == null || loadResult == LoadResult.empty())
                        {
                            trackInfoTitle = item.title;
                            shoutcastInfo = "";
                        }
                        else
                        {
                            // Otherwise the description is appended after a blank line. The stream
                            // section lists online or offline status, current and unique
                            // listeners, peak, maximum and bitrate, one per line.
                            String crlf = System.getProperty("line.separator");

                            trackInfoTitle = (loadResult.getDescription().length() > 0)
                                ? item.title + crlf + crlf + loadResult.getDescription()
                                : item.title;

                            shoutcastInfo = getString(loadResult.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                            shoutcastInfo += crlf;
                            shoutcastInfo += getString(R.string.metadata_current_listeners,
                                loadResult.currentListeners,
                                loadResult.uniqueListeners);

                            shoutcastInfo += crlf;
                            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                loadResult.peakListeners);

                            shoutcastInfo += crlf;
                            shoutcastInfo += getString(R.string.metadata_max_listeners,
                                loadResult.maxListeners);

                            shoutcastInfo += crlf;
                            shoutcastInfo += getString(R.string.metadata_bitrate,
                                loadResult.bitrate);
                        }

                        trackInfoShoutcast = shoutcastInfo;
                        // Artist, album and year are emptied, so those sections stay hidden; only
                        // the title, the stream details and the item description are shown.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        trackInfoShowing = true;

                        showDialog(DIALOG_TRACK_INFO);

                        isNewBadHtml(item.url);
                    }
                });
        }
    }

    /**
     * Hands a new playlist object to the service while keeping the track it is on. When the
     * service's list differs from the activity's current one and is not equivalent to the new one,
     * nothing changes. Otherwise the current index is carried over when needed, and the playback
     * state is copied. Example: a service on index 4 of an equivalent list sets index 4 on the new
     * one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.ensureInitialized();

                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Carry the current track over to the new playlist
                    int index = serviceList.getCurrentIndex();

                    // When the service's index no longer points at its current item, the item is
                    // searched for in the new list, first as an item and then by URL. If both
                    // searches return -1, no index is set.
                    if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Save the playback state for a smoother transition
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Seeds the manager's current playlist with one built without resources but carrying the path,
     * modes and ID. It then asks the manager to expand the resource arrays into it and save the
     * result to the playlist file, with the refresh progress shown meanwhile.
     */
    private void expandPlaylist()
    {
        Intent expandIntent =
            new Intent("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.action.EXPAND",
                       null, getApplicationContext(),
                       Radio24244_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storagePath = "Radio24244/radio_playlist_157209_130378_24244";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio24244_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio24244_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio24244_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio24244_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio24244_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24244_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the playlist in afterwards. It scrolls to the row
     * saved by savePlaybackState and runs any pending autoplay once both the playlist and the
     * service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this,
                playlist, R.layout.audio_list_row_radio24244));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        // Show initial playlist position from restored state, if it has been saved.
        if (prefs != null)
        {
            final int visibleIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }

        // Autoplay if necessary
        if (playlist != null && audioService != null)
        {
            // An explicit track plays when the service is preparing, stopped, or paused on another
            // playlist. pendingAutoPlay plays track 0 only when the service is preparing or paused
            // elsewhere. Both requests are cleared whether or not they fired.
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay fires while the service is preparing or stopped, or when it is paused on
                // some other playlist. The request is cleared either way.
                if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL; the saved
     * PLAYLIST_MODE preference is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, which can be
     * different objects. It stores the mode's name under PLAYLIST_MODE with a synchronous commit
     * and shows the message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: first the service setter, then the activity playlist, then
     * REPEAT_MODE in the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Named preferences file for the modes. The scroll position and playback state go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sends a LOAD request with the playlist file name and max age. The manager's LOADED and
     * NOT_LOADED answers are handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        // Load the playlist, expanding it if it hasn't been saved yet.

        Intent loadIntent = new Intent("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.action.LOAD", null, this, Radio24244_PlaylistManager.class);
        String fileName = "Radio24244_playlist.json";

        loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Moves the current index, then starts the row only when the adapter has an item at that
     * position and the service reference exists. The service gets this playlist and a PLAY intent
     * with the index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setForceStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
            startService(intent);

            // Setting the title view to null makes the next refreshPlaybackUi write the new track
            // title.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind, and the
            // connection callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity
     * preferences, together with the playlist's state name and current index. refreshList reads
     * listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (visibleIndex == -1)
            {
                visibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", visibleIndex);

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
     * Records the request, then checks storage write access. Without it, a rationale dialog or the
     * system prompt is shown with the sound type as request code, and onRequestPermissionsResult
     * continues from there. With it, the sound is set right away and the pending request is
     * cleared.
     */
    private void requestRingtonePermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingPermissionRequest = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first; the permission is requested once the user agrees.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio24244.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionRequest = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionType);
            return;
        }

        switch (permissionType)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * Explains the need in a confirm dialog. OK opens the system write-settings page for this
     * package with request code 50; cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingPermissionRequest = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionRequest = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog without a button goes to the separate cancel listener.
     */
    private void showConfirmDialog(String text,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, there is no playlist or no item
     * at the index, the item is a stream, or a ringtone is requested on a device without
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the sound
     * type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // We can read and write the media
            final AudioItem audioItem =
                playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (audioItem != null)
            {
                if (audioItem.type.isStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Something is wrong with external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when both objects exist and the service's playlist isSameAs this one, whether or not
     * anything is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThis = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

        return isPlayingThis;
    }

    /**
     * A null URL gives false, so a stream without a URL skips the metadata fetch.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service and checks that the file exists on disk; a
     * missing service or an empty name gives false.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeId;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Collapses the progress action and clears any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Expands the refresh item into its action view, or, before the menu exists, records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * statusText is stored even when no view is found. The title therefore survives in the saved
     * state, and the Stopped and now-playing checks compare against it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up lazily, only when the field is still null.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The manager saves its static current playlist, so the activity playlist is stored there
     * before the SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app157209.Radio24244.PlaylistManager.action.SAVE", null, this,  Radio24244_PlaylistManager.class);
        String fileName = "Radio24244_playlist.json";

        saveIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", fileName);
        Radio24244_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list view this task reads.
         */
        Radio24244 activity;

        /**
         * Walks the playlist off the main thread and reconciles each item's cache entry. Keep
         * entries lose availability when storage or the file is missing, and downloaded entries
         * become available or fall back to NONE. With the audio service present, queued entries
         * start downloading when auto-download is on, stale playing or streaming marks become
         * STOPPED, and the current item is marked playing, streaming or paused. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the current playlist, AudioItem.empty() is used as the comparison
                    // item for each row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop also checks isCancelled, so onStop's cancel ends it between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.keep)
                                {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.path)))
                                    {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path))
                                    {
                                        activity.cacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream())
                                    {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                         && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only availability is reconciled. The continue
                    // statements skip entries that need no change, so those do not set changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String url = audioItem.url;

                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.keep)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setAvailable(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path))
                                    {
                                        activity.cacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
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
