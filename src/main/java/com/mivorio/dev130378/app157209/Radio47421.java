/*
 * Presents one radio playlist as a list with play, pause and stop controls, handing playback to a
 * bound AudioService and cache bookkeeping to a bound AudioCacheService. The playlist is built
 * from resource arrays or loaded and expanded by the Radio47421_PlaylistManager service, whose
 * results return as local broadcasts; playback broadcasts drive the title, time and buttons.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the service fields are only set between those calls. Track details are fetched
 * by background tasks behind a progress dialog, and sound assignment first passes the
 * write-settings and storage permission flows.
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
 * Activity that acts as its own click, row-click and row context-menu listener, so the adapter
 * built in refreshList receives this object three times. Every start of playback tags the service
 * with player type 3 and, where it applies, clears force start, so the service treats the requests
 * as coming from this screen.
 */
public class Radio47421 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Looked up once in onCreate and used without null checks by playTrack and the receivers, so
     * those paths assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll to the saved "listIndex" in refreshList and to read the first fully
     * visible row when savePlaybackState stores that index.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced by playlist-manager broadcasts and, after
     * binding, may become the very object the audio service holds, so edits to it can be seen by
     * the service too.
     */
    private Playlist playlist;
    private MetadataLoader pendingCacheConfig;
    /**
     * Set to true when the framework asks for a retained instance across a configuration change,
     * and reset to false on every onPause.
     */
    private boolean retainedInstance;

    /**
     * True when the track resources need expanding; onStop then saves the list and onRestart
     * reloads or re-expands it. The flag survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * Asks for the refresh spinner before the refresh menu item exists; onCreateOptionsMenu turns
     * it on once the item is created.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Storage path given to every Playlist.Builder here, so lists built from resources and lists
     * built for expansion share one storage location.
     */
    protected static final String PLAYLIST_ID = "Radio47421/radio_playlist_157209_130378_47421";

    private static boolean initialFlag = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Keeps the refresh action in the options menu; set when the list needs expansion and saved
     * with the instance state.
     */
    private boolean needRefresh;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Autoplay requests are consumed once: autoPlayTrack holds an index from the launch intent (-1
     * means none) and takes priority over autoPlayFirst, which asks for track 0.
     */
    private boolean autoPlayFirst;
    private boolean shareAllowed = true;
    private int autoPlayTrack = -1;

    private TextView timeCurrent;
    private TextView trackTitle;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it from the theme and the
     * share texts pass it on when building the activity title.
     */
    int accentColor = -1;

    /**
     * A pending sound assignment waiting for a permission result. The type is 1 for ringtone, 2
     * for notification and 3 for alarm, and the same number doubles as the permission request
     * code; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private int toolbarColor;
    /**
     * Both start at a fixed value and are overwritten by applyToolbarTheme, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with a swatch-based theme.
     */
    private int themeAccent = -536870913;
    private int themeAccentTint = -536870913;

    /**
     * Ids for the managed dialogs; showDialog with these ids routes through onCreateDialog and
     * onPrepareDialog below.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOADING_TRACK_INFO_DIALOG = 3;
    /**
     * True while the track info dialog is meant to be visible; saved in the bundle so
     * onPrepareDialog fills the recreated dialog, and cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; captured on save, restored after the dialog lays out,
     * and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info texts shown by onPrepareDialog. They are written by fillTrackInfo, saved and
     * restored with the instance state, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a fetch is in progress; it is parcelled
     * under "GettingTrackInfo" so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so the last URL recorded as failing is seen across threads; a stream whose URL
     * equals it skips the network fetch and shows empty metadata.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Read from the podcast preferences at every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One reusable toast, so a newer message replaces the text of the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private CacheSyncTask cacheTask;
    /**
     * bindPending is set when a bind request is sent and cleared in onStop; together with
     * serviceBound it stops onStart or playTrack from binding the audio service twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * Gate the ringtone, notification and alarm context-menu entries; share is allowed from the
     * start. The same flags are checked again when a menu entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply at the next blink tick; each tick flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * On connect, takes the service, refreshes the controls and merges the activity's list with
     * the service's: adoption when they match, hand-over when the service has none, and otherwise
     * the service keeps its own list. Pending autoplay then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service, unwrapped here so later calls go
            // straight to the AudioService object.
            Radio47421.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Radio47421.this.serviceBound = true;
            Radio47421.this.refreshPlaybackUi();
            // A paused track from this list resumes the blinking time display, the same visual
            // state the Paused broadcast sets.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (Radio47421.this.playlist != null && Radio47421.this.audioService != null) {
                Playlist oldPlaylist = Radio47421.this.audioService.getPlaylist();
                // The service already holds a non-empty list; when it is the same list, the
                // service's instance is adopted so both sides share its current index and state. A
                // different non-empty list is left alone.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (Radio47421.this.playlist.isSameAs(oldPlaylist)) {
                        // The adapter gets the adopted instance too, so highlighted rows follow
                        // the service's current index.
                        Radio47421.this.playlist = oldPlaylist;
                        Radio47421.this.audioService.playerType = 3;
                        Radio47421.this.audioService.setForceStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio47421.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this screen's list.
                    Radio47421.this.audioService.setPlaylist(playlist);
                    Radio47421.this.audioService.playerType = 3;
                    Radio47421.this.audioService.setForceStart(false);
                }
                // A track index from the launch intent wins; the early return makes sure
                // autoPlayFirst is dropped rather than also starting track 0.
                if (Radio47421.this.autoPlayTrack >= 0) {
                    Radio47421.this.playTrack(Radio47421.this.autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (Radio47421.this.autoPlayFirst) {
                    Radio47421.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio47421.this.serviceBound = false;
        }
    };
    /**
     * On connect, names the current cache data file and merges this screen's own cache file into
     * it, so cache entries kept per screen end up in one file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio47421.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Radio47421.this.cacheBound = true;
            Radio47421.this.cacheService.setCurrent("audio_cache.dat");
            Radio47421.this.cacheService.mergeAndDelete("Radio47421_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio47421.this.cacheBound = false;
            Radio47421.this.pendingCacheConfig = null;
        }
    };
    /**
     * Updates the seek bar and elapsed time from the service once, then reschedules itself every
     * 1000 ms only while the service is playing, so pausing or stopping ends the loop. A position
     * of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick shows or hides the elapsed time, producing the blinking display used while paused;
     * stopTimeBlink leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. The title gets a bracketed tail of artist, album and
     * year, joined by ", " and skipping the empty ones, then a space and the item URL when it has
     * one. For example title "Song", artist "A", year "1999" and no album gives "Song (A, 1999)".
     * With no title only the URL is used, and the result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String activityTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of the three parts is present, so
                // a bare title stays as is.
                if (haveArtist || haveAlbum || haveYear) {
                    String txt = title + " (";
                    if (haveArtist) {
                        txt += artist;
                        if (haveAlbum) {
                            txt += ", " + album;
                        }
                        if (haveYear) {
                            txt += ", " + year;
                        }
                    } else if (haveAlbum) {
                        txt += album;
                        if (haveYear) {
                            txt += ", " + year;
                        }
                    } else if (haveYear) {
                        txt += year;
                    }
                    txt += ")";
                    title = txt;
                }
                if (item.hasUrl()) {
                    activityTitle = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    activityTitle = title;
                }
            } else if (item.url != null && item.url.length() > 0) {
                activityTitle = item.url;
            }
        }
        return getString(R.string.listening_to, activityTitle);
    }

    /**
     * Runs a sound assignment once storage write permission is held. Without it the request is
     * stored in the pending fields and the user is asked, either after a rationale dialog or
     * directly; the type doubles as the request code, so onRequestPermissionsResult knows which
     * sound to set.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the request only goes out after the user presses OK;
                // cancel, back or any other button clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored pending type as request code, which
                                        // equals the type passed to this method.
                                        ActivityCompat.requestPermissions(Radio47421.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The pending fields are kept here because the permission result arrives later in
            // onRequestPermissionsResult.
            return;
        }
        // Permission held: type 1 sets the ringtone, 2 the notification sound and 3 the alarm
        // sound; any other type does nothing.
        switch (type) {
            case 1: {
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved list file; maxAge is in milliseconds,
     * 86400000 being the 24 hours used by callers. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.action.LOAD",
                null, this, Radio47421_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio47421_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a fresh expansion of the resource-defined tracks. An empty template list, carrying
     * the storage path, shuffle mode, repeat off and this class name as id, is handed to the
     * manager first, then the service is told which resource arrays to expand and to save the
     * result. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio47421_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storagePath = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template is set before startService so the manager finds it when it handles the
        // EXPAND action.
        Radio47421_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio47421_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio47421_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio47421_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio47421_track_types);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio47421_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list view, creating the adapter on first use and swapping
     * its list afterwards, then restores the saved scroll position. Any pending autoplay runs
     * here, but only when the service is stopped or is paused on another list, so a track already
     * playing from this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio47421));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Position saved by savePlaybackState; 0 when nothing has been saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Autoplay waits until both a list and the service exist; otherwise the request stays
        // pending for a later call or for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(autoPlayTrack);
                }
                // The index request is cleared even when playback was not started, so it fires at
                // most once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: the return skips the reset of autoPlayFirst below, which is
                // already false.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file shared by that name, separate from the activity-private file used
     * for the list index and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev130378.app157209.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Gets the shuffle mode used for new playlists.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Precedence: the shown list's mode, then the service's mode, then SEQUENTIAL when
            // neither exists.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the current list index and player state.
     */
    private void savePlaybackState() {
        // Nothing is written until the layout manager exists. The index saved is the first fully
        // visible row, or 0 when no row is fully visible, and the player state and current track
        // are stored only when a list exists.
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("listIndex", first);
            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before onPause returns.
            editor.commit();
        }
    }

    /**
     * Hands the current list to the manager through its static slot and asks it to write the JSON
     * file; the slot must be filled before startService so the SAVE action sees this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.action.SAVE",
                null, this, Radio47421_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio47421_playlist.json");
        Radio47421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * @return true if the audio service holds this playlist
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the list is missing, which silences the playback receiver
        // and the button updates.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Writing system settings is a runtime grant only from API 23; older versions are treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports a phone unless the telephony manager says the phone type is NONE; a missing manager
     * counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending sound and explains why writing system settings is needed. OK opens the
     * system screen for that grant with request code 50, which onActivityResult uses to resume;
     * cancel, back or another button clears the pending request.
     */
    private void requestWriteSettings(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages. The single toast is created lazily with empty text and then
     * re-texted for each message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the shown list, then stores its name under
     * "REPEAT_MODE". The toast is shown only for a non-empty message, so the menu paths pass null
     * to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Applies the shuffle mode to the shown list and to the service's list, which may be the same
     * object, then stores its name under "PLAYLIST_MODE" and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time text with the accent colour. A
     * tint of -1 means derive the colour from the toolbar theme attribute; when that attribute is
     * missing, themeAccent keeps its previous value. themeAccentTint is then derived from the
     * accent through the same theme.
     */
    private void applyToolbarTheme(int tint) {
        if (tint == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
                themeAccent = tint;
            }
        } else {
            themeAccent = tint;
        }
        themeAccentTint = themeAccent;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Without a toolbar theme, the tint variant stays equal to the accent itself.
            themeAccentTint = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), themeAccent);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeAccent, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeAccent, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeAccent);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeAccent);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the position is
     * valid, that the track is not a live stream and, for ringtones, that the device has a phone;
     * the first failed check shows a long toast and stops. Otherwise SetRingtoneService receives
     * the item, the list folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem != null) {
            if (selectedItem.type.isStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager sound type into its display name for the error toasts; any other
     * type throws IllegalArgumentException, so callers must pass one of the three sound types.
     */
    private String ringtoneTypeName(int type) {
        int titleId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                titleId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                titleId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                titleId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(titleId);
    }

    /**
     * Looks up the label lazily because onStop clears cached views and the controls come from an
     * inflated stub; a layout without the label just ignores the text.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Starts a track of this list. The list's current index is set first, then the row item is
     * taken from the adapter; with no item or no bound service nothing is sent. The service gets
     * this list and a play intent carrying the index, and if not yet bound the same intent is used
     * to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The index is already stored in the list even when this returns early, so a later Play
        // press starts from it.
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
        } else {
            return;
        }
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
        startService(intent);
        // allow trackTitle to be refreshed in refreshPlaybackUi
        trackTitle = null;
        // Binding with the play intent lets onServiceConnected refresh the controls once the
        // connection exists; when already bound, the refresh happens right away.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * against the no-track text by the receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Keeps the colour and paints the inflated controls bar with it.
     */
    private void setToolbarColor(int color) {
        toolbarColor = color;
        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
        }
    }

    /**
     * Only acts when the service holds this list, so another screen's playback never shows here.
     * The title is read from the service only when the cached title view was cleared, and the
     * progress loop starts only while the service is playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int seek = audioService.getPosition();
                // -1 from the service means no position, shown as "0:00".
                setTimeText(seek != -1 ? TimeFormatter.formatTime(seek) : "0:00");
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshSpinning asks
     * onCreateOptionsMenu to start it later.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // the menu isn't ready yet, start the progress once it is
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    /**
     * Collapses the spinner and drops any deferred request, so a menu created later does not spin.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Only stops when the label exists, and then forces it visible so a blink does not leave it
     * hidden.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && timeCurrent != null) {
            blinkHelper.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazily finds the seek bar, zeroes it and sets the time to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False without a cache service or with a null or empty name; otherwise asks the cache service
     * for the full path and checks that the file exists.
     */
    private boolean cachedFileExists(String localFile) {
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getCachedFilePath(localFile)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its current track. When
     * the service's list differs from the incoming one and is not the same list, nothing is handed
     * over. Otherwise the active track is the old index when it still holds the service's current
     * item, else that item found in the new list by item and then by URL; a valid result becomes
     * the new current index. The service's playback state is copied across.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the playlist field to newPlaylist before calling, so this
                // compares the service's list with the incoming one; an equal list needs no index
                // mapping.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int activeTrack = oldPlaylist.getCurrentIndex();
                    // Example: if the service's list was at index 2 but its current item now sits
                    // at position 5 of the new list, the lookup by item gives 5, and only when
                    // that fails is the URL tried.
                    if (activeTrack == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            activeTrack = newPlaylist.indexOf(current);
                            if (activeTrack == -1) {
                                activeTrack = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            activeTrack = -1;
                        }
                    }
                    // An index that stays -1 or falls outside the new list leaves the list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(activeTrack)) {
                        newPlaylist.setCurrentIndex(activeTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fills the info dialog fields. With real stream metadata, the title gets the stream
     * description after a blank line and the status lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Without metadata only the item title and
     * description are set; artist, album and year are cleared in both cases, which hides those
     * rows.
     */
    private void fillTrackInfo(AudioItem ai, LoadResult track) {
        String status;
        // LoadResult.empty() is compared by identity, so only that shared instance means no stream
        // metadata.
        if (track != null && track != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (track.getDescription().length() > 0) {
                trackInfoTitle = ai.title + newline + newline + track.getDescription();
            } else {
                trackInfoTitle = ai.title;
            }
            status = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += newline + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
            status += newline + getString(R.string.metadata_peak_listeners, track.peakListeners);
            status += newline + getString(R.string.metadata_max_listeners, track.maxListeners);
            status += newline + getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = ai.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch colour, so only the theme is applied and the controls bar keeps its
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int themeForSwatch) {
        if (swatchRgb != -1) {
            setToolbarColor(swatchRgb);
        }
        applyToolbarTheme(themeForSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads the autoplay
     * index from the launch intent, then gets a playlist. When the manager is idle, an expandable
     * list is loaded from its saved file and a plain one is built straight from resources and
     * shown; when the manager is busy, its broadcast supplies the list after onStart registers the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
        setToolbarTitle(R.string.Radio47421_activity_title);
        // The controls stub is replaced by the radio controls layout; NO_ID lets the inflated
        // views keep their own ids, which the button lookups below depend on.
        ViewStub st = (ViewStub) findViewById(R.id.music_controls);
        if (st != null) {
            st.setLayoutResource(R.layout.radio_controls);
            st.setInflatedId(ViewStub.NO_ID);
            if (st.inflate() == null) {
                st.setVisibility(View.GONE);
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
        // The list view must exist in the layout: later code uses it without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppResources.getThemeColor(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo ends up true when the info dialog was showing or a fetch was in
        // progress, which decides the max age for the load below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the controls show it before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; a launch with an index plays it once a list and the service
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Only when the manager is neither loading nor expanding; otherwise a second request would
        // overlap the running one.
        if (!Radio47421_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio47421_track_types, R.array.Radio47421_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Loads with a 24-hour maximum age normally, but with 0 when the activity is being
                // rebuilt around the track info dialog or a running fetch.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        86400000L : 0L); // 24 hours
            } else {
                // A list that needs no expansion is built synchronously from the same resource
                // arrays and shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storagePath = PLAYLIST_ID;
                expander = expander.withResources(this,
                        R.array.Radio47421_track_files,
                        R.array.Radio47421_track_titles, R.array.Radio47421_track_descriptions,
                        R.array.Radio47421_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expansion flag is computed so the refresh action appears; a
            // restored instance already has it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio47421_track_types, R.array.Radio47421_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio47421_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for the accent colour from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fetch item, last failing URL, dialog state and texts, spinner and refresh flags
     * and the status text, all read back in onCreate. The info dialog's scroll is read from its
     * live view only while it is showing; otherwise the saved bundle has no scroll value and 0 is
     * used.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch with interruption and drops the item and service references
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Restarting an expandable list follows the manager's last status: after an expansion the
     * resources are expanded again, after a save the saved file is loaded with the 24-hour age
     * limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Radio47421_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    /**
     * Binds the audio service with a START intent for player type 3 unless bound or a bind is
     * outstanding, binds the cache service, and registers receivers for playback, sound-setting
     * and playlist-manager broadcasts. Ending with a refresh shows the current state at once if
     * the service is still connected from earlier.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            // Registered with the default category so intents sent with it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Builds the row menu, encoding the action in the group id and the row index in the item id;
     * onContextItemSelected decodes both. Rows with no item get a generic header and no info
     * entry, and the sound and share entries depend on their flags, with ringtone also needing a
     * phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as the row index. Info opens the loading dialog,
     * the sound groups go through the write-settings check, share sends the described item, and
     * groups 11 to 19 download, play, pause, stop, reset progress or delete the cached copy.
     * Unknown groups and index -1 go to the base class; playing or downloading also evaluates the
     * analytics names.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            boolean trackAnalytics = false;
            switch (item.getGroupId()) {
                case 6: {
                    // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isStream();
                            pendingItem = item1;
                            // The dialog's onPrepareDialog picks up pendingItem and starts the
                            // fetch.
                            showDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneAllowed) {
                        // Writing system settings is checked before storage permission; without it
                        // the user is sent to the settings screen and the flow resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String shareText = describeItem(shareItem);
                                if (shareText.length() == 0) {
                                    // An empty description falls back to listening to the activity
                                    // title.
                                    shareText = getString(R.string.listening_to, AppResources.getActivityTitle(this, accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: {
                    // download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Only cacheable, non-stream items can be downloaded; others fall through
                        // without any action.
                        if (item1 != null && item1.isCacheable() && !item1.type.isStream()) {
                            // Builds a play intent for this track and list, plus a pending intent
                            // that reloads the saved list file, and wraps the play intent in a
                            // PendingIntent with a new request code so the cache service can start
                            // playback once the download finishes.
                            int code = IdGenerator.nextId();
                            Playlist temp = playlist;
                            String title = item1.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                            if (temp != null) {
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID",
                                        temp.playlistId);
                            }
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio47421_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio47421_PlaylistManager.createLoadIntent(
                                    this, "Radio47421_playlist.json");
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.nextId(), loadIntent, 0));

                            // Flags are 0, so an existing pending intent with the same request
                            // code and matching intent would be reused.
                            PendingIntent pi = PendingIntent.getService(this, code, intent, 0);
                            if (pi != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise the same request goes to the service as a DOWNLOAD
                                // intent with autoplay on.
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.url, false, true, pi);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                trackAnalytics = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returning here skips the analytics step for a failed start.
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isCacheable() && !item1.type.isStream()) {
                            // Same download, without autoplay; the unbound path sends autoplay
                            // false.
                            if (cacheService != null) {
                                cacheService.download(item1.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // stop download
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Both group ids simply play the row.
                    playTrack(index);
                    trackAnalytics = true;
                    break;
                }
                case 16: {
                    // pause
                    boolean isCurrentPlaylist = false;
                    // Pause only applies when the service holds this list and the row is its
                    // current track; otherwise nothing is sent.
                    if (audioService != null && playlist != null) {
                        isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            isCurrentPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (!isCurrentPlaylist) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                case 17: {
                    // stop
                    boolean isCurrentPlaylist = false;
                    // Stop follows the same rule as pause: only the current row of the list held
                    // by the service.
                    if (audioService != null && playlist != null) {
                        isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist) {
                            isCurrentPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (!isCurrentPlaylist) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current row of the playing list the player is reset as well; for
                        // any other row only the cached progress is zeroed, which needs the cache
                        // service. The list is redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            audioService.resetPlayer();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // delete cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                // With the cache service bound the file is deleted directly,
                                // otherwise through a DELETE intent to that service.
                                cacheService.deleteCachedFile(item1.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", item1.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (trackAnalytics) {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indexes from the adapter are ignored; any other row starts playing.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this list and starts its current index, or 0 without a list,
            // tagged with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, using OFF when
                // there is no list.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds both services, unregisters all receivers and drops cached views, so
     * onStart can rebuild everything.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio47421_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // Cleared so setTrackTitle, refreshPlaybackUi and resetProgress look the views up again
        // after the next start.
        trackTitle = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Handles the options menu. Refresh saves the position then re-expands, the repeat items need
     * a list, share prefers the service's current track, and stop sends a stop intent. The shuffle
     * items leave result false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                reloadPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The service's title is used only when it is non-empty and not the no-track text;
                // the current item's URL is appended after a space when present.
                if (audioService != null && audioService.hasTrack()) {
                    String t = audioService.getTrackTitle();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, t);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ai.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppResources.getActivityTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * 50 is the request code used when opening the write-settings screen. If the grant is now
     * present, the stored sound request is resumed, which may still ask for storage permission;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code equals the stored sound type, so 1, 2 and 3 set the ringtone, notification
     * or alarm sound for the stored track when the first result is granted. The pending request is
     * cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One click listener serves both buttons, so the caller's switch on the button id decides
     * between requesting and dropping.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(
                        android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service holds this list,
     * so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio47421_activity_title);
    }

    /**
     * Inflates the menu, pins share as an always-visible action or removes it, and keeps refresh
     * only when the list needs it. A spinner requested before the menu existed starts once the
     * refresh item is found.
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the managed dialogs. The info dialog inflates its view into trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads, and its OK and cancel clear
     * showingTrackInfo. The loading dialog is an indeterminate progress dialog whose cancel stops
     * the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case LOADING_TRACK_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Only an active fetch is cancelled; the dialog is then removed so the
                        // next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Called each time a managed dialog is shown. For the info dialog it fills the title, falling
     * back to the no-title text, and shows each of artist, album, year, status and description
     * with its heading and line only when non-empty. For the loading dialog it starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Skips filling when the dialog is not meant to be showing or has no inflated
                // view.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View vh = trackInfoView.findViewById(R.id.artist_heading);
                View vl = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.album_heading);
                vl = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.year_heading);
                vl = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                vl = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vh = trackInfoView.findViewById(R.id.description_heading);
                vl = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the scroll view has
                        // no laid-out content until after this call.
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
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // No item means there is nothing to fetch, so a task reporting failure is posted.
            // Streams whose URL is not the last failing one load stream metadata, otherwise empty
            // metadata is shown at once. Other items read tags from an asset file or fetch the
            // item's page.
            case LOADING_TRACK_INFO_DIALOG: {
                final AudioItem ai = pendingItem;
                if (ai == null) {
                    if (handler != null) {
                        handler.post(new Radio47421UnableToGetTrackInfoTask(this));
                    }
                    break;
                }
                if (ai.type.isStream()) {
                    if (isDifferentFromLastBad(ai.url)) {
                        pendingItem = ai;
                        StreamMetadataTask.LoadCallback metadataListener = new Radio47421LoadCallback(this, ai);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(ai.url);
                    } else {
                        showTrackInfo(ai, LoadResult.empty());
                    }
                } else {
                    pendingItem = ai;
                    TrackInfoTask.Callback infoListener = new Radio47421TrackInfoCallback(this, ai);
                    if (ai.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String filepath = ai.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the list folder: folder "music" and URL
                            // "a.mp3" give "music/a.mp3".
                            if (null != folder && !"".equals(folder)) {
                                filepath = folder + "/" + filepath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio47421ShowTrackInfoTask(this, ai));
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(infoListener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(ai.url);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void prepareTrackInfoView() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the loading dialog, fills the
     * info fields, resets the scroll to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem ai, final LoadResult track) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                    fillTrackInfo(ai, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(ai.url);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to the last failing URL; either way the stream fetch is
     * skipped.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the two sound-setting result actions registered in onStart.
     */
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
     * Turns playback broadcasts into control updates, ignoring all of them unless the service
     * holds this list. State changes set the title, buttons, blinking and progress and redraw the
     * rows, position changes move the seek bar and time, text changes set the title, and errors
     * show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio47421.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                String statevalue = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statevalue);
                switch (state) {
                    // A track starting: fresh title from the service, pause button shown, and
                    // progress reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop, a real track title is blanked, while the no-track text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused playback keeps the position and blinks the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn for every state change so the current-track marking follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setTimeText(TimeFormatter.formatTime(seek));
                } else {
                    int seek = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(seek));
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; with a stopped service and a real title
                // already shown, the new text is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded list replaces the shown one with
     * repeat off and the current shuffle mode, is synced with the service and shown; a missing
     * saved file triggers a fresh expansion, and only expansion errors or completion stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it checks whether the service had no
                // list or held the old version of this one; only then is the new list pushed to
                // it.
                boolean ok = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist1 = Radio47421_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Saving right away writes the loaded list with the modes just applied.
                    savePlaylist();
                    if (ok) {
                        // put the audio service in synch with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track of this list resumes the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            } else if ("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ok = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio47421_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    // No save here: expansion was requested with save-after-expanding.
                    refreshList();
                    if (ok) {
                        // put the audio service in synch with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();

            } else if ("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app157209.Radio47421.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status names which operation failed; loading and saving errors change
                    // nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for every track of the shown list with the
     * files on storage and with what the audio service is doing, then redraws the list when any
     * entry changed. A cancelled task skips the redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio47421 activity;

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) return;
            boolean changed = result.booleanValue();
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Does nothing without a list or a cache service. With the service bound, each entry's
         * availability and download state are fixed and the playing track's entry is marked
         * streaming, playing or paused; without it, only availability is fixed. The loop stops
         * early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cs = activity.cacheService;
                }
            } else {
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is compared only when it holds this list;
                    // otherwise an empty item is used for the comparison.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem ti = activity.playlist.getItem(i);
                        if (ti != null) {
                            String url = ti.url;
                            boolean same = ti.matches(playingItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Entries to keep are marked unavailable when storage is missing
                                // or the cached file is gone.
                                if (cacheItem.keep) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only cacheable non-stream tracks.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (ti.isCacheable() && !ti.type.isStream()) {
                                        activity.cacheService.download(ti.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !same)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left alone when stopped.
                            if (playingPlaylist && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(
                                            url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled; playback states
                    // are not touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem ti = activity.playlist.getItem(i);
                        if (ti != null) {
                            String url = ti.url;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Kept entries with an existing file need no change; the rest are
                                // marked unavailable.
                                if (cacheItem.keep) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(url, false);
                                } else {
                                    // Only downloaded entries are checked here; every other state
                                    // is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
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
    }
}
