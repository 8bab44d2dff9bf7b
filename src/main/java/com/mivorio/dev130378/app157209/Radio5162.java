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
 * Acts as the click listener for the control buttons and as both listeners of PlaylistAdapter: an
 * item click plays that row, and the context-menu callback builds the per-track menu. Anything
 * that touches audioService must allow for it being null, because it is only set once the binding
 * started in onStart connects.
 */
public class Radio5162 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour for the controls box, taken from the low colour passed to
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppResources.getThemeColor, and the
     * share actions pass it to AppResources.getActivityTitle for their fallback text.
     */
    int appTitleRes = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can save it and onCreate can show it again; the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; onStop unbinds but keeps the
     * reference, so after a restart onStart can still read the old service object before a new
     * connection arrives.
     */
    private AudioService audioService;
    /**
     * Group id (1, 2 or 3) of a sound request waiting for permission, with the track index beside
     * it; -1 in either means nothing is pending, and every outcome of the permission flows resets
     * both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True between the cache connection's connect and disconnect callbacks and cleared by onStop
     * after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Overwritten from PodcastPreferences on every onStart, so the initial STREAM value only holds
     * before the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created lazily by showToast and reused, so every message goes through the same Toast object.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; these start values hold until applyThemeColors
     * resolves a colour from the toolbar theme or the swatch.
     */
    private int iconTint = -536870913;
    private int iconTintAccent = -536870913;
    /**
     * serviceBound is set when the connection arrives, serviceBindRequested as soon as bindService
     * is called; onStart binds only when both are false, so a bind still in flight is not
     * repeated, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which sound and share entries the context menu offers and whether their
     * handlers act; by default only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it to the
     * bar.
     */
    private boolean shareMenuShown = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted here runs on the UI thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info fields survive recreation through the saved-instance bundle; an empty or null
     * field hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is running or must be restarted,
     * and it is parcelled into the saved state so a rotation during a fetch prepares the progress
     * dialog again.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI that onPrepareDialog compares with a stream item's URL; when they are equal the
     * fetch is skipped and an empty result is shown. Being volatile, a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track lists need expansion by the playlist manager service; then onStop saves
     * the playlist, onRestart reloads or re-expands it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and a playlist are ready; it is
     * cleared after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation at creation time, or -1 when no default display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is played once the service
     * connects or refreshList runs with a bound service, then reset to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept only while the menu shows it; null makes showRefreshProgress remember the
     * request in refreshProgressVisible until onCreateOptionsMenu can act on it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; both dialog buttons and cancel clear it, and
     * onCreate reads the saved value to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader cacheHandle;
    /**
     * Looked up lazily in the Stopped handler and dropped in onStop so a later start finds the
     * current view again.
     */
    private SeekBar seekBar;

    /**
     * Views are looked up on first use and cached; trackTitleView is also dropped on purpose by
     * playTrack and onStop so updatePlaybackUi fetches a fresh title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver is registered in onStart only when its field is null and is unregistered and
     * nulled in onStop, so a null field means it is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so no sync result reaches a stopped screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * File name given to the playlist manager for loading, saving and expanding, and inside the
     * load intent that createAutoPlayIntent wraps.
     */
    static final String PLAYLIST_NAME = "Radio5162_playlist.json";
    /**
     * Keys in the activity's own preferences: savePlaybackState writes all three and refreshList
     * reads listIndex to scroll back.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Menu group ids; the menu item id carries the track index, so onContextItemSelected reads the
     * action from the group and the track from the id.
     */
    static final int GROUP_PLAY = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_DELETE_CACHE = 19;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_CACHE_AND_PLAY = 11;
    static final int GROUP_TRACK = 6;
    /**
     * The three sound groups double as permission request codes and as pendingPermissionType
     * values; setAsSound wants different type codes, 1, 2 and 4, so group 3 (alarm) must be mapped
     * to 4 first.
     */
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION_SOUND = 2;
    static final int GROUP_ALARM_SOUND = 3;
    static final int GROUP_SHARE = 4;

    /**
     * Ids for showDialog; DIALOG_GET_TRACK_INFO is the progress dialog shown while a track info
     * fetch runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Makes the elapsed time blink while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily, so the tick does nothing until it exists; starting
            // with blinkVisible false, the first tick hides the text and the second shows it
            // again.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and reposts itself only while
     * isPlaying is true, so after a pause or stop something else, such as updatePlaybackUi, must
     * post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00
                    // instead of a formatted time.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar the repost goes through the time view, which
                    // setCurrentTimeText has just looked up.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect this takes the service from the binder, refreshes the controls, resumes the pause
     * blink, reconciles this screen's playlist with the service's and then runs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder keeps the service in a reference read with get(), cast here to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            updatePlaybackUi();

            // A pause that happened while unbound sent no broadcast to this screen, so the blink
            // is restarted here from the service's current state.
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If the service already holds a non-empty playlist with the same identity, the
            // service's instance is adopted so its current index and state are shown; if it holds
            // none or an empty one, this screen's playlist is handed to it. A different non-empty
            // playlist is left untouched.
            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if(playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // The playerType value and setForceStart(false) are set together before
                        // this screen uses the service, the same pair as in the other playback
                        // paths.
                        audioService.playerType = 3;
                        audioService.setForceStart(false);

                        // update list adapter to the playlist created by the service
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                }

                // An explicit track from the intent wins over autoPlayFirst; both are cleared, and
                // the early return keeps track 0 from also being played.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
    	}

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
    	}
    };

    /**
     * Binds the cache service and points it at its files as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // setCurrent is called with the shared file name before mergeAndDelete is called with
            // this screen's file name, so the merge runs with the target already selected.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Radio5162_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is kept, so code that checks only for null can still reach it
            // after a disconnect.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names of the screens that count as this one's parent, read from an array resource for
     * the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs in a fixed order: controls are inflated and wired, the list is set up, saved state and
     * the intent are read, then the playlist is requested from the manager, built directly, or
     * left to a manager request already running; colours and ads come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5162_activity_title);
        // The stub is replaced by the radio controls layout; NO_ID keeps whatever id the inflated
        // layout declares, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached, the same lookup pattern as
        // updatePlayPauseButtons.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The adapter is attached later by refreshList, so the list stays empty until a playlist
        // exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appTitleRes == -1) {
            appTitleRes = AppResources.getThemeColor(this);
        }

        // The local flag also turns true when a fetch was pending, and it is only used to choose
        // the load age below; for example a rotation during a fetch restores pendingItem, so the
        // local becomes true and the playlist is loaded with a maximum age of 0.
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These bundle keys must match the ones written in onSaveInstanceState, including the
            // odd spellings.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // Puts the last status text back into the title view after recreation.
                setTrackTitle(this.statusText);
            }

            // Restores the refresh and expansion flags so a manager request that is still running
            // keeps its menu progress after recreation.
            this.refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // A new load is requested only when the manager is not already loading or expanding;
        // otherwise the running request's broadcast will deliver the playlist.
        if(!Radio5162_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio5162_track_types, R.array.Radio5162_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // Load saved playlist from a previous session.
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Without expansion the playlist is built here from four resource arrays and shown
                // at once; in a fresh activity both playlist and audioService are still null, so
                // getPlaylistMode gives SEQUENTIAL.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The storage path must match the one in expandPlaylist. isSameAs comparisons with
                // the service's playlist depend on the id set below.
                builder.storagePath = "Radio5162/radio_playlist_157209_130378_5162";
                Playlist.Builder expander = builder.withResources(this,
                        R.array.Radio5162_track_files,
                        R.array.Radio5162_track_titles,
                        R.array.Radio5162_track_descriptions,
                        R.array.Radio5162_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // With a saved bundle the restored flags are kept; only a fresh start recomputes them
            // while the manager is busy.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio5162_track_types, R.array.Radio5162_track_files);
                needRefresh = playlistExpandable;
            }
            // The refresh progress is shown only for an expansion in progress, not for a plain
            // load.
            if(Radio5162_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * highColor -1 means derive the tint from the toolbar theme's control colour; if the theme
     * attribute is missing (resource id 0), iconTint keeps its earlier value. The accent tint
     * falls back to iconTint and is replaced by the theme's tint colour when the attribute exists.
     * The tint is then applied to the play, pause and stop icons with SRC_IN and to the title and
     * time texts; each view is skipped when absent.
     */
    private void applyThemeColors(int highColor) {
        if (highColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context toolbarThemedContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
                iconTint = ThemeUtils.getControlColor(toolbarThemedContext);
            }
        } else {
            iconTint = highColor;
        }

        iconTintAccent = iconTint;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context toolbarThemedContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
            iconTintAccent = ThemeUtils.getTintColor(toolbarThemedContext, iconTint);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if(playImageView != null) {
            playImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if(pauseImageView != null) {
            pauseImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if(trackTextView != null) {
            trackTextView.setTextColor(iconTint);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if(timeTextView != null) {
            timeTextView.setTextColor(iconTint);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if(stopImageView != null) {
            stopImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with the toolbar's swatch colours; -1 as lowColor leaves the controls background
     * alone, and highColor then becomes the icon tint directly unless it is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int lowColor, int highColor) {
        if (lowColor != -1) {
            toolbarColor = lowColor;
            LinearLayout controlBox = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBox != null) {
                controlBox.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(highColor);
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(pos >= 0) {
            playTrack(pos);
            String event = getEventName();
            String actLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Called before each showing of a managed dialog. The info dialog is refilled from the
     * trackInfo* fields, and each optional section shows its heading, line and text only when its
     * value is non-empty. The progress dialog starts the fetch for pendingItem every time it is
     * prepared, which also restarts a fetch after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String trackInfo = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackInfo);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out;
                            // trackInfoScrollY comes from saved state or is 0 after a fresh fetch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GET_TRACK_INFO) {
            // The fetch depends on the item: live streams use StreamMetadataTask on the URL,
            // bundled assets use AssetMetadataTask on a descriptor from the app assets, and
            // anything else uses HtmlFetchTask on the URL.
            final AudioItem item = pendingItem;
            if(item != null) {
                // For live streams, stream metadata is fetched unless lastBadHtml, the page of a
                // fetch that was no status line, is this same URI.
                if(item.type.isStream()) {
                    if(isNotLastBadHtml(item.url)) {
                        pendingItem = item;
                        StreamMetadataTask.LoadCallback metadataListener = new Radio5162LoadCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // An empty LoadResult makes setTrackInfo show the bare title and no stream
                    // statistics.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback trackInfoListener = new Radio5162TrackInfoCallback(this, item);
                if(item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                    pendingTask = task;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder "music" and url
                        // "a.mp3" give "music/a.mp3", while a null or empty folder leaves "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Radio5162ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                HtmlFetchTask task = new HtmlFetchTask(trackInfoListener);
                pendingTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // When no item is pending, for example after recreation, the progress dialog is
            // dismissed with the error toast.
            if(handler != null) {
                // Posting keeps the dialog change out of the running onPrepareDialog call.
                handler.post(new Radio5162UnableToGetTrackInfoTask(this));
            }
        }
    }

    /**
     * Clears the pending fields first, so a cancel of the progress dialog after this point finds
     * no task. The dialog switch is posted to run on the UI thread: the progress dialog is removed
     * so the next fetch creates it fresh, the info fields are filled, the scroll offset resets to
     * the top and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Metadata other than the empty sentinel, which is compared by reference, adds the station
     * description after the title and builds the stream statistics text. For example title "Jazz"
     * with description "Live" gives "Jazz", two line separators and "Live", while an empty
     * description leaves just "Jazz". The statistics text has one line each for online or offline,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * emptied, so those sections hide.
     */
    private void setTrackInfo(AudioItem item, LoadResult metadata) {
        String shoutcastText;
        if(metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getDescription() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfoHorizontalRules() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    private boolean isNotLastBadHtml(String uri) {
        // A null URI gives false, so a stream item with a null URL skips the fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Each dialog is created once per id until removeDialog, so the track info view is inflated
     * here and kept for onPrepareDialog and for saving its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            }

            case DIALOG_GET_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels the task with interrupt, clears the pending state and removes
                        // the dialog so it is rebuilt next time; with no task pending, for example
                        // after showTrackInfo, the dialog still closes but nothing else happens.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // An invalid index or missing playlist leaves the menu empty; the item id of every entry
        // is the track index i.
        if(playlist != null && playlist.isValidIndex(i)) {
            // Create the title depending on whether a track is selected.
            AudioItem item = playlist.getItem(i);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the track has an item.
                menu.add(GROUP_TRACK, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a device without a phone cannot use a
            // ringtone.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled) {
                menu.add(GROUP_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for a track: the title with any artist, album and year in parentheses,
     * then the URL when the item has one, all passed into the listening_to string. For example
     * title "Song", artist "A", year "1999" and url "s1" give "Song (A, 1999) s1". Without a title
     * only the URL is used, or nothing when that is also empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear) {
                    // Song (artist, album, year)
                    // Song (artist, year)
                    // Song (album, year)
                    // Song (album)
                    // Song
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                    }
                    description = title + ")";
                }
                else {
                    description = title;
                }
                if(item.hasUrl()) {
                    if(description.length() > 0) description += " ";
                    description += item.url;
                }
            }
            else {
                final String uri = item.url;
                if(uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index that onCreateItemContextMenu stored. An id of -1 means
        // the item is not one of this list's menu items.
        int i = menuItem.getItemId();
        // Every known group falls through to the final return true, so the event counts as handled
        // even when a case does nothing; unknown groups go to the base class.
        if(i != -1) {
        	switch(menuItem.getGroupId()) {
        	    case GROUP_TRACK:
        	    {
        	        // Show track info
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            item.type.isStream();
                            // pendingItem must be set before showDialog because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                }
                break;

        		case GROUP_RINGTONE: {
        		    if(ringtoneEnabled) {
        		        // On API 23 and later writing system settings needs the user's grant
        		        // first; the storage permission is then checked inside
        		        // setSoundWithPermission. The 1 passed here is the GROUP_RINGTONE value.
        		        if(canWriteSettings()) {
        		            setSoundWithPermission(1, i);
        		        }
        		        else {
        		            requestWriteSettingsPermission(GROUP_RINGTONE, i);
        		        }
        		        return true;
        		    }
        		}
        		break;

        		case GROUP_NOTIFICATION_SOUND:
        		{
        		    if(notificationSoundEnabled) {
        		        if(canWriteSettings()) {
        		            setSoundWithPermission(GROUP_NOTIFICATION_SOUND, i);
        		        }
        		        else {
        		            requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, i);
        		        }
        		        return true;
        		    }
        		}
        		break;

				case GROUP_ALARM_SOUND:
				{
				    if(alarmSoundEnabled) {
				        if(canWriteSettings()) {
				            setSoundWithPermission(GROUP_ALARM_SOUND, i);
				        }
				        else {
				            requestWriteSettingsPermission(GROUP_ALARM_SOUND, i);
				        }
        		        return true;
        		    }
				}
				break;

        		case GROUP_SHARE: {
        		    if(shareEnabled) {
                        // A missing item or playlist gives a toast instead of a share intent; the
                        // case returns true whether or not sharing is enabled.
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(i);
                            if(item != null) {
                                String message = describeTrack(item);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to, AppResources.getActivityTitle(this, appTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						    }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	            }

						if(intent != null) {
                            startActivity(intent);
        	            }
        		    }
        		    return true;
        		}

        		case 14:
        		// Group 14 is handled the same as play.
        		case GROUP_PLAY: {
        		    playTrack(i);
                    String event = getEventName();
                    String actLabel = getActivityTitleForAnalytics();
                    return true;
        		}

        		case GROUP_PAUSE: {
        		    // Acts only when the service's playlist has this playlist's identity and the
        		    // chosen index is the current one; otherwise nothing is sent.
        		    if(audioService != null && playlist != null) {
            			Playlist audioServicePlaylist = audioService.getPlaylist();
            			boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
            			boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(i);
            			if(playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
            			}
            		}
        		}
        		break;

        		case GROUP_STOP: {
        			if(audioService != null && playlist != null) {
            			Playlist audioServicePlaylist = audioService.getPlaylist();
            			boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
            			boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(i);
            			if(playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
            			}
            		}
        		}
        		break;

        		// For the current track the player is reset and its cached progress set to 0; for
        		// other tracks only the cached progress is reset. The list is redrawn after
        		// either.
        		case GROUP_RESTART: {
        			if(audioService != null && playlist != null) {
            			Playlist audioServicePlaylist = audioService.getPlaylist();
            			boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
            			boolean playingThisTrack = samePlaylist && playlist.isCurrentIndex(i);
            			boolean refresh = false;
            			if(playingThisTrack) {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            audioService.resetPlayer();
                            if(cacheService != null) {
                                String uri = playlist.getUrl(i);
                                cacheService.setProgress(uri, 0);
                            }
                            refresh = true;
            			}
                        else if(cacheService != null) {
                            String uri = playlist.getUrl(i);
                            cacheService.setProgress(uri, 0);
                            refresh = true;
            			}

                        if(refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
            				}
            			}
            		}
        		}
        		break;

        		case GROUP_DOWNLOAD: {
        			if(playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        // Only cacheable, non-stream items can be downloaded.
                        if(item != null && item.isCacheable() && !item.type.isStream()) {
                            if(cacheService != null) {
                                cacheService.download(item.url);
                                return true;
                            }
                            else {
                                // Service not bound: send the request by intent.
                                Intent svcIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);
                                svcIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                                startService(svcIntent);
                                return true;
                            }
                        }
                    }
        		}
        		break;

                case GROUP_CACHE_AND_PLAY: {
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null && item.isCacheable() && !item.type.isStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one, since PendingIntent matching ignores extras
                            // and with flags 0 an existing match would be returned with its old
                            // extras.
                            int pendingAutoPlayIntentId = IdGenerator.nextId();
                            PendingIntent pendingAutoPlayIntent =
                                    createAutoPlayIntent(i, pendingAutoPlayIntentId, playlist, item);
                            if(pendingAutoPlayIntent != null) {
                                if (cacheService != null) {
                                    // Add item to cache queue and play it when cached.
                                    boolean transient_ = false;
                                    boolean keepPlayIntent = true;
                                    cacheService.startDownload(item.url, transient_, keepPlayIntent, pendingAutoPlayIntent);
                                } else {
                                    // Cache item and play it when complete
                                    Intent svcIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);
                                    svcIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                    startService(svcIntent);
                                }
                            }
                            else {
                                // Without a PendingIntent nothing is downloaded and the user sees
                                // an error.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String event = getEventName();
                            String actLabel = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

        		case GROUP_CANCEL_DOWNLOAD: {
        			// Cancelling needs the bound service; there is no intent fallback here.
        			if(playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null ) {
                            cacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
        		}
        		break;

        		case GROUP_DELETE_CACHE: {
        			if(playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(item.url);
                                return true;
                            }
                            else {
                                // Service not bound: send the request by intent.
                                Intent svcIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);
                                startService(svcIntent);
                                return true;
                            }
                        }
                    }
        		}
        		break;

        		default:
        		    return super.onContextItemSelected(menuItem);
        	}
        	return true;
        }
        // An item id of -1 is passed to the base class.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each time the screen leaves the foreground the scroll position and playback state are
        // written.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes nothing when there is no layout manager. The first fully visible row is stored, 0
     * when none is fully visible; for example with row 7 at the top, listIndex 7 is saved and
     * refreshList scrolls back to it. The player state and current index are added only with a
     * playlist, and commit writes synchronously.
     */
    private void savePlaybackState() {
        int index = 0;
        if(layoutManager != null) {
            int visibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (visibleItemPos != RecyclerView.NO_POSITION) ? visibleItemPos : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set, so onCreate's null check decides whether the fetch
        // restarts.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the previous value is not written.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if(view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: an EXPANDED status starts a new expansion, SAVED
        // loads the saved file with a one-day maximum age, and any other status does nothing.
        if(playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Radio5162_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Both checks and setShowAsAction run twice; the item is pinned to the bar with the share
        // icon.
        if(shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while a refresh is wanted; a progress request that arrived
        // before the menu existed is shown now.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressVisible) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the menu item present its action view is expanded and the pending flag cleared; without
     * it the flag is set so onCreateOptionsMenu can expand the view once the menu is built. For
     * example onCreate during an expansion sets the flag, and the menu later shows the progress.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressVisible = false;
        }
        else {
            refreshProgressVisible = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a stale request
     * is not shown later.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // This item only reports that there is no current track.
        if(id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if(id == R.id.refresh) {
            // The scroll and playback state are saved before expanding so the refreshed list can
            // return to the same spot.
            savePlaybackState();
            expandPlaylist();
            String event = getEventName();
            String actLabel = getActivityTitleForAnalytics();
            handled = true;
        }
        else if(id == R.id.share) {
			String message = "";
			// The service's track comes first; a title equal to the no_track string counts as no
			// title, and the URL is appended when present.
			if(audioService != null && audioService.hasTrack()) {
				final String trackTitle = audioService.getTrackTitle();
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasUrl()) {
                    if(message.length() > 0)message += " ";
					message += currentItem.url;
                }
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = describeTrack(currentItem);
			}
			// With nothing to describe, the text falls back to listening to the screen title.
			if(message.length() == 0) {
			    message = getString(R.string.listening_to, AppResources.getActivityTitle(this, appTitleRes));
			}

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        }
        else if(id == R.id.stop) {
			if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if(id == R.id.shuffle_mode_on) {
            // The shuffle items leave handled false, so after the mode is set the base class also
            // receives the item.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if(id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if(id == R.id.repeat_mode_off) {
			if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if(id == R.id.repeat_mode_single) {
			if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if(id == R.id.repeat_mode_all) {
			if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        if(!handled) {
			return super.onOptionsItemSelected(item);
		}
		else {
			return true;
		}
    }

    /**
     * A shared preference file named after the audio activity holds the shuffle and repeat modes,
     * apart from this activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, saves its name and
     * shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist;
        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else {
            audioServicePlaylist = null;
        }
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStart() {
        // Binds the audio and cache services, registers the three local receivers and refreshes
        // the controls; the refresh does nothing until a service reference exists.
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and the same player type value used
            // elsewhere on this screen.
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter takes the CATEGORY_DEFAULT category; the local broadcast manager delivers
        // only to receivers whose filter matches.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if(playlistExpandable) {
            if (!Radio5162_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both bind flags so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next start look them up again and
        // refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed, and its pending flag cleared, when the screen stops.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running fetch and drops the service reference before the base class tears
        // down.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the manager service to load the saved file, accepting it only within the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand the playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.action.LOAD", null, this,
                Radio5162_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The template playlist is built with the same storage path, modes and id as in onCreate, so
     * isSameAs matches between the two paths, and it is handed to the manager before the service
     * starts. The resource ids travel as extras, SAVE_AFTER_EXPANDING asks for a save when done,
     * and the refresh progress is shown at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio5162_PlaylistManager.class);
        Playlist.Builder expanderBuilder = new Playlist.Builder(this);
        expanderBuilder.storagePath = "Radio5162/radio_playlist_157209_130378_5162";
        expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getPlaylistMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.id = getClass().getName();
        Radio5162_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5162_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5162_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5162_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5162_track_types);

        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        // Save the playlist for the next time the activity is run.
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.action.SAVE", null, this,
                Radio5162_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // is sent.
        Radio5162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches an adapter the first time, with this activity as its listeners, and later only
     * swaps its playlist. It then scrolls to the saved row and runs any pending auto-play. A track
     * is played only if the service is stopped, or paused on another playlist; a pause on this
     * same playlist is left alone, but autoPlayTrack is still cleared.
     */
    private void refreshList() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5162);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Go to last saved position from a previous session
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null) {
            if (audioService != null) {
                if(autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if(autoPlayFirst) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Compares only the playlists, not the playback state, so it is also true while stopped or
     * paused.
     */
    private boolean isPlayingThisPlaylist() {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    // Makes the newly loaded playlist point at the track the audio service is playing and hands it to the service.
    private void syncWithServicePlaylist(Playlist currentPlaylist) {
        if(audioService != null && currentPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                // The playlist class is initialized before the equality and identity checks.
                Playlist.ensureInitialized();
                // When the service playlist equals this screen's, the index repair is skipped;
                // when it has a different identity, the method returns without handing anything to
                // the service.
                if(!audioServicePlaylist.isEqualTo(playlist)) {
                    if(!audioServicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at a different item than the one
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by URL; for example an item found at row 4 makes 4 the current index.
                    if(index == -1 || !AudioItem.isSameItem(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if(audioServiceItem != null) {
                            index = currentPlaylist.indexOf(audioServiceItem);
                            if(index == -1) {
                                index = currentPlaylist.indexOf(audioServiceItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Marks the index as current, looks the item up through the adapter (so refreshList must have
     * run) and, with a bound service, hands over the playlist and sends PLAY with the index.
     * Dropping trackTitleView makes updatePlaybackUi fetch the new title; if the service is not
     * bound yet, the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it can still be saved and shown
        // later.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is fetched only when
     * trackTitleView is null, the time shows the position or 0:00, polling starts while playing,
     * and the play or pause button follows the playing state.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int seekPos = audioService.getPosition();
                setCurrentTimeText(seekPos != -1 ? TimeFormatter.formatTime(seekPos) : "0:00");
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Background pass that matches cache entries for every track with the files on disk and with
     * what the audio service is playing, and reports whether anything changed. activity must be
     * set before execute, and the pass reads its fields from the background thread and stops early
     * once cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio5162 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if(activity.playlist != null && activity.cacheService != null) {
                // Without storage no cached file counts as present; the auto-download setting
                // decides whether queued entries start downloading.
                boolean keepCached = CacheSettings.isStorageAvailable();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // match cached state to item states
                if(activity.audioService != null) {
                    // The empty item matches no track, so without the same playlist no track
                    // counts as playing.
                    AudioItem playingItem = AudioItem.empty();
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if(samePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    int i = 0;
                    while(i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i++);
                        if(item != null) {
                            String itemUri = item.url;
                            boolean playingThisItem = item.matches(playingItem);
                            // A pinned entry whose file is missing becomes unavailable; an
                            // unpinned DOWNLOADED entry becomes available if its file exists, else
                            // its state resets to NONE, and both branches count as a change.
                            if (activity.cacheService.hasEntry(itemUri)) {
                                CacheItem ci = activity.cacheService.getItem(itemUri);
                                if (ci.keep) {
                                    boolean cacheExists = (keepCached
                                        && activity.cacheService != null
                                        && ci.path != null
                                        && ci.path.length() > 0
                                        && (new File(activity.cacheService.getCachedFilePath(ci.path))).exists());
                                    if(!cacheExists) {
                                        activity.cacheService.setAvailable(itemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = (keepCached
                                        && activity.cacheService != null
                                        && ci.path != null
                                        && ci.path.length() > 0
                                        && (new File(activity.cacheService.getCachedFilePath(ci.path))).exists());
                                    if(cacheExists) {
                                        activity.cacheService.setAvailable(itemUri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is cacheable and not a stream; otherwise a PLAYING or
                                // STREAMING entry that is not the current track is set to STOPPED.
                                if(downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                else {
                                    boolean playing = cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING;
                                    if(playing && !(samePlaylist && playingThisItem)) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; in any other state it is skipped, which is
                            // safe because i was already advanced.
                            if(samePlaylist && playingThisItem) {
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setState(itemUri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service: only sync the pinned state of cached items.
                    int count = activity.playlist.size();
                    int i = 0;
                    while(i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i++);
                        if(item != null) {
                            String itemUri = item.url;
                            if (activity.cacheService.hasEntry(itemUri)) {
                                CacheItem ci = activity.cacheService.getItem(itemUri);
                                if (ci.keep) {
                                    boolean cacheExists = (keepCached
                                        && activity.cacheService != null
                                        && ci.path != null
                                        && ci.path.length() > 0
                                        && (new File(activity.cacheService.getCachedFilePath(ci.path))).exists());
                                    if(!cacheExists) {
                                        activity.cacheService.setAvailable(itemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = (keepCached
                                        && activity.cacheService != null
                                        && ci.path != null
                                        && ci.path.length() > 0
                                        && (new File(activity.cacheService.getCachedFilePath(ci.path))).exists());
                                    if(cacheExists) {
                                        activity.cacheService.setAvailable(itemUri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The change flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled task or an unchanged cache leaves the list as it is.
            if(!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, which also covers a null
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant for valueOf to
                // accept it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible and resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        if(blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing:
                    {
                        // updatePlaybackUi restarts the position polling that stops on pause.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra is read as 0, shown as the formatted start time.
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                }
            }
            else if("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; while stopped, a title other than no_track
                // is cleared instead. For example a new text arriving after a stop blanks the
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it unchanged.
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists delivered by the manager service and turns its status broadcasts into
     * progress and expansion steps.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the previous one; a service with no playlist counts as a match.
                final boolean audioServicePlaylistMatched = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the previous playlist's shuffle mode
                // carries over while repeat always resets to OFF.
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio5162_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Order matters: sync with the service first, then redraw and save, and only
                    // then hand the list to a matching service and refresh the controls.
                    syncWithServicePlaylist(playlist);

                    // Update list UI
                    refreshList();

                    // Save the playlist for the next time the activity is run.
                    savePlaylist();
                    if(audioServicePlaylistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            else if("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded. Expand it now.
                expandPlaylist();
            }

            else if("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save, since expandPlaylist asked the
                // manager to save after expanding; the progress is hidden even when no playlist
                // came back.
                final boolean audioServicePlaylistMatched = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio5162_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Update list UI
                    refreshList();

                    if(audioServicePlaylistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }

            else if("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if("com.mivorio.dev130378.app157209.Radio5162.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // changes the screen, by hiding the progress.
                String status = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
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
     * Before API 23 (M) the write is always allowed; from then on Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group, mapped to the sound type setAsSound wants: 1 to 1, 2
        // to 2 and 3 to 4, using the stored track index.
        switch(requestCode) {
            case GROUP_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case GROUP_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user first; OK opens the system write-settings screen for
     * this app, whose return is handled in onActivityResult, while any other button or a cancel
     * clears the request.
     */
    private void requestWriteSettingsPermission(int type, int i) {
        pendingPermissionType = type;
        pendingTrackIndex = i;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names this app, so the settings screen opens on its
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        }
                        break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS :
                // The result code is ignored; canWriteSettings is checked again because the system
                // screen reports the grant only through that setting.
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result is also forwarded to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            final int viewId = v.getId();

            // Play hands the playlist to the service and starts at its current index, or 0 without
            // a playlist.
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String actLabel = getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if(viewId == R.id.prev) {
                // Prev and next go through the service while it holds this playlist; otherwise
                // only the local current index moves and the list is redrawn, without playback.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if(viewId == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if(viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
                // playlist first.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch(currentMode) {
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
     * Needs mounted external storage; then an invalid index or missing item gives an error toast,
     * a live stream is refused with a message naming the sound type, and a ringtone on a device
     * without telephony is refused. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type, which must be 1, 2 or 4.
     */
    private void setAsSound(int trackPos, int type) {
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(externalStorageAvailable) {
            if(playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPos)) {
                    item = playlist.getItem(trackPos);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        final boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && type == 1) {
                            // No telephony hardware --> Wifi only tablet
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
            String typeName = soundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the types 1, 2 and 4 and throws IllegalArgumentException for anything else, so
     * group 3 must be mapped to 4 before it reaches here.
     */
    private String soundTypeName(int type) {
        int res = 0;
        switch(type) {
            case 1 :
                res = R.string.ringtone;
                break;

            case 2 :
                res = R.string.notification_sound;
                break;

            case 4 :
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * type is the menu group id. Without the storage permission it asks for it, after a rationale
     * dialog when Android wants one, using the group as request code so onRequestPermissionsResult
     * can finish the job. With the permission granted it maps the group to a sound type, for
     * example 3 to 4 for the alarm, and clears the pending request.
     */
    private void setSoundWithPermission(int type, int trackPos) {
        pendingPermissionType = type;
        pendingTrackIndex = trackPos;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // OK is pressed, not when the dialog is built.
                                        ActivityCompat.requestPermissions(Radio5162.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        switch (type) {
            case GROUP_RINGTONE:
                setAsSound(trackPos, 1);
                break;

            case GROUP_NOTIFICATION_SOUND:
                setAsSound(trackPos, 2);
                break;

            case GROUP_ALARM_SOUND:
                setAsSound(trackPos, 4);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; Back or a touch
     * outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
    DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onConfirm)
        .setNegativeButton(android.R.string.cancel, onConfirm)
        .setOnCancelListener(onCancel)
        .create()
        .show();
    }

    /**
     * Builds a PLAY request for AudioService with the track index, player type, playlist id,
     * manager prefix and any non-empty title. It also wraps a manager load intent for
     * PLAYLIST_NAME in a PendingIntent with its own fresh request code. Both are created with
     * flags 0, so distinct request codes keep older matching PendingIntents from being reused with
     * stale extras.
     */
    private PendingIntent createAutoPlayIntent(int trackIndex, int id, Playlist playlist, AudioItem item) {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null,
                this, AudioService.class);
        intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
        if(playlist != null) {
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                Radio5162_PlaylistManager.getPackagePrefix());
        if(item != null) {
            String title = item.title;
            if(title != null && !title.isEmpty()) {
                intent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
            }
        }
        Intent loadIntent = Radio5162_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
        return pendingIntent;
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use; setting text before it exists has no effect.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            return mode;
        }
        else {
            return mode;
        }
    }

    /**
     * Pause shows only while playing this playlist and play shows otherwise, so exactly one is
     * visible; for example, playing another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

}
