/*
 * Shows a list of radio stations and drives a bound audio service with play, pause, stop, next and
 * previous intents, then mirrors the service's state back into the controls, the title and the
 * elapsed time. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop undoes all of it, so the bound references are only fresh between those two
 * calls. The playlist is either built directly from resource arrays or passed through a playlist
 * manager service that loads, expands and saves it and reports back by broadcast. Each playlist
 * that arrives replaces the field, is handed to the service and is pushed into the recycler
 * adapter. Context menu entries open the track info dialogs, set ringtones after a chain of
 * permission checks, share the station, and manage cached downloads.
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
 * Radio player activity. It shows the station playlist in a recycler view
 * together with the play, pause and stop controls and the elapsed time.
 */
public class Radio163132 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
     * each one, and onPrepareDialog fills the info dialog or, for the progress dialog, starts the
     * background fetch whose callback later opens the info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private static boolean controlsEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker activityChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when playerConnection connects and nulled only in onDestroy, so it still holds the last
     * service after onStop unbinds; almost every use is guarded by a null check or by
     * isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds only while
     * this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not outlive the unbinding
     * of the cache service it reads.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root view of the info dialog, inflated once by onCreateDialog and read again by
     * onPrepareDialog and onSaveInstanceState for its text views and scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo text fields are what the info dialog displays; onSaveInstanceState writes them
     * and onCreate reads them back, so the dialog comes back with the same content after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while a fetch is in progress, saved as
     * "GettingTrackInfo" so the fetch can be started again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it may be touched from background task callbacks; isNewBadHtml compares a
     * URL against it, and a stream whose URL equals it skips the metadata fetch. Saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed through the playlist manager service instead of being
     * built in place; it decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist exist;
     * refreshAdapter and the service connection reset it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested while the refresh menu item did not exist yet,
     * so onCreateOptionsMenu can show it once the item is created.
     */
    private boolean refreshProgressFlag;
    /**
     * Whether the options menu keeps its refresh item; true only for playlists that go through
     * expansion.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the info dialog is on screen; OK and cancel on the dialog clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no color resolved yet; onCreate replaces it with the theme color, and the share
     * fallback text passes it on when fetching the activity title.
     */
    int accentColor = -1;
    /**
     * Request id (1 ringtone, 2 notification, 3 alarm) and playlist index of a ringtone action
     * that is waiting for a permission; -1 in either means nothing is pending. They carry the
     * request through the permission dialog, the system settings screen and the permission result
     * callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Control color for the play, pause and stop icons and the title and time text;
     * applyToolbarColors overwrites it from the theme or the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, before the connection arrives, so a
     * second onStart in between does not bind again; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are added, and onContextItemSelected checks
     * the same flag again before acting; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blink runnable applies to the elapsed time view; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts onto the main thread; used to move
     * dialog work out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * refreshAdapter or by the service connection, whichever finds both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service and reconciles playlists with it: the service keeps playing what
     * it had unless it holds nothing, then any pending auto play request is honored.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference whose get() yields the service instance; it is cast
            // to AudioService, so this connection must only be used for that service.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            isRadioPlayer();
            updatePlaybackUi();

            // When the service is paused on this playlist the elapsed time starts blinking right
            // away, matching what the Paused broadcast would do.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkRunnable != null)
                {
                    blinkRunnable.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three cases follow: the service already holds a non-empty copy of this playlist,
                // which is adopted so its current index and state are kept; it holds a non-empty
                // but different playlist, which is left alone; or it holds none, and this
                // activity's playlist is handed over.
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(newPlaylist))
                    {
                        playlist = newPlaylist;

                        audioService.playerType = 3;
                        audioService.setForceStart(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter is switched to the service's copy so row highlighting
                        // follows the index the service is actually using.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart(isCacheEnabled());
                }

                isCacheEnabled();

                // An explicit track beats the generic auto play, and both are cleared so the
                // request runs only once; for example a launch with AutoPlayTrack 2 plays index 2,
                // resets both flags and returns before autoPlayPending is looked at.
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
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it hands the service two cache file names, the
     * shared one to setCurrent and this activity's own one to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio163132_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The loader is dropped together with the binding so nothing keeps using the
            // disconnected service through it.
            cacheLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Blinks the elapsed time while playback is paused: BlinkTimer repeats the runnable, start is
     * called on the Paused state, and every other state stops it and forces the view visible so it
     * never stays hidden.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // Applies the stored visibility and then inverts it, so consecutive runs alternate
                // visible, invisible, visible.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once per second while the
     * service is playing.
     */
    private Runnable positionUpdater = new Runnable()
    {
        // Refreshes the position from the service and reposts itself every 1000 ms through a view,
        // so the chain ends by itself as soon as the service stops reporting that it plays.
        // Layouts with a seek bar update bar and text; the radio layout without one updates only
        // the text.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // The service reports -1 when it has no position; the text then falls back to
                    // "0:00" instead of formatting a negative time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    }
                    else
                    {
                        // The seek bar gets the raw -1 as well, while the text shows "0:00".
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // only repeat if running and not paused

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                    return;
                }

                isRadioPlayer();
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setTimeText(formatTime(pos));
                }
                else
                {
                    setTimeText("0:00");
                }

                // only repeat if running and not paused

                if (audioService.isPlaying())
                {
                    // timeCurrentView has just been looked up by setTimeText, which is why this
                    // branch posts through it instead of the seek bar.
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year) url" inside the listening_to string,
     * leaving out empty parts. For example title T, artist A, no album and year Y give "T (A, Y)";
     * an item with a URL gets it appended after a space. An untitled item falls back to its bare
     * URL, and a null item yields listening_to with empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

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

                // The parenthesis is opened only when at least one of artist, album or year is
                // present, so a bare title stays bare.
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
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty here, so the URL always follows a single space, for
                // example "T (A) " plus the URL.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                // No title: the URL becomes the whole text; with no URL either the text stays "".
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Last step before setting a sound: stores the request, then checks write access to external
     * storage. It either shows a rationale dialog, asks the system directly with requestId as
     * request code (the answer comes back in onRequestPermissionsResult), or, when already
     * granted, calls setAsRingtone at once. Ids 1, 2 and 3 select ringtone, notification and
     * alarm.
     */
    private void requestRingtoneAction(int requestId, int arg)
    {
        pendingPermissionRequest = requestId;
        pendingPermissionArg = arg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // With a rationale due, the dialog decides: positive asks the system for the
            // permission, while negative, any other button or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored field as request code, which equals requestId
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio163132.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionRequest);
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
                // Returning here leaves the pending values set, since the dialog or the permission
                // callback still needs them.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestId);
            return;
        }

        // Permission is already granted, so the sound is set immediately; an id outside 1 to 3
        // does nothing but still clears the pending values.
        switch (requestId)
        {
            case 1:
            {
                setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
        // PlaylistManagerReceiver handles; callers pass 86400000 ms (24 × 60 × 60 × 1000, one day)
        // or 0 as maxAge.
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.action.LOAD", null,
                this, Radio163132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio163132_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo()
    {
        pendingTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Called with a fetch result, possibly off the main thread, so all dialog work is posted to
     * the handler. The pending task and item are cleared first so no later cancel or save touches
     * the finished fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result)
    {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown so the two
                    // never overlap.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // LoadResult.empty() is compared by identity; only that exact instance, or
                    // null, counts as no result, and then only the title is shown with no stream
                    // section.
                    if (result == null || result == LoadResult.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A description goes under the title after one blank line; the stream
                        // section lists status, current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getDescription().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero online value selects the online status text, zero the offline
                        // one.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset so new information always opens at the top rather
                    // than where a previous dialog was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both playlist objects, since the activity's playlist and the
     * service's may be separate instances, then stores the enum name under "PLAYLIST_MODE" with a
     * synchronous commit. The toast appears only for a non-empty message, so the options menu
     * path, which passes null, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist curPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (curPlaylist != null)
        {
            curPlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service copy is changed through setRepeatMode and
     * the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Positive and negative buttons share one listener, so each listener tells them apart by the
     * which value; back and outside touches reach cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service plays and it is this playlist; otherwise the
     * play button is shown. Exactly one of the two is visible once both are found, and missing
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isDownloadEnabled()
    {
        return false;
    }

    /**
     * Returns whether the cached copy of a file exists on storage.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        // Returns false without a bound cache service or with an empty name; otherwise it checks
        // the path the service derives from the name. It touches the file system and is called
        // from CacheUpdateTask's background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String source)
    {
        // True for any non-null source when lastBadHtml is null; a source equal to lastBadHtml
        // returns false, which makes the stream info path skip its fetch.
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Takes milliseconds, the unit both getPosition and the POSITION_CHANGED extra supply.
     */
    private static String formatTime(int msecs)
    {
        return TimeFormatter.formatTime(msecs);
    }

    /**
     * First link in the ringtone chain when the app may not change system settings: a dialog
     * offers the system screen for this package, opened with request code 50. onActivityResult
     * picks the request up again with the stored id and index and moves on to
     * requestRingtoneAction.
     */
    private void requestWriteSettingsPermission(int requestId, int arg)
    {
        pendingPermissionRequest = requestId;
        pendingPermissionArg = arg;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service, keeping
     * the current track selected when the service is playing a copy of it.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service plays neither the
        // current playlist nor one with the new one's identity, it keeps what it has. Otherwise
        // the playing item is located in the new list, first by the service's index, then by item,
        // then by URL; for example, an item at index 4 that sits at 6 after expansion moves the
        // selection to 6. A service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(curItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the new list's end leaves the new playlist's own
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so rows drawn from the new playlist show
                // the same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String msg)
    {
        // Null and empty messages are dropped.
        if (msg != null && msg.length() > 0)
        {
            // Reuse one toast so consecutive messages replace each other.

            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean isRadioPlayer()
    {
        return true;
    }

    private void applyToolbarColors(int color)
    {
        // -1 means no explicit color: the control color of the toolbar theme is used, and without
        // such a theme iconColor keeps its previous value. onCreate passes -1 and
        // onToolbarSwatchReady passes the swatch's title text color.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            iconColor = color;
        }

        // Only toolbarIconColor gets the theme tint; the controls below are all colored with
        // iconColor.
        toolbarIconColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(iconColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-stream item and,
     * for ringtones only, a phone. The first failed check shows a long toast naming the reason.
     * When all pass, the item, playlist folder and sound type go to SetRingtoneService, which
     * reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int playlistIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An invalid index yields null, which produces the "could not get selected item"
                // toast below.
                final AudioItem audioItem = (playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null);
                if (audioItem != null)
                {
                    // Live streams can't be used as a ringtone, notification or alarm sound.

                    if (audioItem.type.isStream())
                    {
                        String ringType = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, ringType);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a telephone there is no ringtone to set.

                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                    return;
                }

                int msg = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Storage is not mounted; the message names the requested kind of sound.
        String ringType = getRingtoneTypeName(ringtoneType);
        String msg = getString(R.string.unable_to_set_no_external_storage, ringType);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String timeStr)
    {
        // The view is looked up lazily and the cached reference reused; onStop does not clear this
        // one.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeStr);
        }
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Play the audio file at the given position in the list.
     */
    private void playTrack(int position)
    {
        // The index is set on the activity's playlist before anything else, even when nothing can
        // be played.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so this needs recyclerView from onCreate; without an
        // item or a service nothing more happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);

            // The play action and service class come from the running service; TRACK_INDEX tells
            // it which entry of the just-set playlist to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);

            startService(intent);

            // updatePlaybackUi sets the title only when this reference is null, so clearing it
            // makes the next update read the new track's title.
            trackTitleView = null;

            // When not bound, the same intent is used to bind; the connection then updates the UI,
            // so this path returns early.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTitleText(String text)
    {
        // Kept in statusText so it survives recreation through the saved state and can be compared
        // against the no_track text.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        // Returns OFF; PlaylistManagerReceiver applies this value to every playlist it receives.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name: alarm, ringtone or notification sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    private static String getRadioEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // Builds an empty playlist shell with the storage path, automatic expansion, the current
        // shuffle mode and the class name as id, registers it as the manager's current playlist,
        // and only then starts the EXPAND request with the four resource arrays and the JSON file
        // name. The reply, PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, ends the
        // refresh progress shown here.
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio163132_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Radio163132/radio_playlist_157209_130378_163132";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio163132_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163132_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163132_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163132_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163132_track_types);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio163132_playlist.json");

        // The manager is asked to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void refreshAdapter()
    {
        // Create the adapter once and then swap out the playlist from
        // then on.

        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio163132));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // List scroll is restored from "listIndex", written by savePlaylistState; a missing key
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play waits for both the playlist and the service. A requested track starts when the
        // player is stopped, or paused on a different playlist; a player busy with this same list
        // is left alone. For example, paused on this list with AutoPlayTrack 3 does not restart
        // anything, yet the request is still cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Start the requested track if the player is stopped, or paused on another playlist.

                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            else
            {
                // With neither request pending there is nothing to clear, so the method returns
                // here.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A preference file shared under a fixed name, separate from getPreferences, which holds
        // only this activity's list position and state.
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Order of sources: the activity's playlist, then the service's current mode, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaylistState()
    {
        // Saves the first fully visible row, storing 0 when no row is fully visible and -1 comes
        // back, together with the playlist's playback state name and current index. Runs in
        // onPause and before a manual refresh.
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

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

    private boolean isPlayingPlaylist()
    {
        // Identity check through isSameAs; it decides whether service broadcasts and service state
        // are applied to this screen at all.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Runtime write settings access exists from API 23 (M); earlier versions are always
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhone()
    {
        // A missing telephony manager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction()
    {
        // With the menu item present, its action view is expanded now; otherwise the flag defers
        // it to onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressFlag = false;
        }
        else
        {
            refreshProgressFlag = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressFlag = false;
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service plays this playlist. With a track it shows the position
        // and, while playing, starts the one-second position updater; without one it shows "0:00".
        // Play and pause buttons follow the service in both cases.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getTrackTitle());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? formatTime(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The activity's playlist is registered with the manager before the SAVE request so the
        // manager has the list to write; the PLAYLIST_SAVED reply triggers nothing.
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.action.SAVE", null,
                this, Radio163132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio163132_playlist.json");

        Radio163132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getRadioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids name the action and the item id carries the playlist position: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. A null
        // item gets a generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries are offered only on devices with a phone, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio163132_activity_title);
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
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen.

        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                {
                    requestRingtoneAction(pendingPermissionRequest, pendingPermissionArg);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            // Play, pause and stop send intents to the service; previous and next do so only when
            // the service plays this list, and otherwise just move the local selection and redraw
            // rows without any audio.
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Play starts the playlist's current entry, or index 0 when there is no
                        // playlist.
                        int selData = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", selData);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getRadioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            int msg = R.string.error_no_playlist;
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            int msg = R.string.error_no_playlist;
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode newState;
                    int msg;

                    // Toggles between the two modes: SEQUENTIAL goes to SHUFFLE and any other mode
                    // back to SEQUENTIAL, with a matching toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        msg = R.string.audio_shuffle_is_on;
                        newState = Playlist.ShuffleMode.SHUFFLE;
                    }
                    else
                    {
                        msg = R.string.audio_shuffle_is_off;
                        newState = Playlist.ShuffleMode.SEQUENTIAL;
                    }

                    setShuffleMode(newState, getString(msg));
                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode newState;
                    int msg;

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                    // counts as OFF, so the first tap selects ONE_TRACK. Any other value returns
                    // without a change.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                        {
                            msg = R.string.repeating_current_song;
                            newState = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }

                        case ONE_TRACK:
                        {
                            msg = R.string.repeating_all_songs;
                            newState = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            msg = R.string.repeat_is_off;
                            newState = Playlist.RepeatMode.OFF;
                            break;
                        }

                        default:
                        {
                            return;
                        }
                    }

                    setRepeatMode(newState, getString(msg));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        // The item id is the playlist position set in onCreateItemContextMenu and the group id is
        // the action; id -1 belongs to the base class.
        final int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is stored and the progress dialog shown; onPrepareDialog for that
        // dialog starts the fetch for trackInfoItem.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isStream();
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
            {
                // Sound entries first make sure system settings may be written; if so they go
                // straight to the storage permission step, if not they open the write settings
                // prompt. A disabled entry falls through to return true.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAction(1, position);
                        return true;
                    }

                    requestWriteSettingsPermission(1, position);
                    return true;
                }

                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAction(2, position);
                        return true;
                    }

                    requestWriteSettingsPermission(2, position);
                    return true;
                }

                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneAction(3, position);
                        return true;
                    }

                    requestWriteSettingsPermission(3, position);
                    return true;
                }

                break;
            }

            case 4:
            {
                // Shares the item's text as plain text, falling back to the activity title when
                // the built text is empty; a missing playlist or item shows a toast instead and
                // still counts as handled.
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppResources.getActivityTitle(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }

            case 11:
            {
                // Download the item and play it once the download is complete.

                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        // Two PendingIntents with separate ids from IdGenerator, so the play
                        // intent and the playlist load intent are not matched to each other or to
                        // earlier ones sharing a request code.
                        int autoPlayRequestId = IdGenerator.nextId();
                        Playlist curPlaylist = playlist;
                        String name = audioItem.title;

                        // The play intent carries everything the service needs to resume this list
                        // after the download: index, player type, playlist id, manager prefix,
                        // title and a pending intent that reloads the playlist file.
                        intent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);

                        if (curPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", curPlaylist.playlistId);
                        }

                        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio163132_PlaylistManager.getActionPrefix());

                        if (name != null && !name.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", name);
                        }

                        Intent loadIntent = Radio163132_PlaylistManager.createLoadIntent(this, "Radio163132_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestId, intent, 0);
                        if (pendingIntent != null)
                        {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same pending intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getRadioEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                break;
            }

            case 12:
            {
                // Plain download without auto play, through the bound cache service or, failing
                // that, a DOWNLOAD intent with AUTOPLAY false; streams and non-cacheable items are
                // skipped.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }

                        intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it the action falls through
                // and still returns true.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }

                break;
            }

            case 14:
            case 15:
            {
                playTrack(position);

                getRadioEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:
            {
                // Pause applies only when that row is the current track of the service on this
                // playlist; for any other row nothing happens, and true is still returned.
                boolean playing = (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                if (playing)
                {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            case 17:
            {
                boolean playing = (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                if (playing)
                {
                    audioService.playerType = 3;
                    audioService.setForceStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            case 18:
            {
                // Reset the item; if it is the current track of the player, reset the player too.

                if (audioService != null && playlist != null)
                {
                    // Progress for the item's URL is reset to 0; for the current track the player
                    // is reset as well. Without a cache service and with another row selected
                    // nothing changes and the rows are not redrawn.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The cached copy is deleted directly when bound, otherwise through a
                        // DELETE intent keyed by the item's URL.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }

                        intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every case that breaks out of the switch is reported as handled.
        return true;
    }

    /**
     * Called when the activity is created. Sets up the controls and the list,
     * restores the saved state and loads or builds the playlist.
     *
     * @param savedInstanceState The bundle of state data passed to this activity, used to restore saved state on rotations, etc.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, ringtone and playlist services.

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio163132_activity_title);

        // Inflate the radio controls into the music controls stub.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated radio controls keep the id from their own layout; a failed
        // inflation hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button gets this activity as its click listener; onClick switches on the
        // view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required; later code such as playTrack reads its adapter without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppResources.getThemeColor(this);
        }

        // True when the track info dialog is showing or its data is still being fetched.

        boolean trackInfoPending;

        // trackInfoPending becomes true if the info dialog was showing or a fetch was still in
        // progress, and it decides the maxAge passed to loadPlaylist below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is put back on screen immediately, before any broadcast arrives.
                setTitleText(statusText);
            }

            refreshProgressFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Three paths: manager idle and the list needs expansion, so the saved list is loaded;
        // manager idle and the list is static, so it is built from the resource arrays and shown
        // at once; manager busy, so its pending broadcast will deliver the list, and refresh
        // progress is shown if it is expanding.
        if (!Radio163132_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio163132_track_types, R.array.Radio163132_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;

                // 86400000 ms is one day; 0 is passed when restoring a visible or pending info
                // dialog.
                long maxAge = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storagePath = "Radio163132/radio_playlist_157209_130378_163132";

                Playlist.Builder tracks = builder.withResources(this, R.array.Radio163132_track_files,
                        R.array.Radio163132_track_titles, R.array.Radio163132_track_descriptions,
                        R.array.Radio163132_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();

                playlist = tracks.build();

                refreshAdapter();
            }
        }
        else
        {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio163132_track_types, R.array.Radio163132_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Radio163132_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Inflated once and kept in trackInfoView; onPrepareDialog refills it on every
                // show, and OK or cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // managed dialog; with no task running, cancelling leaves state untouched.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progress;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when visible, otherwise removed.
        if (shareMenuVisible)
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
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refresh is needed; a progress request that came in
        // before the menu existed is applied now.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressFlag)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops a running fetch, whose callback would otherwise act on this activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // fullyHandled is false when the base class should get the event.

        boolean fullyHandled = true;
        int id = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Shuffle items are applied silently and then also passed to the base class; repeat items
        // need a playlist, otherwise they go to the base class. Refresh saves the list position
        // before expanding again.
        switch (id)
        {
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                if (id == R.id.shuffle_mode_on)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                setShuffleMode(shuffleMode, null);
                fullyHandled = false;
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                if (playlist == null)
                {
                    fullyHandled = false;
                    break;
                }

                if (id == R.id.repeat_mode_off)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                else if (id == R.id.repeat_mode_single)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }

                setRepeatMode(repeatMode, null);
                break;
            }

            case R.id.goto_current_track:
            {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();

                getRadioEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.share:
            {
                String msg = "";

                // Prefers the service's title, unless it is the no_track text, followed by the
                // current URL; for example title T with URL U gives listening_to(T) then a space
                // and U. Without a service track it uses the playlist's current item, and an empty
                // result falls back to the activity title.
                if (audioService != null && audioService.hasTrack())
                {
                    String songName = audioService.getTrackTitle();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, songName);
                    }

                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasUrl())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += curItem.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        msg = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppResources.getActivityTitle(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                break;
            }

            default:
            {
                fullyHandled = false;
                break;
            }
        }

        if (!fullyHandled)
        {
            if (super.onOptionsItemSelected(item))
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
        // List position and playback state are stored on every pause, so they hold even if the
        // process is ended afterwards.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the info dialog each section (artist, album, year, stream info, description) shows
        // its heading, line and text only when its text is non-empty, and hides all three
        // otherwise; the title falls back to track_has_no_title.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog.

                        final ScrollView scrollLayout = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollLayout != null)
                        {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollLayout.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollLayout.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG)
        {
            // Preparing the progress dialog is what starts the fetch: streams query stream
            // metadata, assets are read from the APK, and any other item has its URL fetched as
            // HTML. No item means an unable-to-get-info message is posted.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // Live streams are queried for their stream metadata.

                if (audioItem.type.isStream())
                {
                    // A stream whose URL equals lastBadHtml skips the fetch and shows the info
                    // right away with an empty result.
                    if (isNewBadHtml(audioItem.url))
                    {
                        trackInfoItem = audioItem;

                        StreamMetadataTask.LoadCallback callback = new Radio163132LoadCallback(this, audioItem);

                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.url});
                        return;
                    }

                    showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }

                trackInfoItem = audioItem;
                TrackInfoTask.Callback holder = new Radio163132TrackInfoCallback(this, audioItem);

                if (audioItem.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(holder);
                    pendingTask = task;

                    try
                    {
                        String filename = audioItem.url;
                        String audioFolder = (playlist != null ? playlist.folder : null);

                        // Asset paths are prefixed with the playlist folder, so folder "f" and
                        // file "a.mp3" open "f/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder))
                        {
                            filename = audioFolder + "/" + filename;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(filename);

                        task.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        // A file that cannot be opened clears the fetch state and still shows the
                        // info, posted to the handler.
                        e.printStackTrace();
                        pendingTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio163132ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    return;
                }

                HtmlFetchTask task = new HtmlFetchTask(holder);
                pendingTask = task;
                task.execute(new String[]{audioItem.url});
                return;
            }

            if (handler != null)
            {
                handler.post(new Radio163132UnableToGetTrackInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the ids requestRingtoneAction passed to the system. A grant on the
        // first result sets the sound for the stored index; denials and empty results do nothing.
        // The pending values are cleared afterwards in every case, including codes passed to the
        // base class.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only managed playlists react: EXPANDED expands again, SAVED reloads with a one-day
        // maxAge, and other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.onActivityRestarted();

            PlaylistStatus status = Radio163132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys here must match those read in onCreate. The scroll offset is read from the live
        // view only while the dialog is showing; otherwise no offset is written and onCreate falls
        // back to 0.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressFlag);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // The audio service is bound with a START action and player type 3; the cache service
        // whenever it is not bound. Receivers are registered with the local broadcast manager only
        // when their field is null, and onStop nulls them after unregistering, so each one is
        // registered at most once per start.
        super.onStart();

        streamMode = PodcastPreferences.getPlaybackMode(this);

        // Don't bind more than once.

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has an effect only if the service reference is still set and plays this list; on a first
        // start the connection updates the UI when it arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Managed playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio163132_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service; it keeps running on its own.

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor)
    {
        // -1 means no swatch color; then only the text colors are updated, and the title text
        // color may itself be -1, which selects the theme colors.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null)
            {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout that provides the recycler, the music_controls stub and the ad container used
        // in onCreate.
        setContentView(R.layout.audio_main);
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

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist, push it to the service
     * and refresh the adapter; LOADED also saves it and updates the playback UI. NOT_LOADED starts
     * an expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean oldPlayingTheSame = false;
                // The service counts as playing the old list when it has no playlist or one with
                // the same identity; computed before the field is replaced, because the comparison
                // uses the old playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    oldPlayingTheSame = true;
                }

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                // The repeat mode comes from getRepeatMode and the shuffle mode is read before the
                // field changes, so the old playlist's shuffle setting carries over to the new
                // one.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio163132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updateServicePlaylist(playlist);

                    // Refresh the playlist adapter with the loaded playlist and save it.

                    refreshAdapter();
                    savePlaylist();

                    // oldPlayingTheSame can only be true with a non-null service, so this call
                    // needs no further check.
                    if (oldPlayingTheSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isDownloadEnabled();
                    isRadioPlayer();
                    updatePlaybackUi();

                    // As in the service connection, a service paused on this list starts the
                    // blinking time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist yet, so expand it from the resources.

                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean oldPlayingTheSame = false;
                // Same reconciliation as for a loaded list, except that the expanded list is not
                // saved here and the refresh progress ends afterwards even when no playlist came
                // back.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    oldPlayingTheSame = true;
                }

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio163132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updateServicePlaylist(playlist);

                    // Refresh the playlist adapter with the expanded playlist.

                    refreshAdapter();

                    if (oldPlayingTheSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app157209.Radio163132.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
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
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore the service's broadcasts while it plays another playlist.

            if (!isPlayingPlaylist())
            {
                return;
            }

            // Each state sets the buttons, the blinking and the time to match the player;
            // afterwards rows are redrawn so their indicators follow the new state.
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action))
            {
                String newStateStr = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateStr);
                switch (newState)
                {
                    // A new track is starting: its title is shown, the pause button appears and
                    // the time resets to "0:00".
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && timeCurrentView != null)
                        {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    // The seek bar is looked up here if needed, progress and time go back to zero,
                    // and the title is cleared unless it already shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null && timeCurrentView != null)
                        {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }

                        break;
                    }

                    // updatePlaybackUi also restarts the one-second position updater, which
                    // stopped reposting while playback was paused.
                    case Playing:
                    {
                        isDownloadEnabled();
                        isRadioPlayer();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && timeCurrentView != null)
                        {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action))
            {
                // The radio layout may have no seek bar.

                if (seekBar != null)
                {
                    // The position arrives in milliseconds in the SEEK_POSITION extra, defaulting
                    // to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                }
                else
                {
                    isRadioPlayer();
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");

                // Without text show "no track"; once stopped, clear the title instead.

                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Non-empty text is cleared once the service has stopped and the title shows
                    // something other than no_track; for example title "S" after a stop becomes
                    // "". Empty or missing text shows the no_track string.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action))
            {
                // Service error messages replace the title text.
                String msg = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Background task that brings the cache state of every playlist item up
     * to date with the files on storage and the state of the player.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Owning activity; every step reads the playlist, the services and the recycler view
         * through it, so it has to be set before execute.
         */
        Radio163132 activity;

        /**
         * Reconciles the cache entries of every playlist item off the main thread, stopping early
         * when cancelled. With the audio service it also starts queued downloads, marks stale
         * playing entries stopped and writes the current item's state; without it only
         * availability is checked. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the match below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Kept files are only ever marked unavailable here, when storage
                                // is gone or the file is missing; this pass never marks them
                                // available again.
                                if (cacheItem.keep)
                                {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.path))
                                    {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the cacheItem fetched above, before the
                                // updates just made.
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isStream())
                                    {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the player: streaming gives
                            // STREAMING, other playback PLAYING, paused PAUSED; a stopped player
                            // leaves the entry untouched.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;

                    // Without the service, only availability is reconciled: kept files with
                    // present storage and entries not DOWNLOADED are skipped and do not count as a
                    // change.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep)
                                {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.path))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setAvailable(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.path))
                                    {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boxed result is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
