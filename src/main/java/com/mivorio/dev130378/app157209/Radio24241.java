/*
 * Drives a single-playlist audio screen: it builds or loads a playlist, binds to a playback
 * service and a cache service, and mirrors their state in the title, the elapsed-time text, the
 * seek bar and the play/pause buttons. onCreate either builds the playlist from resource arrays or
 * asks the playlist manager service to load or expand it, and the answers come back as local
 * broadcasts to PlaylistManagerReceiver. Playback changes arrive at AudioServiceReceiver. onStart
 * binds the services and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so the receivers exist only between those two calls. Whenever a track is played, the playback
 * service is handed this screen's playlist object. Context-menu actions for sounds, sharing,
 * downloads and track info pass through permission steps, dialogs and background metadata tasks,
 * and their state is kept across recreation in the saved instance bundle.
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
 * The activity is itself the click listener for the play, pause and stop buttons and the item and
 * context-menu listener of the playlist adapter, so onClick, onItemClick and
 * onCreateItemContextMenu receive those events directly. This is why refreshPlaylistView passes
 * this three times to the adapter.
 */
public class Radio24241 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen. isParentReachable delegates to
     * it with the argument "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private static boolean panelVisible = true;

    /**
     * -1 means not resolved yet. onCreate fills it from AppResources only in that case, and the
     * share paths pass it to AppResources.getActivityTitle for their fallback text.
     */
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a real color (not -1), and used there as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, carries a sound request across the storage-permission
     * dialog, the system permission prompt and the write-settings screen. The codes are 1
     * ringtone, 2 notification sound and 3 alarm sound, the same numbers as the context-menu group
     * ids. Both fields are -1 when nothing is pending, and each finishing path, whether granted,
     * denied or cancelled, resets both.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending request applies to; onRequestPermissionsResult and
     * onActivityResult read it back.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart, so a change made elsewhere takes effect
     * when the screen comes back to the foreground.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. It is saved in
     * the bundle, and it is compared with the no_track string so that a stop blanks the title only
     * when the title shows something else.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so a later message changes the text of the same
     * Toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Starts as white with alpha 0xDF. applyToolbarColor overwrites it with the theme or swatch
     * color and applies it to the play, pause and stop icons and to the title and time texts.
     */
    private int controlColor = 0xDFFFFFFF;
    private int tintedControlColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. serviceBinding
     * marks a bind request in flight so that onStart does not bind twice. onStop clears both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until the binder arrives and again after onDestroy. Nearly every path that touches
     * playback checks it first, because clicks and broadcasts can arrive before the connection
     * does.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context-menu download, cancel, reset and delete
     * actions call it directly when it is present; download and delete otherwise fall back to
     * starting the service with an Intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task. onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * These three flags and shareEnabled decide which entries onCreateItemContextMenu adds.
     * onContextItemSelected checks the same flag again before acting, so turning one off both
     * hides the entry and ignores a selection that was already made.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it from
     * the menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the time view, false means
     * the next tick hides it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so work posted to it runs on the main thread. showTrackInfo and
     * the metadata paths post through it when they touch dialogs and views.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader cacheState;
    /**
     * Root of the track-info dialog content, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved while the dialog shows and restored by a
     * post after the description text is set, so after recreation the dialog returns to the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the track-info dialog displays. showTrackInfo writes them,
     * they survive recreation through the bundle, and any null or empty one hides its heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means the progress dialog's request is
     * still open. It is saved in the bundle, and a restored value makes onCreate load the playlist
     * with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task of any kind. It is cancelled with interruption in onDestroy and when
     * the progress dialog is cancelled, and it is cleared whenever a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * URL that hasNewHtml rejects, so a stream with this URL gets the dialog with empty metadata
     * instead of a new fetch. Volatile, so a write made on another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * When set, the first track plays once the service and the playlist are both ready. onCreate
     * always starts it as false, and onServiceConnected and refreshPlaylistView clear it after
     * use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu then
     * starts the progress. It is saved in the bundle so the request survives recreation.
     */
    private boolean refreshProgress;
    /**
     * Whether the menu keeps its refresh item. onCreate sets it for playlists that need expansion.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the menu
     * is built and when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once and then reset, and it takes precedence over autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView playlistView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while the track-info dialog should be showing. It is saved in the bundle and cleared by
     * the dialog's OK button or by cancelling the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Connection to the playback service. On connect it settles which playlist object the two
     * sides share, refreshes the controls and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose service field yields the service instance. The
            // result is still tested for null before the playlist work below.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshes the title, time and buttons at once, because broadcasts sent before the
            // bind were not received.
            updateNowPlaying();
            // If this playlist is paused in the service when the screen reattaches, resumes
            // blinking the time as the Paused broadcast would.
            if (audioService != null && isPlaybackOfPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // There are three outcomes. If the service holds a non-empty playlist that isSameAs
            // this one, this screen adopts the service's object. If the service holds a different
            // non-empty playlist, nothing changes. If the service has no playlist or an empty one,
            // this screen's playlist is installed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Share the current service playlist
                        playlist = servicePlaylist;
                        // playerType 3 is the same value the play intents send in the PLAYER_TYPE
                        // extra. Both branches that adopt or install this playlist set it.
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service has no playlist; install this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                }
                // An explicit track from the intent wins. With AutoPlayTrack 2, playTrack(2) runs
                // and both requests are cleared, so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On each connect, audio_cache.dat becomes the current store
     * and mergeAndDelete runs on this screen's own cache file, so the merge is attempted every
     * time the screen starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio24241_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the view if blinkState is true and hides it otherwise, then flips the
        // flag, so visibility alternates from tick to tick. The Paused branches start the timer;
        // the Preparing, Stopped and Playing branches stop it and also force the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position about once a second. It reposts itself only while the service
     * reports playing, so pausing or stopping ends the loop without removing the callback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int time;
                if (seekBar != null) {
                    time = audioService.getPosition();
                    // -1 means the service has no position. The bar is given -1 as well, and the
                    // text shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.formatTime(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when it exists. Without a seek bar,
                        // the time view carries the repost instead.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.formatTime(time));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item and places it in the listening_to string. The text is the
     * title, then a parenthesised list of whichever of album, artist and year are non-empty, then
     * the URL. Example: title Song, an empty album, artist A, year 1999 and URL u give Song (A,
     * 1999) u. Without a title only the URL is used, and with neither, listening_to receives an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas go only between the parts that are present, in the order album, artist,
                // year, so an album and a year without an artist give (album, year).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackDescription = title;
            }
            else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackDescription = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Sets a sound after any write-settings step. It records the request, then either asks for
     * storage permission or, when permission is already granted, sets the sound at once. The
     * request code selects the type: 1 ringtone, 2 notification, 3 alarm. Any other value sets
     * nothing and only clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission the request ends here, and onRequestPermissionsResult continues it
        // with the same code. The rationale dialog comes first when the platform reports that the
        // user should see an explanation.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the stored pendingRequestCode, which still holds requestCode
                            // unless something reset it while the dialog was open.
                            ActivityCompat.requestPermissions(Radio24241.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // The same listener serves both buttons, so the negative button and any
                        // other value abandon the request.
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        switch (requestCode) {
        case 1:
            setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
            break;
        }
        // Cleared after the direct path too, so a later permission result cannot reuse this index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one starts
     * expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0 when track info was open.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent i = new Intent("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.action.LOAD", null, this, Radio24241_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24241_playlist.json");
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(i);
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo() {
        metadataTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track-info dialog for an item, using stream metadata when there is any. Pending
     * state is cleared first, so a cancel cannot act on a finished request. The dialog work is
     * posted to the main-thread handler and therefore runs on the main thread whichever thread
     * calls.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadResult metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfo;
                    // LoadResult.empty() is compared by reference, so only null or that exact
                    // instance takes the no-metadata path. Any other result builds five status
                    // lines: online state, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a non-empty description, the title becomes the item title, a blank
                        // line, then the description; otherwise it is just the item title.
                        trackInfoTitle = metadata.getDescription().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + metadata.getDescription() : trackItem.title;
                        // online is treated as a flag: 0 selects the offline string and any other
                        // value the online one.
                        trackInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfo = "";
                    }
                    // Artist, album and year are blanked so values from an earlier item do not
                    // appear; onPrepareDialog then hides those sections.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog fill the views from the fields set just
                    // above, so those fields must be set before this call.
                    showDialog(2);
                    hasNewHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * a different object. It persists the mode as PLAYLIST_MODE in the named AudioActivity
     * preferences and shows message when it is non-empty; the menu callers pass null to stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Works like setShuffleMode, except that the service takes the mode through setRepeatMode and
     * the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog. Both buttons go to proceedListener, which tells them
     * apart by its which argument, and cancelListener handles back or a touch outside the dialog.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener proceedListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(description)
        .setPositiveButton(android.R.string.ok, proceedListener)
        .setNegativeButton(android.R.string.cancel, proceedListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Pause shows only when isPlaying is true and the service is playing this playlist; otherwise
     * play shows. So while another playlist plays, this screen still offers play. The buttons are
     * looked up lazily while their fields are still null.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean isUsingThisPlaylist = isPlaying && isPlaybackOfPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isUsingThisPlaylist) {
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
            if (isUsingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Any non-null URL passes except the one stored in lastBadHtml, and while that field is null
     * every non-null URL passes.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the sound request, then offers the system write-settings screen for this package.
     * The answer returns to onActivityResult with code 50, which resumes through
     * setRingtoneWithPermission.
     */
    private void requestSettingsPermission(final int requestCode, final int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    i.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                    startActivityForResult(i, 50);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Installs a freshly loaded playlist in the service while keeping the service's place in it. A
     * service playlist that is not isEqualTo the current one and not isSameAs the loaded one is
     * left alone, and nothing is installed. If the service already holds an equal playlist, only
     * the playback state is copied before installing. Otherwise the current index comes from the
     * service's playlist, or from a lookup of the service's current item in the loaded list.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Restore the current track, if it resembles the current service track.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if the item there matches what the service
                    // is playing. Example: if index 3 holds a different item from the one being
                    // played, and that item sits at 5 in the loaded list, the result is 5. The
                    // lookup tries the item first and then its URL; an item that is not found
                    // leaves -1, and isValidIndex then keeps the loaded playlist's own index.
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the list can show it; this runs whether
                // or not the index was restored.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so a first load is installed
            // directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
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

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies a control color to the play, pause and stop icons and to the title and time texts. A
     * color of -1 means the color is derived from the toolbar theme, and if that theme attribute
     * is absent, controlColor keeps its earlier value. tintedControlColor starts equal to
     * controlColor and is replaced by the theme's tint of it when the theme exists.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Use theme-dependent default color
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
                controlColor = color;
            }
        }
        else {
            controlColor = color;
        }
        tintedControlColor = controlColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintedControlColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), controlColor);
        }
        ImageView drawable;
        TextView textView;
        drawable = (ImageView) findViewById(R.id.play);
        if (drawable != null) {
            // SRC_IN keeps the icon's shape and paints it in the given color.
            drawable.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        drawable = (ImageView) findViewById(R.id.pause);
        if (drawable != null) {
            drawable.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        drawable = (ImageView) findViewById(R.id.stop);
        if (drawable != null) {
            drawable.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for the ringtone type only, that the device is a
     * phone. Each failed check shows a long toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text even when the view is not found, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Handles the transport and mode buttons. Play, pause, stop, previous and next reach the
     * service as intents, not as method calls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play installs this playlist first and resumes from its current index, or from 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service is playing this playlist, the service owns the cursor.
                // Otherwise the local cursor moves and the list redraws to show the new selection
                // without starting playback.
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // getDefaultPlaylistMode returns the playlist's own mode when a playlist exists,
                // so this flips the current mode: SEQUENTIAL becomes SHUFFLE, and anything else
                // becomes SEQUENTIAL.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode counts as OFF, so the first press selects ONE_TRACK.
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
                default:
                    break;
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and with playback on a worker thread, and returns
     * a Boolean that tells whether any entry changed; onPostExecute then redraws the list. The
     * radio field must be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio24241 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean didChange = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // autoCache holds storage availability and keepCacheItems holds the auto-download
                // setting; the checks below use them under those names.
                boolean autoCache = CacheSettings.isStorageAvailable();
                boolean keepCacheItems = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // isCurrent is only used together with isCurrentPlaylist, so matching against
                    // the AudioItem.empty() value never matters while another playlist is playing.
                    AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            // For each entry: a kept item stays available only when storage is
                            // available and its file exists. A downloaded item becomes available
                            // or falls back to NONE. A queued item starts downloading when
                            // auto-download is on and the item is cacheable and not a stream. A
                            // PLAYING or STREAMING mark on anything but the service's current item
                            // becomes STOPPED.
                            if (radio.audioCacheService.hasEntry(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
                                if (cacheItem.keep) {
                                    // An item can only be kept while auto cache is enabled and its file is in the cache.
                                    if (!(autoCache && radio.hasCachedFile(cacheItem.path))) {
                                        radio.audioCacheService.setAvailable(itemUrl, false);
                                        didChange = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && radio.hasCachedFile(cacheItem.path)) {
                                        radio.audioCacheService.setAvailable(itemUrl, true);
                                    }
                                    else {
                                        radio.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (keepCacheItems && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        radio.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    // Item is marked as Playing or Streaming, but it's not the current
                                    // item, or the current playlist is not playing.
                                    radio.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays, PAUSED while it is paused, and is left unchanged
                            // otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setState(itemUrl, newState);
                                didChange = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the storage checks run, and playback marks
                    // are left as they are.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (radio.audioCacheService.hasEntry(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(itemUrl);
                                if (cacheItem.keep) {
                                    if (autoCache && radio.hasCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setAvailable(itemUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && radio.hasCachedFile(cacheItem.path)) {
                                        radio.audioCacheService.setAvailable(itemUrl, true);
                                    }
                                    else {
                                        radio.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return didChange;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object didChange) {
            Boolean updateView = (Boolean) didChange;
            if (!isCancelled() && updateView && radio.playlistView != null) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors playback broadcasts in the controls. Every broadcast is ignored unless the service
     * is playing this playlist, so playback of another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            int seekPos;

            if (!isPlaybackOfPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf accepts nothing else.
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                // Preparing shows pause, stops the blink and resets the bar and time to zero
                // before the track starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updateControlButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updateControlButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked on stop unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    updateControlButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updateControlButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }
                // The list is redrawn after every state change so that each row can show the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                // An absent SEEK_POSITION extra reads as 0 and is shown as the formatted zero
                // time.
                if (seekBar != null) {
                    seekPos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.formatTime(seekPos));
                }
                else {
                    seekPos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(seekPos));
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is replaced by an empty title while
                // the service is stopped and the title shows something other than no_track, so a
                // late update does not bring back a stopped title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies answers from the playlist manager service. A loaded or expanded playlist replaces
     * this screen's playlist and is synced with the service and redrawn. A failed load starts
     * expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String statusString;
            PlaylistStatus playlistStatus;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            boolean forceRefresh = false;

            if ("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service had no
                // playlist or the previous one. If so, the new playlist is pushed to the service
                // after the sync.
                forceRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                // Also read before the replacement, so the previous playlist's shuffle mode
                // carries over, while repeat always restarts at OFF.
                shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio24241_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager right away. The
                    // expanded branch below does not save, because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (forceRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Resumes the blink when this playlist is paused in the service, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackOfPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                forceRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getDefaultPlaylistMode();

                Playlist expandedPlaylist = Radio24241_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (forceRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is the name of a PlaylistStatus constant. Only ERROR_EXPANDING
                // needs action, since expansion is the only step here that shows progress.
                statusString = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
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

    /**
     * Starts expansion. It hands the manager a playlist built without resources but with the same
     * storage path, modes and id that onCreate uses, together with the four resource array ids and
     * the file name, and asks the manager to save when done. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR. The refresh progress starts now and stops on either answer.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24241_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Radio24241/radio_playlist_157209_130378_24241";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager reads the playlist through a static holder, so the holder is set before the
        // service is started.
        Radio24241_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24241_track_files);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24241_track_titles);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24241_track_descriptions);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24241_track_types);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24241_playlist.json");
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter only once and swapping its playlist
     * afterwards. It then restores the saved scroll position and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24241));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from getPreferencesStore.
        // savePlaylistState writes listIndex there, and 0 is used when nothing has been saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and the service; without them the requests stay pending
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sharesPlaylist = playlist.isSameAs(servicePlaylist);
                // An explicit track plays only when the service is preparing, stopped, or paused
                // on another playlist. The request is consumed either way.
                if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !sharesPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sharesPlaylist = playlist.isSameAs(servicePlaylist);
                // The first-track request uses a narrower test that leaves out stopped: it plays
                // only when the service is preparing, or paused on another playlist.
                if (audioService.isPreparing() || (audioService.isPaused() && !sharesPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Makes position current, hands the playlist to the service and sends a play intent for that
     * index. The item is read from the adapter, so without an adapter nothing plays, although the
     * index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
            startService(playIntent);

            // updateNowPlaying sets the title only while trackTitleView is null, so clearing it
            // here makes the next update show the new track's title.
            trackTitleView = null;
            // If the service is not bound yet, binding with the play intent makes
            // onServiceConnected run the update later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Lower-cases the word and appends _event, which gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return String.format("%s_event", "Radio".toLowerCase());
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24241_activity_title);

        // The controls come from a ViewStub. setInflatedId(-1), which is View.NO_ID, lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each transport button sends its clicks to onClick.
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

        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getThemeColor(this);
        }

        // kickMetadata is true when the saved state had the track-info dialog open or a fetch
        // pending; it makes the playlist load use a zero max age.
        boolean kickMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            kickMetadata = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                kickMetadata = true;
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
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // getIntExtra returns -1 when the launching intent carries no AutoPlayTrack.
        if (getIntent() != null) {
            autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
            getIntent().getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A load already running in the manager is not started again; only the expansion flags and
        // the progress state are restored here.
        boolean loadInProgress = Radio24241_PlaylistManager.isLoading(this);
        if (!loadInProgress) {
            // Expandable playlists go through the manager. Otherwise the playlist is built
            // directly from the four resource arrays and shown at once.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio24241_track_types, R.array.Radio24241_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cached playlist when track info was being shown.
                loadPlaylist(showingTrackInfo || kickMetadata ? 0L : 86400000L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storagePath = "Radio24241/radio_playlist_157209_130378_24241";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Radio24241_track_files, R.array.Radio24241_track_titles, R.array.Radio24241_track_descriptions, R.array.Radio24241_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // With a bundle these flags were already restored above, so only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio24241_track_types, R.array.Radio24241_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio24241_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Uses the theme's default colors until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24241_activity_title);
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
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
     * A color of -1 means there is no swatch color, and the controls keep their background.
     * tintColor is still applied, and -1 there again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tintColor);
    }

    /**
     * Builds the menu. Share is either kept as an always-visible action with its icon or removed.
     * Refresh is kept only when needRefreshAction is set, and a progress request made before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch with interruption and drops the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items marked processed return true here. Every other item,
     * including the two shuffle items, also goes to the base class, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String trackTitle;
        Intent sendIntent;

        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before expanding again, so refreshPlaylistView can
            // restore it when PLAYLIST_EXPANDED arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.share:
            trackTitle = "";
            // The share text depends on the service. If it has a track, the text is that track's
            // title wrapped in listening_to, unless the title is empty or no_track, followed by
            // the current item's URL. Otherwise it is describeTrack on this playlist's current
            // item. When both give nothing, listening_to is used with the activity title.
            if (audioService == null || !audioService.hasTrack()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
            }
            else {
                trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, trackTitle);
                }
                else {
                    trackTitle = "";
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.url;
                }
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppResources.getActivityTitle(this, themeColor));
            }
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(sendIntent);
            processed = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
            break;

        default:
            break;
        }
        if (processed) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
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
     * For expandable playlists, after a stop and restart, the manager's last status decides what
     * happens. EXPANDED runs expansion again, SAVED reloads with a 24-hour max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestarted();
            PlaylistStatus status = Radio24241_PlaylistManager.readStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back, so the key names must stay identical on both
     * sides. The track-info scroll offset is read from the live view only while the dialog shows;
     * otherwise no offset is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position and the playback position on every pause, so they are up to date if
     * the process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Continues a sound request after the system prompt. Codes 1 to 3 are the ones
     * setRingtoneWithPermission uses. An empty grantResults, as from an interrupted request, or a
     * denial sets nothing. Other codes go to the base class, and the pending state is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service exists, this screen has a playlist, and that playlist isSameAs
     * the service's. Most of the control updates depend on this test.
     */
    private boolean isPlaybackOfPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs the user's grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Any phone type other than NONE counts as a phone, and a null TelephonyManager is also
     * treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A named file shared with any code that opens the same name, unlike the activity-private file
     * that getPreferences returns.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from this screen's playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row (0 when no row is
     * fully visible, which the layout manager reports as -1), and the playlist's playback state
     * and current index.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Hands the playlist over through the manager's static holder, then starts the save. The
     * PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.action.SAVE", null, this, Radio24241_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24241_playlist.json");
        Radio24241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the row position, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the sound types and 4
     * is sharing. The ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group and position set by the context menu. A case whose check fails breaks out
     * of the switch and still reports the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so the selection goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        AudioItem audioItem;
        switch (id) {
        case 1:
            if (ringtoneEnabled) {
                // Sound entries first need the write-settings grant. Without it, the settings
                // screen is opened, and onActivityResult resumes the request.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                    return true;
                }
                else {
                    requestSettingsPermission(1, position);
                    return true;
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                    return true;
                }
                else {
                    requestSettingsPermission(2, position);
                    return true;
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                    return true;
                }
                else {
                    requestSettingsPermission(3, position);
                    return true;
                }
            }
            break;

        case 4:
            if (shareEnabled) {
                String statusText;
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        statusText = describeTrack(trackItem);
                        // Falls back to the activity title when describeTrack returns an empty
                        // string.
                        if (statusText.length() == 0) {
                            statusText = getString(R.string.listening_to, AppResources.getActivityTitle(this, themeColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                    return true;
                }
            }
            break;

        case 6:    // Track info
            if (playlist != null && (audioItem = playlist.getItem(position)) != null) {
                audioItem.type.isStream();
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to choose and start the fetch.
                pendingItem = audioItem;
                showDialog(3);
            }
            return true;

        case 11:    // Download and play
            if (playlist != null && (audioItem = playlist.getItem(position)) != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                // Each PendingIntent gets a fresh request code from IdGenerator, so intents that
                // differ only in their extras are not merged into one.
                int requestCode = IdGenerator.nextId();
                Playlist activePlaylist = playlist;
                String trackTitle = audioItem.title;
                // The play intent carries the index, playlist id, manager prefix, optional title
                // and a pending load intent. It is wrapped as a PendingIntent and passed to the
                // download with autoplay set.
                Intent autoplayIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
                autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
                autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                if (activePlaylist != null) {
                    autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", activePlaylist.playlistId);
                }
                autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio24241_PlaylistManager.getPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", trackTitle);
                }
                Intent loadIntent = Radio24241_PlaylistManager.createLoadIntent(this, "Radio24241_playlist.json");
                autoplayIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                if (pendingIntent != null) {
                    // With the cache service bound, the download starts directly. Otherwise the
                    // service is started with the URL, the autoplay flag and the play intent as
                    // extras.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            break;

        case 12:    // Download
            if (playlist != null && (audioItem = playlist.getItem(position)) != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.url);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;

        case 13:    // Cancel download
            if (playlist != null && audioCacheService != null && (audioItem = playlist.getItem(position)) != null) {
                audioCacheService.cancelDownload(audioItem.url);
            }
            return true;

        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16:    // Pause
            // Pause and stop act only on the row that the service is currently playing from this
            // playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setForceStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 17:    // Stop
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setForceStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 18:
            // Resets a row's saved position to 0. For the row that is currently playing, the
            // player is reset as well; for any other row, the cache service must be bound. The
            // list redraws only when something was reset.
            if (audioService != null && playlist != null) {
                boolean queued = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    audioService.resetPlayer();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    queued = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                    queued = true;
                }
                if (queued) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19:    // Delete
            // Deletes through the bound cache service or, when it is not bound, through a DELETE
            // intent.
            if (playlist != null && (audioItem = playlist.getItem(position)) != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.url);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
                    startService(intent);
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, and 3 is the progress dialog shown while
     * metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        ProgressDialog progressDialog;

        switch (id) {
        case 2:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so a recreation does not
                        // reopen the dialog.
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
            break;

        case 3:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog, so the next request
                    // builds a new one. With no task running, the cancel has no further effect.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Refills a managed dialog each time it is shown. For 2 it copies the trackInfo fields into
     * the views; for 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View dividerView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title text instead of hiding
                    // the title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so that it runs after the new text has been
                        // laid out, and it happens only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Streams use StreamMetadataTask unless their URL equals lastBadHtml; in that case
                // the dialog opens at once with empty metadata.
                if (item.type.isStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        StreamMetadataTask.LoadCallback callback = new Radio24241LoadCallback(this, item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback callback = new Radio24241TrackInfoCallback(this, item);
                // Assets open from the playlist folder when a folder is set: folder tracks and
                // name a.mp3 give tracks/a.mp3, while a null or empty folder uses the name alone.
                // If opening fails, the info is shown without metadata through a posted task.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    metadataTask = assetTask;
                    try {
                        String assetName = item.url;
                        String folderName = playlist != null ? playlist.folder : null;
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio24241ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is fetched by its URL with HtmlFetchTask.
                HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                metadataTask = fetchTask;
                fetchTask.execute(new String[]{item.url});
                return;
            }
            // Reached only when no item is pending, in which case a task reporting the failure is
            // posted.
            if (handler != null) {
                handler.post(new Radio24241UnableToGetTrackInfoTask(this));
            }
        }
    }

    /**
     * Result code 50 comes from the write-settings screen. If writing is now allowed and a request
     * is pending, the request continues to the storage-permission step; otherwise it is dropped.
     * Every result still goes to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {    // ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the playback and cache services and refreshes the controls. It also registers the
     * three receivers with LocalBroadcastManager, so only local in-process broadcasts reach them.
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed. Its
        // PLAYER_TYPE extra carries the same value 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Expands the refresh item's action view to show progress. If the item does not exist yet, the
     * request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        }
        else {
            // The menu is not ready yet; start the progress once it is.
            refreshProgress = true;
        }
    }

    /**
     * Always clears the recorded request, even when no item exists.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * task, unbinds both services and unregisters the receivers. Cached view references are
     * dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio24241_PlaylistManager.isSaving(this)) {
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes the next updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while the service is
     * playing this playlist. The title is set only while trackTitleView is null, that is, on first
     * show or after playTrack or onStop cleared it. A position of -1 shows 0:00, and the
     * once-a-second updater starts when the service is playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaybackOfPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.formatTime(seekPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }
}
