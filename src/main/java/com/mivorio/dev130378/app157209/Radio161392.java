/*
 * Shows a list of radio stations and a play bar for a bound AudioService, with a bound
 * AudioCacheService handling downloads. onCreate either builds the Playlist from resource arrays
 * or asks Radio161392_PlaylistManager to load or expand it. The manager answers with local
 * broadcasts that replace the playlist, reconcile it with the service and refresh the
 * PlaylistAdapter. onStart binds both services and registers three receivers, and onStop reverses
 * each step, so the two must stay paired. Row taps, context-menu groups and buttons mostly become
 * intents started on the services, and background metadata tasks fill a track info dialog.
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
 * Radio activity: shows the station list and the playback controls of the audio service.
 */
public class Radio161392 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate before anything reads it. playTrack, the receivers, CacheSyncTask and
     * several context-menu actions call getAdapter on it directly, so they rely on it staying set
     * for the life of the activity. Its adapter is a PlaylistAdapter, installed by updateAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * canShare gates both the Share entry that onCreateItemContextMenu adds and the handling of
     * that entry in onContextItemSelected. showShareAction decides in onCreateOptionsMenu whether
     * the toolbar share item is pinned with an icon or removed from the menu altogether.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Both colors are overwritten by applyToolbarColor, which onCreate calls last and
     * onToolbarSwatchReady calls again. On an automatic call where the toolbar theme attribute
     * resolves to 0, the icon color keeps its previous value, which the first time is this
     * starting value.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Stays -1 until onCreate reads the default display's rotation, and remains -1 if no display
     * is returned.
     */
    private int lastRotation = -1;

    // Ringtone, notification, and alarm sound settings
    private boolean canSetRingtone = false;
    /**
     * Each flag gates the matching entry in onCreateItemContextMenu and the matching group in
     * onContextItemSelected. With a flag false, the entry is not offered, and a selected item of
     * that group is consumed without action. The ringtone entry also needs telephony.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * Each receiver reference is non-null exactly while it is registered with
     * localBroadcastManager. onStart creates and registers it only when it is null, and onStop
     * unregisters it and sets it back to null, which keeps a second onStart from registering a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound is set by onServiceConnected and cleared by onServiceDisconnected or onStop.
     * serviceBindRequested is raised before each bindService call, so an onStart or playTrack that
     * arrives before the connection callback does not bind again. onStop clears both flags
     * together so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set only when the cache connection reports connected, so onStart binds whenever the previous
     * binding has not reported in yet or was released by onStop.
     */
    private boolean cacheBound;

    /**
     * Null until it is built in onCreate or delivered by the playlist manager, and every user
     * checks for null. When the service already holds the same list, onServiceConnected swaps this
     * reference to the service's own object, so later index and state changes are shared with the
     * service.
     */
    private Playlist playlist;

    /**
     * The last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as StatusText and re-applied in onCreate, and the Stopped handling compares it with
     * the no_track string.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cancelled and cleared in onStop, so a reconciliation pass never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Both references are obtained from the binder in the matching ServiceConnection and are null
     * until then. audioService is cleared in onDestroy, while audioCacheService keeps its last
     * reference after a disconnect. Cache actions fall back to startService intents when
     * audioCacheService is null, but playback actions do nothing when audioService is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast is reused by showToast, so each new message replaces the text of the same Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingDelegate;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
     * consumed, and reset to -1, by whichever of updateAdapter and the playback connection first
     * finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 start once the playlist and the service are both available. onCreate
     * sets it false, and both updateAdapter and onServiceConnected consult it only after an
     * explicit autoPlayTrack has been ruled out.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;

    private LocalBroadcastManager localBroadcastManager;

    // Menu fields
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should appear once the options menu exists.
     * updateRefreshAction sets it when refreshMenuItem is still null, onCreateOptionsMenu acts on
     * it, and hideRefreshAction clears it. It is saved as StartProgressWhenActionReady, so the
     * progress indicator survives recreation.
     */
    private boolean progressWhenReady;

    // Data preservation
    private boolean playlistExpandable;
    /**
     * playlistExpandable means the playlist is loaded, expanded and saved through the playlist
     * manager rather than built locally; it drives onRestart and onStop. needRefresh decides
     * whether onCreateOptionsMenu keeps the refresh item. Both are saved and restored with the
     * instance state.
     */
    private boolean needRefresh;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * trackInfoView is the inflated body of dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. The text fields below it, together with
     * showingTrackInfo above, are saved and restored so the dialog shows the same content after
     * recreation. An empty or null field hides its section.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null marks a request in progress. It is saved as a
     * Parcelable and, when restored, counts as a pending dialog in onCreate. onPrepareDialog for
     * dialog 3 reads it to choose how to fetch.
     */
    AudioItem gettingTrackInfoItem;

    // Track info background task
    TrackInfoTask trackInfoTask;

    // Track address compared against before fetching stream metadata
    volatile String lastBadHtml;

    // Toolbar color
    int themeColor = -1;
    /**
     * Holds the last swatch color from onToolbarSwatchReady, which is painted on the control bar.
     * themeColor, just above, is -1 until onCreate looks it up; it is used only to build the
     * fallback share text from the activity title.
     */
    private int toolbarColor;

    // Dynamic permission handling
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm, matching
     * the context-menu groups) and doubles as the runtime permission request code.
     * permissionRequestType holds the playlist position. Both are -1 when nothing is pending and
     * are reset after every outcome; onActivityResult resumes a request only when both are set.
     */
    private int permissionRequestType = -1;

    // Activity detail fields
    private static boolean featureEnabled;
    /**
     * Created once in the static block and shared by all instances; isParentReachable delegates to
     * it with this activity and the key material.
     */
    private static MivorioActivity.ParentChecker sharedHelper;

    /**
     * Runs once when the class is loaded, before any instance exists, so sharedHelper is already
     * set when isParentReachable first runs.
     */
    static
    {
        featureEnabled = true;
        sharedHelper = new MivorioActivity.ParentChecker();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Return the array of parent Activities defined in arrays.xml
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Return true if there is a valid parent to Navigate to
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Return whether this activity uses the toolbar
        return true;
    }

    /**
     * Gets the activity's title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio161392_activity_title);
    }

    /**
     * Gets the activity's type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Whether this activity handles a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private static String getEventName()
    {
        // Lower-casing "Radio" and appending "_event" gives "radio_event" on every call.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param delay the time in milliseconds a saved file should be considered not expired
     */
    private void loadPlaylist(long delay)
    {
        // Starts the playlist manager with a LOAD action for Radio161392_playlist.json, the same
        // file name that savePlaylist and refreshPlaylist use, so all three address one saved
        // file. PlaylistManagerReceiver turns the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // into a new playlist or an expansion. With a delay of 0, any saved file counts as
        // expired.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.action.LOAD", null, this, Radio161392_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161392_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(loadIntent);
    }

    /**
     * Saves the playlist to disk through the playlist manager.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.action.SAVE", null, this, Radio161392_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161392_playlist.json");
        // The save intent carries only the file name. The playlist itself travels through the
        // manager's static setCurrentPlaylist, which is why it is set before startService hands
        // the intent over.
        Radio161392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the track info dialog with the given metadata.
     */
    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Receives an item and its fetched LoadResult. The request fields are cleared at once on the
     * calling thread, while all view and dialog work is posted to handler. That handler was
     * created with the activity, so the Runnable runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Post to UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Close the progress dialog
                    removeDialog(3);

                    // Each line of server text defaults to empty, so a null or empty result leaves
                    // trackInfoShoutcast empty and onPrepareDialog hides that section.
                    String trackInfoStatus = "";
                    String trackInfoCurrentListeners = "";
                    String trackInfoPeakListeners = "";
                    String trackInfoMaxListeners = "";
                    String trackInfoBitrate = "";

                    // LoadResult.empty() marks a stream whose server info is not fetched; it
                    // produces only the title, the same as null.
                    if (result != null && result != LoadResult.empty())
                    {
                        // Every line of the server block ends with the platform line separator
                        // except the bitrate, so the joined text in trackInfoShoutcast reads as
                        // five lines with no trailing break.
                        String br = System.getProperty("line.separator");

                        // With the title "Jazz One" and the description "Late set", the title
                        // becomes "Jazz One", two separators, then "Late set". An empty
                        // description leaves the bare title.
                        trackInfoTitle = (result.getDescription().length() > 0) ? item.title + br + br + result.getDescription() : item.title;
                        // Any non-zero online value selects the online string; only 0 selects
                        // offline.
                        trackInfoStatus = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                        trackInfoCurrentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br;
                        trackInfoPeakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners) + br;
                        trackInfoMaxListeners = getString(R.string.metadata_max_listeners, result.maxListeners) + br;
                        trackInfoBitrate = getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = trackInfoStatus + trackInfoCurrentListeners + trackInfoPeakListeners + trackInfoMaxListeners + trackInfoBitrate;
                    // Stream results carry no artist, album or year, so these fields are blanked
                    // and their dialog sections hide. The description comes from the playlist
                    // item, not from the server.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Starts the new dialog at its top instead of at a scroll offset left over
                    // from an earlier track.
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog only the first time and
                    // calls onPrepareDialog on every show, which is where the fields set above
                    // reach the views.
                    showDialog(2);

                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null address that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null address counts as changed. onPrepareDialog uses this to decide whether a
     * stream's metadata is fetched or skipped.
     */
    private boolean hasChangedHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Both buttons share clickListener, so callers tell them apart by the which argument,
     * BUTTON_POSITIVE versus anything else. The cancel listener covers back presses and outside
     * taps, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void showToast(String s)
    {
        // Null or empty messages are ignored. The Toast is created once with empty text and
        // reused, with its text replaced each time.
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Applies the specified color to the playback controls.
     */
    private void applyToolbarColor(int iconColor)
    {
        // Take the icon color from the toolbar theme if automatic
        if (iconColor == -1)
        {
            // Automatic mode (-1) reads the control color of a context themed with the toolbar
            // theme. If the theme attribute resolves to 0, iconColor stays -1 and toolbarIconColor
            // keeps its previous value.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                toolbarIconColor = iconColor;
            }
        }
        else
            toolbarIconColor = iconColor;

        // The text color is derived from the toolbar theme and the icon color
        toolbarTextColor = toolbarIconColor;

        // The text color starts as the icon color and is replaced by the theme's tint of that
        // color when a toolbar theme exists.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarIconColor);

        // Set buttons and text to the icon color
        ImageView v1 = (ImageView)findViewById(R.id.play);
        // Each control is looked up and tinted separately. Any of them may be absent when the
        // controls stub did not inflate, hence the null checks. SRC_IN keeps each icon's shape and
        // fills it with the icon color.
        if (v1 != null)
            v1.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView v2 = (ImageView)findViewById(R.id.pause);
        if (v2 != null)
            v2.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView v3 = (TextView)findViewById(R.id.track_title);
        if (v3 != null)
            v3.setTextColor(toolbarIconColor);

        TextView v4 = (TextView)findViewById(R.id.time_current);
        if (v4 != null)
            v4.setTextColor(toolbarIconColor);

        ImageView v5 = (ImageView)findViewById(R.id.stop);
        if (v5 != null)
            v5.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Register local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Radio161392_activity_title);

        // Load playback controls layout
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a ViewStub. setInflatedId(-1), which is View.NO_ID, lets the
        // inflated radio_controls root keep its own id from the layout instead of taking one from
        // the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            // Hide the stub if the controls view could not be inflated
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Set up button event handlers
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Each button is looked up only if it is not already held, and this activity is registered
        // as its listener; onClick dispatches on the view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up track listing
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize declares that adapter content changes do not alter the RecyclerView's
        // own size, so list updates skip resizing the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme color
        if (themeColor == -1)
            themeColor = AppResources.getThemeColor(this);

        // Get data
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a request item was saved;
        // it later makes loadPlaylist treat any saved playlist as expired. The keys read here must
        // match those written in onSaveInstanceState, including the spelling LastBad7Html.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed into the title view at once, before any service
            // broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        // Get the auto play and notification data from the intent if it exists
        Intent i = getIntent();
        if (i != null)
        {
            // Defaults to -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Determine how to load the playlist
        autoPlayPending = false;
        // There are two paths. When the manager is idle, onCreate decides how the playlist is
        // made. When the manager is already loading or expanding, the activity waits for its
        // broadcast, restores the expandable flag on a fresh start, and shows refresh progress
        // during an expansion.
        if (!Radio161392_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Activities with audio files can build their playlist at run-time
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio161392_track_types, R.array.Radio161392_track_files);

            // An expandable playlist is loaded by the playlist manager
            if (playlistExpandable)
            {
                needRefresh = true;
                // An expandable playlist always shows the refresh item. The maximum age passed is
                // 86400000 ms (24 × 60 × 60 × 1000, one day), unless track info was showing or
                // pending, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }

            // Otherwise build the playlist from the resources
            else
            {
                // The builder settings match those in refreshPlaylist: the storage path, automatic
                // expansion, shuffle from getShuffleMode, repeat off, and the class name as id. A
                // list built here and one expanded by the manager are therefore configured alike.
                // updateAdapter runs straight away because no broadcast will follow.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storagePath = "Radio161392/radio_playlist_157209_130378_161392";
                expander = expander.withResources(this, R.array.Radio161392_track_files, R.array.Radio161392_track_titles, R.array.Radio161392_track_descriptions, R.array.Radio161392_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }

        // The playlist manager already has the playlist
        else
        {
            // Activities with audio files can build their playlist at run-time
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio161392_track_types, R.array.Radio161392_track_files);

            // Currently expanding
            if (Radio161392_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Enable volume control stream handling
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad(s)
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the initial rotation state of the screen (note: may not be final rotation)
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();

        // Apply the toolbar theme color to the controls
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Both
        // OK and cancel on dialog 2 clear showingTrackInfo, so a later recreation does not reopen
        // it. The inflated view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        switch (id)
        {
            // Track info
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // Getting track info
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // The dialog is indeterminate because fetch progress is not reported. Cancelling
                // it cancels the running task and clears gettingTrackInfoItem, so the next
                // onSaveInstanceState does not store the abandoned request. removeDialog discards
                // the dialog, so a new one is built next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Every showDialog(2) rebuilds the content from the trackInfo fields. Artist, album, year,
        // server info and description are each a heading, divider line and text, shown or hidden
        // together depending on whether the text is non-empty. A null or empty title shows the
        // track_has_no_title string instead.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs once the dialog has laid out its
                            // text, when an offset can take effect. The value is 0 after
                            // showTrackInfo, or the one restored from the saved instance state.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that later fills dialog 2, and the route depends on the
            // item. A stream whose address differs from lastBadHtml gets a StreamMetadataTask. A
            // stream with the same address goes straight to showTrackInfo with LoadResult.empty().
            // An asset gets an AssetMetadataTask on a descriptor from the app's assets, and any
            // other file gets an HtmlFetchTask on its url.
            final AudioItem track = gettingTrackInfoItem;
            if (track != null)
            {
                // Live streams provide server metadata
                if (track.type.isStream())
                {
                    if (hasChangedHtml(track.url))
                    {
                        // The task is stored in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        gettingTrackInfoItem = track;
                        StreamMetadataTask.LoadCallback listener = new RadioTrackLoadListener(this, track);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {track.url});
                        return;
                    }
                    // A stream whose address is the recorded one gets LoadResult.empty(), which
                    // shows title and description only.
                    showTrackInfo(track, LoadResult.empty());
                    return;
                }

                // Files provide their own tags
                gettingTrackInfoItem = track;
                TrackInfoTask.Callback listener = new RadioTrackInfoListener(this, track);
                if (track.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String fileName = track.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder to the file name. The folder
                        // radio and the file a.mp3 give radio/a.mp3, while a null or empty folder
                        // leaves a.mp3 as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the request state is cleared and
                        // RadioTrackInfoFallback is posted with the track instead of running a
                        // task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new RadioTrackInfoFallback(this, track));
                        }
                        return;
                    }
                }
                HtmlFetchTask task = new HtmlFetchTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {track.url});
                return;
            }

            // Nothing to get info for
            if (handler != null)
            {
                // With no item recorded there is nothing to fetch, so RadioTrackInfoToast is
                // posted instead.
                handler.post(new RadioTrackInfoToast(this));
            }
        }
    }

    /**
     * Called when delayed ads can be loaded.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ad(s)
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The saved keys mirror the reads in onCreate. The request item is written only when
        // present, and getParcelable then returns null on restore.
        super.onSaveInstanceState(outState);

        // Save the track info state
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to the playback service and registers the broadcast receivers.
     */
    @SuppressWarnings("RedundantCast")
    @Override
    protected void onStart()
    {
        // Binds both services and registers the receivers; onStop reverses each step. The
        // refreshPlaybackUi call at the end only takes effect if audioService is already set, so
        // on a first start onServiceConnected fills the play bar later.
        super.onStart();

        // Get the preferred player type
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBindRequested)
        {
            // The request flag is raised before bindService, so a repeat onStart before the
            // connection callback does not bind twice.
            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, Radio161392.this, AudioService.class);
            // The player type extra is 3, the same value every path in this class writes to
            // audioService.playerType.
            i.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever cacheBound is false; that flag turns true only in
        // the cache connection callback.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null)
        {
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts. All three receivers go through LocalBroadcastManager, so they only see
            // broadcasts sent inside this process.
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

        // Register set ringtone receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Covers the loaded, not loaded, saved, expanded and error broadcasts that the
            // playlist manager sends for this activity's list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the play bar based on current service status
        refreshPlaybackUi();
    }

    /**
     * Called when returning to the activity.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload playlist if it was expanded again
        if (playlistExpandable)
        {
            // Only an expandable playlist needs work on restart. If the manager reports EXPANDED,
            // the list is expanded again. If it reports SAVED, the list is reloaded with a one-day
            // maximum age (24 × 60 × 60 × 1000 = 86400000 ms), the same value onCreate uses. Other
            // statuses leave the current list in place.
            AdManager.onActivityRestarted();

            PlaylistStatus status = Radio161392_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24L * 60L * 60L * 1000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that the activity is being recreated
        configChanging = true;

        // Returns the superclass value unchanged; the override only notes that a configuration
        // change is under way.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases the service binding and the receivers.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void onStop()
    {
        // Teardown runs in this order: cancel the cache task, save the list, release both
        // bindings, unregister the receivers, drop cached views, and hide refresh progress.
        super.onStop();

        // Cancel audio cache task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Save an expandable playlist unless the manager already has
        if (playlistExpandable)
        {
            // Skipped while the manager is saving or expanding, because an expansion started by
            // refreshPlaylist already asks the manager to save afterwards.
            if (!Radio161392_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Unbind from the playback service
        if (serviceBound)
        {
            unbindService(playbackConnection);
            // Both flags drop together so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release views
        trackTitleView = null;
        // trackTitleView and seekBar are looked up again on next use, while currentTimeView,
        // playButton and pauseButton are kept.
        seekBar = null;

        // Hide the refresh icon
        hideRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // The activity is no longer being recreated
        configChanging = false;
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel task if it exists
        if (trackInfoTask != null)
        {
            // Any metadata task still running is cancelled. The service binding was already
            // released in onStop, so only the audioService reference is dropped here.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void updateRefreshAction()
    {
        // If the refresh item exists, its action view is expanded at once. Otherwise
        // progressWhenReady records the request, and onCreateOptionsMenu calls back here after it
        // stores the item.
        boolean displayProgress = true;

        // Display progress immediately if menu item already exists
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            displayProgress = false;
        }

        // Otherwise show it once the options menu is created
        progressWhenReady = displayProgress;
    }

    private void hideRefreshAction()
    {
        // Hide the refresh progress if the menu item exists
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clears any deferred request, so a menu built later does not show progress.
        progressWhenReady = false;
    }

    /**
     * Make sure the playback UI is synchronized with the Audio Player service.
     */
    private void refreshPlaybackUi()
    {
        // Acts only when audioService is set and holds this list, so another playlist's playback
        // never shows in this play bar.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                // At this point trackTitle might not have been set yet
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                int progress = audioService.getPosition();
                // A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
                String timeStr =  (progress != -1) ? TimeFormatter.formatTime(progress) : "0:00";
                setTimeText(timeStr);

                // Schedule updater
                if (audioService.isPlaying())
                {
                    // While playing, progressUpdater is posted after one second, then reschedules
                    // itself every second until playback stops.
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Sets the sound if storage can be written, otherwise asks for the permission first.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int trackNum)
    {
        // Save the requested ringtone type
        permissionRequestCode = ringtoneType;
        // The kind and track are stored before the check because the permission callback and the
        // rationale dialog finish the request later from these fields. Kinds 1, 2 and 3 map to
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and the kind is also
        // the request code.
        permissionRequestType = trackNum;

        // Determine whether the app can write to external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean canWriteFile = permissionCheck == PackageManager.PERMISSION_GRANTED;

        if (canWriteFile)
        {
            switch (ringtoneType)
            {
                case 1:
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared once the sound request has been handed on to setAsSound.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
        else
        {
            // Without a rationale, the system prompt is requested directly. With one, the
            // explanation dialog comes first and only its OK button leads to the prompt; any other
            // button or a cancel drops the pending request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
            else
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio161392.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }

                            default:
                            {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            }
        }
    }

    /**
     * Sets the stored sound after the user grants permission (or not) to write to external storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound kind that setRingtoneWithPermission passed. A grant
        // continues with the stored track, a denial does nothing, and unknown codes go to the
        // superclass. The pending fields are cleared in every case afterwards.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23, writing system settings needs no runtime grant, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE,
        // reported by devices without a phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int ringtoneType, int trackNum)
    {
        // Stores the request, then explains why settings access is needed. OK opens the system
        // write-settings screen for the app package with request code 50, which onActivityResult
        // checks. Any other button or a cancel clears the stored request.
        permissionRequestCode = ringtoneType;
        permissionRequestType = trackNum;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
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

                    default:
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // Intercept the result code and check for WRITE_SETTINGS permission
        if (requestCode == 50)
        {
            // The settings screen's result code is ignored; whether access was granted is read
            // from Settings.System.canWrite. When access is granted and a request is stored, the
            // flow continues into the storage-permission step with the same kind and track.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestType != -1)
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        // Call base class
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor)
    {
        // -1 means no toolbar color is available, and the bar background is left unchanged. The
        // icon color is applied in every case, and -1 there selects the theme-derived color.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // Style the music control bar to match the toolbar
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        // Colorize the icons
        applyToolbarColor(toolbarIconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context items carry the playlist position as their item id and the action as their group
        // id, as added by onCreateItemContextMenu; an id of -1 goes to the superclass. Groups 11
        // to 19 are handled here as well.
        int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);

        Intent i = null;

        switch (item.getGroupId())
        {
        // Set ringtone
        case 1:
            // Sound groups 1 to 3 follow the same path. Without write-settings access the user is
            // asked for that first; otherwise the storage-permission step runs. A disabled flag
            // makes the item do nothing.
            if (canSetRingtone)
            {
                if (!canWriteSettings())
                    requestWriteSettingsPermission(1, pos);
                else
                    setRingtoneWithPermission(1, pos);
            }
            return true;

        // Set notification sound
        case 2:
            if (canSetNotification)
            {
                if (!canWriteSettings())
                    requestWriteSettingsPermission(2, pos);
                else
                    setRingtoneWithPermission(2, pos);
            }
            return true;

        // Set alarm sound
        case 3:
            if (canSetAlarm)
            {
                if (!canWriteSettings())
                    requestWriteSettingsPermission(3, pos);
                else
                    setRingtoneWithPermission(3, pos);
            }
            return true;

        // Share
        case 4:
            if (canShare)
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null)
                    {
                        // The share text falls back to the activity title when the built text is
                        // empty. ACTION_SEND with text/plain lets the user pick any app that
                        // accepts plain text.
                        String str = buildNowPlayingText(track);
                        if (str.length() == 0)
                            str = getString(R.string.listening_to, AppResources.getActivityTitle(this, themeColor));
                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, str);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (i != null)
                {
                    startActivity(i);
                    return true;
                }
            }
            return true;

        // Track info
        case 6:
            {
                // onPrepareDialog for dialog 3 reads gettingTrackInfoItem, so it must be set
                // before showDialog.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null)
                    {
                        track.type.isStream();

                        // Prepare dialog fields
                        gettingTrackInfoItem = track;

                        // Show the dialog
                        showDialog(3);
                    }
                }
            }
            return true;

        // Download the track and play it when done
        case 11:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(pos);
                // Only cacheable, non-stream items can be downloaded; other items are consumed
                // without effect.
                if (track != null && track.isCacheable() && !track.type.isStream())
                {
                    // Create the playlist load intent. It will be triggered before any data is loaded.
                    int pendingIntentId = IdGenerator.nextId();
                    Playlist playlist = this.playlist;
                    String title = track.title;
                    // This PLAY intent is what the service should receive once the download ends.
                    // It carries the position, the player type, the playlist id, the manager
                    // prefix, an optional title, and a PendingIntent for the manager's load intent
                    // so the playlist can be reloaded first.
                    i = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
                    i.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", pos);
                    i.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    if (playlist != null)
                        i.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", playlist.playlistId);
                    i.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio161392_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        i.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                    Intent loadIntent = Radio161392_PlaylistManager.createLoadIntent(this, "Radio161392_playlist.json");
                    // Each PendingIntent gets its own request code from IdGenerator.nextId.
                    // PendingIntent matching ignores extras, so intents that differ only in extras
                    // would otherwise share one token, and with flags 0 that token keeps its first
                    // extras.
                    i.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                    // Create the intent to play the track after downloading
                    PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, i, 0);
                    if (pendingIntent != null)
                    {
                        // With the cache service bound, startDownload is called directly.
                        // Otherwise an explicit DOWNLOAD intent carrying the address, the autoplay
                        // flag and the play PendingIntent starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(track.url, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                            cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    // Reached when PendingIntent.getService returned null; the user is told the
                    // audio service could not be started.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;

        // Cache file and start downloading it
        case 12:
            if (playlist != null)
            {
                // Caches the file without playing it, using the same split between a bound service
                // and an intent, with AUTOPLAY false.
                AudioItem track = playlist.getItem(pos);
                if (track != null && track.isCacheable() && !track.type.isStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(track.url);
                    }
                    else
                    {
                        i = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                        i.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
            }
            return true;

        // Cancel the download
        case 13:
            // Cancelling needs a bound cache service; otherwise the item is consumed without
            // effect.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem track = playlist.getItem(pos);
                if (track != null)
                    audioCacheService.cancelDownload(track.url);
            }
            return true;

        // Play track
        case 14:
            // Intentional fallthrough
        case 15:
            // Groups 14 and 15 both play the chosen position through playTrack.
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause if playing track
        case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the chosen row is the current index of a list
                    // the service holds; otherwise the item is consumed without effect.
                    boolean hasIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (hasIndex)
                    {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        i = new Intent(audioService.getPauseAction(), null, Radio161392.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }

                return true;
            }

        // Stop if playing track
        case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean hasIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (hasIndex)
                    {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        i = new Intent(audioService.getStopAction(), null, Radio161392.this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }

                return true;
            }

        // Reset cached track state
        case 18:
            {
                boolean changed = false;
                if (audioService != null && playlist != null)
                {
                    // On the playing row, the player is reset and the saved progress is zeroed. On
                    // any other row, only the progress is zeroed. The list is redrawn only when
                    // something changed.
                    boolean hasIndex = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (hasIndex)
                    {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(pos), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(pos), 0);
                        changed = true;
                    }
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            return true;

        // Delete cached file
        case 19:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(pos);
                if (track != null)
                {
                    // With the cache service bound, the file is deleted directly; otherwise a
                    // DELETE intent with the address starts the service.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(track.url);
                    }
                    else
                    {
                        i = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                        startService(i);
                    }
                }
            }
            return true;

        default:
            break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts true, and cases that set it false also let the superclass see the item.
        // Shuffle items always do, after the mode has been set; repeat items do when there is no
        // playlist.
        boolean handled = true;
        switch (item.getItemId())
        {
        // Reload the track listing
        case R.id.refresh:
            {
                savePlaybackState();

                // Refresh the playlist
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
            String str = "";
            // The share text is chosen in order. First comes the service's current title, unless
            // it is the no_track string, plus the item's url. Next is this playlist's current item
            // through buildNowPlayingText. Last is a listening_to line with the activity title.
            if (audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getTrackTitle();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    str = getString(R.string.listening_to, s1);
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasUrl())
                {
                    if (str.length() > 0)
                        str += " ";
                    str += track.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                str = buildNowPlayingText(playlist.getCurrentItem());

            if (str.length() == 0)
                str = getString(R.string.listening_to, AppResources.getActivityTitle(this, themeColor));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, str);
            startActivity(i);
            break;

        // Turn shuffle mode on/off
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        // Turn repeat mode on/off/single
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;

        // Stop playback
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

        default:
            handled = false;
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the toolbar with an icon when showShareAction is set, and
        // removed otherwise. The refresh item exists only for lists that need refreshing, and
        // storing it here lets a deferred progress request take effect now.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share action in the toolbar
        if (showShareAction)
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

        // Show or hide the refresh option depending on whether the playlist is expandable
        if (needRefresh)
        {
            // Store the refresh item for further use
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is, so updateAdapter can
            // scroll back to it. getPreferences(0) is this activity's private preference file, and
            // commit writes it synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences stateSettings = getPreferences(0);
            if (stateSettings != null)
            {
                SharedPreferences.Editor e = stateSettings.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        // The playlist's playback state and current index are stored alongside,
                        // but only when a list exists.
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Ask the playlist manager to expand the playlist again
    private void refreshPlaylist()
    {
        // The manager receives an empty list configured like the one built in onCreate, plus the
        // resource ids of the files, titles, descriptions and types, so it can expand them itself.
        // SAVE_AFTER_EXPANDING asks it to save the result, which is why onStop skips its own save
        // while the manager is busy.
        Intent expandIntent = new Intent("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio161392_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storagePath = "Radio161392/radio_playlist_157209_130378_161392";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // Must be set before startService, because the intent carries only resource ids and the
        // file name.
        Radio161392_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161392_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161392_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161392_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161392_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio161392_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh progress icon
        updateRefreshAction();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is set, a list exists, and isSameAs reports the service's
        // list as this one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Updates the playlist adapter.
     */
    private void updateAdapter()
    {
        // Set adapter content
        if (recyclerView == null)
            return;
        // The first call creates the adapter, with this activity as its item-click and
        // context-menu listener and the radio row layout. Later calls just hand the current list
        // to the existing adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio161392));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore UI
        SharedPreferences stateSettings = getPreferences(0);
        if (stateSettings != null)
        {
            // Scrolls back to the row stored by savePlaybackState, or to row 0 when nothing was
            // stored.
            int index = stateSettings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start playing immediately after loading if needed
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // music the user is already playing is not replaced. An explicit track takes priority
            // over autoPlayPending, and each request is cleared whether or not it started
            // playback.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds "now playing" text based on the specified audio item.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String trackName = "";
        // Take the title "Night Set", the artist "A", the year "1999", no album, and a network
        // url. The result is "Night Set (A, 1999)", a space, then the url, all wrapped in the
        // listening_to string. Without a title only the url is used, and a null track gives an
        // empty name.
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                trackName = title;

                // Add album, artist and year if there are any
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed part lists album, artist and year in that order, comma-separated,
                // skipping empty ones. An album alone gives "(Album)"; an artist and a year give
                // "(A, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName += " (";

                    if (hasAlbum)
                    {
                        trackName += album;
                        if (hasArtist)
                            trackName += ", " + artist;
                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackName += artist;
                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else if (hasYear)
                        trackName += year;

                    trackName += ")";
                }

                // Add the address if it is a network resource
                if (track.hasUrl())
                {
                    // The url is appended only when hasUrl reports a network resource.
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += track.url;
                }
            }
            else
            {
                // Without a title, the url is used whenever it is non-empty, whether or not hasUrl
                // would accept it.
                String url = track.url;
                if (url != null && url.length() > 0)
                    trackName = track.url;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected in it.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // A service without a list receives newPlaylist directly. If the service's list equals the
        // field playlist, only the playback state is copied. Otherwise nothing is handed over
        // unless the service's list is the same list as newPlaylist. In that case the index comes
        // from the service's list if it still points at the current item; failing that,
        // newPlaylist is searched for that item, then for its url.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int restoredIndex = servicePlaylist.getCurrentIndex();
                    if (restoredIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(restoredIndex), audioService.getCurrentItem()))
                    {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            restoredIndex = newPlaylist.indexOf(currentItem);
                            if (restoredIndex == -1)
                                restoredIndex = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                            restoredIndex = -1;
                    }

                    // Set the index of the current track
                    if (newPlaylist.isValidIndex(restoredIndex))
                        newPlaylist.setCurrentIndex(restoredIndex);
                }

                // Restore the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The playback state is copied from the service whenever the service already had a
            // list, and the service then takes newPlaylist with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    boolean cacheFileExists(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty. Otherwise the
        // cache service resolves the name to a path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // The playback service
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get service
            ServiceBinder binder = (ServiceBinder)service;
            // The binder is a ServiceBinder whose service field yields the AudioService. From here
            // the play bar is synchronised, the time blinks if the service is paused on this list,
            // the two lists are reconciled, and any pending auto-play starts.
            audioService = (AudioService)binder.service.get();

            serviceBound = true;

            // Update the play bar from the service state
            refreshPlaybackUi();

            // Blink the time while paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // Make sure the service knows what to play
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                // An empty service list counts as none. If the service holds the same list, the
                // activity adopts the service's object so both share index and state. If it holds
                // a different non-empty list, neither side changes.
                if (p != null && p.size() != 0)
                {
                    // Use the service's playlist if it is the same list
                    if (playlist.isSameAs(p))
                    {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setForceStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }

                // Give the service the playlist if it does not have one yet
                else
                {
                    // The service had no list, so it receives this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                }

                // Start the requested track if needed
                if (autoPlayTrack >= 0)
                {
                    // Unlike updateAdapter, auto-play here starts without checking whether the
                    // service is already playing. An explicit track wins and returns early.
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
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // The cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            // After binding, the cache service is given the file names audio_cache.dat and
            // Radio161392_cache.dat, through setCurrent and then mergeAndDelete, in that order.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio161392_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingDelegate = null;
        }
    };

    private void playTrack(int index)
    {
        // Make sure the current playlist is up to date
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The playlist index moves first, even if the service is not bound yet, so the adapter can
        // show the selection. The item is taken from the adapter, and with no item or no service
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            // Update the service and start playing
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
            // The PLAY intent carries the index. If the service is not yet bound, the same intent
            // is used to bind, and the connection callback fills the play bar. When it is bound,
            // the play bar is refreshed now.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio161392.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            startService(intent);

            // Make sure the UI is updated
            trackTitleView = null;

            // Bind with the play intent if not bound yet
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(position))
        {
            // The group ids used here (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) are
            // the cases onContextItemSelected switches on, and the item id is the position.
            // Entries are offered only for a valid position, and a null item still gets a menu,
            // but without the info entry.
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (canSetRingtone)
            {
                // It is not possible to set the ringtone if there is no telephony
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void setAsSound(int trackNum, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // The checks run in order: external storage mounted, a playlist, a valid position, a
        // non-stream item, and telephony when a ringtone is asked for. Each failure shows a toast
        // and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
        // type, and its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem track = playlist.isValidIndex(trackNum) ? playlist.getItem(trackNum) : null;
            if (track != null)
            {
                if (track.type.isStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Warn user if there is no telephony for ringtone
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Set the sound
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", track);
                i.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(i);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int strId;
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException. Every caller here passes one of the three.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            strId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            strId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            strId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // The click is dispatched on the view id. Play hands the service this list and starts
            // it at the list's current index, or 0 when there is no list, even if the service was
            // playing another list.
            if (id == R.id.play)
            {
                // Start playback
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Build the intent to start the service
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause playback
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                // Stop playback
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Move playback to the previous item
                if (isPlayingCurrentPlaylist())
                {
                    // Previous and next go to the service when it holds this list. Otherwise only
                    // the local index moves and the list is redrawn, without starting playback.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // Move playback to the next item
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Turn shuffle mode on/off
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Turn repeat mode on/off/single
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step. With no playlist the mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                switch (repeatMode)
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
    }

    private SharedPreferences getPrefs()
    {
        // A shared preference file, separate from the activity-private one that savePlaybackState
        // writes; the shuffle and repeat modes are stored here by enum name.
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The playlist's mode, else the service's, else SEQUENTIAL
        Playlist.ShuffleMode mode = null;
        if (mode != null)
            return mode;

        if (playlist != null)
            return playlist.shuffleMode;
        if (audioService != null)
            return audioService.getShuffleMode();

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        // The new mode goes to the service, to this playlist, and to preferences under
        // REPEAT_MODE. The toast appears only for a non-empty message, so the options-menu path,
        // which passes null, stays silent.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMsg)
    {
        if (playlist != null)
            playlist.shuffleMode = newMode;
        // Shuffle mode is set on the service's list object directly, as well as on this list, and
        // is stored under PLAYLIST_MODE.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            p.shuffleMode = newMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service holds this list, which also drops
            // broadcasts that arrive before the playback connection.
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingCurrentPlaylist())
                return;

            // React to messages sent from the Audio Player service
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action))
            {
                // Handle state change
                String state = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                // The STATE extra must be exactly the name of a PlaybackState constant, because
                // valueOf throws for a null or unknown name.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
                switch (serviceState)
                {
                // Preparing shows the pause button, stops the blink with the time visible, and
                // resets the seek bar and time to 0:00. Stopped also resets them, shows play, and
                // clears the title unless it is the no_track text. Playing refreshes the play bar
                // and stops the blink. Paused shows play and starts the blink.
                case Preparing:
                    // Make sure the title is correct
                    if (audioService != null)
                        setTrackTitle(audioService.getTrackTitle());

                    // Show the pause button
                    updateControls(true);

                    // Make sure the blinking is stopped
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Reset the seek bar
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setTimeText("0:00");

                    break;

                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setTimeText("0:00");

                    // Hide the pause button, show the play button
                    updateControls(false);

                    // Make sure the blinking is stopped
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Clear the title
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;

                case Playing:
                    // Update the UI
                    refreshPlaybackUi();

                    updateControls(true);

                    // Stop the blinker
                    if (blinker != null && currentTimeView != null)
                    {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                case Paused:
                    updateControls(false);

                    // Blink the time while paused
                    if (blinker != null)
                        blinker.start();

                    break;

                default:
                    break;
                }

                // Every state change redraws the list so the row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Handle changes in position
            else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position updates the seek bar when one is held, and the time text
                    // in either case.
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            }

            // Handle title text changes
            else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. While stopped, a new title is
                // blanked unless the current status is null or the no_track text. For example, the
                // status "Song A", the state Stopped and the incoming "Song B" give "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);

                // Do not show a new title while stopped unless the current title is the "no track" text
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }

            // Handle track changes
            else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Show the error message as the title
            else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and, when the playback service is set, with
     * playback. doInBackground runs off the main thread, reads the activity's fields, and returns
     * whether any entry changed; onPostExecute then redraws the list on the main thread. Each loop
     * pass checks isCancelled, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio161392 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When storage is unavailable, keep is false and every file is treated as absent.
                boolean keep = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item comes from the service only while the service plays this
                    // list; otherwise comparisons are made against AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync items
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        // Restore cache state (including caches that have been deleted)
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String fileUri = playlistItem.url;
                            boolean isCurrentItem = playlistItem.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(fileUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                // Entries marked keep whose file is absent are marked unavailable.
                                // Other entries in the DOWNLOADED state are marked available when
                                // the file exists and reset to NONE when it does not; either
                                // outcome counts as a change.
                                if (cacheItem.keep)
                                {
                                    // Drop the temporary state if the file is missing
                                    boolean isComplete = keep && activity.cacheFileExists(cacheItem.path);
                                    if (!isComplete)
                                    {
                                        activity.audioCacheService.setAvailable(fileUri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // If the cache file exists, mark as downloaded, otherwise remove downloaded state
                                        boolean isComplete = keep && activity.cacheFileExists(cacheItem.path);
                                        if (isComplete)
                                            activity.audioCacheService.setAvailable(fileUri, true);
                                        else
                                            activity.audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }

                                // Queue next song for cache if requested
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries start downloading only when auto-download is on
                                // and the item is cacheable and not a stream. PLAYING or STREAMING
                                // entries that are no longer the current item of this list become
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isStream())
                                        activity.audioCacheService.download(playlistItem.url);
                                }

                                // Verify player states
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // Stop if the item is no longer playing
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Restore current play state
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                // The current item's entry follows the live service: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused. A stopped
                                // service leaves the entry alone.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(fileUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(fileUri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync items
                    int count = activity.playlist.size();
                    // Without a playback service only the file checks run, and play states are
                    // left alone.
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        // Restore cache state (including caches that have been deleted)
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String fileUri = playlistItem.url;
                            if (activity.audioCacheService.hasEntry(fileUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                if (cacheItem.keep)
                                {
                                    // Drop the temporary state if the file is missing
                                    boolean isComplete = keep && activity.cacheFileExists(cacheItem.path);
                                    if (!isComplete)
                                    {
                                        activity.audioCacheService.setAvailable(fileUri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // If the cache file exists, mark as downloaded, otherwise remove downloaded state
                                        boolean isComplete = keep && activity.cacheFileExists(cacheItem.path);
                                        if (isComplete)
                                            activity.audioCacheService.setAvailable(fileUri, true);
                                        else
                                            activity.audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // React to messages from the playlist manager
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: the service counts as playing this list
                // when it holds none or holds the same list as the old one. getShuffleMode is also
                // read first, so it returns the previous list's shuffle mode, while repeat is
                // reset to OFF.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Try to get the loaded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list travels through the manager's static getter, not through the
                // intent. After adoption it is reconciled with the service, shown, saved back, and
                // handed to the service when appropriate; then the play bar and the pause blink
                // are refreshed.
                Playlist p = Radio161392_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // Use the loaded playlist with the current repeat and shuffle modes
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track selected
                    updateServicePlaylist(playlist);

                    // Update the user interface
                    updateAdapter();

                    // Save the fresh playlist
                    savePlaylist();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the UI with the current playback state
                    refreshPlaybackUi();

                    // Blink the time while paused
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            // Not loaded: expand the playlist
            else if ("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved, so the list is rebuilt from resources by expansion.
                refreshPlaylist();
            }

            // Update adapter
            else if ("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a load, but without the save, since the expansion was
                // requested with SAVE_AFTER_EXPANDING. The refresh progress is hidden whether or
                // not a list was delivered.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Try to get the expanded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio161392_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // Use the expanded playlist with the current repeat and shuffle modes
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track selected
                    updateServicePlaylist(playlist);

                    // Update the user interface
                    updateAdapter();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh icon
                hideRefreshAction();
            }

            // The playlist has been saved
            else if ("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            // Clean up
            else if ("com.mivorio.dev130378.app157209.Radio161392.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra is a PlaylistStatus name parsed with valueOf. Only
                    // ERROR_EXPANDING has an effect, which is to hide the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Other errors are ignored
                        default:
                            break;
                    }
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
            if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Blinks the time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // BlinkTimer runs this to toggle the time text. blinkVisible starts false, so the first
        // run hides the text and the next one shows it, alternating from then on. Non-paused
        // states stop the timer and force the text visible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service position and reschedules itself every second only while the
            // service is playing, so it stops by itself once playback stops. It posts through the
            // seek bar when one is held, and otherwise through the time view.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        String progressText = formatTime(progress);
                        setTimeText(progressText);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    // Schedule updater
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        String progressText = formatTime(progress);
                        setTimeText(progressText);
                    }
                    else
                        setTimeText("0:00");

                    // Schedule updater
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    // Audio title/status text
    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so the value can still be saved
        // and restored.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String timeText)
    {
        // The time view is looked up once and then kept.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void updateControls(boolean isPlaying)
    {
        // The pause button replaces play only when the service is playing this list; playing
        // another list still shows play. The stop button is not touched.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();

        // Load the play button if needed
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Load the pause button if needed
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static String formatTime(int time)
    {
        // Delegates to TimeFormatter.formatTime so the receivers and the updater share one format.
        return TimeFormatter.formatTime(time);
    }
}
