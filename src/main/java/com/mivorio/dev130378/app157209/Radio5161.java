/*
 * Drives a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and turns play, pause, stop, skip, shuffle and repeat requests into action intents started on a
 * bound AudioService. Loading and expansion of the playlist run in a separate manager service,
 * whose local broadcasts reach PlaylistManagerReceiver, which installs the list, syncs it into the
 * audio service and redraws the rows. Playback state returns through AudioServiceReceiver and
 * drives the title, the elapsed time, the play and pause buttons, and a blink of the time while
 * paused. A per-row context menu offers track info, sharing and setting a track as a system sound;
 * the sound path runs a write-settings step and a storage permission step before
 * SetRingtoneService is started. Services are bound and receivers registered in onStart and
 * released in onStop, so most service calls first check audioService for null.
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

public class Radio5161 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids used with showDialog and removeDialog; showing the progress dialog starts
     * a metadata load in onPrepareDialog, and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MetadataLoader trackLoader;
    /**
     * Set when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved and restored across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists that need
     * expansion.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource playlist holds entries that need expanding; gates the manager load in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Last text put in the track title view, kept so it survives recreation and so the Stopped and
     * now-playing handlers can tell the no-track placeholder from real text.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from the app theme; passed to AppResources when a share
     * text falls back to the screen title.
     */
    int themeColor = -1;
    private MenuItem refreshMenuItem;
    /**
     * Colour applied to the control icons and texts, and the base for tintColor; applyTheme
     * replaces both.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * Gate the sound and share entries of the row context menu; with these initial values only
     * sharing is offered, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false the share action is removed from the options menu instead of being pinned to the
     * bar.
     */
    private boolean shareMenuVisible = true;
    /**
     * The info dialog's inflated view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; reset to 0 for each new result and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; saved so a recreated activity refills it, and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the info dialog; a null or empty one hides its heading, rule and text
     * together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded; non-null means the progress dialog is up or about to start
     * a load. It is saved as a parcelable so the load can restart after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Sound request in flight: code 1, 2 or 3 for ringtone, notification or alarm, and the row
     * position; -1 in both means none. They carry the request across the settings screen and the
     * permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Storage step of the set-as-sound chain, needing write access to external storage. If it is
     * already granted the sound is set at once; otherwise the system dialog is requested, preceded
     * by a rationale dialog when Android asks for one, and the request code equals the sound code
     * so onRequestPermissionsResult can map it back. Example: code 3, row 5, permission granted
     * calls setAsSound(5, TYPE_ALARM).
     */
    private void requestSoundPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code; cancel, back, an outside touch
                // or any other button drops the pending request so a stale code is never replayed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio5161.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Permission has already been granted
            switch (code) {
                // Sound codes differ from RingtoneManager types: code 3 maps to TYPE_ALARM, whose
                // value is 4, so the code can't be passed on directly as a type.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path too, so a later onActivityResult finds no pending
            // request to replay.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 back to ringtone, notification and alarm, and sets the sound
     * for the stored row only if the first result is a grant; an empty result array, as on a
     * cancelled request, counts as a denial. The pending fields are cleared in every case,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * List currently shown; replaced by the manager broadcasts, or by the service's own playlist
     * object when both are the same list, so the screen and the service can share one instance.
     */
    private Playlist playlist;

    /**
     * Bound cache service or null; the download, play-after-download and delete actions fall back
     * to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; answers isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop; null means not
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Builds the share sentence for a track: the title, then whichever of artist, album and year
     * are non-empty inside brackets, then the URL when the item has one, all passed into the
     * listening_to string. Example: title Song, artist Band, no album, year 1999 gives Song (Band,
     * 1999), then a space and the URL. With no title only the URL is used, and a null item gives
     * the template with an empty value.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                if (item.hasUrl()) {
                    // The space goes in only when title text comes before the URL.
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.url;
                }
            } else {
                title = item.url;
                if ((title != null) && (title.length() > 0))
                    info = item.url;
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Called with the result of a metadata load. Both task fields are cleared first so a later
     * cancel or onDestroy does not touch a finished task. The dialog work is posted to the
     * handler, which belongs to the main thread, so views are touched there even when the caller
     * runs elsewhere.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than only dismissed, so the managed instance is discarded and
                    // a later showDialog creates it anew.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // Status lines are built only for a real result; null and LoadResult.empty(),
                    // compared by reference, both show just the title.
                    if ((info != null) && (info != LoadResult.empty())) {
                        String lf = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            // A station description goes below the title after a blank line, since
                            // two line separators are added in between.
                            trackInfoTitle = item.title + lf + lf + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is read as a flag: any non-zero value shows the online status.
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // Each status line follows a platform line separator, giving current and
                        // unique listeners, then peak, maximum and bitrate, in that order.
                        shoutcast += lf + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        shoutcast += lf + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += lf + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += lf + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so their sections hide, and the scroll
                    // offset goes back to the top for the new result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * Shows an OK and cancel alert; both buttons call the same listener, which tells them apart by
     * its which argument, while back or an outside touch calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows play or pause: pause only when the service is playing and its playlist is this
     * screen's, so playback of another list leaves play visible. The buttons are looked up lazily
     * because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());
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

    // A file's info is in: the request is over, and the dialog opens at its top.
    void prepareTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    /**
     * True when a URI is given and differs from lastHtml; a null URI counts as unchanged.
     */
    private boolean hasHtmlChanged(String uri) {
        return (uri != null) && ! uri.equals(lastHtml);
    }

    /**
     * Written by a load callback that may run off the main thread and read on it; volatile makes
     * the latest write visible. Saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Creates each managed dialog once per id; Android then reuses it and calls onPrepareDialog
     * before every show, which is where content is filled and loads are started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Radio5161.this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
                // after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio5161.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops a recreated activity from reopening the
                                // dialog and makes onPrepareDialog skip filling it.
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
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Back on the progress dialog cancels the running load with interruption, drops
                // the pending track and discards the dialog; when no task is set, nothing is done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * One toast is reused so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Extra keys placed on the play intents sent to AudioService.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev130378.app157209.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
        "com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
        "com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE =
        "com.mivorio.dev130378.app157209.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX =
        "com.mivorio.dev130378.app157209.extra.TRACK_INDEX";
    private static final String EXTRA_TRACK_TITLE =
        "com.mivorio.dev130378.app157209.extra.TITLE";

    /**
     * Play, pause and stop use the control buttons' view ids, so onClick switches on them
     * directly; the single-track actions 11 to 19 share the group switch of onContextItemSelected
     * with the menu groups.
     */
    private static final int ACTION_PLAY_ALL_TRACKS = R.id.play;
    private static final int ACTION_PAUSE_ALL_TRACKS = R.id.pause;
    private static final int ACTION_STOP_ALL_TRACKS = R.id.stop;
    private static final int ACTION_PLAY_SINGLE_DOWNLOADED_TRACK = 11;
    private static final int ACTION_DOWNLOAD_SINGLE_TRACK = 12;
    private static final int ACTION_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int ACTION_PLAY_SINGLE_TRACK = 14;
    private static final int ACTION_PLAY_SINGLE_CACHED_TRACK = 15;
    private static final int ACTION_PAUSE_SINGLE_TRACK = 16;
    private static final int ACTION_STOP_SINGLE_TRACK = 17;
    private static final int ACTION_CACHE = 18;
    private static final int ACTION_DELETE_CACHED_TRACK = 19;
    /**
     * Context menu group ids; the group picks the action and the menu item id carries the row
     * position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE_INDEX = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_INDEX = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND_INDEX = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_INDEX = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO_INDEX = 6;
    /**
     * Created with the activity on the main thread, so work posted to it runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Collapses the refresh item's action view and drops any deferred start, so a menu rebuilt
     * later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view as a busy indicator; when the menu isn't built yet,
     * the request is kept in progressWhenReady and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean needAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needAction = false;
        }
        progressWhenReady = needAction;
    }

    /**
     * Asks the playlist manager service to expand the resource playlist. The empty playlist shell
     * goes through the manager's static current playlist before the service starts, because the
     * intent carries only the resource array ids, the file name and the save flag.
     * PlaylistManagerReceiver stops the animation started here on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio5161_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Radio5161/radio_playlist_157209_130378_5161";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Keeps the order currently in effect; see getPlaylistOrder.
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the class name as the id, the same id onCreate gives the playlist it builds from
        // resources.
        builder.id = this.getClass().getName();
        Playlist p = builder.build();
        Radio5161_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5161_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5161_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5161_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5161_track_types);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
                "Radio5161_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
     * afterwards, then restores the saved scroll position. With a bound service it runs a pending
     * auto-play: autoPlayTrack from the launching intent wins over needsAutoPlay's first row, and
     * either plays only when the service is stopped, or paused on another list, so a session
     * already running on this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio5161);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row written by saveListState; 0 when nothing has been saved yet.
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not it played, so a later refresh does not repeat the
                // request.
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsAutoPlay = false;
        }
    }

    private boolean needsAutoPlay;

    /**
     * Preference file holding the repeat and shuffle choices written by setRepeatMode and
     * setShuffleMode; separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order in effect: this screen's playlist's, else the audio service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. commit writes synchronously, so the values are stored
     * before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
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
     * True only when both exist and the service's playlist is the same list as this screen's by
     * isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 writing system settings needs the user's consent on a settings screen;
     * below that no runtime check exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio5161.this);
        } else {
            return true;
        }
    }

    /**
     * Treats a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE means none.
     * Used to hide and refuse ringtone setting on devices without a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null){
            int type = tm.getPhoneType();
            hasTelephony = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Settings step of the set-as-sound chain, used when the app can't write system settings:
     * records the code and row, asks the user, and on OK opens the system screen for this package
     * with request code 50. onActivityResult continues the chain from there.
     */
    private void requestSettingsPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Continues after the write-settings screen, code 50: if access is now granted and a request
     * is pending, the chain moves on to the storage step with the stored values; without access
     * the pending request is dropped. Every code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the manager service's local broadcasts. Loaded and expanded lists are installed the
     * same way, except that only a loaded one is saved back and only an expansion ends the refresh
     * animation; a not-loaded result starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list; a service with no playlist also counts, so the new list is handed over to
                // it.
                boolean isPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat goes back to the screen default, while shuffle keeps the order in effect
                // before the swap, because the field still holds the old list here.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist rxedPlaylist = Radio5161_PlaylistManager.getCurrentPlaylist();
                if (rxedPlaylist != null) {
                    playlist = rxedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is assigned, because syncWithServicePlaylist compares
                    // the service's list with the field.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    usesSeekBar();
                    showsElapsedTime();
                    updateNowPlayingUi();

                    // Restarts the blink when the service is paused on this list.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                    isAudioCacheEnabled();
                }
            } else if ("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist rxedPlaylist = Radio5161_PlaylistManager.getCurrentPlaylist();
                if (rxedPlaylist != null) {
                    playlist = rxedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing
            } else if ("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only expansion errors end the refresh animation; load and save errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing changes when the service or the new list is missing. A service without a list
        // gets the new one directly. If the service holds a different list by isSameAs, it is left
        // alone; if it holds an equal one, only the playback state is copied before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // At both calls in this class the field already holds the new list, so this
                // compares the service's list with the new one.
                if (! audioServicePlaylist.isEqualTo(playlist)) {
                    if (! audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if the item there is still the service's current
                    // item; otherwise looks the current item up in the new list, first as an item
                    // and then by URL. Example: index 3 no longer holds the playing track, which
                    // sits at 5 in the new list, so 5 is used.
                    int p = audioServicePlaylist.getCurrentIndex();
                    if ((p == -1) ||
                            ! AudioItem.isSameItem(
                                    audioServicePlaylist.getItem(p),
                                    audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            p = newPlaylist.indexOf(track);
                            if (p == -1) {
                                p = newPlaylist.indexOf(track.url);
                            }
                        } else {
                            p = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(p)) {
                        newPlaylist.setCurrentIndex(p);
                    }
                }
                // The new list takes the service's live playback state so both agree before the
                // handover.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * RecyclerView reports -1 for a row that is gone, so negative positions are ignored.
     */
    @Override
    // PlaylistAdapter.ItemClickListener
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Radio5161.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each entry uses a group id for its action and the row position as
     * its item id, which onContextItemSelected reads back. The info entry needs a real item; the
     * ringtone entry also needs telephony.
     */
    @Override
    // PlaylistAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO_INDEX, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE_INDEX, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_INDEX, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND_INDEX, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_INDEX, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a row position, so such items go to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info is loaded by the progress dialog: storing the track and showing the dialog makes
        // onPrepareDialog start the fetch.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO_INDEX) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isStream();
                    pendingTrack = track;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE_INDEX:
                // Each sound entry starts at the settings step when the app can't write system
                // settings, otherwise at the storage step; the codes 1, 2 and 3 travel through the
                // whole chain.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND_INDEX:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_ALARM_SOUND_INDEX:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SHARE_INDEX:
                if (shareAllowed) {
                    // Shared as plain text through ACTION_SEND; a missing item or list shows an
                    // error toast and nothing is started.
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String shareText = describeTrack(track);
                            // Falls back to the screen title inside the same listening_to
                            // template.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppResources.getActivityTitle(this, themeColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;
            // Plays a downloadable file once the cache has it: a PLAY intent for AudioService is
            // wrapped in a PendingIntent and handed to the cache service as the autoplay action.
            // Each PendingIntent gets a fresh IdGenerator request code, since Android treats
            // PendingIntents that differ only in extras as one. A second PendingIntent carries the
            // manager's load intent for this playlist's file.
            case ACTION_PLAY_SINGLE_DOWNLOADED_TRACK: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && ! track.type.isStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist current = playlist;
                        String title = track.title;
                        Intent play = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra(EXTRA_TRACK_INDEX, itemId);
                        play.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (current != null) {
                            play.putExtra(EXTRA_PLAYLIST_ID, current.playlistId);
                        }
                        play.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio5161_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty()) {
                            play.putExtra(EXTRA_TRACK_TITLE, title);
                        }
                        Intent loadIntent = Radio5161_PlaylistManager.createLoadIntent(this,
                                "Radio5161_playlist.json");
                        play.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service when connected, else sends the same request
                        // as a DOWNLOAD intent with autoplay set.
                        if (cacheService != null) {
                            cacheService.startDownload(track.url, false, true, service);
                        } else {
                            Intent download = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                            download.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", service);
                            startService(download);
                        }
                        // break reaches the shared tail after the switch, which returns true like
                        // the other branches.
                        break;
                    }
                }
                return true;
            }
            case ACTION_DOWNLOAD_SINGLE_TRACK:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isCacheable() && ! track.type.isStream()) {
                        // Download only, without autoplay; streams and tracks that are not
                        // cacheable are skipped.
                        if (cacheService != null) {
                            cacheService.download(track.url);
                            return true;
                        }
                        Intent download = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                        download.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                return true;
            case ACTION_CANCEL_DOWNLOAD_TRACK:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;
            // Both play cases start the row normally and reach the shared tail.
            case ACTION_PLAY_SINGLE_TRACK:
            case ACTION_PLAY_SINGLE_CACHED_TRACK:
                playTrack(itemId);
                break;
            case ACTION_PAUSE_SINGLE_TRACK:
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing; other rows are ignored but still reported as handled.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case ACTION_STOP_SINGLE_TRACK:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case ACTION_CACHE:
                // Resets the row's cache progress to 0. If the row is the service's current track,
                // the player is reset first; the list is redrawn only when something changed,
                // which needs the cache service except in that first case.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case ACTION_DELETE_CACHED_TRACK:
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service isn't bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                            return true;
                        }
                        Intent delete = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", track.url);
                        startService(delete);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the two play cases and by the downloaded-track branch that breaks out.
        Radio5161.getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Lower-cases the type name, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5161_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Bind callback for the cache service: the instance comes from the binder's service reference,
     * then setCurrent names the shared cache file and mergeAndDelete is called with this screen's
     * own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder theService) {
            ServiceBinder binder = (ServiceBinder) theService;
            cacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Radio5161_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the loader are cleared; cacheService keeps its last
            // reference.
            cacheServiceBound = false;
            trackLoader = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * True when the cache service is bound and the non-empty path maps to a file that exists on
     * disk; false otherwise.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with what the audio
     * service is playing, then redraws the list when anything changed. The activity field must be
     * set before execute, because doInBackground reads it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio5161 activity;

        @Override
        protected final Object doInBackground(Object[] ppp) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean isCacheEnabled = CacheSettings.isStorageAvailable();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem track;
                    if (playingThisPlaylist) {
                        track = activity.audioService.getCurrentItem();
                    } else {
                        track = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // isCancelled is checked for each row, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; (i < n) && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean sameTrack = item.matches(track);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Kept entries are marked unavailable when their file is missing
                                // or storage isn't available.
                                if (cacheItem.keep) {
                                    boolean isInCache = isCacheEnabled && activity.cacheFileExists(cacheItem.path);
                                    if (! isInCache) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isInCache = isCacheEnabled && activity.cacheFileExists(cacheItem.path);
                                    if (isInCache) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks that are cacheable and not
                                // streams start downloading.
                                if (isAutoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && ! item.type.isStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked playing or streaming that isn't the
                                    // service's current track on this list is set to STOPPED.
                                    if (! playingThisPlaylist || ! sameTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service's live state.
                            if (playingThisPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean isInCache = isCacheEnabled && activity.cacheFileExists(cacheItem.path);
                                    if (isInCache) {
                                        continue;
                                    } else {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isInCache = isCacheEnabled && activity.cacheFileExists(cacheItem.path);
                                    if (isInCache) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; nothing is redrawn after a cancel, without a change, or when
         * the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (! isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Shows the elapsed time, and moves the seek bar when one exists, reposting itself every 1000
     * ms while the service plays; once playback stops it is not posted again. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                showsElapsedTime();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id; other ids fall through without action.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case ACTION_PLAY_ALL_TRACKS:
                // Play all hands this list to the service and starts it at the list's current
                // index, or at 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(),
                            null,
                            Radio5161.this,
                            audioService.getClass());
                    play.putExtra(EXTRA_TRACK_INDEX,
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra(EXTRA_PLAYER_TYPE, 3);
                    Radio5161.this.startService(play);
                    Radio5161.getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case ACTION_PAUSE_ALL_TRACKS:
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null,
                            Radio5161.this,
                            audioService.getClass());
                    Radio5161.this.startService(pause);
                }
                break;
            case ACTION_STOP_ALL_TRACKS:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null,
                            Radio5161.this,
                            audioService.getClass());
                    Radio5161.this.startService(stop);
                }
                break;
            case R.id.prev:
                // Skipping goes through the service only when it is playing this list; otherwise
                // only the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(),
                            null,
                            Radio5161.this,
                            audioService.getClass());
                    Radio5161.this.startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio5161.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                            null,
                            Radio5161.this,
                            audioService.getClass());
                    Radio5161.this.startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio5161.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles the order: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
            // SEQUENTIAL.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getPlaylistOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it starts from
                // OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Applies a repeat mode to the service and the list, stores its name under REPEAT_MODE, and
     * shows the message if there is one; menu choices pass null and show nothing.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the order on the list and on the service's list, which may be the same object, stores
     * it under PLAYLIST_MODE and shows the message if there is one.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the views and chooses how the playlist arrives: from the manager service when the
     * resource list needs expanding, else built straight from resource arrays. Saved state
     * restores the info dialog texts, the pending load, the title text and the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(Radio5161.this);

        setToolbarTitle(R.string.Radio5161_activity_title);

        // Radio controls come from a stub; -1, View.NO_ID, leaves the inflated layout's own id in
        // place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // Fixed size tells RecyclerView that content changes don't resize the list view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getThemeColor(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A restored pending track also counts as a load in progress for the playlist request
            // below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Row to start playing once the list and service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made; only the flags are set and the refresh animation resumed
        // during an expansion.
        if (! Radio5161_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.needsExpansion(this,
                            R.array.Radio5161_track_types, R.array.Radio5161_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Asks for a saved list no older than one day, 86400000 ms; while the info dialog
                // is open or loading, 0 is passed instead.
                loadPlaylist((! showingTrackInfo && ! gettingTrackInfo) ? 86400000L : 0L);
            } else {
                // A list without expandable entries is built directly from the four resource
                // arrays and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storagePath = "Radio5161/radio_playlist_157209_130378_5161";
                builder = builder.withResources(this,
                        R.array.Radio5161_track_files, R.array.Radio5161_track_titles,
                        R.array.Radio5161_track_descriptions, R.array.Radio5161_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the flags come from saved state, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.needsExpansion(this,
                                R.array.Radio5161_track_types, R.array.Radio5161_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio5161_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyTheme derive the colour from the toolbar theme.
        applyTheme(-1);
    }

    private int rotation = -1;

    /**
     * Options menu actions; the shuffle choices leave handled false, so they are also offered to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                saveListState();
                expandPlaylist();

                Radio5161.getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's current track: its title unless that is the no-track
                // placeholder, then its URL. Without a service track the local current item is
                // described, and an empty text falls back to the screen title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String song = audioService.getTrackTitle();
                    if ((song != null) && (song.length() > 0) &&
                            ! song.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, song);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppResources.getActivityTitle(this, themeColor));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null,
                            Radio5161.this,
                            audioService.getClass());
                    Radio5161.this.startService(stop);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the options; the share item is pinned to the bar or removed, and the refresh item
     * kept only when the list can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final int r = R.drawable.ic_share_black_24dp;
                    share.setIcon(r);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation requested before the menu existed starts here, now that the item can
        // be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata load with interruption and drops the pending track and the
     * service reference; unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Actions of the manager broadcasts handled by PlaylistManagerReceiver.
     */
    private IntentFilter playlistFilter() {
        IntentFilter filter = new IntentFilter(
                "com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(
                "com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(
                "com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction(
                "com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction(
                "com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills each section and
     * hides the empty ones; for the progress dialog it starts the fitting metadata load for the
     * pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title text.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, rule and text together, or hides all three; the
                // same pattern repeats for album, year, status and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // Posted so the scroll runs after the new text is laid out; before
                            // layout the view may be too short to reach the offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isStream()) {
                    // A live stream whose URI is already stored in lastHtml skips the network
                    // fetch and shows the basic info straight away. MetadataLoadCallback sets
                    // lastHtml to the page of a fetch whose page was no status line.
                    if (hasHtmlChanged(track.url)) {
                        pendingTrack = track;
                        StreamMetadataTask task = new StreamMetadataTask(new MetadataLoadCallback(this, track));
                        trackInfoTask = task;
                        task.execute(new String[]{track.url});
                        return;
                    }
                    showTrackInfo(track, LoadResult.empty());
                    return;
                }
                pendingTrack = track;
                // Files other than streams report through the track-info callback; assets are read
                // through an asset file descriptor, anything else through HtmlFetchTask on the
                // URL.
                TrackInfoTask.Callback listener = new TrackInfoResultCallback(this, track);
                if (track.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = track.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the URL: folder radio and
                        // URL a.mp3 give radio/a.mp3. A null or empty folder uses the URL alone.
                        String path = ((folder != null) && ! "".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new PendingTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                HtmlFetchTask task = new HtmlFetchTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{track.url});
                return;
            }
            // With no pending track a runnable reporting that no info could be got is posted
            // instead.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Saves the list position on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * On return from a stop, a list that needs expanding is refreshed from the manager's last
     * status: expanded starts a new expansion, saved reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Radio5161_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long MAX_AGE_MILLISECS = 86400000L;
                loadPlaylist(MAX_AGE_MILLISECS);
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

    private boolean configChanging;

    /**
     * Called during a configuration change before the activity is destroyed; marks that recreation
     * is under way.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending load, lastHtml, the info dialog texts and scroll
     * offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and saved only while the dialog is shown.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * -1 means no swatch colour, so the controls keep their background; the text colour still goes
     * to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        int color = backgroundColor;
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * -1 derives the colour from the toolbar theme's control colour and keeps the old one when the
     * theme attribute is missing; any other value is used as given. The colour then tints the
     * play, pause and stop icons and colours the title and time texts.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        // tintColor starts as the text colour and takes the theme's tint when a toolbar theme
        // exists.
        tintColor = this.textColor;

        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.textColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Labels a RingtoneManager type for error toasts: 1 ringtone, 2 notification, 4 alarm,
     * matching TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case 4:
                typeNameResId = R.string.alarm_sound;
                break;
            case 2:
                typeNameResId = R.string.notification_sound;
                break;
            case 1:
                typeNameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Last step of the set-as-sound chain: refuses with a toast when external storage isn't
     * mounted, when the row is invalid, when the track is a live stream, or when a ringtone is
     * asked for on a device without telephony. Otherwise it starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent sendIntent = new Intent(this, SetRingtoneService.class);
                    sendIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                    sendIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    sendIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    this.startService(sendIntent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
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
    }

    /**
     * Listens for the ringtone service's set and error broadcasts; neither outcome changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is younger than maxAgeMillis;
     * PlaylistManagerReceiver installs the list on PLAYLIST_LOADED and starts an expansion on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.action.LOAD",
                null, this, Radio5161_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
                "Radio5161_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves through the manager service; the list goes through the static current playlist, set
     * before the start because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5161.PlaylistManager.action.SAVE",
                null, Radio5161.this, Radio5161_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
                "Radio5161_playlist.json");
        Radio5161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private IntentFilter setRingtoneFilter() {
        IntentFilter filter = new IntentFilter(
                "com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private LocalBroadcastManager localBroadcastManager;

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only if not
     * done yet, then syncs the now-playing UI. Local broadcasts stay inside this process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlaybackMode(Radio5161.this);

        // serviceBinding stops a second bind while the first is still connecting.
        if (! (serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent bindIntent =
                    new Intent("com.mivorio.dev130378.app157209.audio.action.START", null,
                            this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 3);

            bindService(bindIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = setRingtoneFilter();
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = playlistFilter();
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Refreshes title, time and buttons only while the service plays this list. The title is
     * fetched only after the title view reference was cleared, which onStop and playTrack do, and
     * the progress updater starts when playing.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    setTimeText(TimeFormatter.formatTime(seconds));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Mirror of onStart: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and
     * clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Radio5161_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next updateNowPlayingUi fetches the title and looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Moves the local cursor, then, if the adapter has an item at that row and the service is
     * bound, hands the list to the service and starts PLAY with the index. Without a binding it
     * binds with the same intent; otherwise it updates the UI at once. A null item or service
     * leaves only the cursor moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
            Intent play = new Intent(audioService.getPlayAction(),
                    null,
                    Radio5161.this,
                    audioService.getClass());
            play.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            Radio5161.this.startService(play);
            // Forces updateNowPlayingUi to fetch the new title.
            trackTitleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(play,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind in progress so
     * onStart doesn't bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    private int autoPlayTrack = -1;

    /**
     * On connect: syncs the UI, restarts the blink if paused on this list, then reconciles
     * playlists and runs any pending auto-play last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            showsElapsedTime();
            updateNowPlayingUi();
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that isSameAs this one replaces the local object so
                // both share it; an empty or missing one receives this list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setForceStart(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // The intent's row wins over needsAutoPlay's first row, and both flags are cleared
                // so refreshList does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Toggles the elapsed-time text to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView == null) {
                return;
            }
            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = ! blinkVisible;
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view exists, and leaves it visible so a stop mid-blink doesn't hide
     * the time.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar when the layout has one and shows 0:00.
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
     * Fixed feature switches for this screen: elapsed time and now-playing text on, seek bar and
     * audio cache off.
     */
    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Records the text in statusText for saving and comparison, then shows it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts for state, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this list.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev130378.app157209.extra.PLAYER_TYPE",
                        0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause early, ends any blink and zeroes the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title on stop unless it already shows the no-track text.
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        usesSeekBar();
                        showsElapsedTime();
                        updateNowPlayingUi();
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
                // Rows are redrawn on every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seconds = intent.getIntExtra(
                            "com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setTimeText(TimeFormatter.formatTime(seconds));
                } else {
                    showsElapsedTime();
                    int seconds = intent.getIntExtra(
                            "com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(seconds));
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra(
                        "com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder; real text arriving while stopped is
                // blanked unless the placeholder is already shown.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                // Errors replace the title text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * The running metadata load, cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared when a result is shown.
     */
    private TrackInfoTask trackInfoTask;
}
