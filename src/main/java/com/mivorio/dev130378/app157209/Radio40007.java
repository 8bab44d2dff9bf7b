/*
 * Runs a playlist screen for a radio list that binds to AudioService and AudioCacheService in
 * onStart and unbinds in onStop, and listens over LocalBroadcastManager to the audio service, the
 * playlist manager and the ringtone service. The playlist is either built at once from four
 * resource arrays or, when it needs expansion, loaded, expanded and saved by
 * Radio40007_PlaylistManager, whose result broadcasts hand back the manager's static current
 * playlist. Playback commands leave as service intents built from the service's own action names.
 * State, position and title broadcasts flow back into the seek bar, time text, title and
 * play/pause buttons. Long-press menus lead to track info dialogs, cache downloads and ringtone
 * setting, the last gated by write-settings and storage permissions whose pending request is held
 * in two fields.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for the player buttons and as item-click and context-menu
 * listener for PlaylistAdapter; setupAdapter passes this activity to the adapter for those roles.
 */
public class Radio40007 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Set once in onCreate from R.id.recycler; the receivers, the service connection and playTrack
     * call getAdapter on it directly, so it has to exist before any broadcast or connection
     * arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Turns audio service broadcasts into UI updates; it is registered for five actions in onStart
     * and unregistered in onStop, and LocalBroadcastManager delivers to it on the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the action string; each branch reads its extras by name and touches only
         * views that can be found, looking some of them up on demand.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore everything if we're not playing our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of an AudioService.PlaybackState
                // constant; valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: its title is shown, the pause button appears, any
                    // pause blinking is stopped and progress and time return to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Passing true here shows the pause button while the track is still
                        // preparing, before any audio is heard.
                        updatePlayPauseButtons(true);
                        // The blink timer toggles the time view between visible and invisible, so
                        // stopping it can leave the view hidden; visibility is therefore forced
                        // back on after the stop.
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it is looked up again here before the reset; the
                    // layout may still lack it, hence the second check.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop clears the title unless it currently shows the no-track message,
                        // so that message stays on screen after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reads title and position from the service and, while it
                    // plays, schedules progressUpdater one second later.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // The blinking time marks a pause; it keeps running until a Preparing, Stopped
                    // or Playing broadcast stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any recognized state, every row is rebound, since the adapter draws rows
                // from the playlist whose current track just changed state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; it goes to the seek bar only while
                // one is held, and to the time text in both branches through TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(position));
                }

            } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // Missing or empty text is replaced by the no-track string, and that string is
                // shown even while stopped, because the stop check below only applies to real
                // text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text when stopped, unless it's the "no track" message
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here

            } else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; statusText then holds the error, so
                // a later stop treats it as ordinary text and clears it.
                String error = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Background pass that reconciles the cache entries of each playlist item with the files on
     * disk and with what the audio service is playing, then rebinds the list if anything changed.
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground dereferences it on its first line.
         */
        Radio40007 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns Boolean true when at least one cache entry was updated. With the audio service
         * bound, the first loop also moves PLAYING or STREAMING marks off items that are not
         * current and marks the current item from the service's play state; without it, the second
         * loop only runs the file checks.
         */
        @Override
        protected final Object doInBackground(Object[] arg) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoClean gates the on-disk check: when storage is unavailable hasFile stays
                // false, so every keep entry loses availability and every DOWNLOADED entry goes
                // back to NONE. queuedWhenWifi enables starting downloads for QUEUED entries.
                boolean autoClean = CacheSettings.isStorageAvailable();
                boolean queuedWhenWifi = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays some other playlist, current is AudioItem.empty(),
                    // and currentItem comes from matching each item against that.
                    boolean usingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = usingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        // Checked once per item, so cancel(true) from onStop ends the scan between
                        // items rather than mid-item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean currentItem = item.matches(current);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Entries marked keep only lose availability when their file is
                                // missing; an existing file leaves them as they are and does not
                                // set changed.
                                if (cacheItem.keep) {
                                    boolean keepLocal = autoClean && activity.audioCacheService != null && cacheItem.path != null && !cacheItem.path.isEmpty();
                                    boolean hasFile = false;
                                    if (keepLocal) {
                                        File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.path));
                                        hasFile = file.exists();
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepLocal = autoClean && activity.audioCacheService != null && cacheItem.path != null && !cacheItem.path.isEmpty();
                                    boolean hasFile = false;
                                    if (keepLocal) {
                                        File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.path));
                                        hasFile = file.exists();
                                    }
                                    if (hasFile) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Only QUEUED entries start downloads, and only for cacheable
                                // items that are not streams; PLAYING or STREAMING marks on
                                // anything other than the service's current item of this playlist
                                // become STOPPED.
                                if (queuedWhenWifi && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!usingPlaylist || !currentItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, even if it had no cache entry
                            // before; a stopped current item keeps whatever mark it had.
                            if (usingPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Same file checks as above without the service: play-state marks and queued
                    // downloads are left as they are.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean keepLocal = autoClean && activity.audioCacheService != null && cacheItem.path != null && !cacheItem.path.isEmpty();
                                    boolean hasFile = false;
                                    if (keepLocal) {
                                        File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.path));
                                        hasFile = file.exists();
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepLocal = autoClean && activity.audioCacheService != null && cacheItem.path != null && !cacheItem.path.isEmpty();
                                    boolean hasFile = false;
                                    if (keepLocal) {
                                        File file = new File(activity.audioCacheService.getCachedFilePath(cacheItem.path));
                                        hasFile = file.exists();
                                    }
                                    if (hasFile) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; a cancelled task or a pass that changed nothing leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Handles results from Radio40007_PlaylistManager: a loaded or expanded playlist is taken from
     * the manager's static current playlist and adopted, a failed load starts an expansion, and
     * expansion results or expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the bound service has no
                // playlist or is playing the old copy of this one, so only then does the service
                // receive the new copy. It is false while no service is bound.
                boolean playlistWasActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio40007.this.playlist));
                // Repeat is forced OFF on every loaded playlist, while shuffle carries over from
                // getShuffleMode, which still reads the old playlist because the field has not
                // been replaced yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio40007_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and playback state onto the new copy and
                    // gives it to the bound service before the adapter is rebuilt from it.
                    syncPlaylistWithService(playlist);

                    // Create the recycler and adapter
                    setupAdapter();

                    // Writes the adopted playlist back through the manager; the expanded branch
                    // below does not save, since refreshPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();

                    // If new playlist is currently playing, update audio service data as well
                    if (playlistWasActive) {
                        // Player type 3 is the value this activity sets on the service each time
                        // it hands over a playlist, and sends as PLAYER_TYPE in its intents.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi does not touch the blink timer, so a paused playback of
                    // this playlist restarts the blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, an expansion rebuilds it from resources
                // and starts the spinner.
                refreshPlaylist();

            } else if ("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, but without saving or refreshing the playback UI; the
                // spinner is stopped even when the manager returned no playlist.
                boolean playlistWasActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio40007.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio40007_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // Create the recycler and adapter
                    setupAdapter();

                    // If new playlist is currently playing, update audio service data as well
                    if (playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner that refreshPlaylist started, whether or not a playlist came
                // back.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here

            } else if ("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, or valueOf throws; only
                // ERROR_EXPANDING affects the UI, by stopping the spinner.
                String reason = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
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
     * View references filled on demand by findViewById; onStop nulls seekBar and trackTitleView,
     * and later calls look them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast kept by showToast, so rapid mode changes replace its text instead of stacking
     * several messages.
     */
    private Toast toast = null;

    /**
     * These starting values are overwritten by applyToolbarColors, which onCreate calls with -1
     * and onToolbarSwatchReady calls with a palette color.
     */
    private int themeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarColor;

    /**
     * The list shown here; it can be replaced by a loaded copy or by the service's own copy when
     * both describe the same list according to isSameAs.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no-track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * serviceStarting blocks a second bindService while the first is still pending; both flags are
     * reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioService audioService;
    /**
     * On connect it takes the service from the binder, refreshes the UI, reconciles playlists and
     * then performs any pending autoplay; the reconciliation has to come first so playTrack hands
     * the service the right playlist object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused playback of this playlist resumes the blinking time display as soon as the
            // service is bound.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A service without a playlist receives this one; a service holding the same list
            // makes the activity and the adapter switch to its copy, so both then share one object
            // with its current index and state.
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

                    // Adopt the service's copy of the playlist in the list too
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // AutoPlayTrack from the launching intent wins over autoPlayPending, and each is
                // consumed once here. Example: launched with AutoPlayTrack 2, the service
                // connects, playTrack(2) runs and autoPlayTrack becomes -1, so a later reconnect
                // does not start it again.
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
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * On connect the cache service is pointed at audio_cache.dat and told to merge in and delete
     * Radio40007_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio40007_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops any pending metadata loader together with the connection.
            pendingLoader = null;
        }
    };
    private boolean cacheServiceBound;
    private MetadataLoader pendingLoader;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track-info dialog contents kept in fields, so onSaveInstanceState can carry them and
     * onPrepareDialog can fill the dialog again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of a stream whose metadata lookup is treated as failed; isNewHtml skips lookups for it.
     * Being volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; the OK and cancel handlers clear it, and it
     * is saved so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Filled once in onCreate from AppResources.getThemeColor and then passed to
     * AppResources.getActivityTitle when a share message falls back to the activity title.
     */
    int artworkId = -1;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource track list needs expansion by the playlist manager; it decides
     * whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run while the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Request to play from track 0 once both the service and the playlist are ready; onCreate
     * resets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Self-rescheduling one-second tick that copies the service position to the seek bar and the
     * time text; it stops rescheduling as soon as the service is no longer playing, and a position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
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
                        // Posting on a view runs the next tick on the main thread, one second
                        // later, for as long as playback continues.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Feature switches for the track context menu; with these values only the share item is added,
     * so the ringtone, notification and alarm entries stay out of the menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item pinned as a toolbar action in onCreateOptionsMenu.
     */
    private boolean shareActionVisible = true;

    /**
     * Phase of the blink; each tick shows or hides the time view according to it and then flips
     * it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Blinks the time text while playback is paused; Paused starts it, and the other states stop
     * it and then force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed by
     * setupAdapter or by the service connection, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /*
     * PARENT ACTIVITY STUFF
     */

    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    private static boolean enabledByDefault = true;

    /**
     * Delegates to the shared static ParentChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * OVERRIDES
     */

    @Override
    public void onCreate(Bundle state) {
        // Builds the controls and the list, restores saved fields, then builds the playlist from
        // resources, asks the manager to load an expandable one, or, when the manager is already
        // busy, only restores the refresh state.
        super.onCreate(state);

        // Fetched before anything else, because onStart registers and onStop unregisters the
        // receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40007_activity_title);

        // Replace default button container with music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1, which is View.NO_ID, the inflated layout keeps its own root id instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up listeners for player buttons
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so notifyDataSetChanged does not remeasure it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the value as unset, so an existing value is kept.
        if (artworkId == -1) {
            artworkId = AppResources.getThemeColor(this);
        }

        boolean hasSavedState = false;
        // hasSavedState becomes true when the info dialog was showing or a lookup was pending;
        // either one makes the load below pass a maximum age of 0 instead of one day.
        if (state != null) {
            // Reattach to a potentially running track info task
            hasSavedState = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasSavedState;
            // Keys here must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasSavedState = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // The restored title is written to the view right away, before the service connects.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // If we're picking a track to play
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false; // Always start with autoplay disabled

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the list is built at once from the four resource arrays.
        if (!Radio40007_PlaylistManager.isLoadingOrExpanding(this)) {
            // The condition both stores and tests needsExpansion, so playlistExpandable is set on
            // this path either way.
            if (playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio40007_track_types, R.array.Radio40007_track_files)) {
                needRefreshAction = true;
                boolean useCache = !showingTrackInfo && !hasSavedState;
                // Example: a fresh start passes 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, as
                // the maximum age; a recreation with track info showing or pending passes 0.
                loadPlaylist(useCache ? 1000 * 60 * 60 * 24L : 0L);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storagePath = "Radio40007/radio_playlist_157209_130378_40007";
                Playlist.Builder loaded = expander.withResources(this,
                        R.array.Radio40007_track_files,
                        R.array.Radio40007_track_titles,
                        R.array.Radio40007_track_descriptions,
                        R.array.Radio40007_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, so
                // getShuffleMode yields SEQUENTIAL.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // If just starting and we're already loading, pick up the playlist so we
            // know whether we're a radio station or podcast right now
            if (state == null) {
                // Only a first start recomputes these flags; a recreation keeps the values
                // restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Radio40007_track_types, R.array.Radio40007_track_files);
            }

            // And if we're finishing a refresh when activity was destroyed, spin the thingy
            if (Radio40007_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem does not exist yet during onCreate, so this only sets
                // progressPending for onCreateOptionsMenu to act on.
                startRefreshSpinner();
            }
        }

        // Set the hardware volume buttons to control music instead of ringtone/alarm volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the tint from the toolbar theme;
        // onToolbarSwatchReady may recolor later with a palette color.
        applyToolbarColors(-1);
    }

    /**
     * Share is pinned as an action or removed; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the superclass, and false is returned only if it declines them
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion swaps the adapter's playlist, so
                // setupAdapter can scroll back to it afterwards.
                savePlaybackState();
                refreshPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's track: the listening_to text with its title, unless that is
            // the no-track text, followed by its URL; otherwise the playlist's current track; with
            // neither, the activity title is used.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Share what's currently playing and the current stream, if enabled
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the current track of the playlist
                    AudioItem current = playlist.getCurrentItem();
                    message = getTrackDescription(current);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppResources.getActivityTitle(this, artworkId));
                }

                // Share message
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;

            // Stop goes through a service intent built from the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For expandable playlists, an EXPANDED status triggers a fresh expansion and a SAVED status
     * reloads the saved file with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestarted();

            // Start loading the playlist again
            PlaylistStatus status = Radio40007_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24L);
            }
        }
    }

    // Save state
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Both strings and flags are saved every time; a pending lookup item is only stored when
        // present, matching the null check in onCreate.
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save list position and playlist state in case we get killed
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * task, unbinds both services, unregisters the three receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio40007_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current playlist to the manager and starts a SAVE to the JSON file.
            savePlaylist();
        }

        // Stop running tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from services
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing serviceStarting lets the next onStart bind again.
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unwire up audio service listener
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // and for ringtones
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // and for playlists
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reacquire references to the UI elements when we start again
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a later start does not spin again unless another refresh
        // begins.
        stopRefreshSpinner();
    }

    /**
     * Binds the audio service with a START action and player type 3 unless already bound or
     * binding, binds the cache service, registers each of the three receivers once and refreshes
     * the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Bind to audio service so our UI will properly reflect the playlist and be
        // in the correct state if we were previously playing music
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binding is asynchronous: audioService is only updated in onServiceConnected, on a later
        // main-thread turn.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts both with and without that category
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService keeps its reference across onStop, so after a restart this updates from it
        // before the new binding connects; on a first start it returns at once.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running track info lookup and clears the pending item before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {

        // Stop loading track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Clear references to avoid leaks
        audioService = null;

        super.onDestroy();
    }

    /**
     * Back from the system write-settings screen: if permission is now granted, the saved sound
     * request goes on to the storage step; otherwise it is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes here are the sound request ids 1 to 3, mapped to service types 1, 2 and 4.
     * Example: ALARM_REQUEST_ID 3 granted calls startSetRingtoneService with the saved track and
     * 4. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, 1);
                }
                break;

            case NOTIFICATION_REQUEST_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, 2);
                }
                break;

            case ALARM_REQUEST_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * A primary of -1 means no palette color, which leaves the control bar background alone;
     * secondary is passed on, and -1 there makes applyToolbarColors derive the color from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondary);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Called to inflate main content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The group id selects the action and the item id is the track's position in playlist; handled
     * groups return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // If item ID is -1, user selected the title so we'll ignore that
        if (id != -1) {

            switch (item.getGroupId()) {

                // User wants info about track (shoutcast stream metadata, mp3 metadata, etc)
                case 6: {
                    // Stores the item and opens the progress dialog; onPrepareDialog then starts
                    // the lookup matching the item's type.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            selected.type.isStream();
                            pendingTrackInfoItem = selected;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                }

                // Write-settings permission is asked first; once it is granted, onActivityResult
                // resumes with the storage step.
                case 1:
                    // If user selected ringtone item and setting ringtone is enabled
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_ID, id);
                            return true;
                        }
                        requestStorageAndSetSound(RINGTONE_REQUEST_ID, id);
                        return true;
                    }
                    break;
                case 2:
                    // If user selected notification sound item and setting it is enabled
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_ID, id);
                            return true;
                        }
                        requestStorageAndSetSound(NOTIFICATION_REQUEST_ID, id);
                        return true;
                    }
                    break;
                case 3:
                    // If user selected alarm sound item and setting it is enabled
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(ALARM_REQUEST_ID, id);
                            return true;
                        }
                        requestStorageAndSetSound(ALARM_REQUEST_ID, id);
                        return true;
                    }
                    break;

                // Shares the long-pressed track's description, falling back to the activity title,
                // or toasts why no item or playlist was available.
                case 4:
                    // If user selected share item and sharing is enabled
                    if (shareMenuEnabled) {

                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(id);
                            if (selected != null) {
                                String message = getTrackDescription(selected);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppResources.getActivityTitle(this, artworkId));
                                }

                                // Create the intent
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Builds a PLAY intent for the track and wraps it in a PendingIntent with a fresh
                // request code, so it does not match an earlier one, for the cache service to fire
                // after the download; a second PendingIntent lets the service reload the playlist
                // file. Streams and items that are not cacheable are ignored.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null && selected.isCacheable() && !selected.type.isStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio40007_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio40007_PlaylistManager.createLoadIntent(this,
                                    "Radio40007_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // Uses the bound cache service directly, or starts it with a DOWNLOAD
                            // intent carrying the URL, the autoplay flag and the PendingIntent as
                            // extras when not bound.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent; streams and items that are not cacheable fall through to the shared
                // return.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null && selected.isCacheable() && !selected.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", selected.url);
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancels the item's download when the cache service is bound; true is returned
                // even when the item cannot be found.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.url);
                        }

                        return true;
                    }
                    break;
                // Both entries play the track through playTrack, which the cache state then
                // decides to serve from file or network.
                case 15: // play local
                case 14: // play
                    playTrack(id);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause here, and stop in the next case, act only when the position is the current
                // track of the playlist the service is playing; otherwise the case ends at the
                // shared return true.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent); // pause
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent); // stop
                            return true;
                        }
                    }
                    break;
                // Resets progress to 0: the current track also has its player reset, while any
                // other track only has its saved cache progress cleared; the list is rebound when
                // anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean refresh = false;
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(id), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when not bound.
                case 19: // Delete local copy
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", selected.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Creates the adapter that will actually hold our list of items
     */
    private void setupAdapter() {

        // Without a list view there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        // Create the adapter and set our recyclerview to use it
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls keep the adapter and only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio40007));
        } else {
            PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
            if (ad != null) {
                ad.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            // listIndex is written by savePlaybackState; 0 when it was never saved.
            final int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If we're already playing current playlist
        if (playlist != null && audioService != null) {
            // Autoplay only starts when the service is stopped, or paused on another playlist, so
            // ongoing playback is not interrupted. Example: service paused on this same playlist
            // with AutoPlayTrack 4: nothing plays, and autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean currentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrack)) {
                    playTrack(0);
                }

            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the context menu that will display when the user
     * long-clicks an item in the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each item id is the position, so onContextItemSelected can find the track again; the
        // group ids 1 to 4 and 6 choose the action.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, as checked by hasTelephonyService.
        if (ringtoneMenuEnabled && hasTelephonyService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the manager to load the saved JSON file; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and maxAgeMillis is passed through unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.action.LOAD",
                null, this, Radio40007_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
                "Radio40007_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from resources through the manager: a builder with the same storage
     * path, modes and id, but no tracks yet, becomes the manager's current playlist, the resource
     * array ids travel as extras and the manager saves after expanding; PLAYLIST_EXPANDED or an
     * expansion error later stops the spinner.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio40007_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storagePath = "Radio40007/radio_playlist_157209_130378_40007";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio40007_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio40007_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio40007_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio40007_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio40007_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
                "Radio40007_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * With the menu item present it is expanded now and progressPending cleared; otherwise
     * progressPending stays true until onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Package-private so ShowTrackInfoRunnable can call it.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Saves the current playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app157209.Radio40007.PlaylistManager.action.SAVE",
                null, this, Radio40007_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME",
                "Radio40007_playlist.json");
        // The manager reads the playlist from its static current slot, so the slot is set before
        // the SAVE intent is started.
        Radio40007_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Carries the playback position and state of the service's playlist over to a
     * newly loaded copy of it, then hands the new copy to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a bound service; a service without a playlist simply receives the
        // new one unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is not equal to the activity's playlist field, the index
                // is carried over only if the service list describes the new one (isSameAs);
                // otherwise the method returns without handing the new copy to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if its item is the service's current item;
                    // otherwise the current item is searched in the new list, first as an item,
                    // then by URL. Example: service index 3 holds Y while the service plays X, and
                    // X sits at 5 in the new list, so the new index is 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a playlist, including when
                // both lists are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks whether the current playlist is being played by the audio service
     */
    private boolean isPlayingCurrentPlaylist() {
        // Every UI update from the service passes through this check, so a service playing another
        // list never changes this screen.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Immediately saves the list position and playlist state to the activity preferences.
     */
    private void savePlaybackState() {

        // Nothing is saved before the layout manager exists.
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // stored as 0.
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Pulls title, position and play state straight from the service instead of waiting for
     * broadcasts.
     */
    private void refreshPlaybackUi() {

        // Don't do anything if we're not currently playing - avoids accidentally stopping
        // or pausing playlists we aren't playing
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {

            // If title text isn't set, make sure it shows
            if (trackTitleView == null) {
                // The title is written only when the view reference is null, which is the case
                // after onStop or playTrack cleared it.
                setTrackTitle(audioService.getTrackTitle());
            }

            // Try to set playback time from audio service in case it is already
            // set, so we don't have to wait for the broadcast
            int curPosition = audioService.getPosition();
            setTimeText(curPosition != -1 ? TimeFormatter.formatTime(curPosition) : "0:00");

            // If playing, start updating the progress; otherwise, do nothing since we're already
            // at the last paused or stopped playback time
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Posted on the time view, so the first tick comes one second later and keeps
                // rescheduling while playing.
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            // If audio service isn't playing anything, make sure time text is cleared
            setTimeText("0:00");
        }

        // Update play/pause button to correct state
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Updates the visual state of the playback buttons
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's own playlist, so play stays
        // visible while the service plays another list.
        boolean pause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start playing a new track and make sure we are wired up to the audio
     * service so we get live updates
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set on the activity's playlist before the service receives it, and the
            // position is also sent as TRACK_INDEX.
            playlist.setCurrentIndex(position);
        }
        // Nothing is sent when the adapter has no item at that position or no service reference
        // exists yet.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setForceStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the reference makes the next refreshPlaybackUi write the new title.
                trackTitleView = null;
                // When the service is referenced but not bound, the same PLAY intent is used to
                // bind again.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The time view is looked up on first use and kept.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast shows the new text.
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
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play hands the playlist and its current index, or 0 without a playlist, to the service; prev
     * and next go to the service only when it plays this playlist, otherwise they move the local
     * index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // audioService is known to be non-null here, because isPlayingCurrentPlaylist
                // checks it.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);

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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);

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
                // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Example: "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the stop logic see
     * the latest text.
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

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo.
            case DIALOG_INFO_ID: {
                 LayoutInflater factory = LayoutInflater.from(this);
                 trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                 return new AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok,
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int whichButton)
                             {
                                 showingTrackInfo = false;
                             }
                         })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog)
                         {
                             showingTrackInfo = false;
                         }
                     })
                     .create();
            }

            // An indeterminate spinner shown while a lookup runs.
            case DIALOG_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the item and removes the dialog, so it is
                // built again from onCreateDialog next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);

        if (i == DIALOG_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(
                                R.string.track_has_no_title));
                }

                // Each optional section hides its heading, rule line and text together when the
                // value is empty, so no bare heading remains.
                View aRow = trackInfoView.findViewById(R.id.artist_heading);
                View aLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (aRow != null) {
                        aRow.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aRow != null) {
                        aRow.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                aRow = trackInfoView.findViewById(R.id.album_heading);
                aLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (aRow != null) {
                        aRow.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aRow != null) {
                        aRow.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                aRow = trackInfoView.findViewById(R.id.year_heading);
                aLine = trackInfoView.findViewById(R.id.year_line);
                TextView releaseYear = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (aRow != null) {
                        aRow.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (releaseYear != null) {
                        releaseYear.setText(trackInfoYear);
                        releaseYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aRow != null) {
                        aRow.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (releaseYear != null) {
                        releaseYear.setVisibility(View.GONE);
                    }
                }

                aRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                aLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (aRow != null) {
                        aRow.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (aRow != null) {
                        aRow.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                aRow = trackInfoView.findViewById(R.id.description_heading);
                aLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (aRow != null) {
                        aRow.setVisibility(View.VISIBLE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the content
                            // height is known.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (aRow != null) {
                        aRow.setVisibility(View.GONE);
                    }
                    if (aLine != null) {
                        aLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }

        } else if (i == DIALOG_PROGRESS_ID) {
            // Streams ask for stream metadata unless this URL already failed; bundled assets read
            // the asset file; other items fetch their URL. Each callback receives this activity
            // and the item.
            final AudioItem infoItem = pendingTrackInfoItem;
            if (infoItem != null) {

                // Look for stream metadata
                if (infoItem.type.isStream()) {

                    // Only query streams that haven't already failed
                    if (isNewHtml(infoItem.url)) {

                        // The item stays pending while the task runs, so a recreation can restart
                        // the lookup from the saved state.
                        pendingTrackInfoItem = infoItem;
                        StreamMetadataTask.LoadCallback gotListener = new TrackInfoLoadCallback(this, infoItem);
                        StreamMetadataTask streamTask = new StreamMetadataTask(gotListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {infoItem.url});

                    } else {

                        // Show what we already have
                        showTrackInfo(infoItem, LoadResult.empty());
                    }

                } else {

                    pendingTrackInfoItem = infoItem;
                    TrackInfoTask.Callback gotListener = new TrackInfoReadyCallback(this, infoItem);

                    // If the track is a bundled asset, read its metadata from the asset file
                    if (infoItem.isAsset()) {
                        // The asset task receives an open AssetFileDescriptor rather than a path.
                        AssetMetadataTask assetTask = new AssetMetadataTask(gotListener);
                        trackInfoTask = assetTask;
                        try {
                            String assetUri = infoItem.url;
                            // Translate asset folder path if necessary
                            Playlist playlist = Radio40007.this.playlist;
                            String folder =
                                playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "music" and asset "a.mp3" open "music/a.mp3".
                                assetUri = folder + "/" + assetUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetUri)});

                        } catch (IOException e) {
                            // An asset that cannot be opened still shows the dialog with the
                            // item's own title and description, posted to the handler so it runs
                            // after this prepare call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Just show what we have
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, infoItem));
                            }
                        }
                    } else {
                        HtmlFetchTask fetchTask = new HtmlFetchTask(gotListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {infoItem.url});
                    }
                }

            } else {
                // Nothing to look up, so dismiss the progress dialog
                if (handler != null) {
                    // With no item there is nothing to look up; the runnable removes the progress
                    // dialog and toasts an error.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void updateTrackInfoViews() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
     * info dialog; with stream metadata the title gains the stream description and a status
     * section is built.
     */
    void showTrackInfo(
        final AudioItem infoItem,
        final LoadResult shoutcast)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    String shoutcastText;
                    // Compared by reference with LoadResult.empty().
                    if (shoutcast != null && shoutcast != LoadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: title "Station" with description "Jazz" gives "Station", two
                        // line separators, then "Jazz"; an empty description leaves just the
                        // title.
                        trackInfoTitle = shoutcast.getDescription().length() > 0
                                ? infoItem.title + nl + nl + shoutcast.getDescription()
                                : infoItem.title;
                        // The status section lists online or offline, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcastText = getString(shoutcast.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners,
                                shoutcast.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners,
                                shoutcast.maxListeners) + nl
                            + getString(R.string.metadata_bitrate,
                                shoutcast.bitrate);
                    } else {
                        trackInfoTitle = infoItem.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO_ID);

                    isNewHtml(infoItem.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL counts as already failed.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the title with whichever of artist, album and year exist in parentheses, then the
     * URL, and wraps it in listening_to. Example: title "Song", artist "A", no album, year "1999",
     * URL u gives "Song (A, 1999) u"; without a title only the URL is used.
     */
    private String getTrackDescription(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                result = title;
                if (item.hasUrl()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.url;
                }
            } else {
                String description = item.url;
                if (description != null && description.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * The sound request waiting on a permission: type is a request id from 1 to 3 and track a
     * position; -1 in both means none.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Stores the request, then asks for storage write permission, explaining first when the system
     * says to, using the sound request id as the permission request code so
     * onRequestPermissionsResult can map it back; with permission already granted the sound is set
     * at once.
     */
    private void requestStorageAndSetSound(int type, int track) {
        // Save the request so we can let the user enable and restart the
        // request
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] enableAccess = new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // Uses the stored type as the request code, which equals type
                                // unless the request was cleared in between.
                                ActivityCompat.requestPermissions(
                                        Radio40007.this, enableAccess, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                String[] enableAccess = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(
                        this, enableAccess, type);
            }
        } else {
            // Request ids 1, 2 and 3 map to service types 1, 2 and 4, the values getSoundTypeName
            // and SetRingtoneService take.
            switch (type) {
                case RINGTONE_REQUEST_ID:
                    startSetRingtoneService(track, 1);
                    break;
                case NOTIFICATION_REQUEST_ID:
                    startSetRingtoneService(track, 2);
                    break;
                case ALARM_REQUEST_ID:
                    startSetRingtoneService(track, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks that external storage is mounted, the track exists, it is not a live stream and, for
     * type 1, that the device has telephony; then sends the item, the playlist folder and the type
     * to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Each failed check ends with a toast naming the sound type, so the user learns which step
        // blocked the request.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText( this,
                            getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText( this,
                                        getString(R.string.unable_to_set_live_stream,
                                            getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else if (!hasTelephonyService() && type == 1) {
                        // Type 1 is the ringtone, which needs a phone radio.
                        Toast.makeText( this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Accepts only the service types 1, 2 and 4 and throws for any other value, so callers must
     * pass the mapped type rather than a request id.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void applyToolbarColors(int primary) {
        // -1 means: derive the color from the toolbar theme
        if (primary == -1) {
            // With -1 and a toolbar theme, its control color becomes themeColor; without a theme,
            // themeColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primary = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                themeColor = primary;
            }
        } else {
            themeColor = primary;
        }
        // toolbarAccentColor starts as themeColor and is replaced by the theme's tint when a
        // toolbar theme exists.
        toolbarAccentColor = themeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeId), themeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in themeColor.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from
     * getPreferences(0), which holds the list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the activity's playlist, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Get default from playlist or player if we have them
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // Or just default to sequential
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets shuffle on the activity's playlist and the service's, which may be the same object,
     * stores it under PLAYLIST_MODE and toasts the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter, then onto the activity's playlist, and is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; declining
     * or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse(
                                "package:com.mivorio.dev130378.app157209"));
                        // The result returns to onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Write-settings permission is granted at install before API 23, so only newer releases need
     * the check.
     */
    private boolean canWriteSettings() {
        // Check if we can write settings for setting ringtone
        boolean canChangeSettings = true;
        // Settings.System.canWrite exists from API 23 on, so the version check keeps older devices
        // from calling it.
        if (Build.VERSION.SDK_INT >= 23) {
            canChangeSettings = Settings.System.canWrite(Radio40007.this);
        }
        return canChangeSettings;
    }

    /**
     * 50 keeps the write-settings request apart from the sound ids 1 to 3, which also serve as
     * permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int RINGTONE_REQUEST_ID = 1;
    private static final int NOTIFICATION_REQUEST_ID = 2;
    private static final int ALARM_REQUEST_ID = 3;

    /**
     * Ids for showDialog; they live in a separate id space from the request codes, so sharing the
     * values 2 and 3 does not clash.
     */
    private static final int DIALOG_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so every runnable posted to it runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Assumes telephony when the service is unavailable; otherwise true unless the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephonyService() {
        boolean hasService = true;
        TelephonyManager telephonyService = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            hasService = telephonyService.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

/**
 * Shows the info dialog with only the item's own title and description after removing the progress
 * dialog; the asset path posts it when the file cannot be opened.
 */
static final class ShowTrackInfoRunnable implements Runnable {
    final Radio40007 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio40007 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(DIALOG_PROGRESS_ID);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets the task, the pending item and the scroll offset so the dialog opens at its top.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(DIALOG_INFO_ID);
    }

}

/**
 * Removes the progress dialog and shows the unable_to_get_track_info toast when there was no item
 * to look up.
 */
static final class TrackInfoErrorRunnable implements Runnable {
    final Radio40007 owner;

    TrackInfoErrorRunnable(Radio40007 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(DIALOG_PROGRESS_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
}
