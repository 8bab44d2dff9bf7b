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

public class Radio24246 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set only by playbackConnection when the service connects, and cleared in onDestroy. Binding
     * starts in onStart, so the field is null before the first connection, which is why every use
     * checks it first. A disconnect clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered and nulled in onStop;
     * the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop's unbindService; onStart
     * binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects; the context menu's download and delete paths call it
     * directly when it is present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, since its loop reads the playlist and
     * both services that onStop unbinds.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it while the
     * dialog is shown, onPrepareDialog restores it after layout, and every newly shown info resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog; onPrepareDialog hides any section whose string is null or
     * empty. All six strings go into the saved instance state, so a recreated activity rebuilds
     * the dialog with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog for the progress dialog reads it to start
     * the load. It is saved under "GettingTrackInfo", and on restore its presence alone marks a
     * dialog to resume. It is cleared when the load ends, is cancelled, or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and resetTrackInfo drop it once a result is in.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last stream whose metadata request failed with code -1 or -3; isNewUrl compares
     * against it, so that URL gets the plain info dialog instead of another request. Being
     * volatile, a write from any thread is seen by the main thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when Playlist.needsExpansion reports that the track arrays need the playlist manager;
     * then onStop saves the playlist and onRestart reloads or re-expands it. When false, onCreate
     * builds the playlist straight from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once service and playlist are both ready;
     * onServiceConnected and refreshPlaylistAdapter each clear it after checking it.
     */
    private boolean autoPlayPending;
    private boolean paused;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh entry;
     * updateRefreshMenu and hideRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before refreshItem existed;
     * onCreateOptionsMenu replays the request, and the flag is saved so it survives recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; onCreate sets it for expandable playlists, and
     * it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. It is saved so
     * a recreated activity knows the dialog was open, and onSaveInstanceState reads the dialog's
     * scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppResources.getThemeColor; it is later passed to
     * AppResources.getActivityTitle for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * A context-menu sound request waiting on permissions: type 1, 2 or 3 for ringtone,
     * notification or alarm sound, with the track index in pendingTrackIndex. Both return to -1
     * after a grant, a denial or a dismissed dialog, and onActivityResult continues only when
     * neither is -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart, so a changed preference is picked up the next time
     * the activity becomes visible.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat taps replaces the text
     * on screen instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same value and are replaced by applyToolbarTheme; baseColor keeps
     * its previous value when neither the argument nor the toolbar theme supplies one.
     */
    private int baseColor = -536870913;
    private int resolvedColor = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives;
     * onStart binds only while both are false, so a start during a pending bind does not bind a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of a row's context menu and the
     * matching branches in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blink tick: each tick applies the current value to the label and then flips
     * it, so the label alternates between visible and invisible.
     */
    private boolean labelVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from track info callbacks touch views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; whichever of the service
     * connection or the playlist adapter refresh sees it first acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache file names handed to the cache service on connection: the first becomes its current
     * index, and mergeAndDelete runs on the second.
     */
    private final static String AUDIO_CACHE_INDEX = "audio_cache.dat";
    private final static String AUDIO_CACHE_FOLDER = "Radio24246_cache.dat";

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; it differs from the codes 1 to 3 that
     * ensureRingtonePermission uses for the storage permission request.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs when a bindService from onStart or playTrack completes. It stores the service,
     * refreshes the now-playing views, then reconciles playlists: an empty service takes this
     * activity's playlist, a service already holding a playlist that isSameAs this one supplies
     * its own instance instead, and any other service playlist is left alone. Pending autoplay
     * requests are served last, and only when both service and playlist exist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service behind service.get(); the cast assumes the playback
            // binder wraps an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateNowPlayingUi();

            // A player paused on this playlist restarts the blinking time label, as the receiver's
            // Paused branch does, since a newly created activity never saw that broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist with
                // player type 3 and no forced start.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                } else if (playlist.isSameAs(sharedPlaylist)) {
                    // this is a new view but the service already exists and has the same playlist
                    playlist = sharedPlaylist;
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    // The adapter is pointed at the same shared instance, so the rows follow the
                    // service's current index and playback state.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sharedPlaylist);
                    }
                }

                // An explicit AutoPlayTrack index takes precedence over the first-track request,
                // and both are cleared after playing so a later reconnect does not start playback
                // again. Example: launched with AutoPlayTrack 3, the first connection calls
                // playTrack(3) and resets the index to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still points at the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeping the cache service lets the context menu and CacheSyncTask call it directly
            // instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The current index file is set before mergeAndDelete runs on the other file name;
            // both names are the constants declared above.
            audioCacheService.setCurrent(AUDIO_CACHE_INDEX);
            audioCacheService.mergeAndDelete(AUDIO_CACHE_FOLDER);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The metadata loader is dropped with the cache connection, and cacheBound false lets
            // onStart bind again.
            metadataLoader = null;
        }
    };

    // toggles the elapsed time label so that it blinks while paused
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick. labelVisible starts false, so the first tick hides the
            // label and the second shows it, and so on until the timer is stopped and the label is
            // forced visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Builds the controls and the list, restores dialog and status state, and chooses how to
     * obtain the playlist. Binding starts only in onStart, so audioService is still null
     * throughout a fresh creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24246_activity_title);
        // The radio controls layout is inflated into the music_controls stub; View.NO_ID as
        // inflated id lets the inflated root keep the id from its own layout, and a null result
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not cached yet, and all three use this activity as
        // click listener, dispatched by view id in onClick.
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
        // layoutManager is kept in a field because savePlaybackState reads the first fully visible
        // row from it and refreshPlaylistAdapter scrolls it back.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppResources.getThemeColor(this);
        }

        // True when the info dialog was open or an info load was under way; in that case the
        // playlist load below passes 0 instead of a day in milliseconds.
        boolean resumingDialog = false;
        if (savedInstanceState != null) {
            resumingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resumingDialog;
            // These keys must match the ones written in onSaveInstanceState, "LastBad7Html"
            // included.
            lastFailedUrl = savedInstanceState
                    .getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            resumingDialog |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line goes straight into the title view, so the text stays while the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay index is read from the launching intent on every creation, recreation
        // included.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack  = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no load already running in the playlist manager, the activity decides now:
        // expandable arrays go through the manager, anything else is built here from the
        // resources.
        if (!Radio24246_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio24246_track_types,
                    R.array.Radio24246_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The value is sent to the manager as MAX_AGE_MILLISECS: 0 while a dialog is being
                // resumed, else 24*60*60*1000 = 86,400,000 ms. The outcome arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(resumingDialog ? 0 : 24*60*60*1000);
            } else {
                // Non-expandable case: the playlist is built from the four arrays with automatic
                // expansion and repeat off. getPlaylistMode finds both playlist and audioService
                // still null here, so a fresh activity starts in SEQUENTIAL order.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storagePath = "Radio24246/radio_playlist_157209_130378_24246";
                Playlist.Builder resourceExpander = expander.withResources(this,
                        R.array.Radio24246_track_files,
                        R.array.Radio24246_track_titles,
                        R.array.Radio24246_track_descriptions,
                        R.array.Radio24246_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The playlist's id is this class's name.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running: the flags are recomputed only on a fresh start, because a
            // restore already brought them back, and a running expansion turns the refresh spinner
            // on.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Radio24246_track_types,
                        R.array.Radio24246_track_files);
            }
            if (Radio24246_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // request ad (if application has ads)
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the control color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Second step of setting a sound, after write-settings access. Type and index are stored first
     * because the answer may arrive later in a dialog or in onRequestPermissionsResult. The type
     * doubles as the permission request code, so 1, 2 or 3 maps back there to ringtone,
     * notification or alarm. When storage permission is already granted the sound is set at once
     * and the request cleared.
     */
    private void ensureRingtonePermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees an
            // explanation, and OK then issues the request with the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio24246.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, or any other button value, drops the pending
                                    // request.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // wait for permission result callback
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so onActivityResult finds nothing to continue.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers a back press or a touch outside, which reaches neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types used by ensureRingtonePermission. An empty
     * grantResults array, which the platform delivers when the request is interrupted, counts as
     * denied. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, handled here or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the system write-settings screen. The result code is ignored because
     * canWriteSettings checks the setting itself, and only when writing is now allowed does the
     * stored request continue to the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year follow
     * in parentheses, comma-separated in that order, and the URL is appended after a space when
     * the item has one; without a title the URL alone is used. Example: title "T", empty artist,
     * album "B", year "Y" and no URL give "T (B, Y)". A null item leaves the path empty, and the
     * result is always listening_to formatted with the path.
     */
    private String buildNowPlayingText(AudioItem info) {
        String path = "";
        if (info != null) {
            String title = info.title;
            if (title != null && title.length() > 0) {

                String artist = info.artist;
                String album = info.album;
                String year = info.year;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                if (artistPresent || albumPresent || yearPresent) {
                    path = title + " (";
                    if (artistPresent) {
                        path += artist;
                        if (albumPresent) {
                            path += ", " + album;
                        }
                        if (yearPresent) {
                            path += ", " + year;
                        }
                    } else if (albumPresent) {
                        path += album;
                        if (yearPresent) {
                            path += ", " + year;
                        }
                    } else if (yearPresent) {
                        path += year;
                    }
                    path += ")";
                } else {
                    path = title;
                }
                if (info.hasUrl()) {
                    if (path.length() > 0) {
                        path += " ";
                    }
                    path += info.url;
                }
            } else {
                String url2 = info.url;
                if (url2 != null && url2.length() > 0) {
                    path = info.url;
                }
            }
        }
        return getString(R.string.listening_to, path);
    }

    /**
     * The share item is pinned to the toolbar with its icon when sharing is enabled and removed
     * otherwise. The refresh item stays only when needRefreshAction is set; its reference is
     * cached for later spinner calls, and a spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            // With refreshItem null, later updateRefreshMenu calls only record progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This three-argument overload belongs to the superclass.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

/**
 * Items left with handled false go to the superclass; that includes the shuffle items, which
 * change the mode here and still pass through, and the repeat items when there is no playlist.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {

        // The service's title is used unless it is the no_track placeholder, followed by the
        // current item's URL. Without a service track, the playlist's current item is described by
        // buildNowPlayingText, and if both give nothing the text names the activity title.
        case R.id.share: {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem info = audioService.getCurrentItem();
                if (info != null && info.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += info.url;
                }
            }  else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
        }

        // Stop reaches the service as a start intent carrying its stop action, as the stop button
        // does.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        // This item only shows the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Refresh saves scroll and playback state first, then rebuilds the playlist through the
        // manager, which also turns the spinner on.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        default:
            handled = false;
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
     * Called once per id until removeDialog runs for it. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
     * view. OK and cancel both clear showingTrackInfo, so a closed dialog is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch(id) {
            case ID_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                        })
                        .create();
            case ID_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task with interruption,
                // clears the pending item and removes the dialog, so the next showDialog builds a
                // fresh one; with no task running nothing else happens.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(ID_PROGRESS_DIALOG);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs every time a dialog is shown: for the info dialog it fills each section from the
     * trackInfo fields, for the progress dialog it starts loading pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO_DIALOG) {
            // Each of the artist, album, year, Shoutcast and description sections shows heading,
            // divider line and text only when its string is non-empty and hides all three
            // otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // With a description shown, the method returns after posting the scroll
                        // restore; the other sections were already set above.
                        return;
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
                return;
            }
        } else if (id == ID_PROGRESS_DIALOG) {
            // Showing the progress dialog is what starts loading: live streams get Shoutcast
            // metadata, assets are read from an asset descriptor, everything else is read as a
            // remote file.
            final AudioItem info = pendingItem;
            if (info != null) {
                if (info.type.isStream()) {
                    // A stream's metadata is requested only when its URL is not the last one that
                    // failed; a URL that failed before goes straight to the info dialog with an
                    // empty result.
                    if (isNewUrl(info.url)) {
                        pendingItem = info;
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new TrackLoadCallback(this, info));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{info.url});
                        return;
                    }
                    showTrackInfo(info, LoadResult.empty());
                    return;
                }
                pendingItem = info;
                TrackInfoTask.Callback callback = new TrackInfoDialogCallback(this, info);
                // Assets are opened relative to the playlist folder. Example: folder "radio" and
                // URL "a.mp3" open "radio/a.mp3"; a null or empty folder opens "a.mp3" as is.
                if (info.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    currentTask = assetTask;
                    try {
                        String fileName = info.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, info));
                        }
                        return;
                    }
                }
                // Any other item is fetched by URL through HtmlFetchTask with the same dialog
                // callback.
                HtmlFetchTask streamTask = new HtmlFetchTask(callback);
                currentTask = streamTask;
                streamTask.execute(new String[]{info.url});
                return;
            }
            // Without a pending item there is nothing to load, so the progress dialog closes
            // itself right away, with the error toast.
            if (handler != null) {
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * A delayed ad load reuses the content ad layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Each pause persists the list's scroll row, the playback state and the current track.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        paused = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists refresh on restart, based on the status the manager stored:
     * EXPANDED expands again, SAVED reloads with 86,400,000 ms, the same value onCreate computes,
     * and other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Radio24246_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the service exists, this activity has a playlist, and that playlist isSameAs
     * the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause when both buttons exist; pause only when the caller
     * reports playback and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean service) {
        boolean showPauseButton = (service && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int paramInt) {
        if (paramInt < 0) return;
        playTrack(paramInt);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track index, both decoded in onContextItemSelected.
     * Nothing is added for an invalid index, and the info entry also needs an item at that index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {

        // Load track info and populate menu title
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem info = playlist.getItem(index);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio, the same check
            // setAsRingtone makes.
            if (ringtoneEnabled && canSetRingtoneOnDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Decodes the track index from the item id and the action from the group id. Most branches
     * return true directly; only group 11 after arranging a download, and groups 14 and 15, break
     * out to the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int groupId = item.getGroupId();

        // Group 6 stores the item as pendingItem and opens the progress dialog, whose
        // onPrepareDialog starts the load.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem info = playlist.getItem(trackIndex);
                if (info != null) {
                    info.type.isStream();
                    pendingItem = info;
                    showDialog(ID_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound entries first need write-settings access: without it the system screen is
            // offered and the request resumes in onActivityResult, with it
            // ensureRingtonePermission checks storage next.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            // Sharing a row builds its text with buildNowPlayingText and reports a missing item or
            // playlist with a toast instead.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(trackIndex);
                        if (info != null) {
                            String message = buildNowPlayingText(info);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download then play, for cacheable non-stream items only. A PLAY intent for
            // AudioService carrying track index, player type 3, playlist id, manager prefix, title
            // and a pending intent for loading the playlist file is wrapped in a PendingIntent and
            // handed to the cache service with the download, by direct call or as the
            // AUTOPLAY_INTENT extra.
            case 11:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null && info.isCacheable() && !info.type.isStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; the
                        // system treats PendingIntents with equal intents and equal request codes
                        // as one, so distinct codes keep an earlier request from being reused.
                        int intentId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = info.title;
                        intent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio24246_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio24246_PlaylistManager.createLoadIntent(this, "Radio24246_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentId, intent, 0);
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(info.url, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", info.url);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only, with the same cacheable, non-stream check; the intent route sends
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null && info.isCacheable() && !info.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(info.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", info.url);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; there is no intent route here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null) {
                        audioCacheService.cancelDownload(info.url);
                        return true;
                    }
                }
                return true;

            // Both groups play the track and then fall through to the analytics calls.
            case 14:
            case 15:
                playTrack(trackIndex);
                break;

            // Pause and stop act only when the service plays this playlist and the row is its
            // current track, so the entry on any other row does nothing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Rewind: on this playlist's current track the player is reset and the stored progress
            // set to 0; on any other track only the stored progress is reset, which needs the
            // cache service. The list redraws when either happened.
            case 18:
                boolean userStrategy = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);

                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        userStrategy = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        userStrategy = true;
                    }
                    if (userStrategy) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly, or through a DELETE intent to AudioCacheService
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(info.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", info.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from groups 11, 14 and 15; the returned strings are not used.
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * First step of setting a sound. The request is stored, and OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION, whose result comes back in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // show system permissions settings dialog so user can grant permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                            Radio24246.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Before Android 6.0 the permission is granted at install, so the answer is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write settings permission
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable; only a phone type of NONE, a device without a
     * phone radio, gives false.
     */
    private boolean canSetRingtoneOnDevice() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Play hands this activity's playlist to the service and starts its current index, or 0
     * without a playlist. Previous and next go through the service only while it plays this
     * playlist; otherwise they move the local current index and redraw the list, so the next play
     * starts from there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The button switches between sequential and shuffle play.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it counts as OFF, so the first tap selects ONE_TRACK.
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
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, which can be the same
     * object, then stores its name under PLAYLIST_MODE with a synchronous commit. A null or empty
     * message shows nothing, which is how the menu items switch silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the local playlist directly, then is
     * stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the toast on first use and reuses it afterwards, setting new text each time.
     */
    private void showToast(String message) {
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

    /**
     * A theme color of -1 leaves the controls' background unchanged; the text color is passed on,
     * where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(final int themeColor, final int textColor) {
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
            final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Picks the tint for the playback controls. With -1 it takes the control color of the
     * toolbar_theme attribute, and when that attribute is missing baseColor keeps whatever it
     * held. resolvedColor is derived from baseColor through the theme's tint, while the play,
     * pause and stop icons and the title and time text use baseColor.
     */
    private void applyToolbarTheme(int highlightColor) {

        // As defined by theme (either in style or using code)
        if (highlightColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                highlightColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resId));
                baseColor = highlightColor;
            }
        } else {
            baseColor = highlightColor;
        }

        resolvedColor = baseColor;
        int resId1 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId1 != 0) {
            resolvedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, resId1), baseColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(baseColor);
        }
        final TextView time1View = (TextView)findViewById(R.id.time_current);
        if (time1View != null) {
            time1View.setTextColor(baseColor);
        }
        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The body is empty, so the superclass's onUserLeaveHint is not run.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Sends the item, its playlist folder and the ringtone type to SetRingtoneService. External
     * storage must be mounted, live streams are refused with a message naming the sound type, and
     * on a device without a phone radio the ringtone type is refused while notification and alarm
     * go ahead.
     */
    private void setAsRingtone(int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem info = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (info != null) {
                    if (info.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!canSetRingtoneOnDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", info);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
     * statusText is stored even when the view is missing, so the text is saved with the instance
     * state and applied later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Takes the playback service's local broadcasts and ignores each of them while the service has
     * no playlist or plays a different one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so the state extra must be one
                // of the PlaybackState names.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the seek bar and time label to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already is the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so the rows follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar only when it is cached, and always set the
                // time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; a non-empty one is blanked while
                // the player is stopped and the current title differs from the placeholder.
                String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is passed over; an ERROR broadcast puts its message in the title
                // line when it has one.
                String message = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looks the label up on first use and keeps the reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updateNowPlayingUi() {
        // format track title/position
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view reference is empty, which is after onStop or
                // playTrack dropped it; otherwise broadcasts keep the title current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                // A position of -1 means none and is shown as 0:00.
                setTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");

                // While playing, progressRunnable starts its one-second refresh loop.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so the loop ends by itself when playback stops. It posts on the seek bar when that
     * view is cached and on the time label otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio24246 activity;

        /**
         * For each track with a cache entry: a kept entry becomes unavailable unless storage is
         * available and its file exists; a downloaded entry becomes available when its file exists
         * and otherwise returns to NONE. Queued entries are downloaded when auto download is on,
         * and PLAYING or STREAMING marks on tracks other than the service's current one become
         * STOPPED. The service's current track then gets STREAMING, PLAYING or PAUSED, and the
         * result tells whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean alreadyNotified = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean autoSaveOffline = CacheSettings.isStorageAvailable();
                final boolean autoResumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item counts only when it plays this playlist;
                    // otherwise an empty item is compared against.
                    boolean useAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = useAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    alreadyNotified = false;
                    // isCancelled is checked for each track, so the cancel in onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            final boolean currentTrack = AudioItem.isSameItem(audioItem, currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);

                                if (item.keep) {
                                    if (!(autoSaveOffline && activity.isCachedFile(item.path))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        alreadyNotified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoSaveOffline && activity.isCachedFile(item.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    alreadyNotified = true;
                                }

                                CacheItem.CacheState state = item.state;
                                if (autoResumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!useAudioService || !currentTrack)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    alreadyNotified = true;
                                }
                            }
                            if (useAudioService && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    alreadyNotified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    alreadyNotified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; continue skips entries
                    // that need no change, so the flag stays as it was for them.
                    int trackCount = activity.playlist.size();
                    alreadyNotified = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);

                                if (item.keep) {
                                    if (autoSaveOffline && activity.isCachedFile(item.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoSaveOffline && activity.isCachedFile(item.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                alreadyNotified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(alreadyNotified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a state changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean alreadyNotified = (Boolean)result;
            if (!isCancelled() && alreadyNotified && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Expands the refresh action view, which serves as the spinner; with no menu item yet the
     * request waits in progressPending for onCreateOptionsMenu.
     */
    void updateRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and drops any pending request either way.
     */
    void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Keys here must match the ones onCreate reads. The dialog's scroll offset is read from the
     * live view only while the dialog is shown; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers and refreshes the
     * now-playing views. Each step is guarded by a flag or null check, so a second start without a
     * stop registers nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent carries player type 3, and BIND_AUTO_CREATE creates the service
            // when it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this process, on the main
        // thread.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Releases what onStart acquired. Expandable playlists are saved first unless the manager is
     * already saving. The cached title view and seek bar are dropped so they are looked up again,
     * and the spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio24246_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true); // force task to stop
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels any info task and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's shared
     * playlist with repeat off and the shuffle mode read before the swap, reconcile it with the
     * service in showPlaylistFrom and rebuild the list; LOADED also saves it and refreshes the
     * now-playing views, EXPANDED hides the spinner. NOT_LOADED falls back to expanding from the
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before playlist changes: the service is given the new playlist when it
                // holds none or holds one that isSameAs the current one.
                boolean playlistLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat off and the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still sees the old playlist here, so its shuffle mode carries
                // over to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio24246_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showPlaylistFrom(playlist);
                    refreshPlaylistAdapter();

                    // The adopted playlist, with its new modes, is written back through the
                    // manager right after loading.
                    savePlaylist();

                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio24246_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    showPlaylistFrom(playlist);
                    refreshPlaylistAdapter();

                    if (playlistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no shared playlist.
                Radio24246.this.hideRefreshSpinner();
            } else if (!"com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; load and save errors change nothing, and
                // PLAYLIST_SAVED needs no action. valueOf throws on an unknown status name.
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // keeps the current track and playback state of the service's playlist in the new playlist,
    // then hands the new playlist to the service
    private void showPlaylistFrom(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds a playlist other than the current one, the new playlist
                // takes over only if it isSameAs the service's; otherwise the method returns
                // without handing it over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item being played;
                    // otherwise that item is looked up in the new playlist, first as an item and
                    // then by URL. Example: index -1 and the played item found at 4 makes 4
                    // current; not found leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's playback state is copied onto the new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty names give false; otherwise the cache service maps the name to a path whose
     * file must exist.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * The mode comes from the playlist, then the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * A named file shared by the shuffle and repeat choices, separate from the per-activity
     * preferences that hold scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, with the playlist's
     * playback state and current index; refreshPlaylistAdapter scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks the index current, then asks the service to play it. The item is read through the
     * adapter, so nothing plays before the adapter exists or for an index it has no item for. When
     * the service is not bound, the same intent is used to bind and the connection callback
     * refreshes the views; otherwise they are refreshed now.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes the next updateNowPlayingUi set the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value.
     */
    private String ringtoneTypeName(int type) {
        int strResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strResId);
    }

    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A playlist
     * built without resources but with the same storage path, id and modes is stored as the
     * manager's shared playlist first, the arrays go by resource id, and the intent asks for a
     * save after expanding. The spinner starts right away, and PlaylistManagerReceiver handles the
     * result.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio24246_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storagePath = "Radio24246/radio_playlist_157209_130378_24246";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio24246_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24246_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24246_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24246_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24246_track_types);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24246_playlist.json");

        // this is to save the loaded resources playlist
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the JSON playlist file, passing the argument as MAX_AGE_MILLISECS;
     * the outcome arrives as a LOADED or NOT_LOADED broadcast in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long minAgeMillis) {
        Intent intent;
        intent = new Intent("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.action.LOAD", null, this,
                Radio24246_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24246_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners, and later
     * only swaps its playlist. The list then scrolls to the row stored by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio24246));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A requested autoplay track starts only when the service is preparing or stopped, or is
        // paused on another playlist; the request is dropped either way.
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 2 with the service stopped plays track 2; with the service
            // playing this playlist nothing starts, and the index is reset to -1 either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The first-track request starts only while the service is preparing or is paused
                // on another playlist.
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist travels through the manager's shared slot, not the intent, so the manager saves
     * whatever playlist is in that slot when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio24246.PlaylistManager.action.SAVE", null, this,
                Radio24246_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24246_playlist.json");
        Radio24246_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Ends the load at once, then posts the dialog work to the handler so it runs on the main
     * thread whoever calls. A non-empty result appends its description to the title after a blank
     * line and builds five Shoutcast lines: online or offline, current and unique listeners, peak,
     * maximum and bitrate. An empty result gives the bare title and an empty Shoutcast section.
     */
    private void showTrackInfo(final AudioItem info, final LoadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it anew next time.
                    Radio24246.this.removeDialog(ID_PROGRESS_DIALOG);

                    String shoutcast = "";

                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (result.getDescription().length() > 0 ?
                                info.title + newline + newline + result.getDescription() :
                                info.title);

                        shoutcast += (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = info.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // clear empty fields
                    trackInfoArtist = "";
                    // Artist, album and year are blanked so their sections are hidden; the
                    // description comes from the item itself.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = info.description;

                    // The new dialog opens at the top, and showingTrackInfo lets onPrepareDialog
                    // fill it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio24246.this.showDialog(ID_TRACK_INFO_DIALOG);

                    isNewUrl(info.url);
                }
            });
        }
    }


    /**
     * False for a null URL or the last failed one. Example: with lastFailedUrl "u", "u" gives
     * false and "v" gives true.
     */
    private boolean isNewUrl(String url) {
        boolean haveUrl = url != null;
        return haveUrl && !url.equals(lastFailedUrl);
    }

/**
 * A static class holding the activity explicitly, so the task keeps both the activity and the item
 * it was started for.
 */
static final class TrackLoadCallback implements StreamMetadataTask.LoadCallback {

	final Radio24246 radio;
	final AudioItem item;

	TrackLoadCallback(Radio24246 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// A loaded result goes to showTrackInfo, which clears the load state and opens the dialog.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only these error codes mark the URL as failed
		if (statusCode == -3 || statusCode == -1) {
			// Only codes -1 and -3 record the URL, so isNewUrl skips the metadata request for it
			// next time; other codes leave the last failed URL unchanged.
			radio.lastFailedUrl = url;
		}
	}
}
}
