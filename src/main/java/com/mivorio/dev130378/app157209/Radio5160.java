/*
 * Runs the Android screen for one radio playlist: it shows the tracks in a RecyclerView, drives
 * playback through a bound AudioService, and offers track info, sharing, ringtone setting and
 * cache actions per row. onCreate either builds the playlist straight from resource arrays or asks
 * Radio5160_PlaylistManager to load or expand it. The manager answers through local broadcasts,
 * which replace the playlist, hand it to the audio service and redraw the list. onStart binds the
 * audio and cache services and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so service calls are guarded by null checks throughout. Playback changes come back as
 * broadcasts that set the title, the elapsed time, the play/pause buttons and a blinking time
 * while paused. Multi-step requests such as track info and ringtone permissions keep their
 * progress in fields, and part of that state is carried through the saved instance bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the adapter's click and context-menu callbacks itself, so refreshPlaylistView can
 * pass this activity to PlaylistAdapter three times: as the context, as the item-click listener
 * and as the context-menu listener.
 */
public class Radio5160 extends MivorioActivity implements View.OnClickListener

        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable hands
     * it the current activity together with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Yields "radio_event", the lower-cased activity type with an "_event" suffix; it is called
     * next to getActivityTitleForAnalytics wherever playback or a refresh is started.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Every playlist built or loaded on this screen takes its repeat mode from here, so it starts
     * with repeat OFF even when setPlaylistRepeatMode has stored another mode under REPEAT_MODE.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView and onPrepareDialog reapplies it, and it returns to 0 whenever fresh info arrives
     * so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * This field and the four below hold the texts of the track info dialog. fillTrackInfo writes
     * them and the bundle carries them across recreation; a null or empty value hides the heading,
     * rule and text of its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) reads
     * it to choose the loader, and a non-null value saved in the bundle tells onCreate that a
     * fetch was interrupted.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewBadHtml: a stream whose URL equals it skips the metadata fetch and gets
     * an empty result. volatile makes a write from a worker thread visible to the main thread
     * without locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs expansion by the playlist manager; only then does
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or view refresh to start track 0; both paths clear it once
     * they have checked it, so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True only while a refresh progress display is wanted but the refresh menu item does not
     * exist yet; onCreateOptionsMenu replays startRefreshProgress when it finds the flag set.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; when false the item is removed
     * and refreshItem stays null.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is open. It is saved in the bundle, and on recreation it makes onCreate
     * load the saved playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppResources.getThemeColor; the share paths pass it to
     * AppResources.getActivityTitle for the fallback text.
     */
    int appNameRes = -1;
    // request code (1 ringtone, 2 notification, 3 alarm) and list position awaiting a permission
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the chosen track, the item id of the context menu, which
     * setRingtone takes as its first argument. It is reset to -1 together with pendingRequestCode
     * whenever a request finishes or is refused.
     */
    private int pendingRingtoneType = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused for every message, so a new text replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Fallback tint for the control icons and texts, kept until applyToolbarTheme derives a color
     * from the theme or onToolbarSwatchReady supplies one.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop unbinds; onServiceDisconnected also clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so onStart and playTrack do not start a second
     * bind while the first connection is still pending.
     */
    private boolean serviceStarting = false;
    /**
     * The next three flags gate the ringtone, notification and alarm entries of the row context
     * menu and their handlers; all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Phase of the paused blink, flipped on every timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * thread; the track info callbacks use it to leave the worker thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * List position from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * by whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it syncs the service with this screen's playlist and
     * runs any pending autoplay, so playback requested before binding finished still starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioService = (AudioService)((ServiceBinder)ibinder).service.get();
            serviceBound = true;
            // Runs before the playlist sync so the title, time and buttons reflect the service as
            // soon as it connects.
            updateNowPlayingUi();
            // When the activity comes back to a paused track of its own playlist, the time starts
            // blinking just as a Paused broadcast would make it.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null && playlist1.size() != 0)
                {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object, so both share one current index and playback state, and
                    // the adapter is pointed at that object too.
                    if (playlist.isSameAs(playlist1))
                    {
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistadapter != null)
                        {
                            playlistadapter.setPlaylist(playlist1);
                        }
                    }
                } else
                {
                    // A missing or empty service playlist receives this screen's playlist; a
                    // non-empty playlist that is not the same one is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                }
                // A requested track takes precedence over the generic autoplay of track 0. Both
                // flags are cleared so refreshPlaylistView will not start the track a second time.
                if (autoPlayTrack >= 0)
                {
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
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Android calls this when the connection is lost, not on unbindService, so onStop
            // clears the flag itself.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. Its calls are used by the row cache actions and by
     * AudioCacheSyncTask; when it is not bound those actions fall back to starting the service
     * with an intent.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).service.get();
            cacheBound = true;
            // Passes the shared cache file name, then this screen's own cache file name, to the
            // service as soon as it is bound.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Radio5160_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            // The metadata loader is dropped together with the lost cache connection.
            metadataLoader = null;
        }

    };

    // toggles the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                TextView textview = currentTimeView;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the view's space, so
                // the controls do not shift on each tick.
                int i = blinkVisible ? 0 : 4;
                textview.setVisibility(i);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second while it is playing and reposts itself. When playback stops
     * the chain ends; updateNowPlayingUi, also called on a Playing broadcast, posts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int i = audioService.getPosition();
                    // A position of -1 means the service has none. The bar still receives -1,
                    // which ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.formatTime(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Radio5160.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated, and the repost goes through
                // currentTimeView instead.
                int i = audioService.getPosition();
                if (i != -1)
                {
                    setCurrentTimeText(TimeFormatter.formatTime(i));
                } else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(Radio5160.this.progressRunnable, 1000L);
                }
            }
        }

    };

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album, year "1999" and
     * URL u, the inner text is "Song (A, 1999) u"; with no title it is just the URL. The result is
     * always the listening_to string with that text, possibly empty, filled in.
     */
    private String buildListeningText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each present part is joined with ", " inside parentheses. For example album "B"
                // and year "2001" without an artist give "Song (B, 2001)", and a year alone gives
                // "Song (2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The URL is appended after a single space only when the item reports one through
                // hasUrl.
                s = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    s = item.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request code i (1 ringtone, 2 notification, 3 alarm) and the list position j,
     * then asks for storage write permission. The answer arrives in onRequestPermissionsResult
     * under the same code, which reads the position back from pendingRingtoneType.
     */
    private void checkWritePermission(int i, int j)
    {
        pendingRequestCode = i;
        pendingRingtoneType = j;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Only the positive
                        // button continues, forwarding the stored code so the permission result
                        // can tell which sound type was meant.
                        switch (k)
                        {
                        case -2:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio5160.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        // With permission already granted the sound is set at once. The code maps to the type
        // number setRingtone expects, for example code 3 becomes type 4, which ringtoneTypeName
        // names the alarm sound.
        switch (i)
        {
        case 1: // '\001'
            setRingtone(j, 1);
            break;

        case 2: // '\002'
            setRingtone(j, 2);
            break;

        case 3: // '\003'
            setRingtone(j, 4);
            break;

        default:
            break;
        }
        // Cleared only on the granted path; the request branches above keep the values for the
        // permission callback.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing l as the maximum
     * age in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void startLoadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.action.LOAD", null, this, Radio5160_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5160_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Called from a background task, so the dialog work is posted to the main thread. Clearing the
     * task fields first stops the progress dialog's cancel handler from cancelling a task that has
     * already finished.
     */
    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo()
    {
        // Unlike the two-argument form, it neither fills the info fields nor opens any dialog.
        infoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * The task fields are cleared at once on the calling thread. The rest runs on the main thread:
     * removeDialog(3) discards the progress dialog so the next showDialog(3) rebuilds it, then the
     * fields are filled and dialog 2 opens, and onPrepareDialog copies the fields into its views.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }

            });
        }
    }

    /**
     * The mode goes to both the activity's playlist and the service's playlist, since they can be
     * different objects, and is stored under PLAYLIST_MODE. commit writes synchronously on the
     * main thread. The menu paths pass null and so show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
        }
        Playlist playlist1;
        if (audioService != null)
        {
            playlist1 = audioService.getPlaylist();
        } else
        {
            playlist1 = null;
        }
        if (playlist1 != null)
        {
            playlist1.shuffleMode = shufflemode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a field, and REPEAT_MODE is
     * written to the same preferences file as the shuffle mode.
     */
    private void setPlaylistRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * With a non-empty result the title becomes the item title, two line separators and the
     * result's description, and the status block lists online state, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always set to empty, so
     * those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result)
    {
        String s;
        if (result != null && result != LoadResult.empty())
        {
            String s1 = System.getProperty("line.separator");
            trackTitle = result.getDescription().length() > 0 ? item.title + s1 + s1 + result.getDescription() : item.title;
            s = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(s1)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(s1)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(s1)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else
        {
            trackTitle = item.title;
            s = "";
        }
        trackShoutcast = s;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its button argument;
     * Back or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only when the caller says playing and this screen's playlist is the
     * one in the service; every other case shows play. 8 is View.GONE and 0 is View.VISIBLE, and
     * the buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlaybackActive())
        {
            showPause = true;
        }
        else
        {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null)
        {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null)
        {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False when the cache service is not bound or the path is empty; otherwise asks the service
     * for the full path and checks that file on disk.
     */
    private boolean isCachedFileExisting(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCachedFilePath(s)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, including when lastBadHtml is still
     * null.
     */
    private boolean isNewBadHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Explains the need, then opens the system screen for modifying system settings for this
     * package. Its result comes back in onActivityResult with request code 50, which resumes the
     * flow through checkWritePermission using the stored values.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingRequestCode = i;
        pendingRingtoneType = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch (k)
                {
                case -2:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }

        });
    }

    /**
     * Moves the service's position and state onto a freshly loaded playlist. The callers shown
     * assign the new playlist to the playlist field before calling, so the isEqualTo check
     * compares the service's playlist with the new one as well.
     */
    private void transferAudioState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist1 != null)
            {
                Playlist.ensureInitialized();
                if (!playlist1.isEqualTo(playlist))
                {
                    if (!playlist1.isSameAs(newPlaylist))
                    {
                        // A service playlist that is neither equal to nor the same as the new one
                        // is left playing untouched.
                        return;
                    }
                    // The service's own index is kept when its item still equals the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first by item and then by URL, so a track that moved from position 2 to 5 is
                    // still found.
                    int i = playlist1.getCurrentIndex();
                    if (i == -1 || !AudioItem.isSameItem(playlist1.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            i = newPlaylist.indexOf(audioitem);
                            if (i == -1)
                            {
                                i = newPlaylist.indexOf(audioitem.url);
                            }
                        } else
                        {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i))
                    {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The playback state is copied even when the index mapping above is skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, or when its playlist is equal to or the
            // same as the new one; the new object then replaces it in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * i == -1 means derive the color from the toolbar theme attribute; if the theme lacks it, the
     * previous toolbarIconColor stays. A text color is derived from the icon color through the
     * themed context, and then the play, pause and stop icons and both texts are tinted with
     * toolbarIconColor.
     */
    private void applyToolbarTheme(int i)
    {
        if (i == -1)
        {
            int j = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (j != 0)
            {
                i = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, j));
                toolbarIconColor = i;
            }
        } else
        {
            toolbarIconColor = i;
        }
        toolbarTextColor = toolbarIconColor;
        int j = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (j != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, j), toolbarIconColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
        {
            // PorterDuff SRC_IN keeps the icon's shape and alpha and replaces its color with the
            // tint.
            imageview.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
        {
            imageview1.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(toolbarIconColor);
        }
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
        {
            textview1.setTextColor(toolbarIconColor);
        }
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if (imageview2 != null)
        {
            imageview2.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * i is the list position and j the type number 1, 2 or 4. The checks run in order: storage
     * mounted, a playlist, a valid item, not a live stream, and for type 1 a phone radio. Each
     * failure ends with a long toast; success starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int i, int j)
    {
        // "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read
        // and written.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(i))
                {
                    audioitem = playlist.getItem(i);
                } else
                {
                    audioitem = null;
                }
                if (audioitem != null)
                {
                    // Live streams have no file that could serve as a sound, so they are refused
                    // with the type's name in the message.
                    if (audioitem.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(j)), 1).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone radio.
                    if (!hasPhoneService() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(j)), 1).show();
    }

    /**
     * Looks the view up once and caches it; when the current layout has no such view the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the playlist to position i and, if the adapter has an item there and the service is
     * known, hands the playlist to the service and starts it with the play action and that index.
     */
    private void playTrack(int i)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((playlistadapter != null ? playlistadapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi treat the title as unset and read
            // it from the service again.
            trackTitleView = null;
            // Without a binding, the same play intent is used to bind, where 1 is
            // BIND_AUTO_CREATE; the UI update then waits for onServiceConnected.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is kept for the saved bundle and for the no_track checks in AudioServiceReceiver,
     * even when the view cannot be found.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Maps the type numbers used by setRingtone to display names: 1 ringtone, 2 notification
     * sound, 4 alarm sound. Any other value, including request code 3, throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int i;
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 1:
                i = R.string.ringtone;
                break;
            case 2:
                i = R.string.notification_sound;
                break;
            case 4:
                i = R.string.alarm_sound;
        }
        return getString(i);
    }

    /**
     * Publishes a bare playlist, with storage path, modes and id but no tracks, through the
     * manager's static slot, then asks the manager to expand the four resource arrays and save the
     * result to the JSON file. The spinner started here stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5160_PlaylistManager.class);
        Playlist.Builder playlistexpander = new Playlist.Builder(this);
        playlistexpander.storagePath = "Radio5160/radio_playlist_157209_130378_5160";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = getPlaylistRepeatMode();
        playlistexpander.id = getClass().getName();
        Radio5160_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5160_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5160_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5160_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5160_track_types);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5160_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and then only swaps the playlist. The saved scroll position is
     * restored, and a pending autoplay starts only if the service is preparing, or is paused on a
     * different playlist; a requested track also starts while the service is stopped.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so row views and scroll
        // state are kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5160));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
            {
                playlistadapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's private preference file; listIndex was stored by
        // cleanUpAudioState and defaults to 0 on first launch.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // A requested track starts when the service is preparing or stopped, or is paused
                // on another playlist; a pause on this same playlist is left alone so the user's
                // paused track is not replaced.
                if (audioService.isPreparing() || audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // The generic autoplay of track 0 does not take over a stopped service, unlike the
                // requested-track case above.
                if (audioService.isPreparing() || audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preference file opened by name, unlike getPreferences(0); the shuffle and repeat modes are
     * stored here.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
    }

    /**
     * Returns the activity playlist's shuffle mode first, then the service's, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index.
     * When no row is fully visible, for example on an empty list, -1 is replaced by 0. Nothing is
     * saved before the layout manager exists.
     */
    private void cleanUpAudioState()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
            {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds the same playlist as this screen; the audio
     * broadcasts and the prev/next buttons depend on this test.
     */
    private boolean isPlaybackActive()
    {
        boolean active;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
        {
            active = true;
        } else
        {
            active = false;
        }
        return active;
    }

    /**
     * Restores visibility after stopping, since the last tick may have left the time INVISIBLE.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * From API 23 the user must grant system-settings access separately; on older versions the
     * install-time permission is enough.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio; a missing manager is
     * treated as a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        if (telephonymanager != null && telephonymanager.getPhoneType() == 0)
        {
            return false;
        }
        return true;
    }

    // without a menu item yet, remember to start the progress once the menu exists
    private void startRefreshProgress()
    {
        boolean startLater;
        if (refreshItem != null)
        {
            // The refresh item's action view is expanded while loading and collapsed again by
            // stopRefreshProgress.
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else
        {
            startLater = true;
        }
        refreshInProgress = startLater;
    }

    /**
     * Looks up the seek bar if needed and returns both the bar and the time text to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Only acts when this screen's playlist is active in the service. The title is taken from the
     * service only when no title view is cached, and polling starts while playing, so the time
     * keeps counting after the activity returns.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int i = audioService.getPosition();
                setCurrentTimeText(i != -1 ? TimeFormatter.formatTime(i) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static slot before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.action.SAVE", null, this, Radio5160_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5160_playlist.json");
        Radio5160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions come from clicks without a valid row and are ignored.
        if (i < 0)
        {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as the item id, which onContextItemSelected reads back. Nothing
     * is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check inside setRingtone.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio5160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names of possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the system-settings screen opened by
     * requestWriteSettingsPermission. With access granted the flow continues into the storage
     * permission check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // 50: returning from the write settings screen
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    checkWritePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as actions; prev and next go
     * to the service only when this playlist is active, otherwise they just move the local index
     * and redraw the list; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The current index is sent as the track, or 0 when there is no playlist.
                int i = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", i);
                // The player type 3 given here matches the value the screen assigns to
                // audioService.playerType elsewhere.
                intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else {
            if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    // Without active playback only the highlighted index moves; nothing starts
                    // playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode; any other mode is left unchanged.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
                case ONE_TRACK:
                    setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setPlaylistRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id and reads the row position from the item id. Groups 1 to 4 fall
     * through to a true return when their flag is off, and items with id -1 or an unknown group go
     * to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if (i == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    audioitem.type.isStream();
                    // The fetch starts in onPrepareDialog(3), which reads gettingTrackInfo, so the
                    // field must be set before showDialog.
                    gettingTrackInfo = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
        case 1: // '\001'
            if (ringtoneAllowed)
            {
                // Writing system settings is checked first, because setting a sound needs both
                // that access and storage permission; the storage check follows once settings
                // access is present.
                if (canWriteSettings())
                {
                    checkWritePermission(1, i);
                    return true;
                }
                requestWriteSettingsPermission(1, i);
                return true;
            }
            break;

        case 2: // '\002'
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    checkWritePermission(2, i);
                    return true;
                }
                requestWriteSettingsPermission(2, i);
                return true;
            }
            break;

        case 3: // '\003'
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    checkWritePermission(3, i);
                    return true;
                }
                requestWriteSettingsPermission(3, i);
                return true;
            }
            break;

        case 4: // '\004'
            if (shareAllowed)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s1 = buildListeningText(audioitem);
                        // When the built text is empty, the share falls back to the listening_to
                        // text with the activity title.
                        String s2 = s1.length() == 0 ? getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameRes)) : s1;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s2);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        case 11:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isStream())
                {
                    // Separate request codes keep this PendingIntent and the load one below
                    // distinct. With flag 0 a matching existing PendingIntent is reused with its
                    // old extras, and extras alone do not make two intents different.
                    int requestCode = IdGenerator.nextId();
                    Playlist playlist1 = playlist;
                    String title = audioitem.title;
                    Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    if (playlist1 != null)
                    {
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", playlist1.playlistId);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio5160_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio5160_PlaylistManager.createLoadIntent(this, "Radio5160_playlist.json");
                    // The play intent carries a PendingIntent for the manager's load intent
                    // together with the playlist id and the manager's action prefix.
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null)
                    {
                        if (cacheService != null)
                        {
                            // The bound cache service receives the play PendingIntent directly;
                            // when it is unbound, the same request goes out as a DOWNLOAD intent
                            // with AUTOPLAY set to true.
                            cacheService.startDownload(audioitem.url, false, true, service);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioitem.url);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                }
            }
            return true;

        case 12:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isStream())
                {
                    // Downloads without autoplay. Streams and items that are not cacheable are
                    // skipped silently, as in the download-and-play case.
                    if (cacheService != null)
                    {
                        cacheService.download(audioitem.url);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioitem.url);
                    downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;

        case 13:
            if (playlist != null && cacheService != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    cacheService.cancelDownload(audioitem.url);
                    return true;
                }
            }
            return true;

        case 14:
        case 15:
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing; other rows are ignored.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setForceStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setForceStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

        case 18:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                // For the playing row the player is reset as well as the stored progress; for
                // other rows only the cache progress returns to 0, and only when the cache service
                // is bound.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                    audioService.resetPlayer();
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(i), 0);
                    }
                    changed = true;
                } else
                if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUrl(i), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        case 19:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    // Deletes through the bound service, or through a DELETE intent that starts
                    // the cache service when it is not bound.
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(audioitem.url);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioitem.url);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores the saved fields, then obtains the playlist.
     * When the manager is idle, an expandable playlist is loaded asynchronously and a plain one is
     * built here from resources; when the manager is busy only the flags are set and the broadcast
     * delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5160_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id they have in their own
            // layout.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(8);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content, so adapter changes skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppResources.getThemeColor(this);
        }
        boolean trackInfoPending = false;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key string must match the one written in onSaveInstanceState exactly.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                trackInfoPending = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so only a track requested through AutoPlayTrack can start automatically
        // after creation.
        autoPlayPending = false;
        if (!Radio5160_PlaylistManager.isLoadingOrExpanding(this))
        {
            int i = R.array.Radio5160_track_types;
            int j = R.array.Radio5160_track_files;
            playlistExpandable = Playlist.needsExpansion(this, i, j);
            if (playlistExpandable)
            {
                needsRefresh = true;
                long l;
                // An open or pending track info dialog loads the saved playlist with a maximum age
                // of 0 instead of the usual one.
                if (showingTrackInfo || trackInfoPending)
                {
                    l = 0L;
                } else
                {
                    // 0x5265c00 is 86,400,000 milliseconds, 24 hours, passed as the maximum age of
                    // the saved playlist.
                    l = 0x5265c00L;
                }
                startLoadPlaylist(l);
            } else
            {
                Playlist.Builder playlistexpander = new Playlist.Builder(this);
                playlistexpander.storagePath = "Radio5160/radio_playlist_157209_130378_5160";
                // The playlist is built synchronously here and shown at once, without the playlist
                // manager.
                Playlist.Builder playlistexpander1 = playlistexpander.withResources(this, R.array.Radio5160_track_files, R.array.Radio5160_track_titles, R.array.Radio5160_track_descriptions, R.array.Radio5160_track_types);
                playlistexpander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander1.shuffleMode = getPlaylistMode();
                playlistexpander1.repeatMode = getPlaylistRepeatMode();
                playlistexpander1.id = getClass().getName();
                playlist = playlistexpander1.build();
                refreshPlaylistView();
            }
        } else
        {
            // On recreation the flags come from the bundle, so they are only computed on a fresh
            // start.
            if (bundle == null)
            {
                boolean expandable = Playlist.needsExpansion(this, R.array.Radio5160_track_types, R.array.Radio5160_track_files);
                playlistExpandable = expandable;
                needsRefresh = expandable;
            }
            if (Radio5160_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 derives the tint from the theme until onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog for fetching it;
     * other ids go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch (i)
        {
        default:
            return super.onCreateDialog(i);

        case 2: // '\002'
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // text views and ScrollView.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3: // '\003'
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling interrupts the running fetch and removes the dialog, so a later
                    // request builds a fresh one; when no task is running the dialog simply
                    // closes.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;
        }
    }

    /**
     * Share is forced into the action bar with its icon, 2 being SHOW_AS_ACTION_ALWAYS, or removed
     * when sharing is off. The refresh item is kept only when needed, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown)
        {
            MenuItem menuitem1 = menu.findItem(R.id.share);
            if (menuitem1 != null)
            {
                menuitem1.setShowAsAction(2);
                if (menuitem1 != null)
                {
                    menuitem1.setShowAsAction(2);
                    menuitem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                startRefreshProgress();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels with interruption so a slow fetch cannot show a dialog on a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        // Refresh saves the list position and state first, then expands the playlist from
        // resources again; the spinner runs until the expansion broadcast arrives.
        case R.id.refresh:
            cleanUpAudioState();
            loadPlaylistFromResources();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String s = "";
            // While the service has a track, the share text uses the service's title unless it is
            // the no_track placeholder, then appends the URL. Otherwise the current playlist item
            // goes through buildListeningText.
            if (audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getTrackTitle();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                {
                    s = getString(R.string.listening_to, s1);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.hasUrl())
                {
                    if (s.length() > 0)
                    {
                        s = s + " ";
                    }
                    s = s + audioitem.url;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildListeningText(playlist.getCurrentItem());
            }
            String text = s.length() == 0 ? getString(R.string.listening_to, AppResources.getActivityTitle(this, appNameRes)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        // Both shuffle entries report false, so the parent's onOptionsItemSelected also sees them.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuitem))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps listIndex current for refreshPlaylistView after recreation.
        cleanUpAudioState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 the saved texts are copied into the views and each empty section is hidden; for
     * dialog 3 the fetch for gettingTrackInfo is started, or an error is posted when nothing is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    textview.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (view2 != null)
                        view2.setVisibility(0);
                    if (textview1 != null)
                    {
                        textview1.setText(trackArtist);
                        textview1.setVisibility(0);
                    }
                } else
                {
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (view2 != null)
                        view2.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }
                View view3 = trackInfoView.findViewById(R.id.album_heading);
                View view4 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (view3 != null)
                        view3.setVisibility(0);
                    if (view4 != null)
                        view4.setVisibility(0);
                    if (textview2 != null)
                    {
                        textview2.setText(trackAlbum);
                        textview2.setVisibility(0);
                    }
                } else
                {
                    if (view3 != null)
                        view3.setVisibility(8);
                    if (view4 != null)
                        view4.setVisibility(8);
                    if (textview2 != null)
                        textview2.setVisibility(8);
                }
                View view5 = trackInfoView.findViewById(R.id.year_heading);
                View view6 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (view5 != null)
                        view5.setVisibility(0);
                    if (view6 != null)
                        view6.setVisibility(0);
                    if (textview3 != null)
                    {
                        textview3.setText(trackYear);
                        textview3.setVisibility(0);
                    }
                } else
                {
                    if (view5 != null)
                        view5.setVisibility(8);
                    if (view6 != null)
                        view6.setVisibility(8);
                    if (textview3 != null)
                        textview3.setVisibility(8);
                }
                View view7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view8 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (view7 != null)
                        view7.setVisibility(0);
                    if (view8 != null)
                        view8.setVisibility(0);
                    if (textview4 != null)
                    {
                        textview4.setText(trackShoutcast);
                        textview4.setVisibility(0);
                    }
                } else
                {
                    if (view7 != null)
                        view7.setVisibility(8);
                    if (view8 != null)
                        view8.setVisibility(8);
                    if (textview4 != null)
                        textview4.setVisibility(8);
                }
                View view9 = trackInfoView.findViewById(R.id.description_heading);
                View view10 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (view9 != null)
                        view9.setVisibility(0);
                    if (view10 != null)
                        view10.setVisibility(0);
                    if (textview5 != null)
                    {
                        textview5.setText(trackDescription);
                        textview5.setVisibility(0);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // The scroll is posted because the text has not been laid out yet, and
                            // scrolling before layout would be clamped to 0.
                            scrollview.post(new Runnable()
                            {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                        return;
                    }
                } else
                {
                    if (view9 != null)
                        view9.setVisibility(8);
                    if (view10 != null)
                        view10.setVisibility(8);
                    if (textview5 != null)
                        textview5.setVisibility(8);
                }
                return;
            }
        } else
        if (i == 3)
        {
            final AudioItem audioitem = gettingTrackInfo;
            if (audioitem != null)
            {
                if (audioitem.type.isStream())
                {
                    // A stream URL equal to lastBadHtml skips the network request and shows the
                    // dialog with an empty result straight away.
                    if (isNewBadHtml(audioitem.url))
                    {
                        gettingTrackInfo = audioitem;
                        StreamMetadataTask.LoadCallback listener = new Radio5160LoadCallback(this, audioitem);
                        StreamMetadataTask streammetadatatask = new StreamMetadataTask(listener);
                        // The task is stored before it executes so the progress dialog's cancel
                        // handler can reach it.
                        infoTask = streammetadatatask;
                        streammetadatatask.execute(new String[] {
                            audioitem.url
                        });
                        return;
                    }
                    showTrackInfo(audioitem, LoadResult.empty());
                    return;
                }
                gettingTrackInfo = audioitem;
                TrackInfoTask.Callback listener = new Radio5160TrackInfoCallback(this, audioitem);
                if (audioitem.isAsset())
                {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(listener);
                    infoTask = assetmetadatatask;
                    try
                    {
                        String uri = audioitem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder, so folder "tracks" and
                        // URL "a.mp3" open "tracks/a.mp3"; without a folder the URL is used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // When the asset cannot be opened, the task fields are cleared and a
                        // runnable is posted with the item so the dialog flow still ends.
                        ioexception.printStackTrace();
                        infoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                            handler.post(new Radio5160ShowTrackInfoTask(this, audioitem));
                        }
                        return;
                    }
                }
                HtmlFetchTask htmlfetchtask = new HtmlFetchTask(listener);
                infoTask = htmlfetchtask;
                htmlfetchtask.execute(new String[] {
                    audioitem.url
                });
                return;
            }
            // Nothing to fetch, so the progress dialog is removed with the error toast.
            if (handler != null)
            {
                handler.post(new Radio5160UnableToGetTrackInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The answer to a request from checkWritePermission. When granted, the sound is set for the
     * stored position with the type mapped from the request code (1 to 1, 2 to 2, 3 to 4). Any
     * answer, including a refusal, clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch (i)
        {
        case 1: // '\001'
            // An empty grant array means the request was interrupted, and it is treated like a
            // refusal.
            if (ai.length > 0 && ai[0] == 0)
            {
                int j = pendingRingtoneType;
                int k = 1;
                setRingtone(j, k);
            }
            break;

        case 2: // '\002'
            if (ai.length > 0 && ai[0] == 0)
            {
                int j = pendingRingtoneType;
                int k = 2;
                setRingtone(j, k);
            }
            break;

        case 3: // '\003'
            if (ai.length > 0 && ai[0] == 0)
            {
                int j = pendingRingtoneType;
                int k = 4;
                setRingtone(j, k);
            }
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, an expansion that has not been loaded yet is run again, and a
     * saved playlist is reloaded with the one-day maximum age; other statuses leave the current
     * list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestarted();
            PlaylistStatus playliststatus = Radio5160_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
            {
                startLoadPlaylist(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause resets the flag, so it stays true from here until the next pause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, including the dialog's live scroll offset when it is open, plus
     * the refresh flags and the status text, under the keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null)
        {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                // The offset is read from the live view, since the field is only updated here.
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers three local receivers for audio state,
     * ringtone results and playlist manager results. It then refreshes the now-playing UI from the
     * current service reference, which onStop does not clear.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // Binding alone does not call onStartCommand; the START intent reaches the service's
            // onBind with player type 3 as an extra.
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, 1);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // LocalBroadcastManager delivers only broadcasts sent through it in this process, so
            // these actions never reach other apps.
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            audioIntentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, to avoid overlapping writes to the JSON file.
        if (playlistExpandable && !Radio5160_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // Unbinding does not trigger onServiceDisconnected, so both flags are reset here;
            // serviceStarting must be cleared or the next onStart would skip binding.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next lookup find them again; the refresh spinner is
        // stopped and its pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // i is the new background color for the controls and j the icon color, with -1 meaning
        // none; a j of -1 makes applyToolbarTheme fall back to the theme.
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(s);
            }
        }

    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * own, keeps the shuffle mode, takes over the service's position and is redrawn; a failed load
     * falls back to expanding the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean sharesPlaylist;
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    sharesPlaylist = true;
                else
                    sharesPlaylist = false;
                Playlist.RepeatMode repeatmode = getPlaylistRepeatMode();
                // Read before the assignment below, so getPlaylistMode still returns the old
                // playlist's shuffle mode and the user's choice carries over.
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist playlist1 = Radio5160_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    transferAudioState(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back at once; the expanded case below skips this
                    // because the expand request asked the manager to save.
                    savePlaylist();
                    // A service that had no playlist, or the old one, is switched to the new
                    // object even if transferAudioState returned early.
                    if (sharesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                loadPlaylistFromResources();
                return;
            }
            if ("com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean sharesPlaylist;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    sharesPlaylist = true;
                else
                    sharesPlaylist = false;
                Playlist.RepeatMode repeatmode1 = getPlaylistRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                Playlist playlist2 = Radio5160_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    transferAudioState(playlist);
                    refreshPlaylistView();
                    if (sharesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Only ERROR carries a status; PlaylistStatus.valueOf throws on a name it does not
            // know. Only ERROR_EXPANDING changes anything, by stopping the spinner.
            if (!"com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.mivorio.dev130378.app157209.Radio5160.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (s1 != null)
                {
                    switch (PlaylistStatus.valueOf(s1))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;

                    default:
                        return;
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
     * Updates the controls from service broadcasts; every broadcast is ignored unless this
     * screen's playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!isPlaybackActive())
                return;
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(s1))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On Stopped the title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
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
                // Every state change redraws the list so the rows show the new playing or paused
                // marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(s))
            {
                if (seekBar != null)
                {
                    int j = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setCurrentTimeText(TimeFormatter.formatTime(j));
                    return;
                }
                int j = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.formatTime(j));
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s4 = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                if (s4 != null && s4.length() != 0)
                {
                    // A non-empty text that arrives while the service is stopped is replaced by an
                    // empty title; an empty or missing text becomes the no_track placeholder.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        s4 = "";
                    }
                } else
                {
                    s4 = getString(R.string.no_track);
                }
                setTrackTitle(s4);
                return;
            }
            // Only ERROR carries a message, which replaces the title; TRACK_CHANGED needs nothing
            // here.
            if (!"com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(s) && "com.mivorio.dev130378.app157209.broadcast.ERROR".equals(s))
            {
                String s5 = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (s5 != null)
                {
                    setTrackTitle(s5);
                }
            }
        }

    }

    // brings the cache entries of the playlist in line with the current playback
    final class AudioCacheSyncTask extends AsyncTask
    {

        /**
         * Walks every playlist item that has a cache entry, on a worker thread, and corrects the
         * entries: kept files that are missing or whose storage is unavailable become unavailable,
         * downloaded files are marked available or reset, queued items may start downloading, and
         * stale play states are stopped. The loop ends early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null)
            {
                boolean keepCached = CacheSettings.isStorageAvailable();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem audioitem = playlist.getItem(j);
                        if (audioitem != null)
                        {
                            String uri = audioitem.url;
                            boolean isCurrent = audioitem.matches(currentItem);
                            if (cacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = cacheService.getItem(uri);
                                if (cacheitem.keep)
                                {
                                    // A kept entry is marked unavailable when storage is off or
                                    // its file is gone; a kept file that still exists stays
                                    // unchanged.
                                    if (!(keepCached && isCachedFileExisting(cacheitem.path)))
                                    {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && isCachedFileExisting(cacheitem.path))
                                    {
                                        cacheService.setAvailable(uri, true);
                                    } else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                if (autoQueue && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isCacheable() && !audioitem.type.isStream())
                                    {
                                        cacheService.download(audioitem.url);
                                    }
                                } else
                                if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent))
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the active playlist mirrors the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // untouched otherwise.
                            if (isActive && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else
                                if (audioService.isPaused())
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the file availability checks run; no play
                    // states are changed.
                    int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem audioitem = playlist.getItem(j);
                        if (audioitem != null)
                        {
                            String uri = audioitem.url;
                            if (cacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = cacheService.getItem(uri);
                                if (cacheitem.keep)
                                {
                                    if (keepCached && isCachedFileExisting(cacheitem.path))
                                    {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else
                                {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepCached && isCachedFileExisting(cacheitem.path))
                                    {
                                        cacheService.setAvailable(uri, true);
                                    } else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            // The flag tells onPostExecute whether any entry changed and the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn on the main thread only when an entry changed and the task was
            // not cancelled.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
