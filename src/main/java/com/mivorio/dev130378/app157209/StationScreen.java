/*
 * Runs one station's playlist screen around two services. onCreate asks the station's
 * PlaylistManager to load the saved playlist; a PLAYLIST_NOT_LOADED reply makes it expand one from
 * the resource arrays, and each new playlist is shown and handed to AudioService. onStart binds
 * AudioService and registers both receivers, and onStop saves the playlist and undoes both. Track
 * info runs in two steps: the context menu stores pendingItem and shows progress dialog 3, whose
 * onPrepareDialog starts a request; the callback fills the trackInfo fields, sets showingTrackInfo
 * and shows dialog 2, whose onPrepareDialog copies them into its views.
 */
package com.mivorio.dev130378.app157209;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A station screen on audio_main and radio_controls: its list from its arrays, loaded and
 * expanded by its own PlaylistManager, tap to play through AudioService, the controls and the
 * options menu as Radio24241's, and track info through its own LoadCallback, TrackInfoCallback,
 * ShowTrackInfoTask and UnableToGetTrackInfoTask. A station gives what differs.
 */
public abstract class StationScreen extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet read; onCreate fetches it from AppResources, and the share fallback passes
     * it on.
     */
    int themeColor = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so the Stopped
     * and now-playing handlers can compare it with the no_track text.
     */
    private String statusText;
    /**
     * Set on connect and cleared on disconnect or in onStop; onStart binds again only while it is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the ServiceBinder's weak reference, so it can be null even once bound; every use
     * checks it or goes through isPlaybackOfPlaylist.
     */
    private AudioService audioService;
    /**
     * Flipped on each blink tick; true means the next tick makes the time visible again.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts onto that thread's looper; dialog work from info
     * callbacks goes through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Where the info dialog's scroll view is put when shown; each new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are written by the callbacks and showTrackInfo, and read by
     * onPrepareDialog for dialog 2; an empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. onContextItemSelected sets it before
     * showDialog(3), and it is cleared once info arrives or the request is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info request, kept so the progress dialog's cancel listener can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Written by the station's LoadCallback on an error and read by hasNewHtml; volatile makes a
     * write from any thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * Set when an expansion starts before the options menu exists, so onCreateOptionsMenu can
     * start the progress late.
     */
    private boolean refreshProgress;
    /**
     * The refresh menu item; null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;
    /**
     * Both receivers are null while unregistered; onStart registers them only then, and onStop
     * nulls them again.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This screen's playlist; null until the manager reports it loaded or expanded, then replaced
     * on each such broadcast.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True from when the info fields are filled until the dialog's OK or cancel; onPrepareDialog
     * fills dialog 2 only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * One reused toast, so a new mode message replaces the shown one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /** The station's name, as its actions, files and arrays start: "Radio5163". */
    abstract String station();

    /**
     * The service class that receives this station's LOAD, EXPAND and SAVE intents.
     */
    abstract Class<?> playlistManager();

    /** Its PlaylistManager's static playlist. */
    abstract Playlist getManagerPlaylist();

    /**
     * expandPlaylist and savePlaylist hand the playlist to the manager through this static slot
     * before starting it, so the slot must be set first.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /** Its track files, titles, descriptions and types arrays, in that order. */
    abstract int[] trackArrays();

    /**
     * Row layout that PlaylistAdapter inflates for each track.
     */
    abstract int rowLayout();

    /**
     * String resource shown as the toolbar title.
     */
    abstract int title();

    /** Its own LoadCallback: a stream's status. */
    abstract StreamMetadataTask.LoadCallback streamInfoCallback(AudioItem item);

    /** Its own TrackInfoCallback: a file's info. */
    abstract TrackInfoTask.Callback fileInfoCallback(AudioItem item);

    /** Its own ShowTrackInfoTask: a file that can't be opened. */
    abstract Runnable noInfoRunnable(AudioItem item);

    /** Its own UnableToGetTrackInfoTask: the error toast. */
    abstract Runnable errorToastRunnable();

    /**
     * For "Radio72645" and "action.LOAD" this gives
     * com.mivorio.dev130378.app157209.Radio72645.PlaylistManager.action.LOAD. The intents sent and
     * the receiver's filter are both built here, so they always match.
     */
    private String managerAction(String name) {
        return "com.mivorio.dev130378.app157209." + station() + ".PlaylistManager." + name;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its weak reference read; serviceBound is set
            // even if that gives null. The controls are then brought up to date.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so the next onStart binds again.
            serviceBound = false;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been found by setTimeText.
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
     * While the service plays, reads its position once a second into the seek bar and time. A
     * position of -1 shows 0:00. It stops rescheduling itself once isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int time = audioService.getPosition();
                if (seekBar != null) {
                    seekBar.setProgress(time);
                }
                setTimeText(time != -1 ? TimeFormatter.formatTime(time) : "0:00");
                if (audioService.isPlaying()) {
                    (seekBar != null ? seekBar : currentTimeView).postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // "Listening to" the track: its title, its album, artist and year in brackets, and its url;
    // or its url alone when it has no title.
    private String describeTrack(AudioItem item) {
        // Stays empty when the item is null or has neither title nor url.
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder tags = new StringBuilder();
                // Album "A", empty artist and year "1999" make "Song (A, 1999)"; an empty tag is
                // skipped along with its separator.
                for (String tag : new String[] {item.album, item.artist, item.year}) {
                    if (tag != null && tag.length() > 0) {
                        // The comma goes only before the second and later tags.
                        tags.append(tags.length() > 0 ? ", " : "").append(tag);
                    }
                }
                if (tags.length() > 0) {
                    title += " (" + tags + ")";
                }
                if (item.hasUrl()) {
                    title += " " + item.url;
                }
                trackDescription = title;
            }
            else if (item.url != null && item.url.length() > 0) {
                trackDescription = item.url;
            }
        }
        // The result always goes through listening_to, even when empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Asks the manager to load this station's saved JSON, at most maxAgeMilliSecs old. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent i = new Intent(managerAction("action.LOAD"), null, this, playlistManager());
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", station() + "_playlist.json");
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
     * A stream's status is in. It ends the request at once, then posts the dialog work to the
     * handler, so the views are touched on the handler's thread.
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
                    // A null result or the LoadResult.empty() object, compared by reference, gets
                    // the title alone and no status text.
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream description follows the title after a blank line.
                        trackInfoTitle = metadata.getDescription().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + metadata.getDescription() : trackItem.title;
                        // Five lines: online or offline, current and unique listeners, peak, max
                        // and bitrate.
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
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2) so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * Play is hidden and pause shown only while the service is playing this screen's playlist.
     * Otherwise it is the reverse, so when both buttons exist just one is visible.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean isUsingThisPlaylist = isPlaying && isPlaybackOfPlaylist();
        if (playButton != null) {
            if (isUsingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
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
     * False for a null url or one equal to lastBadHtml. False makes onPrepareDialog show the item
     * without fetching.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Ends the blinking of the time, and shows it.
    private void stopBlinking() {
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up lazily, so a call before the controls exist does nothing and a later
     * call finds it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so it holds the title even when the view is
     * missing.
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
     * Registered in onStart for the service's state, position, now-playing and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            int seekPos;

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlaybackOfPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                // The STATE extra must be a PlaybackState name; valueOf has no fallback.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                case Preparing:
                    // Preparing: show the service's title and the pause button, stop the blink and
                    // reset the time to 0:00.
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updateControlButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    // The seek bar is looked up again here because onStop clears it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updateControlButtons(false);
                    stopBlinking();
                    // The title is blanked unless it already reads no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    stopBlinking();
                    break;

                case Paused:
                    updateControlButtons(false);
                    // Paused makes the time blink until another state calls stopBlinking.
                    blinkTimer.start();
                    break;

                default:
                    break;
                }
                // After any state change the rows are redrawn so the current track's look follows
                // the state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                seekPos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPos);
                }
                setTimeText(TimeFormatter.formatTime(seekPos));
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the service is stopped
                // and the title is not already no_track.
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
            else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for this station's four manager broadcasts; managerAction makes the
     * names match.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String statusString;

            if (managerAction("broadcast.PLAYLIST_LOADED").equals(action)) {
                // The manager hands the playlist back through its static slot; a null there is
                // ignored.
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // playlist already holds the loaded one here, so the sync compares the
                    // service's list with it.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateNowPlaying();
                }
            }
            else if (managerAction("broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist: build one from the station's arrays.
                expandPlaylist();
            }
            else if (managerAction("broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist expandedPlaylist = getManagerPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    refreshPlaylistView();
                }
                // The progress stops even when the expanded playlist is null.
                stopRefreshProgress();
            }
            else if (managerAction("broadcast.ERROR").equals(action)) {
                statusString = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING ends the refresh progress; any other status leaves it
                // running.
                if (statusString != null && PlaylistStatus.valueOf(statusString) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshProgress();
                }
            }
        }
    }

    /**
     * Gives the loaded playlist to the service. If the service's list equals it, only the playback
     * state is copied. If the lists differ and isSameAs fails, the service is left untouched. If
     * they differ but are the same list, the current track is carried over. A service with no
     * playlist simply gets the loaded one.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Restore the current track, if it resembles the current service track.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it points at the item the service is playing.
                    // Otherwise the loaded list is searched for that item, first as an item and
                    // then by url; with no current item the index is -1.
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
                    // An index of -1 or out of range leaves the loaded playlist's own index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied so the rows can show playing or paused.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
        }
    }

    /**
     * Called from onStop. The playlist goes into the static slot before the SAVE intent starts, so
     * the manager finds it.
     */
    private void savePlaylist() {
        Intent i = new Intent(managerAction("action.SAVE"), null, this, playlistManager());
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", station() + "_playlist.json");
        setManagerPlaylist(playlist);
        startService(i);
    }

    /**
     * Starts a fresh, empty playlist and asks the manager to fill it from the four arrays and save
     * it afterwards. The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent i = new Intent(managerAction("action.EXPAND"), null, getApplicationContext(), playlistManager());
        Playlist.Builder builder = new Playlist.Builder(this);
        // "Radio72645" gives "Radio72645/radio_playlist_157209_130378_72645"; the substring drops
        // the five letters of "Radio".
        builder.storagePath = station() + "/radio_playlist_157209_130378_" + station().substring("Radio".length());
        // The id is the concrete screen's class name, such as Radio72645's.
        builder.id = getClass().getName();
        setManagerPlaylist(builder.build());
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", trackArrays()[0]);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", trackArrays()[1]);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackArrays()[2]);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackArrays()[3]);
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", station() + "_playlist.json");
        i.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    /**
     * The adapter is made once; later playlists are swapped into it.
     */
    private void refreshPlaylistView() {
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout()));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Marks the tapped row current and, if the service is there, gives it this playlist and starts
     * play at that index. Without the service only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // A missing adapter or item also means nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
            startService(playIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here before onStart, which registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(title());

        // The controls must be inflated into the stub before the buttons below can be found.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own layout id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(new LinearLayoutManager(this));

        if (themeColor == -1) {
            themeColor = AppResources.getThemeColor(this);
        }

        // 86400000 ms is 24 hours: a saved playlist older than a day is not loaded.
        loadPlaylist(86400000L);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // An expansion started before the menu existed gets its progress shown now.
        if (refreshProgress) {
            startRefreshProgress();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        String trackTitle;
        Intent sendIntent;

        switch (item.getItemId()) {
        case R.id.refresh:
            // Refresh rebuilds the playlist from the arrays rather than reloading the saved file.
            expandPlaylist();
            processed = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;

        case R.id.shuffle_mode_on:
            // The shuffle cases leave processed false, so the superclass also sees the item.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.share:
            trackTitle = "";
            // With no service track, share the playlist's current item, if it has one, through
            // describeTrack.
            if (audioService == null || !audioService.hasTrack()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
            }
            else {
                trackTitle = audioService.getTrackTitle();
                // The service title counts only when it is neither empty nor no_track.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, trackTitle);
                }
                else {
                    trackTitle = "";
                }
                AudioItem currentItem = audioService.getCurrentItem();
                // The current item's url is added after a space, or alone when there is no title.
                if (currentItem != null && currentItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.url;
                }
            }
            if (trackTitle.length() == 0) {
                // With nothing else to share, the text names the activity's title.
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
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 marks track info, and the item id carries the row position for
                // onContextItemSelected.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        AudioItem audioItem;
        // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the request.
        // It returns true even when no item is found.
        if (item.getGroupId() == 6) {    // Track info
            if (playlist != null && (audioItem = playlist.getItem(position)) != null) {
                pendingItem = audioItem;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        ProgressDialog progressDialog;

        switch (id) {
        case 2:
            LayoutInflater li = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and showTrackInfoField can fill it.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both end showingTrackInfo.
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
                    // Cancel stops the running request and drops dialog 3, so the next
                    // showDialog(3) builds it fresh.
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

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Nothing is filled unless showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll is restored only when a description is shown, and it is posted so it
                // runs after layout.
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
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
        }
        else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A stream fetches its status unless hasNewHtml is false; then it is shown with
                // the empty result.
                if (item.type.isStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        StreamMetadataTask.LoadCallback callback = streamInfoCallback(item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback callback = fileInfoCallback(item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    metadataTask = assetTask;
                    try {
                        String assetName = item.url;
                        String folderName = playlist != null ? playlist.folder : null;
                        // An asset in folder "tracks" with url "a.mp3" opens "tracks/a.mp3"; with
                        // no folder or an empty one, the url alone.
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the request is cleared and the station's
                        // noInfoRunnable shows title and description only.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(noInfoRunnable(item));
                        }
                        return;
                    }
                }
                // A non-asset file goes to HtmlFetchTask with the same callback.
                HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                metadataTask = fetchTask;
                fetchTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, only the station's error toast is shown.
            if (handler != null) {
                handler.post(errorToastRunnable());
            }
        }
    }


    // One field of the info dialog: shown with its heading and line when it has a value, else all
    // three hidden. True when its text is shown.
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        View headingView = trackInfoView.findViewById(headingId);
        if (headingView != null) {
            headingView.setVisibility(visibility);
        }
        View dividerView = trackInfoView.findViewById(lineId);
        if (dividerView != null) {
            dividerView.setVisibility(visibility);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // A missing text view returns false even when there is a value.
        if (textView == null) {
            return false;
        }
        if (hasValue) {
            textView.setText(value);
        }
        textView.setVisibility(visibility);
        return hasValue;
    }

    // radio_controls' buttons, as Radio24241's.
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startService(playIntent);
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
                // When the service is playing this playlist, it moves to the previous track;
                // otherwise only the local index moves and the rows are redrawn.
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // mode.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back; no playlist counts
                // as OFF.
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
     * Sets the mode on both this screen's and the service's playlist and saves its name under
     * PLAYLIST_MODE. A null message, as the menu passes, shows no toast.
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
        showToast(message);
    }

    /**
     * Sets the mode on the service and this playlist and saves its name under REPEAT_MODE; the
     * toast rule is the same as for shuffle.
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
        showToast(message);
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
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

    private boolean isPlaybackOfPlaylist() {
        // True only when both exist and the service's playlist isSameAs this one; most control
        // paths depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getPreferencesStore() {
        // Both modes are kept in one private preferences file named after AudioActivity.
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed. Until it connects audioService is unset,
        // and updateNowPlaying does nothing while it is null.
        if (!serviceBound) {
            Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(managerAction("broadcast.PLAYLIST_LOADED"));
            filter.addAction(managerAction("broadcast.PLAYLIST_NOT_LOADED"));
            filter.addAction(managerAction("broadcast.PLAYLIST_EXPANDED"));
            filter.addAction(managerAction("broadcast.ERROR"));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateNowPlaying();
    }

    private void startRefreshProgress() {
        // Without the menu item yet, the flag makes onCreateOptionsMenu start the progress later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        }
        else {
            // The menu is not ready yet; start the progress once it is.
            refreshProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop, before the service is unbound.
        savePlaylist();

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are cleared so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;
    }

    private void updateNowPlaying() {
        // Works only while the service is playing this screen's playlist.
        if (audioService != null && isPlaybackOfPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set from the service only while the title view has not yet been
                // found.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.formatTime(seekPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the once-a-second progress updates while playing.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
            // A paused service starts the time blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }
        }
    }
}
