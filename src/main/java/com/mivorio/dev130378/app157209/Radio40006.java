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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows it creates in setupPlaylistAdapter.
 */
public class Radio40006 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Values 1 to 3 serve three roles at once: the pendingType code, the permission request code
     * and the selector that setRingtoneWithPermission maps to a RingtoneManager type. Menu group
     * ids pick the action in onContextItemSelected, dialog ids are for showDialog, and
     * PLAYER_TYPE_RADIO is sent to the audio service; equal numbers in different groups do not
     * collide because each group is looked up in its own place.
     */
    private static final int
            STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE = 1, STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION  = 2, STORAGE_PERMISSION_REQUEST_TYPE_ALARM = 3,
            ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50,

    CACHE_MENU_ITEM_GROUP_ID_RINGTONE = 1, CACHE_MENU_ITEM_GROUP_ID_NOTIFICATION = 2,
            CACHE_MENU_ITEM_GROUP_ID_ALARM = 3, CACHE_MENU_ITEM_GROUP_ID_SHARE = 4,
            CACHE_MENU_ITEM_GROUP_ID_TRACK_INFO = 6,

            CACHE_MENU_ITEM_GROUP_ID_DOWNLOAD_AND_PLAY = 11, CACHE_MENU_ITEM_GROUP_ID_DOWNLOAD = 12, CACHE_MENU_ITEM_GROUP_ID_PRIORITIZE_DOWNLOAD = 13,
            CACHE_MENU_ITEM_GROUP_ID_PLAY = 14, CACHE_MENU_ITEM_GROUP_ID_PLAY_NOW = 15,
            CACHE_MENU_ITEM_GROUP_ID_TRACK_PAUSE = 16, CACHE_MENU_ITEM_GROUP_ID_TRACK_STOP = 17,
            CACHE_MENU_ITEM_GROUP_ID_REQUEUE = 18, CACHE_MENU_ITEM_GROUP_ID_DELETE = 19,

            DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3, PLAYER_TYPE_RADIO = 3;

    /**
     * 86,400,000 ms is 24 hours (86,400 s times 1000), passed as the maximum file age when loading
     * the saved playlist; onCreate passes 0 instead when a track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static ParentChecker parentPolicy = new ParentChecker();

    /**
     * Set only from a swatch color other than -1 and used as the background of the music controls
     * row.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppResources.getThemeColor; it is later passed to
     * AppResources.getActivityTitle to build the fallback share text.
     */
    int appNameId = -1;

    /**
     * Last text given to setTrackTitle, kept so it can be saved in the bundle and compared with
     * the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Holds a ringtone request (type code 1 to 3) across the confirmation dialog, the permission
     * prompt and the write-settings screen; -1 means nothing is pending, and every outcome resets
     * it.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the pending ringtone request, paired with pendingType and cleared
     * together with it.
     */
    private int pendingItem = -1;
    /**
     * May stay null after onCreate when the playlist has to be loaded or expanded; it is filled
     * from the playlist manager's broadcast, so every use checks it.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private MetadataLoader cacheSession;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a running sync stops at its next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Default colors until applyThemeColors replaces them from the toolbar theme or the swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; guards
     * unbindService so it is only called for a live binding.
     */
    private boolean serviceBound = false;
    /**
     * True between bindService and onStop; with serviceBound it keeps onStart from binding a
     * second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set in the cache connection callback and cleared on unbind or disconnect, so onStart rebinds
     * only when no cache binding is live.
     */
    private boolean cacheBound;
    /**
     * These flags gate both the context-menu entries and their handlers; the ringtone,
     * notification and alarm entries appear only when their flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved in the bundle
     * so a recreated activity keeps the same menu.
     */
    private boolean needRefresh;
    private boolean shareVisible = true;
    /**
     * Set true when the activity hands out a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each tick flips the time label between visible and invisible, so the time blinks while
     * playback is paused; stopTitleBlink forces it visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label may not be looked up yet, in which case the tick does nothing and
            // titleVisible is left unchanged.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onCreate loads a file, onRestart re-reads the manager status and onStop
     * saves the playlist.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while the refresh menu item did not exist
     * yet; onCreateOptionsMenu applies it once the item is created.
     */
    private boolean startProgressPending;

    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling, and
     * saved so a recreated activity still has the data for the dialog.
     */
    boolean showingTrackInfo;
    private boolean titleVisible = false;
    /**
     * Vertical scroll of the track-info text, read from the dialog's scroll view on save and
     * posted back when the dialog is prepared; 0 means the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a track-info request is pending; saved as a Parcelable so onCreate can
     * tell a request was under way and load the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * owns the views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * A stream URL whose info is not fetched again: onPrepareDialog shows empty info for it at
     * once. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean playFirstPending;
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the bound service are present; taken from the
     * launch intent and set back to -1 after one use so a later reconnect does not restart it.
     */
    private int autoPlayIndex = -1;
    /**
     * Inflated once in onCreateDialog and filled anew in every onPrepareDialog call for the info
     * dialog.
     */
    private View trackInfoView;
    protected RecyclerView playlistView;

    /**
     * Builds the share line for one item. Example: title "Song", album empty, artist "Band", year
     * "1999", url "u" gives "Song (Band, 1999) u", and the result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;

            // Without a title the url alone is used; with neither, the argument to listening_to is
            // an empty string.
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // present, and commas go only between parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The url is appended after a space whenever the item has one, even when album
                // details were added.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.url;
                }

                result = title;
            }
            else {
                String fileName = audioItem.url;

                if ((fileName != null) && (fileName.length() > 0))
                    result = audioItem.url;
            }
        }

        // Every path ends here, so even an item with no title and no url yields the listening_to
        // text with an empty argument.
        return getString(R.string.listening_to, result);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The cast assumes contentAdLayout is a LinearLayout in the audio_main layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * started, so the service reads this playlist when it writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.SAVE", null, this,
                Radio40006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio40006_playlist.json");
        Radio40006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            // Read after the activity comes back from being stopped, when onStop may have started
            // a save.
            PlaylistStatus status = Radio40006_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
        }
    }

    /**
     * Asks the manager to build the playlist from the track resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio40006_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);

        expander.storagePath = "Radio40006/radio_playlist_157209_130378_40006";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The template playlist must be set before startService, since the manager takes the
        // current playlist, fills it from the arrays and broadcasts it back.
        Radio40006_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids, not contents, travel in the intent; the service resolves the four parallel
        // arrays itself.
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40006_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40006_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40006_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40006_track_types);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio40006_playlist.json");
        // Expanding also writes the JSON file, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // hides it.
        showRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
     * older than maxAgeMillis, and the receiver then expands a fresh playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.action.LOAD", null, this,
                Radio40006_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio40006_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only when the service is bound, the activity has a playlist and the service's playlist
     * is the same one; controls, receivers and UI refresh use it so this screen does not act on a
     * playlist started elsewhere.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; callers pass only the three
     * types handled here, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Lower-casing "Radio" and joining it with "event" gives "radio_event".
     */
    private static String getEventName() {
        String result = ("Radio".toLowerCase() + "_" + "event");

        return result;
    }

    /**
     * Private preferences that store the chosen shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
    }

    /**
     * False when the cache service is unbound or the id is null or empty; otherwise it checks that
     * a file exists at the path the cache service maps the id to.
     */
    private boolean isCachedFilePresent(String fileId) {
        return (audioCacheService != null) && (fileId != null) && (fileId.length() > 0)
                && new File(audioCacheService.getCachedFilePath(fileId)).exists();
    }

    /**
     * Delegates to the static parentPolicy shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40006_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A color of -1 means no swatch was found: the controls keep their background but the text
     * color is still applied, where -1 also means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // The lookup happens after onCreate has inflated the controls, so the row with id
        // music_controls is the inflated view.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Builds the controls and the list, restores saved state and then either builds the playlist
     * at once from resources or asks the playlist manager for it; services and receivers are
     * attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40006_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id given in its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();

            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        // Each button is looked up only once and this activity listens to its clicks; later code
        // looks buttons up again if they are still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler, since it is used without a null check here and in
        // playTrack.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // Only filled the first time, so a value already present is kept.
        if (appNameId == -1)
            appNameId = AppResources.getThemeColor(this);

        boolean fetchTrackInfo = false;

        // Restores the track-info dialog data, the status line and the refresh-menu state that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a metadata request was running when the activity was torn down.
            fetchTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Writes the saved status straight into the title view so the line does not go blank
            // until the next broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra; otherwise the index is played
            // once the service and playlist are ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so autoplay of track 0 never carries over from an earlier
        // instance.
        playFirstPending = false;

        // When the manager is idle, the resource arrays decide whether expansion is needed; when
        // it is still working, its broadcast will deliver the playlist and no new request is
        // started.
        if (!Radio40006_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio40006_track_types, R.array.Radio40006_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: with no track-info dialog pending the saved file is accepted up to
                // 86,400,000 ms old; when one is pending the limit passed is 0.
                loadPlaylist((showingTrackInfo || fetchTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLIS);
            }
            else {
                // A playlist without expandable entries is built directly from the four resource
                // arrays and shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);

                expander.storagePath = "Radio40006/radio_playlist_157209_130378_40006";

                // The built playlist carries the same storage path, modes and id as the one
                // expandPlaylist sends, so isSameAs can match it with the one in the service.
                Playlist.Builder filledExpander = expander.withResources(this, R.array.Radio40006_track_files,
                        R.array.Radio40006_track_titles, R.array.Radio40006_track_descriptions, R.array.Radio40006_track_types);

                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.id = getClass().getName();

                playlist = filledExpander.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the saved flags are
            // kept, since the manager is still working for the earlier instance.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio40006_track_types, R.array.Radio40006_track_files);
                needRefresh = playlistExpandable;
            }

            // Progress is shown again when the manager is in the middle of an expansion.
            if (Radio40006_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once per creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 picks the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Shows exactly one of play and pause: pause only while playback runs on this activity's
     * playlist. Example: the service playing another screen's playlist turns playing into false,
     * so play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The state passed in is narrowed here, so callers may pass the raw service state.
        playing = playing && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws title, time and buttons from the service, and does nothing until the service holds
     * this activity's playlist.
     */
    private void refreshPlayerUi() {
        if ((audioService == null) || (!isPlayingOurPlaylist()))
            return;

        if (audioService.hasTrack()) {
            // The title is rewritten only when the title view reference was dropped, which onStop
            // and playTrack do to force a fresh title.
            if (trackTitleView == null)
                setTrackTitle(audioService.getTrackTitle());

            int timeCurrent = audioService.getPosition();

            // A position of -1 means the service has none, shown as 0:00.
            if (timeCurrent != -1)
                setTimeText(TimeFormatter.formatTime(timeCurrent));
            else
                setTimeText("0:00");

            // While playing, progressUpdater is scheduled one second later, and it keeps
            // rescheduling itself as long as playback continues.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }

        // Runs in both branches, so the buttons follow the service even when no track is loaded.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Blinking is used for the paused state; the blinker toggles the time label on each tick.
     */
    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stopping forces the label visible, so a blink that ended on an invisible tick does not leave
     * the time hidden.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            // Runs only once the time label has been looked up.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeros the seek bar, looking it up first if onStop dropped the reference, and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Anything at or above zero is handed to playTrack.
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the playlist position as its item id so onContextItemSelected can recover
     * the row; the group id selects the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewPosition) {
        if ((playlist == null) || (!playlist.isValidIndex(viewPosition)))
            return;

        AudioItem audioItem = playlist.getItem(viewPosition);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track-info entry is added only for an existing item; the header falls back to a
            // generic title otherwise.
            menu.add(CACHE_MENU_ITEM_GROUP_ID_TRACK_INFO, viewPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs a phone radio, per hasPhoneService.
        if (ringtoneAllowed && hasPhoneService())
            menu.add(CACHE_MENU_ITEM_GROUP_ID_RINGTONE, viewPosition, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(CACHE_MENU_ITEM_GROUP_ID_NOTIFICATION, viewPosition, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(CACHE_MENU_ITEM_GROUP_ID_ALARM, viewPosition, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(CACHE_MENU_ITEM_GROUP_ID_SHARE, viewPosition, 0, R.string.audio_context_menu_share);
    }

    /**
     * The request is stored in pendingType and pendingItem first, because the permission callbacks
     * only get the request code. With storage permission granted the action runs at once;
     * otherwise a rationale dialog or the system prompt follows, and onRequestPermissionsResult
     * finishes the job.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingItem = index;

        // Storage permission is checked here; the write-settings check happens in the caller
        // before this method is reached.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first; OK requests the permission and
            // Cancel, back or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingType as it stands when OK is
                                    // pressed, so the result maps back to the same ringtone type.
                                    ActivityCompat.requestPermissions(
                                            Radio40006.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Both the negative button and any other button clear the
                                    // pending request the same way.
                                    pendingType = -1;
                                    pendingItem = -1;
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingItem = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingItem = -1;
                        }
                    });
            else {
                // No rationale needed: the type code doubles as the request code for
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; an unknown code starts
            // nothing but still clears the pending request.
            switch (type) {
                case STORAGE_PERMISSION_REQUEST_TYPE_ALARM:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;

                case STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            // Cleared after the direct run so a later onActivityResult does not repeat it.
            pendingType = -1;
            pendingItem = -1;
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
     * or starts them on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task, forgets the request and
                // removes the dialog so the next request gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // Runs only when a task exists, so a cancel after the result arrived
                            // leaves the dialog removal to showTrackInfo.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel only clear the flag; the dialog stays
                                        // cached and is refilled the next time it is shown.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog it fills the sections from the trackInfo fields; for the progress dialog
     * it starts the metadata request for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections (artist, album, year, shoutcast, description) shows its
        // heading, divider and text only when its value is non-empty, and hides all three
        // otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or missing title falls back to the track_has_no_title string.
                if (titleText != null)
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View sectionView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // showTrackInfo sets artist, album and year to empty strings, so those three
                // sections are hidden after a fetch through it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (sectionView != null)
                        sectionView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null)
                        sectionView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (sectionView != null)
                        sectionView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null)
                        sectionView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (sectionView != null)
                        sectionView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null)
                        sectionView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (sectionView != null)
                        sectionView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionView != null)
                        sectionView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (sectionView != null)
                        sectionView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only in the description branch,
                        // since only that text can be long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Posted so the scroll runs after the dialog content has been laid out;
                        // trackInfoScrollY is read when the runnable runs.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (sectionView != null)
                        sectionView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item posts the "unable to get track info" runnable instead of starting a
            // task.
            AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                boolean doRun = true;

                // A stream whose url equals lastBadHtml, or has no url, is not fetched again; the
                // empty result opens the info dialog with the item's own title and description.
                if (audioItem.type.isStream()) {
                    if (!isNewHtml(audioItem.url)) {
                        doRun = false;
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                }

                if (doRun) {
                    trackInfoItem = audioItem;

                    final AudioItem selectedItem = audioItem;

                    // The stream callback receives the selected item so the result is shown for
                    // that item even if trackInfoItem changes.
                    if (audioItem.type.isStream()) {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Radio40006LoadCallback(this, selectedItem));

                        infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] {audioItem.url});
                    }
                    else {
                        final TrackInfoTask.Callback trackInfoListener = new Radio40006TrackInfoCallback(this, selectedItem);

                        // Assets are opened relative to the playlist folder. Example: folder
                        // "radio" and url "a.mp3" open "radio/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);

                            infoTask = assetMetadataTask;

                            try {
                                AssetFileDescriptor fileDescriptor;
                                String filePath = audioItem.url;
                                // With no playlist the folder is null and the asset path is used
                                // as it stands.
                                String assetFolder = playlist != null ? playlist.folder : null;

                                if ((assetFolder != null) && (!"".equals(assetFolder)))
                                    fileDescriptor = getAssets().openFd(assetFolder + "/" + filePath);
                                else
                                    fileDescriptor = getAssets().openFd(filePath);

                                assetMetadataTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the request is dropped and a
                                // runnable is posted to show the info with what the item already
                                // has.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Radio40006ShowTrackInfoTask(this, selectedItem));
                                }
                            }
                        }
                        else {
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(trackInfoListener);

                            infoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[] {audioItem.url});
                        }
                    }
                }
            }
            else {
                // Posted rather than run at once, so it does not run inside the dialog
                // preparation.
                if (uiHandler != null) {
                    uiHandler.post(new Radio40006UnableToGetTrackInfoTask(this));
                }
            }
        }
    }

    /**
     * False for a null url and for the url stored in lastBadHtml; any other url counts as new.
     */
    private boolean isNewHtml(String htmlUrl) {
        boolean result = (htmlUrl != null) && (!htmlUrl.equals(lastBadHtml));

        return result;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or tapping outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Runs after the user returns from the write-settings screen. If writing is now allowed the
     * pending ringtone request resumes with the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values must be set, since a -1 in either means no request was
                    // waiting.
                    if ((pendingType != -1) && (pendingItem != -1))
                        setRingtoneWithPermission(pendingType, pendingItem);
                }
                else {
                    pendingType = -1;
                    pendingItem = -1;
                }
        }

        // The base class is always called, including for request codes this activity does not
        // handle.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the stored ringtone type; the action runs only if the first result is a
     * grant, and an empty result array, as with an interrupted prompt, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE:
                // pendingItem still holds the row chosen before the prompt, since it is cleared
                // only after this switch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case STORAGE_PERMISSION_REQUEST_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed on to the base class.
        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        // From API 23 on, Settings.System.canWrite reports whether the user granted the special
        // permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;

        return canWrite;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Devices without a phone radio lose the ringtone menu entry and get a toast if a ringtone
        // is requested.
        boolean result = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Every entry added by onCreateItemContextMenu carries a playlist position (0 or more) as item
     * id; -1 marks an item from elsewhere and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Example: a long press on the fourth row adds items with id 3, so 3 is the playlist index
        // used below.
        int viewPosition = item.getItemId();

        if (viewPosition == -1)
            return super.onContextItemSelected(item);

        // Each handled group returns true even when its preconditions fail, so the base class
        // never sees these groups.
        switch (item.getGroupId()) {
            // Only trackInfoItem is set here; showDialog then runs onPrepareDialog, which starts
            // the fetch for it.
            case CACHE_MENU_ITEM_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(viewPosition);

                    if (infoItem != null) {
                        infoItem.type.isStream();
                        // Set before showDialog because onPrepareDialog reads it at once.
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;

            // Each ringtone type first needs the write-settings permission; when that is missing,
            // the request waits for onActivityResult and then goes through the storage check.
            case CACHE_MENU_ITEM_GROUP_ID_ALARM:
                if (alarmAllowed) {
                    // With settings writable the storage permission is handled next by
                    // setRingtoneWithPermission.
                    if (canWriteSettings())
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_TYPE_ALARM, viewPosition);
                    else
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_TYPE_ALARM, viewPosition);
                }
                return true;

            case CACHE_MENU_ITEM_GROUP_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION, viewPosition);
                    else
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION, viewPosition);
                }
                return true;

            case CACHE_MENU_ITEM_GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE, viewPosition);
                    else
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE, viewPosition);
                }
                return true;

            // Shares the describeTrack text for the long-pressed row; a missing playlist or item
            // shows an error toast and sends nothing.
            case CACHE_MENU_ITEM_GROUP_ID_SHARE:
                if (shareAllowed) {
                    AudioItem audioItem = null;
                    Intent intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(viewPosition);

                        if (audioItem != null) {
                            // describeTrack always wraps its text in the listening_to string.
                            String shareMessage = describeTrack(audioItem);

                            if (shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }

                return true;

            // Starts a download that, once finished, fires a pending PLAY intent for the chosen
            // row; streams and items that are not cacheable are skipped.
            case CACHE_MENU_ITEM_GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(viewPosition);

                    // Streams cannot be stored, so only cacheable non-stream items continue.
                    if ((itemToDownload != null) && (itemToDownload.isCacheable()) && (!itemToDownload.type.isStream())) {
                        // A fresh request code per PendingIntent keeps it from matching an earlier
                        // one, since extras are not part of PendingIntent matching.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String title = itemToDownload.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title so the service can start the track without this
                        // activity.
                        final Intent playbackIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);

                        playbackIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", viewPosition);
                        playbackIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (currentPlaylist != null)
                            playbackIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", currentPlaylist.playlistId);

                        playbackIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio40006_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty()))
                            playbackIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);

                        // The play intent also carries a pending LOAD intent for the saved
                        // playlist file.
                        Intent loadIntent = Radio40006_PlaylistManager.createLoadIntent(this, "Radio40006_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);

                        playbackIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Flags 0 return an existing matching PendingIntent unchanged; the unique
                        // request code makes a new one each time.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);

                        // A null result aborts with a toast, before any download is started.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts it with the same url and the autoplay intent as extras.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(itemToDownload.url, false, true, autoPlayIntent);
                        else {
                            // The application context is used so the service intent is not tied to
                            // this activity.
                            Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", itemToDownload.url);
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download without autoplay, with the same cacheable and non-stream checks as
            // the entry above.
            case CACHE_MENU_ITEM_GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem itemToCache = playlist.getItem(viewPosition);

                    // The same path is used whether or not the cache service is bound: direct call
                    // when bound, DOWNLOAD intent with AUTOPLAY false otherwise.
                    if ((itemToCache != null) && (itemToCache.isCacheable()) && (!itemToCache.type.isStream())) {
                        if (audioCacheService != null)
                            audioCacheService.download(itemToCache.url);
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", itemToCache.url);
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Needs a bound cache service; it calls cancelDownload for the item's url and does
            // nothing when unbound.
            case CACHE_MENU_ITEM_GROUP_ID_PRIORITIZE_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem itemToPrioritize = playlist.getItem(viewPosition);

                    if (itemToPrioritize != null)
                        audioCacheService.cancelDownload(itemToPrioritize.url);
                }
                return true;

            // Both entries play the row at once through playTrack.
            case CACHE_MENU_ITEM_GROUP_ID_PLAY:
            case CACHE_MENU_ITEM_GROUP_ID_PLAY_NOW: {
                playTrack(viewPosition);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the long-pressed row is the current track of this
            // activity's playlist inside the service.
            case CACHE_MENU_ITEM_GROUP_ID_TRACK_PAUSE:
                // isPlayingOurPlaylist already covers the null service; the extra checks make the
                // intent depend on the row being current.
                if ((audioService != null) && (playlist != null) && isPlayingOurPlaylist() && playlist.isCurrentIndex(viewPosition)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setForceStart(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Same guard as pause, but sends the service's stop action.
            case CACHE_MENU_ITEM_GROUP_ID_TRACK_STOP:
                if ((audioService != null) && (playlist != null) && isPlayingOurPlaylist() && playlist.isCurrentIndex(viewPosition)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setForceStart(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Resets a track to its start: the current track also resets the player, and any track
            // with a bound cache service gets its cached progress set to 0.
            case CACHE_MENU_ITEM_GROUP_ID_REQUEUE:
                if ((audioService != null) && (playlist != null)) {
                    boolean requeued = false;

                    // The current track is reset in the player even when no cache service is
                    // bound.
                    if (isPlayingOurPlaylist() && playlist.isCurrentIndex(viewPosition)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setForceStart(false);
                        // resetPlayer is called on the service object directly, not through an
                        // intent.
                        audioService.resetPlayer();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(viewPosition), 0);

                        requeued = true;
                    }
                    else if (audioCacheService != null) {
                        // A track that is not current can only be reset through the cache service.
                        audioCacheService.setProgress(playlist.getUrl(viewPosition), 0);
                        requeued = true;
                    }

                    // Update display.
                    if (requeued) {
                        // The list is redrawn only when a reset actually happened.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached file for the row, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case CACHE_MENU_ITEM_GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(viewPosition);

                    if (itemToDelete != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(itemToDelete.url);
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", itemToDelete.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Share is forced onto the action bar with its icon when shareVisible is true; the refresh
     * item is kept only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is false the share item is removed from the menu altogether.
        if (shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // Forces the item out of the overflow so it always shows as an icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item reference is kept so showRefreshProgress can expand its action view
        // later.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is applied now.
            if (startProgressPending)
                showRefreshProgress();
        }
        else {
            // Dropping the reference makes later progress requests only set startProgressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final argument is passed to the base class's own menu handling.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata task and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        // Interrupts the task if it is still running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Cleared so nothing is left marked as pending when the activity goes away.
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share, stop, go-to-current and refresh are always handled here; repeat items are handled
     * only when a playlist exists, and the shuffle items leave handled false, so they are also
     * offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Text comes from the service while it has a track, otherwise from the playlist's
            // current item, and falls back to the app title.
            case R.id.share: {
                String shareMessage = "";

                // The service title is used unless it is empty or equals no_track; the item url is
                // appended after a space either way.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String changingTitle = audioService.getTrackTitle();

                    // The no_track placeholder is never shared as a title.
                    if ((changingTitle != null) && (changingTitle.length() > 0) && (!changingTitle.equals(getString(R.string.no_track))))
                        shareMessage = getString(R.string.listening_to, changingTitle);

                    // The url comes from the service's current item, which may belong to another
                    // playlist.
                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && (audioItem.hasUrl())) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";

                        shareMessage += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareMessage = describeTrack(playlist.getCurrentItem());

                // Only when both sources gave nothing is the activity title used.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stops whatever the service plays, even a playlist from another screen.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle changes go through setShuffleMode with no toast message.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist and go through setRepeatMode without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The list position is stored before a fresh expansion replaces the playlist, and
            // setupPlaylistAdapter scrolls back to it afterwards.
            case R.id.refresh: {
                // Stores the visible row and current track so they can be restored after the
                // refresh.
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        // Anything not handled above is offered to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }

        return handled;
    }

    /**
     * Playback state and list position are written each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, while the views still exist.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and the current index
     * in the activity's private preferences; nothing is written when there is no layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Example: when rows 4 to 9 are fully visible, 4 is stored and later scrolled back to
            // by setupPlaylistAdapter.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No fully visible row, as in an empty list, is stored as 0.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                firstVisibleItemPosition = 0;

            // getPreferences is private to this activity class, unlike the shared audio
            // preferences.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    // The list index is written even without a playlist; the state and track keys
                    // only with one.
                    editor.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes everything onCreate reads back: the pending info request, the dialog fields and
     * scroll offset, the refresh-menu flags and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a request is pending, so onCreate sees null and skips the
        // reload when none was running.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        // The key spelling must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is captured only while the dialog is open; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Strings are stored even when null; getString then returns null in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only if not
     * already done; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode preference is read fresh each time the activity starts.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Both flags are checked so a bind still in progress is not repeated.
        if ((!serviceBound) && (!serviceBinding))
        {
            // Set before bindService; onServiceConnected later sets serviceBound.
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while no cache binding is live.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver follows state, now-playing text, position, track and error broadcasts
        // from the service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            // The category is added to every filter; the broadcasts sent to these receivers must
            // match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // The ringtone receiver listens for the set and error results of the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist receiver handles the manager's loaded, not-loaded, saved, expanded and
        // error results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // This only draws something when the service is already connected; otherwise
        // onServiceConnected calls it again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            // Skipping the save avoids queuing a second write while the manager is still busy.
            if (!Radio40006_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The running sync is cancelled and its reference dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound only when a live binding exists.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set to null so onStart creates and registers a new
        // one.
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

        // Dropping the cached views makes refreshPlayerUi and progressUpdater look them up or skip
        // them after the restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressPending, so no progress carries over into the next start.
        hideRefreshProgress();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play, pause and stop go to the service; previous and next go to the service only while it
     * plays this playlist and otherwise move the local index; the indicators cycle shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands this activity's playlist to the service before starting, so it takes over
        // from any other playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // A null playlist is passed as is, and index 0 is sent in that case.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop need a bound service and act on whatever it plays.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, the service moves the track; otherwise only
            // the highlighted index changes.
            if (isPlayingOurPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Moves only the selection; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            // Same rule as previous: the service moves the track, otherwise the local index
            // advances with the MANUAL reason.
            if (isPlayingOurPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Advancing locally does not start playback; the adapter is redrawn to show the
                // new current row.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast describing the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist counts as
            // OFF, so the first tap selects ONE_TRACK.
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

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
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
     * Applies the mode to the activity's playlist and the service's playlist, which may be the
     * same object, then stores its name and toasts the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // A null playlist is skipped; the stored preference and the service still change.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;

        // The service playlist is updated too, so a playlist from another screen also gets the new
        // mode.
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        // Skipped when the service is unbound or has no playlist.
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // The mode name is persisted in the shared audio preferences.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // The enum name is stored, so renaming a mode changes the stored value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so they change the mode without a toast.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Goes through the service's setter and sets the activity playlist's field directly, then
     * persists the name and toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first; the local playlist field follows.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast is created once and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created with empty text once and reused afterwards.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Picks the text color, from the toolbar theme when -1 is passed, else the given one, and
     * applies it to the play, pause and stop icons and to the title and time labels.
     */
    private void applyThemeColors(int textColor) {
        // With -1 and no toolbar_theme attribute, the previous textColor is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            // The control color is read from a context themed with the toolbar theme.
            if (toolbarTheme != 0)
                this.textColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }
        else
            this.textColor = textColor;

        // tintColor starts as the text color and is replaced only when a toolbar theme exists.
        tintColor = this.textColor;

        // The attribute is looked up again because the first lookup ran only in the -1 branch.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.textColor);

        // SRC_IN keeps each icon's shape and replaces its pixels with the text color.
        ImageView playImage = (ImageView) findViewById(R.id.play);

        // Each view is looked up by id and skipped when absent, so this can run before the
        // controls exist.
        if (playImage != null)
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        playImage = (ImageView) findViewById(R.id.pause);

        if (playImage != null)
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView trackText = (TextView) findViewById(R.id.track_title);

        if (trackText != null)
            trackText.setTextColor(this.textColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
            timeText.setTextColor(this.textColor);

        playImage = (ImageView) findViewById(R.id.stop);

        if (playImage != null)
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll row and, if the service is
     * bound, performs a pending autoplay once.
     */
    private void setupPlaylistAdapter() {
        if (playlistView == null)
            return;

        // The adapter is created only once; later playlists are swapped into it.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40006));
        }
        else {
            // The cast assumes the only adapter set on this list is a PlaylistAdapter.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the row stored by savePlaybackState, or to 0 when none was stored.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null) {
            // The stored row is used even if the new playlist is shorter.
            int lastVisible = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(lastVisible);
        }

        // Autoplay waits until both the playlist and the service exist; onServiceConnected covers
        // the case where the service arrives later.
        if ((playlist != null) && (audioService != null)) {
            // The request is consumed even when playback is not started.
            if (autoPlayIndex >= 0) {
                boolean playIt = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on another playlist.
                // Example: paused on this playlist, nothing restarts.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!playIt)))
                    playTrack(autoPlayIndex);

                // Reset so the launch index is not replayed.
                autoPlayIndex = -1;
            }
            else if (playFirstPending) {
                // Same rule as above, applied to track 0.
                boolean playIt = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused()) && (!playIt)))
                    playTrack(0);
            }

            // Cleared whenever both playlist and service are present.
            playFirstPending = false;
        }
    }

    /**
     * Marks the row as current and asks the service to play it; with no bound connection it also
     * binds with the same play intent.
     */
    private void playTrack(int index) {
        // The index is set first so the adapter and the service see the new current row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read through the adapter, so a row without an item plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        // Without a service only the selection changes.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setForceStart(false);

            // The action comes from the service instance, and the intent targets that service's
            // class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces refreshPlayerUi to rewrite the title for the new track.
            trackTitleView = null;

            // If the connection is not live, bind again and let onServiceConnected refresh the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Only reached with a live binding.
            refreshPlayerUi();
        }
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void updateTrackInfoViews() {
        infoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Called from task callbacks on any thread; it clears the request at once and posts the dialog
     * update to the UI handler.
     */
    void showTrackInfo(AudioItem audioItem, LoadResult trackInfoLoadResult)
    {
        // Cleared before posting, so a cancel of the progress dialog in between finds no task.
        infoTask = null;
        trackInfoItem = null;

        // The runnable removes the progress dialog and opens the info dialog with the new fields.
        if (uiHandler != null) {
            final AudioItem finalAudioItem = audioItem;
            final LoadResult loadResult = trackInfoLoadResult;

            // Dialog calls must run on the UI thread, which owns the handler.
            uiHandler.post(new Runnable() {
                public void run() {
                    // Removed so the next request creates and prepares a fresh progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;

                    // The empty result is compared by reference, so any other LoadResult counts as
                    // real data.
                    if ((loadResult != null) && (loadResult != LoadResult.empty())) {
                        String separator = System.getProperty("line.separator");

                        // Example: title "Song" with description "Live" gives "Song", two line
                        // separators, then "Live"; an empty description leaves just "Song".
                        title = (loadResult.getDescription().length() > 0) ? finalAudioItem.title + separator + separator +
                                loadResult.getDescription() : finalAudioItem.title;
                        // Builds the five status lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        shoutcast = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else {
                        // With no result only the item's title remains and the status text is
                        // empty, which hides that section.
                        title = finalAudioItem.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so their sections stay hidden for this
                    // result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalAudioItem.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalAudioItem.url);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        boolean setProgressPending;

        // The refresh item exists only after onCreateOptionsMenu has kept it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            setProgressPending = false;
        }
        else
            setProgressPending = true;

        // False after a successful expand, true while the request still waits for the menu.
        startProgressPending = setProgressPending;
    }

    /**
     * Collapses the action view if the item exists and clears any waiting request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressPending = false;
    }

    /**
     * On connect it adopts the service's copy of this playlist or hands the activity's playlist to
     * an empty service, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is expected to be a ServiceBinder wrapping the service reference.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused service on this playlist makes the time label blink.
            if ((audioService != null) && (isPlayingOurPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startTitleBlink();

            // Nothing is exchanged until the activity has a playlist; the manager broadcast covers
            // the later case.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();

                // An empty or missing service playlist receives this activity's playlist without
                // starting playback.
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setForceStart(false);
                }
                else if (playlist.isSameAs(newPlaylist)) {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's instance so both share the current index and modes.
                    playlist = newPlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setForceStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }

                // Autoplay of the launch index wins over playFirstPending, and both requests are
                // cleared once handled.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // With serviceBound false, playTrack binds again.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to its common file and this screen's own cache file
     * is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Set before the flag and the two calls, so the cache field is never null while
            // cacheBound is true.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The current file is set before merging, so entries from the per-screen file go into
            // it.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio40006_cache.dat");
        }

        // Clears the bound flag and the cacheSession reference.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts for other playlists are ignored entirely, including errors.
            if (!isPlayingOurPlaylist())
                return;

            // The state name must match an AudioService.PlaybackState constant.
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

                // Each state sets the buttons and blinking; the list is redrawn afterwards for
                // every state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and pause button, stops blinking and zeros the
                    // progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // Stopped resets progress, shows play and stops blinking.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop the title is blanked, unless it shows the no_track placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    // Playing redraws from the service, which also schedules progress updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Redraws all rows so the current-row highlight follows the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar is updated only when it has been
                // looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.formatTime(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");

                // While stopped, a new text is blanked unless the current status is the no_track
                // placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title only when present.
                String message = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the current
     * one, a missing file triggers expansion and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Decides whether the service should take the new playlist right away.
            boolean keepItPlaying = false;

            if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one.
                keepItPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                // The manager hands the new playlist over through its static holder.
                newPlaylist = Radio40006_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Repeat mode is reset to OFF and shuffle mode is kept from the old playlist
                    // or the service.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and state into the new playlist before
                    // the adapter is rebuilt.
                    setPlaylistFromService(playlist);
                    setupPlaylistAdapter();

                    // The loaded playlist is written back to the file through the manager.
                    savePlaylist();

                    // When keepItPlaying is true the service gets the new playlist again, after
                    // setPlaylistFromService has already set it.
                    if (keepItPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    refreshPlayerUi();

                    // Restores the blinking time when the service is paused on this playlist.
                    if ((audioService != null) && (isPlayingOurPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startTitleBlink();
                }
            }
            else if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Same handover as for a loaded playlist, without saving again, since the
                // expansion request asked the manager to save.
                keepItPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio40006_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    setupPlaylistAdapter();

                    // As for the loaded case, the service also receives the playlist.
                    if (keepItPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Progress is hidden even when the expansion produced no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app157209.Radio40006.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant.
                String statusId = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");

                if (statusId != null) {
                    // Only ERROR_EXPANDING changes the UI here; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);

                    switch (status) {
                        // Ends the refresh spinner started by expandPlaylist.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Keeps the track position in step with the service's playlist, then hands the playlist to the service.
    private void setPlaylistFromService(Playlist newPlaylist) {
        // Needs both a service and a playlist; otherwise the service is left untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            // A service with no playlist just receives the new one.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // The Playlist class is initialized before comparing.
                Playlist.ensureInitialized();

                // When the service still holds the old playlist unchanged, its index is not
                // copied; only the playback state moves across.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is neither the old nor the same as the new one
                    // belongs elsewhere, and the method returns without handing over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Starts from the service's index and keeps it when it still points at the
                    // service's current item.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the current item is searched in the new playlist, first as an item
                    // and then by url.
                    if ((index == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Example: the service plays an item now at position 5 in the new
                            // list, so index 5 is used.
                            index = newPlaylist.indexOf(currentItem);

                            // If neither search finds it, index stays -1 and the new playlist
                            // keeps its own current index.
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                            index = -1;
                    }

                    // Only a valid index is applied.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's state is copied into the new playlist whenever the service has a
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, so it always ends up holding the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Looks the time label up on first use and does nothing while it is absent.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * The text is stored even if the label is missing, so it can still be saved and compared.
     */
    private void setTrackTitle(String title) {
        // Kept for onSaveInstanceState and for the no_track comparisons in the receiver.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Polls the service position once a second while it plays; it stops rescheduling itself once
     * playback ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Does nothing once the service reference is cleared.
            if (audioService != null) {
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();

                    // A position of -1 shows 0:00 on the label.
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setTimeText(TimeFormatter.formatTime(timeCurrent));
                    }
                    else {
                        seekBar.setProgress(timeCurrent);
                        setTimeText("0:00");
                    }

                    // It reschedules on the seek bar, or on the time label when there is no seek
                    // bar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    int timeCurrent = audioService.getPosition();

                    if (timeCurrent != -1) {
                        setTimeText(TimeFormatter.formatTime(timeCurrent));
                    }
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Stores the pending ringtone request and asks the user to open the system write-settings
     * screen; the answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingItem = index;

        // OK opens the settings screen; Cancel, back or any other button drops the request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants or denies
                                // permission to change system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI makes the screen show this app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                                // The request code lets onActivityResult resume the pending
                                // request.
                                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItem = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItem = -1;
                    }
                });
            }

    /**
     * Needs mounted external storage, a playlist and a valid row; streams and, without a phone,
     * ringtones are refused with a toast, and otherwise the ringtone service gets the item, folder
     * and type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        // Without mounted storage it toasts the type name, such as the ringtone label, and starts
        // nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            // An invalid index leaves the item null and leads to the could-not-get toast.
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    // A live stream cannot become a system sound, so the toast names the requested
                    // type.
                    if (audioItem.type.isStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        // Results come back as RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Brings the cache service's records for the playlist items in line with the files on disk and
     * with the item the service plays, then redraws the list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has no constructor, so this field must be set before execute; doInBackground reads the
         * activity's fields from the worker thread.
         */
        Radio40006 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set whenever a record is changed; onPostExecute redraws the list only when it is
            // true.
            boolean cacheSynced = false;

            // Brings the cache service's records for the playlist items in line with the cached files
            // and, while the service is bound, with the item that is currently playing.

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run.
                boolean enableAutoDownload = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the play states are synced as well; without it only
                // the file checks run.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // item to match against.
                    AudioItem trackInfoPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it at the
                    // next item.
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem == null)
                            continue;

                        String uri = audioItem.url;
                        // Computed once per item and used in both the record checks and the
                        // play-state update below.
                        boolean isTrackInfoPlaying = audioItem.matches(trackInfoPlaying);

                        // Items without a record are skipped by the file checks but can still get
                        // a play state below.
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A kept file that is missing, or storage that is unavailable, marks
                            // the record unavailable.
                            if (cacheItem.keep) {
                                // Example: keep set and the file deleted from disk means the
                                // record is marked unavailable.
                                if (!(enableAutoDownload && activity.isCachedFilePresent(cacheItem.path))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    cacheSynced = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded record stays available only if its file exists;
                                // otherwise its state is reset to NONE.
                                if (enableAutoDownload && activity.isCachedFilePresent(cacheItem.path))
                                    activity.audioCacheService.setAvailable(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                cacheSynced = true;
                            }

                            // Read from the record fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued cacheable non-stream items are
                            // downloaded.
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Complete download queued by audio cache service.
                                if (audioItem.isCacheable() && (!audioItem.type.isStream()))
                                    activity.audioCacheService.download(audioItem.url);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // Marked as playing but not the item the service is playing.
                                if ((!isPlaying) || (!isTrackInfoPlaying)) {
                                    // Records marked playing or streaming that are not the
                                    // service's current item are set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheSynced = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED to match
                        // the service, whether or not it had a record.
                        if ((isPlaying) && (isTrackInfoPlaying)) {
                            // Streaming and playing are told apart by the service's isStreaming.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);

                                cacheSynced = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                // A paused service marks the current item PAUSED.
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                cacheSynced = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the kept and downloaded file checks run.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem == null)
                            continue;

                        String uri = audioItem.url;

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.keep) {
                                if (!(enableAutoDownload && activity.isCachedFilePresent(cacheItem.path))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    cacheSynced = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableAutoDownload && activity.isCachedFilePresent(cacheItem.path))
                                    activity.audioCacheService.setAvailable(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                cacheSynced = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(cacheSynced);
        }

        /**
         * Runs on the UI thread with the value returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean cacheChanged = (Boolean) result;

            // Skipped when cancelled, when nothing changed or when the list view is gone.
            if ((!isCancelled()) && (cacheChanged.booleanValue()) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
