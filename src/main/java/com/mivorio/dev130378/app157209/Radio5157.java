/*
 * Shows one fixed radio playlist in a RecyclerView. Playback runs through a bound AudioService,
 * cache work through a bound AudioCacheService, and playback state is mirrored back into the list
 * and the control bar. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Radio5157_PlaylistManager; its results come back as local broadcasts that
 * PlaylistManagerReceiver installs and hands to the audio service. Commands leave as startService
 * intents built from action strings the bound service supplies, and state returns through
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them, so broadcasts are handled only between the two.
 */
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows; refreshPlaylistView passes this three times when it
 * builds the PlaylistAdapter. Context menu entries carry the action in the group id and the row
 * index in the item id.
 */
public class Radio5157 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 as a not-yet-set marker. onCreate fills it once from
     * AppResources.getThemeColor, and both share paths pass it to AppResources.getActivityTitle to
     * build the fallback text when no track text is available.
     */
    int defaultTitleRes = -1;
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar progressBar;
    private TextView titleView;
    private TextView currentTimeView;
    private String statusText;
    private ImageButton playButton, pauseButton;

    /**
     * audioService is set when the audio binding connects and cleared only in onDestroy, so after
     * onStop unbinds it can still hold the last service object. It is null until the first
     * connection, which is why nearly every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    private MetadataLoader cacheLoader;
    /**
     * onStop cancels this task with interruption and drops the reference, so a running cache pass
     * stops at its next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * When set, onServiceConnected or refreshPlaylistView plays row 0 and clears it. onCreate
     * resets it to false, and it gives way to autoPlayTrack when both are present.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    /**
     * refreshSpinning remembers a spinner request made while the refresh menu item does not exist
     * yet. refreshNeeded decides whether onCreateOptionsMenu keeps that item at all.
     * playlistExpandable marks a playlist that has to go through the playlist manager. All three
     * are saved and restored with the instance state.
     */
    private boolean refreshSpinning, refreshNeeded, playlistExpandable;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * Asks the playlist manager service to load the saved playlist file. The outcome comes back as
     * PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist. maxAgeMillis travels as an extra: onCreate passes 24*60*60*1000 = 86,400,000
     * ms, or 0 while a track info dialog is open or pending, and onRestart passes the same one-day
     * value.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
      Intent service = new Intent(
        "com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.LOAD",
        null,
        Radio5157.this,
        Radio5157_PlaylistManager.class
      );
      service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5157_playlist.json");
      service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(service);
    }

    /**
     * Set by cacheConnection and cleared in onStop after unbinding; onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheBound;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final
        void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on the main thread once bindService connects. The binder is cast to
            // ServiceBinder, and the service object read from it can be null, which is why every
            // later step checks audioService again.
            ServiceBinder sb
            = (ServiceBinder) binder;
            audioService = (AudioService) sb.service.get();
            serviceBound = true;
            // Redraws from the service's state first; updatePlaybackUi does nothing unless the
            // service is already playing this activity's playlist.
            updatePlaybackUi();
            // A service found paused on this playlist restarts the blinking time display, matching
            // what the Paused broadcast does when the pause happens while the activity is visible.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState pbs
                = audioService.getPlaybackState();
                if (pbs == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Playlist handoff. A service with no list, or an empty one, receives this activity's
            // playlist. A service holding the same playlist keeps its own instance, and the
            // activity and adapter switch to it, so current index and playback state are read from
            // one object. A service playing some other list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track index from the launching intent wins over the generic pendingAutoPlay,
                // and each is cleared after use so a later reconnection does not start playback
                // again. For example, an intent with AutoPlayTrack 2 plays the third row once and
                // leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final
        void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps the last object, so code that tests
            // audioService for null still finds a service after an unexpected disconnect.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final
        void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb
            = (ServiceBinder) binder;
            // On every connection, including each rebinding from onStart, the service is first
            // pointed at "audio_cache.dat" and then given this activity's "Radio5157_cache.dat"
            // through mergeAndDelete.
            cacheService = (AudioCacheService) sb.service.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Radio5157_cache.dat");
        }

        @Override
        public final
        void onServiceDisconnected(ComponentName arg0) {
            // The loader is dropped together with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkState and then flips it, so successive ticks alternate.
            // blinkState starts false, so the first tick after construction hides the time and the
            // next shows it. Callers that stop the blinker also force the view visible, because
            // stopping after an odd tick leaves it hidden.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Self-rescheduling progress loop. Each run reads the service position, shows it, and
            // posts itself again one second later, but only while the service reports playing, so
            // the loop ends on its own after a pause or stop. A position of -1 means the service
            // has none, and the clock then shows 0:00. The repost goes through whichever view is
            // present, since onStop clears progressBar.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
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
     * Builds the share sentence for one track. With a title, the album, artist and year that are
     * present are appended in that order inside parentheses, joined by ", ", and the URL follows
     * after a space when hasUrl is true; without a title only the URL is used. For example, title
     * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". The result always goes
     * through the listening_to string resource, and a null track puts an empty title into it.
     */
    private String formatListeningText(AudioItem track) {
    	String title = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title = trackTitle + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = trackTitle;
                }
                if (track.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }
            } else {
            	String trackUri = track.url;
                if (trackUri != null && trackUri.length() > 0) {
                    title = track.url;
                } else {
                	title = "";
                }
            }
        }
        String text = getString(R.string.listening_to, title);
        return text;
    }

    /**
     * Second permission step of the ringtone flow, after write-settings access. The request code
     * and track index are stored first because the dialog callbacks and onRequestPermissionsResult
     * run later and read them back. If storage permission is already granted, request codes 1, 2
     * and 3 map to the ringtone, notification and alarm types, and the pending values are cleared
     * at once.
     */
    private void setAudioWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Without the permission, a rationale dialog comes first when the system asks for one;
            // otherwise the system prompt appears directly. The request code doubles as the
            // permission request code, so onRequestPermissionsResult can pick the ringtone type
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read when OK is pressed rather than captured
                            // from the argument, so it holds whatever value the field has at that
                            // moment.
                            ActivityCompat.requestPermissions(Radio5157.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * May be called from a metadata task callback, so the dialog work is posted to the main
     * handler. The task fields are cleared first so a cancel of the progress dialog no longer
     * finds a running task.
     */
    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * In the runnable, setTrackInfo runs before showDialog so the fields onPrepareDialog reads are
     * current. showingTrackInfo is set before showDialog because onPrepareDialog fills the info
     * view only while that flag is true. The progress dialog is removed first so the two are not
     * shown together.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewContent(item.url);
                }
            });
        }
    }

    /**
     * Shuffle is written to the activity's playlist and separately to the service's playlist,
     * since the two can be different objects when the service plays another list. The mode name is
     * stored under PLAYLIST_MODE with a synchronous commit. A toast appears only for a non-empty
     * message, so the options menu, which passes null, changes the mode silently.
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
        SharedPreferences prefs = getAudioPreferences();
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
     * Same pattern for repeat, except that the service is updated through its own setRepeatMode
     * instead of a playlist field. The name goes to REPEAT_MODE; PlaylistManagerReceiver sets
     * repeat back to OFF each time it installs a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Fills the fields onPrepareDialog shows. A non-empty result appends its description to the
     * title after a blank line, e.g. "Title", two line separators, then "Jazz". It also builds a
     * five-line stream summary: online or offline (any nonzero online value counts as online),
     * current and unique listeners, peak, maximum, and bitrate. LoadResult.empty() is compared by
     * reference. Artist, album and year are always reset to empty, so those dialog sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0
                ? item.title + lineSeparator + lineSeparator + result.getDescription()
                : item.title;
            shoutcast = new StringBuilder()
                .append(getString(result.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A dialog
     * dismissed by cancelling goes to cancelListener instead, so callers clear their pending state
     * in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
        = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this activity's
     * playlist; in every other case play is shown, so exactly one of the two is visible once both
     * views exist. The views are looked up on first need and cached in the fields.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean show = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file present at the location
     * the service maps that path to. CacheSyncTask calls it from its background thread for each
     * entry it reconciles.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null
            && path != null
            && path.length() > 0
            && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * showingTrackInfo is true while the info dialog is up; OK or cancel clears it. The trackInfo
     * strings are the dialog's contents, written by setTrackInfo and read by onPrepareDialog.
     * Together with trackInfoScrollY they are saved in onSaveInstanceState, so a recreated
     * activity can redraw the same dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    /**
     * gettingTrackInfo is the item whose details are being fetched. The track-info context entry
     * sets it, onPrepareDialog reads it to start a task, and it is cleared when the result is
     * shown or the progress dialog is cancelled. It is parcelled into the saved state, and
     * onCreate treats its presence as a reason to load the playlist with a maximum age of 0.
     * trackInfoTask is kept so cancel and onDestroy can stop the fetch.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on any thread is seen on the main thread. isNewContent is true
     * for a non-null URL that differs from it; onPrepareDialog uses that result to choose between
     * starting a stream metadata task and showing the dialog at once with an empty result. It is
     * saved and restored under LastBad7Html.
     */
    volatile String badHtml7;
    private boolean isNewContent(final String html) {
        return html != null && !html.equals(badHtml7);
    }

    /**
     * One Toast is created lazily with empty text and then reused, so each message replaces the
     * previous text instead of queueing another toast. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no ringtone request is waiting; it is set and cleared together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * First step when the app cannot yet modify system settings. OK opens the system
     * write-settings screen for this package with request code 50, and the pending values stay set
     * so onActivityResult can continue into setAudioWithStoragePermission. The negative button,
     * any other button and a cancelled dialog clear them.
     */
    private void requestWriteSettingsThen(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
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

    private static void syncServicePlaylistCheck() {}

    /**
     * Moves the service onto a freshly loaded list without losing its place. If the service's list
     * is not equal to the playlist field, which both callers have already set to newPlaylist, and
     * is not the same playlist either, the method returns and the service keeps its own list. For
     * the same playlist, the service's current index is kept when it still points at the playing
     * item; otherwise the playing item is looked up in the new list, first by item and then by
     * URL. For example, an item at index 4 in the old list and index 2 in the new one gives 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.isSameItem(
                            serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // find the current audio in the new list
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A failed lookup gives -1, which fails isValidIndex, so the new list keeps
                    // the current index it was loaded with.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // let UI show current player state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The list is handed over both after an index transfer and when the service had no
            // list at all; only the early return above keeps it from the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The view is looked up on first use; if it is missing, the call does nothing.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * toolbarColor is the last swatch color applied to the controls background. iconColor and
     * textColor keep their initial values until applyToolbarTheme replaces them.
     */
    private int toolbarColor;

    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * A lightColor of -1 means no color was supplied. The icon color then comes from the control
     * color of a context themed with the toolbar_theme attribute, and stays unchanged if that
     * attribute resolves to 0. textColor is derived from iconColor through the toolbar theme's
     * tint. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
     * and replaces its color, and the title and time texts get iconColor.
     */
    private
    void applyToolbarTheme(int lightColor) {
        if (lightColor == -1) {
            int toolbarViewTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarViewTheme != 0) {
                iconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarViewTheme));
            }
        } else {
            iconColor = lightColor;
        }
        textColor = iconColor;
        int toolbarViewTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarViewTheme != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarViewTheme), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
        }
        imageView =(ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of the ringtone flow, reached after both permission steps. Checks run in this
     * order: external storage mounted, a playlist present, a valid index with an item, not a live
     * stream, and, for ringtones only, a device with telephony. Each failure shows a long toast.
     * When all pass, SetRingtoneService starts with the item, the playlist folder and the ringtone
     * type, and its result broadcasts reach SetRingtoneReceiver.
     */
    private
    void startSetRingtoneService(final int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG)
                        .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                        .show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                    .show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                .show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                          getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG)
            .show();
        }
    }

    /**
     * Row to play on launch, taken from the intent extra AutoPlayTrack; -1 means none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5157_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * Stopped and now-playing handlers compare against the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
        	titleView.setText(title);
        }
    }

    /**
     * Starts playback of one row. The item comes from the adapter, so before refreshPlaylistView
     * has set one up, or without a service object, only the playlist's current index changes. The
     * playlist is handed to the service before the play intent, which carries the row index.
     * Clearing titleView makes the next updatePlaybackUi look the view up again and set the title
     * from the service. When not bound, the same intent is used to bind, and serviceStarting keeps
     * onStart from binding a second time.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
            final Intent service = new Intent(audioService.getPlayAction(),
                                              null,
                                              Radio5157.this,
                                              audioService.getClass());
            service.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
            startService(service);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updatePlaybackUi();
            }
        }
    }

    private int pendingRequestCode = -1;

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * the callers in this class pass only the three constants.
     */
    private
    String getRingtoneTypeLabel(int type) {
        int resId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private Toast toast = null;

    /**
     * Stores the first fully visible row as listIndex, using 0 when
     * findFirstCompletelyVisibleItemPosition returns -1 because no row is fully visible. The
     * playback state name and the current index are stored in the same activity-private
     * preferences. refreshPlaylistView reads listIndex back to restore the scroll position, and
     * commit writes synchronously.
     */
    private
    void savePlaybackState() {
        if (layoutManager != null) {
            int mostVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mostVisibleIndex == -1) {
                mostVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", mostVisibleIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

	/**
	 * Returns "radio_event".
	 */
	private static
	String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. A Playlist
	 * built with this activity's storage path, automatic expand mode, the current shuffle mode,
	 * repeat off and the class name as id goes into the manager's static slot. The EXPAND intent
	 * names the four resource arrays and the file to save to afterwards. The spinner started here
	 * stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private 
	void expandPlaylist() {
        final Intent service = new Intent(
                "com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio5157_PlaylistManager.class
        );
        final Playlist.Builder expander = new Playlist.Builder(this);
        expander.storagePath = "Radio5157/radio_playlist_157209_130378_5157";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio5157_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",  R.array.Radio5157_track_files);
        service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",  R.array.Radio5157_track_titles);
        service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Radio5157_track_descriptions);
        service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio5157_track_types);
        service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5157_playlist.json");
        service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the
	 * RecyclerView keeps one adapter. The saved listIndex is applied on every call, so each reload
	 * scrolls back to the row stored by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
			    this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio5157
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int mostVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(mostVisibleIndex);
			}
		}

		// Auto-play runs here only while the service is preparing, paused on a different list, or (for
		// a requested track) stopped, so a track already playing from this list is never restarted.
		if (playlist != null && audioService != null) {
		    if (autoPlayTrack >= 0) {
	            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
		        if (audioService.isPreparing() || audioService.isStopped()
		            || (audioService.isPaused() && !isSame))
		        {
	                playTrack(autoPlayTrack);
		        }
		        // autoPlayTrack is cleared even when the checks above decide not to play, so a
		        // launch request is tried only once while a service is present.
		        autoPlayTrack = -1;
		    } else if (pendingAutoPlay) {
		        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
		        if (audioService.isPreparing()
		            || (audioService.isPaused() && !isSame))
		        {
		            playTrack(0);
		        }
		    } else {
		        return;
		    }
            // Reached only through one of the two auto-play branches. When audioService is still
            // null, none of this block runs and both requests stay set for onServiceConnected.
            pendingAutoPlay = false;
		}
	}


	/**
	 * A named preferences file, separate from the activity-private file that savePlaybackState
	 * uses; the shuffle and repeat modes are written here.
	 */
	private SharedPreferences getAudioPreferences() {
	    return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The activity's playlist is preferred, then the service's mode, then SEQUENTIAL. Saved
	 * preferences are not consulted here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
		}
		if (result == null) {
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

    
	/**
	 * Gate used by the receivers, the UI updaters and prev/next. It is true only when both objects
	 * exist and the service holds the same playlist as this activity.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
		       && playlist != null
		       && playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Codes 1 to 3 serve both as permission request codes and as the selector for the ringtone
     * type, and context menu groups 1 to 3 lead to them. 50 identifies the return from the
     * write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * serviceStarting marks a bind that is in flight, so onStart and playTrack do not bind twice.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;

    /**
     * These flags keep their initial values in this class, so the context menu lists only the
     * track info and share entries, and groups 1 to 3 do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

	private ImageButton stopButton;

	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    }
	    return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, returns false; that removes the ringtone entry and blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
	    TelephonyManager telephony = (TelephonyManager)
	        getSystemService(Context.TELEPHONY_SERVICE);
	    return telephony == null ||
	        telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, its action view is expanded now. Before onCreateOptionsMenu has
	 * found the item, refreshSpinning records the request so the menu code can start the spinner
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		    refreshSpinning = false;
		} else {
		    refreshSpinning = true;
		}
	}
	
	/**
	 * The flag is cleared even without a menu item, so an earlier request is not replayed when the
	 * menu is created.
	 */
	private void stopRefreshAnimation() {
	    if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    }
		refreshSpinning = false;
	}
	
	/**
	 * Updates the control bar from service broadcasts, but only while the service plays this
	 * activity's playlist; otherwise every action is ignored. STATE_CHANGED carries the state
	 * name, which valueOf turns back into the enum.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!isPlayingPlaylist()) {
            	return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = broadcastIntent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                broadcastIntent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing: the title comes from the service, pause is shown, blinking stops with
                // the time forced visible, and the clock and seek bar return to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped: the seek bar is looked up again because onStop clears the field, and
                // the clock resets. The title is blanked unless it already shows the no-track
                // text.
                case Stopped:
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // Playing: updatePlaybackUi restarts the one-second progress loop and refreshes
                // the title and time.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused: the blinker takes over the time view; the progress loop has already
                // ended because it re-posts only while playing.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Each state change redraws every row, so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
            	if (progressBar != null) {
	                int position = broadcastIntent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
	                progressBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.formatTime(position));
            	} else {
	                int position = broadcastIntent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
	                setCurrentTimeText(TimeFormatter.formatTime(position));
            	}
            } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While the service is stopped, incoming
                // text becomes an empty title unless the current title already is the no-track
                // text. For example, a stopped service announcing a station name while the title
                // shows that station leaves the title blank.
                String text = broadcastIntent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
	            // nothing to do here
            } else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
	}

	public class AudioCacheServiceReceiver
	extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
	}

	public class PlaylistManagerReceiver
	extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list in use before this load. It is true when the service has no list or holds
                // that same one.
                boolean serviceHasSameQueue = (audioService != null)
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Radio5157_PlaylistManager.getCurrentPlaylist();
                // The loaded list comes from the manager's static slot. Repeat is forced to OFF
                // and shuffle keeps the current mode. syncServicePlaylist runs before the view
                // refresh, so the adapter sees any current index carried over from the service,
                // and savePlaylist writes the installed list back through the manager.
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    savePlaylist();

                    if (serviceHasSameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null
                        && isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as after a load, but without savePlaylist, because the expand
                // request already asked the manager to save. The spinner stops even when the
                // manager's slot is empty.
                boolean serviceHasSameQueue = (audioService != null)
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Radio5157_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceHasSameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into PlaylistStatus. Only an expansion error
                // needs handling here, to stop the spinner that expandPlaylist started.
                String name = broadcastIntent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Return from the system write-settings screen. The decision rests on canWriteSettings, not on
     * resultCode. With access granted and a stored request, the flow continues into the storage
     * permission step; without access, the stored request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent dataIntent)
	{
	    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
	    }
        super.onActivityResult(requestCode, resultCode, dataIntent);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	/**
	 * Control bar and indicator clicks. Play hands this activity's playlist to the service and
	 * starts the current row (row 0 with no playlist), with player type 3, the same value this
	 * class uses everywhere else. Prev and next go to the service only when it is playing this
	 * playlist; otherwise they just move the local current index and redraw, without starting
	 * playback.
	 */
	@Override
	public void onClick(final View view) {
	    if (view != null) {
	        final int viewId = view.getId();
	        if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent service = new Intent(audioService.getPlayAction(),
                                                      null,
                                                      Radio5157.this,
                                                      audioService.getClass());
                    service.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX",
                        playlist != null ? (playlist.getCurrentIndex()) : 0);
                    service.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(service);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
	        } else if (viewId == R.id.pause) {
	            if (audioService != null) {
	                final Intent service = new Intent(audioService.getPauseAction(),
	                                                  null,
	                                                  Radio5157.this,
	                                                  audioService.getClass());
	                startService(service);
	            }
	        } else if (viewId == R.id.stop) {
	            if (audioService != null) {
	                final Intent service = new Intent(audioService.getStopAction(),
	                                                  null,
	                                                  Radio5157.this,
	                                                  audioService.getClass());
	                startService(service);
	            }
	        } else if (viewId == R.id.prev) {
	            if (isPlayingPlaylist()) {
	                final Intent service = new Intent(audioService.getPrevAction(),
	                                                  null,
	                                                  Radio5157.this,
	                                                  audioService.getClass());
	                startService(service);
	            } else if (playlist != null) {
	                playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent service = new Intent(audioService.getNextAction(),
                                                      null,
                                                      Radio5157.this,
                                                      audioService.getClass());
                    startService(service);
	            } else if (playlist != null) {
	                playlist.advance(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (viewId == R.id.indicator_shuffle) {
	            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
	                    getString(R.string.audio_shuffle_is_on));
	            } else {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
	                    getString(R.string.audio_shuffle_is_off));
	            }
	        } else if (viewId == R.id.indicator_repeat) {
	            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
	            // cycle starts from OFF, so the first click selects ONE_TRACK.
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
	                setRepeatMode(Playlist.RepeatMode.OFF,
	                    getString(R.string.repeat_is_off));
	                break;
	            default:
	                break;
	            }
	        }
	    }
	}

	/**
	 * The item id carries the row index and the group id the action. onCreateItemContextMenu in
	 * this class adds groups 6, 1, 2, 3 and 4, and the other cases follow the same encoding. Item
	 * id -1 and unknown groups go to the superclass; every handled group returns true.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int order = item.getGroupId();
        switch (order) {
        // Ringtone, notification and alarm need write-settings access first and storage permission
        // second; each case enters whichever step is still missing.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setAudioWithStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsThen(REQUEST_SET_RINGTONE, trackIndex);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setAudioWithStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestWriteSettingsThen(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setAudioWithStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                } else {
                    requestWriteSettingsThen(REQUEST_SET_ALARM_SOUND, trackIndex);
                }
            }
            break;
        // Share sends a plain-text ACTION_SEND built by formatListeningText for the row, falling
        // back to the activity title when that text is empty.
        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String text = formatListeningText(track);
                        if (text.length() == 0) {
                            final String titleForUser = AppResources.getActivityTitle(Radio5157.this, defaultTitleRes);
                            text = getString(R.string.listening_to, titleForUser);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Records the item and shows the progress dialog; onPrepareDialog for that dialog starts
        // the actual fetch.
        case 6:
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem((int) trackIndex);
            	if (audioItem != null) {
                    audioItem.type.isStream();
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Download then play. The play intent for this row carries the playlist id, the manager
        // prefix, the title and a PendingIntent that reloads the playlist file. It is wrapped as a
        // PendingIntent for the cache service to fire after downloading. Each PendingIntent gets
        // its own IdGenerator id as request code, so the two are not treated as one. Without a
        // bound cache service, the request goes out as a DOWNLOAD intent with AUTOPLAY true.
        case 11:
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem((int) trackIndex);
            	if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                    int intentCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
            		String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio5157_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio5157_PlaylistManager.createLoadIntent(this, "Radio5157_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                    if (pendingIntent != null) {
                        String fromUri = audioItem.url;
                        if (cacheService != null) {
                            cacheService.startDownload(fromUri, false, true, pendingIntent);
                        } else {
                            Intent service = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            service.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUri);
                            service.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(service);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG)
                        .show();
                    }
            	}
            }
            break;
        // Download only. Streams and items that are not cacheable are skipped, and the unbound
        // fallback sends AUTOPLAY false.
        case 12:
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem((int) trackIndex);
            	if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                    String fromUri = audioItem.url;
                    if (cacheService != null) {
                        cacheService.download(fromUri);
                    } else {
                        Intent service = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        service.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUri);
                        service.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                        startService(service);
                    }
            	}
            }
            break;
        // Cancelling needs a bound cache service; there is no intent fallback here.
        case 13:
            if (playlist != null && cacheService != null) {
            	AudioItem audioItem = playlist.getItem((int) trackIndex);
            	if (audioItem != null) {
                    String fromUri = audioItem.url;
                    cacheService.cancelDownload(fromUri);
            	}
            }
            break;
        // Groups 14 and 15 both play the row through playTrack, the same path a row click takes.
        case 14:
        case 15:
            playTrack(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds; other rows are ignored.
        case 16:
            if (audioService != null && playlist != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
                if (isSame) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    final Intent service = new Intent(audioService.getPauseAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    startService(service);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
                if (isSame) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    final Intent service = new Intent(audioService.getStopAction(),
                                                      null,
                                                      this,
                                                      audioService.getClass());
                    startService(service);
                }
            }
            break;
        // Reset: for the playing row the player is reset and its cache progress zeroed. For any
        // other row only the progress is zeroed, and only with a bound cache service. The list
        // redraws only if something changed.
        case 18:
            boolean doRedraw = false;
            if (audioService != null && playlist != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
                if (isSame) {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    audioService.resetPlayer();
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    }
                    doRedraw = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    doRedraw = true;
                }
                if (doRedraw) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the row's cached file through the bound service, or else through a DELETE
        // intent.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem((int) trackIndex);
                if (audioItem != null) {
                    String fromUri = audioItem.url;
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(fromUri);
                    } else {
                        Intent service = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        service.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", fromUri);
                        startService(service);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

	/**
	 * Sets up the views, restores dialog and refresh state, then decides how the playlist arrives.
	 * Receivers and bindings are set up only in onStart, so no playlist or playback broadcast is
	 * handled during onCreate.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5157_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by radio_controls. setInflatedId(-1), View.NO_ID, leaves the
            // inflated root with the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppResources.getThemeColor(Radio5157.this);
        }

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys; a restored
        // gettingTrackInfo means a fetch was under way.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
        	badHtml7 = savedInstanceState.getString("LastBad7Html");
        	gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
        	needTrackInfo = (gettingTrackInfo != null);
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of one day, or 0 while track info is shown or pending. A playlist that needs
        // no expansion is built directly from the four resource arrays and shown at once. When the
        // manager is busy, its broadcast will deliver the list, so only the flags and the spinner
        // are set up here.
        if (!Radio5157_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.needsExpansion(this, R.array.Radio5157_track_types, R.array.Radio5157_track_files));
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                final Playlist.Builder expander = new Playlist.Builder(this);
                expander.storagePath = "Radio5157/radio_playlist_157209_130378_5157";
                final Playlist.Builder resources = expander.withResources(this, 
                    R.array.Radio5157_track_files,
                    R.array.Radio5157_track_titles,
                    R.array.Radio5157_track_descriptions,
                    R.array.Radio5157_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                resources.shuffleMode = shuffleMode;
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = (Playlist.needsExpansion(this, R.array.Radio5157_track_types, R.array.Radio5157_track_files));
                refreshNeeded = playlistExpandable;
            }
            if (Radio5157_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }


    /**
     * Each entry's group id selects the action in onContextItemSelected, and its item id is the
     * row index. The ringtone entry also needs telephony; entries gated by flags that stay false
     * are left out.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int clickedItemIndex) {
        if (playlist != null && playlist.isValidIndex(clickedItemIndex)) {
        	AudioItem item = playlist.getItem(clickedItemIndex);
        	if (item != null) {
	            menu.setHeaderTitle(item.title);
	
	            menu.add(6, clickedItemIndex, 0, R.string.audio_context_menu_track_info);
        	} else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, clickedItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, clickedItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, clickedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, clickedItemIndex, 0, R.string.audio_context_menu_share);
            }
      }
    }

    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    private View dialogView;

    /**
     * Managed dialogs: this runs the first time each id is shown, and onPrepareDialog runs before
     * every showing. The info view is kept in dialogView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            dialogView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.track_info_dialog_title)
	            .setView(dialogView)
	            .setPositiveButton(android.R.string.ok,
	                new DialogInterface.OnClickListener() {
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
            break;
        case DIALOG_GETTING_TRACK_INFO:
        		ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog while a task runs cancels the task with interruption,
            // forgets the item, and removes the dialog so the next request creates a fresh one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	if (trackInfoTask != null) {
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                    	gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                	}
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
    }

    /**
     * Any running fetch is cancelled with interruption, and audioService is dropped so late
     * callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

	/**
	 * Share always sits on the toolbar, since shareMenuVisible keeps its initial true. The refresh
	 * item is kept only when refreshNeeded is set, and a spin requested before the menu existed
	 * starts once refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate((R.menu.radio_list_options_menu), menu);
	    
        if (shareMenuVisible) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
            menu.removeItem(R.id.share);
        }
	    
	    if (refreshNeeded) {
	 	     refreshItem = menu.findItem(R.id.refresh);
	         if (refreshSpinning) {
	 		     startRefreshAnimation();
	         }
	    } else {
	        refreshItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdManager.loadContentAd(this, adLayout);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Refresh saves the scroll and playback state before expanding, because the expansion replaces
     * the list and refreshPlaylistView restores the scroll from the saved listIndex.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, Radio5157.this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            break;
        // With a service track, the text is listening_to filled with the service's title (skipped
        // if it is the no-track text), followed by a space and the item URL. Otherwise the current
        // row of this playlist goes through formatListeningText, and empty text falls back to the
        // activity title. For example, title "News" with URL U gives the listening_to text for
        // "News", then " U".
        case R.id.share:
        {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = formatListeningText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                final String titleForUser = AppResources.getActivityTitle(Radio5157.this, defaultTitleRes);
                text = getString(R.string.listening_to, titleForUser);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }
        default:
            break;
        }
        // Unhandled items, including the repeat choices when there is no playlist, go to the
        // superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Saving here keeps listIndex and the current track up to date whenever the activity leaves
     * the foreground.
     */
    @Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, stream summary, description) shows its heading,
            // divider and text only when its string is non-empty; otherwise all three are gone.
            // The description scroll position is restored in a posted runnable, so it applies
            // after the dialog's layout.
            if (showingTrackInfo && dialogView != null) {
                TextView text = (TextView) dialogView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = dialogView.findViewById(R.id.artist_heading);
                View line = dialogView.findViewById(R.id.artist_line);
                TextView textView = (TextView) dialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = dialogView.findViewById(R.id.album_heading);
                line = dialogView.findViewById(R.id.album_line);
                textView = (TextView) dialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = dialogView.findViewById(R.id.year_heading);
                line = dialogView.findViewById(R.id.year_line);
                textView = (TextView) dialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = dialogView.findViewById(R.id.shoutcast_heading);
                line = dialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = dialogView.findViewById(R.id.description_heading);
                line = dialogView.findViewById(R.id.description_line);
                textView = (TextView) dialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) dialogView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Starts the fetch that matches the item. Streams get a StreamMetadataTask unless
            // isNewContent is false for the URL, in which case the dialog opens at once with an
            // empty result. Assets are opened from the playlist folder, so folder "audio" and URL
            // "a.mp3" give "audio/a.mp3", and a failed open shows the dialog without metadata.
            // Other items go to HtmlFetchTask. Each task is kept in trackInfoTask so it can be
            // cancelled.
            if (gettingTrackInfo != null) {
                final AudioItem fromThis = gettingTrackInfo;
                if (fromThis.type.isStream()) {
                    if (isNewContent(fromThis.url)) {
                        StreamMetadataTask.LoadCallback callback = new Radio5157LoadCallback(this, fromThis);
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{fromThis.url});
                    } else {
                        showTrackInfo(fromThis, LoadResult.empty());
                    }
                } else {
                    TrackInfoTask.Callback callback = new Radio5157TrackInfoCallback(this, fromThis);
                    if (fromThis.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = fromThis.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder))
                                ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio5157ShowTrackInfoTask(this, fromThis));
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] { fromThis.url });
                    }
                }
            } else {
                // With no item to fetch, for example after a cancel, this posts the runnable that
                // reports track info as unavailable.
                if (mainHandler != null) {
                    mainHandler.post(new Radio5157UnableToGetTrackInfoTask(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage permission result. The ringtone type comes from the request code and the row from
	 * pendingTrackIndex. The pending pair is cleared afterwards in every case, including a denial
	 * and the default branch.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * For an expandable playlist, a manager status of EXPANDED triggers a fresh expansion, and
     * SAVED reloads the file with a one-day maximum age; other statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestarted();
            PlaylistStatus status = Radio5157_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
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

	/**
	 * retainingInstance is set true here and reset to false in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog scroll offset is taken from the live
	 * view only while the info dialog is showing; otherwise TrackInfoScrollY is not written, and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
		    outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", badHtml7);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView = null;
		if (showingTrackInfo) {
			if (dialogView != null) {
				scrollView = dialogView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

    private int displayRotation = -1;

    private boolean blinkState = false;
    /**
     * Created with the looper of the constructing thread, which is the main thread for an
     * activity, so runnables posted here can show dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Binds the audio service with a START action unless a binding exists or is in flight, and
     * binds the cache service if needed. Each of the three receivers is registered on
     * LocalBroadcastManager only when its field is null, so repeated starts do not register twice.
     * updatePlaybackUi runs last, and again when the binding connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent startIntent = new Intent(
                "com.mivorio.dev130378.app157209.audio.action.START",
                null,
                this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter
            = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter
            = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter
            = new IntentFilter("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
	}

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * pass, unbinds both services and unregisters the receivers. Cached views are cleared so they
     * are looked up again after a restart, and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio5157_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * Acts only while the service plays this activity's playlist. The title is set only when
     * titleView is null, which playTrack and onStop arrange, so the title refreshes after a track
     * change or a restart. Each call while playing posts the progress loop one second ahead.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.formatTime(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                    	currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts the service.
     * The PLAYLIST_SAVED broadcast is received but ignored.
     */
    private void savePlaylist() {
        Intent service = new Intent(
            "com.mivorio.dev130378.app157209.Radio5157.PlaylistManager.action.SAVE",
            null,
            this,
            Radio5157_PlaylistManager.class
        );
        service.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5157_playlist.json");
        Radio5157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * current track. It returns whether any entry changed so onPostExecute can redraw. activity
     * must be assigned before execute, since doInBackground reads every field through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio5157 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean anyChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isStorageAvailable();
                final boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isSame)
                        ? (activity.audioService.getCurrentItem())
                        : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // isCancelled is checked before each track, so a cancel from onStop ends
                        // the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem indexedTrack = (AudioItem) activity.playlist.getItem(i);
                        if (indexedTrack != null) {
                            String fromUri = indexedTrack.url;
                            boolean isCurrent = indexedTrack.matches(currentTrack);
                            boolean changed = false;
                            // Kept entries whose file is missing are marked unavailable. Other
                            // DOWNLOADED entries are marked available when the file exists and
                            // reset to NONE when it does not, and both outcomes count as a change.
                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem item = (CacheItem) activity.cacheService.getItem(fromUri);
                                CacheItem.CacheState state;
                                if (item.keep) {
                                    boolean existingCache = cacheEnabled
                                            && activity.cachedFileExists(item.path);
                                    if (!existingCache) {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else {
	                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
	                                    boolean existingCache = cacheEnabled
	                                            && activity.cachedFileExists(item.path);
	                                    if (existingCache) {
	                                        activity.cacheService.setAvailable(fromUri, true);
	                                    } else {
	                                        activity.cacheService
	                                        .setState(fromUri, CacheItem.CacheState.NONE);
	                                    }
	                                    changed = true;
	                                }
                                }
                                state = item.state;
                                // With auto-download on, a QUEUED track that is cacheable and not
                                // a stream is sent for download. A track marked PLAYING or
                                // STREAMING that is not the service's current item of this
                                // playlist is moved to STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (indexedTrack.isCacheable() && !indexedTrack.type.isStream()) {
                                        activity.cacheService.download(indexedTrack.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrent)) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; a stopped service
                            // changes nothing here.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                            anyChanged |= changed;
                        }
                    }
                } else {
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem indexedTrack = (AudioItem) activity.playlist.getItem(i);
                        if (indexedTrack != null) {
                            String fromUri = indexedTrack.url;
                            boolean changed = false;
                            if (activity.cacheService.hasEntry(fromUri)) {
	                            CacheItem item = (CacheItem) activity.cacheService.getItem(fromUri);
	                            if (item.keep) {
	                                boolean existingCache = cacheEnabled
	                                        && activity.cachedFileExists(item.path);
	                                if (!existingCache) {
	                                    activity.cacheService.setAvailable(fromUri, false);
	                                    changed = true;
	                                }
	                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean existingCache = cacheEnabled
	                                        && activity.cachedFileExists(item.path);
	                                if (existingCache) {
	                                    activity.cacheService.setAvailable(fromUri, true);
	                                } else {
	                                    activity.cacheService
	                                    .setState(fromUri, CacheItem.CacheState.NONE);
	                                }
	                                changed = true;
	                            }
                            }
                            anyChanged |= changed;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            if (!isCancelled() && anyChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final
        void onCancelled() {}
    }

    /**
     * A lightColor of -1 means no swatch color, so the controls keep their background.
     * responseColor is passed on to applyToolbarTheme, where -1 selects the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int responseColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(responseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout supplies the music_controls stub, the recycler and the ad container that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
