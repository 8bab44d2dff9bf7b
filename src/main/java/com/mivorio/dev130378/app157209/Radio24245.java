/*
 * Shows a radio-station playlist in a RecyclerView and drives playback by sending play, pause,
 * stop, previous and next intents to AudioService, which it also binds in onStart so handlers can
 * read its playlist and state. The list is built directly from resource arrays, or, when it needs
 * expansion, loaded, expanded and saved by Radio24245_PlaylistManager, whose results return as
 * local broadcasts to PlaylistManagerReceiver. Row context menus carry the track index as item id
 * and the action as group id. Ringtone requests survive the settings and permission round trips in
 * pendingRequestCode and pendingRequestTrack, and track info loads in a background task between
 * two managed dialogs.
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
 * The activity passes itself three times as the adapter's listener in refreshList, so row taps
 * arrive in onItemClick and row long-presses in onCreateItemContextMenu, while taps on the
 * inflated control bar arrive in onClick.
 */
public class Radio24245 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    public void onItemClick (int index) {
        // A negative index means no row was resolved, so nothing is selected or played. Otherwise
        // playTrack moves the playlist cursor and, when the service is bound, starts that row.
        if (index < 0) return;
        playTrack (index);
        getEventName ();
        getActivityTitleForAnalytics ();
    }

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int index) {
        // The track index is stored as each entry's item id and the action as its group id, which
        // is how onContextItemSelected recovers both. An index outside the playlist gives no
        // entries at all. With the fields as initialized, only the track-info and share entries
        // are added, because the ringtone, notification and alarm flags start false.
        if (playlist == null) return;
        if (!playlist.isValidIndex (index)) return;
        AudioItem item = playlist.getItem (index);
        if (item != null) {
            menu.setHeaderTitle (item.title);
            menu.add (CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle (R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; hasPhoneService counts a missing
        // TelephonyManager as having one, so only a device reporting PHONE_TYPE_NONE loses the
        // entry.
        if (ringtoneEnabled && hasPhoneService ()) {
            menu.add (CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add (CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add (CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add (CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Playback preferences live in a named file, holding PLAYLIST_MODE and REPEAT_MODE as enum
     * names; the scroll row, player state and current track go instead to getPreferences, which is
     * private to this activity.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences ("com.mivorio.dev130378.app157209.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Radio24245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

// MARK >>> Activity Result

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Reached when the user comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted and a request is still pending,
        // the ringtone flow resumes with the same code and track; if not, the pending pair is
        // reset to -1 so a later result cannot replay it. Below API 23 canWriteSettings always
        // returns true.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings ()) {
                if (pendingRequestCode != -1 &&
                    pendingRequestTrack != -1) {
                    setRingtoneWithPermission (pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

// MARK >>> Back Pressed

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

// MARK >>> Button Clicks

    @Override
    public void onClick (View view) {
        // Buttons act through startService intents rather than direct calls; play, pause and stop
        // return early until the playback connection has set audioService.
        if (view == null) return;
        int id = view.getId ();
        if (id == R.id.play) {
            if (audioService == null) return;
            // The service is handed this playlist before the play intent so the TRACK_INDEX extra
            // indexes into it. With no playlist the index sent is 0. Player type 3 is the same
            // value this class assigns to playerType in every place it sets it.
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
            int trackIndex = (playlist != null)
                ? playlist.getCurrentIndex ()
                : 0;
            intent.putExtra ("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", trackIndex);
            intent.putExtra ("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            startService (intent);
            getEventName ();
            getActivityTitleForAnalytics ();
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
            startService (intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
            startService (intent);
        } else if (id == R.id.prev) {
            // When the service is playing this list, the service moves the track. Otherwise only
            // the local cursor moves and the list is redrawn so its highlighted row follows. With
            // no playlist at all a toast reports it.
            if (isPlayingPlaylist ()) {
                Intent intent = new Intent (audioService.getPrevAction (), null, this, audioService.getClass ());
                startService (intent);
            } else if (playlist != null) {
                playlist.previous ();
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) adapter.notifyDataSetChanged ();
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same three-way choice as previous: service when it plays this list, local advance
            // marked MANUAL otherwise, toast without a playlist.
            if (isPlayingPlaylist ()) {
                Intent intent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
                startService (intent);
            } else if (playlist != null) {
                playlist.advance (Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) adapter.notifyDataSetChanged ();
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, each time with a toast and a saved preference through setPlaylistMode.
            Playlist.ShuffleMode shuffleMode = currentPlaybackMode ();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The switch starts from the playlist's current repeat mode, or OFF with no playlist.
            Playlist.RepeatMode repeatMode = (playlist != null)
                ? playlist.repeatMode
                : Playlist.RepeatMode.OFF;
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF; for example a list repeating one track switches to repeating all tracks, and
            // setRepeatMode both tells the service and saves the choice.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                    break;
            }
        }
    }

// MARK >>> Context Menu Selected

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        // The item id is the track index stored by onCreateItemContextMenu and the group id
        // chooses the action; an id of -1 is not a track row, so the item goes to the superclass
        // untouched.
        int id = menuItem.getItemId ();
        if (id == -1) return super.onContextItemSelected (menuItem);
        int menuGroupId = menuItem.getGroupId ();
        switch (menuGroupId) {
            case CONTEXT_MENU_RINGTONE:
                // The group id is passed on as the request code. This works because
                // CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION and CONTEXT_MENU_ALARM equal
                // RINGTONE_REQUEST_CODE, NOTIFICATION_REQUEST_CODE and ALARM_REQUEST_CODE (1, 2
                // and 3), the values setRingtoneWithPermission and onRequestPermissionsResult
                // switch on.
                if (ringtoneEnabled) {
                    // Use pending parameters to ensure consistency
                    // when returning from settings
                    if (canWriteSettings ()) {
                        setRingtoneWithPermission (CONTEXT_MENU_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission (CONTEXT_MENU_RINGTONE, id);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    // Use pending parameters to ensure consistency
                    // when returning from settings
                    if (canWriteSettings ()) {
                        setRingtoneWithPermission (CONTEXT_MENU_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission (CONTEXT_MENU_NOTIFICATION, id);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    // Use pending parameters to ensure consistency
                    // when returning from settings
                    if (canWriteSettings ()) {
                        setRingtoneWithPermission (CONTEXT_MENU_ALARM, id);
                    } else {
                        requestWriteSettingsPermission (CONTEXT_MENU_ALARM, id);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    // The send intent stays null when the playlist or the item is missing, so a
                    // toast is shown instead and no share sheet opens. Here the item's details and
                    // URI go inside the listening_to template through buildNowPlayingText.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem (id);
                        if (item != null) {
                            String text = buildNowPlayingText (item);
                            if (text.length () == 0) {
                                text = getString (R.string.listening_to, AppResources.getActivityTitle (this, fallbackIconRes));
                            }
                            intent = new Intent (android.content.Intent.ACTION_SEND);
                            intent.setType ("text/plain");
                            intent.putExtra (android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    if (intent != null) {
                        startActivity (intent);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem (id);
                    if (item != null) {
                        item.type.isStream ();
                        // The item is parked in pendingTrackItem before showDialog because
                        // onPrepareDialog for the progress dialog reads it to start the fetch;
                        // onSaveInstanceState also stores it, so a recreated activity can pick the
                        // request up again.
                        pendingTrackItem = item;
                        showDialog (DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem (id);
                    // Only cacheable, non-stream items are downloaded. The play intent wrapped in
                    // autoPlayPendingIntent carries the track index, playlist id, manager prefix,
                    // title when present, and a nested PendingIntent that reloads the playlist
                    // file; it is handed to the cache service as the autoplay action. Each
                    // PendingIntent gets its own request code from IdGenerator, so the system does
                    // not treat the two as the same PendingIntent.
                    if (item != null && item.isCacheable () && !item.type.isStream ()) {
                        int pendingIntentId = IdGenerator.nextId ();
                        Playlist curPlaylist = playlist;
                        String titlePref = item.title;
                        Intent autoPlayIntent = new Intent ("com.mivorio.dev130378.app157209.audio.action.PLAY",
                            null, this, AudioService.class);
                        autoPlayIntent.putExtra ("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", id);
                        autoPlayIntent.putExtra ("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                        if (curPlaylist != null) {
                            autoPlayIntent.putExtra ("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID",
                                curPlaylist.playlistId);
                        }
                        autoPlayIntent.putExtra ("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio24245_PlaylistManager.getActionPrefix ());
                        if (titlePref != null && !titlePref.isEmpty ()) {
                            autoPlayIntent.putExtra ("com.mivorio.dev130378.app157209.extra.TITLE", titlePref);
                        }
                        Intent playlistIntent = Radio24245_PlaylistManager.createLoadIntent (this,
                            "Radio24245_playlist.json");
                        autoPlayIntent.putExtra ("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService (this, IdGenerator.nextId (), playlistIntent, 0));
                        PendingIntent autoPlayPendingIntent =
                            PendingIntent.getService (this, pendingIntentId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the URI, the autoplay flag and the pending intent
                            // starts the service, so the download is requested either way.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload (item.url, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent ("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext (), AudioCacheService.class);
                                intent.putExtra ("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);
                                intent.putExtra ("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                intent.putExtra ("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);
                                startService (intent);
                            }
                            getEventName ();
                            getActivityTitleForAnalytics ();
                        } else {
                            Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ENQUEUE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem (id);
                    // Enqueueing applies the same cacheable, non-stream test but asks for a plain
                    // download, with autoplay false and no pending intent.
                    if (item != null && item.isCacheable () && !item.type.isStream ()) {
                        if (audioCacheService != null) {
                            audioCacheService.download (item.url);
                        } else {
                            Intent intent = new Intent ("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext (), AudioCacheService.class);
                            intent.putExtra ("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);
                            intent.putExtra ("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                            startService (intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent path here, so with
                // the service unbound the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem (id);
                    if (item != null) {
                        audioCacheService.cancelDownload (item.url);
                    }
                }
                break;
            case CONTEXT_MENU_UNDOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem (id);
                    if (item != null) {
                        // Deleting the cached copy has both paths: a direct call when bound, or a
                        // DELETE intent carrying the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile (item.url);
                        } else {
                            Intent intent = new Intent ("com.mivorio.dev130378.app157209.AudioCache.action.DELETE",
                                null, getApplicationContext (), AudioCacheService.class);
                            intent.putExtra ("com.mivorio.dev130378.app157209.extra.FROM_URI", item.url);
                            startService (intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GOTO_TRACK:
            case CONTEXT_MENU_PLAY:
                playTrack (id);
                getEventName ();
                getActivityTitleForAnalytics ();
                break;
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Must be in correct state
                    boolean playing = isPlayingPlaylist () && playlist.isCurrentIndex (id);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setForceStart (false);
                        Intent intent = new Intent (audioService.getPauseAction (),
                            null, this, audioService.getClass ());
                        startService (intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    // Must be in correct state
                    boolean playing = isPlayingPlaylist () && playlist.isCurrentIndex (id);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setForceStart (false);
                        Intent intent = new Intent (audioService.getStopAction (),
                            null, this, audioService.getClass ());
                        startService (intent);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_NOW:
                if (audioService != null && playlist != null) {
                    // Play-now asks the cache service to place the URI at INSERT_BEFORE_CURRENT
                    // (0). When the chosen row is already playing, the player is reset first.
                    // enqueued stays false when the cache service is unbound and the row is not
                    // playing, so the list is redrawn only after a request was actually made.
                    boolean enqueued = false;
                    // Must be in correct state
                    boolean sameList = isPlayingPlaylist ();
                    boolean playing = sameList && playlist.isCurrentIndex (id);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setForceStart (false);
                        audioService.resetPlayer ();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress (playlist.getUrl (id), INSERT_BEFORE_CURRENT);
                        }
                        enqueued = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress (playlist.getUrl (id), INSERT_BEFORE_CURRENT);
                        enqueued = true;
                    }
                    if (enqueued) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                        if (adapter != null) adapter.notifyDataSetChanged ();
                    }
                }
                break;
            default:
                return super.onContextItemSelected (menuItem);
        }
        return true;
    }

// MARK >>> Create

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // The broadcast manager is taken here because onStart registers receivers with it. The
        // radio control layout replaces the ViewStub, and NO_ID leaves the inflated root with the
        // id from its own layout.
        super.onCreate (savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance (this);
        setToolbarTitle (R.string.Radio24245_activity_title);
        ViewStub stub = (ViewStub)findViewById (R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource (R.layout.radio_controls);
            stub.setInflatedId (View.NO_ID);
            View inflated = stub.inflate ();
            if (inflated == null) {
                stub.setVisibility (View.GONE);
            }
        }
        // Each button is looked up only if not cached yet, and the activity is the click listener
        // for all three; a layout lacking a button just leaves that field null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener  (this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById (R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener (this);
        }
        recyclerView = (RecyclerView)findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
        // -1 marks the field as unset; it is filled once from AppResources.getThemeColor and later
        // passed to getActivityTitle when share text falls back to the activity title.
        if (fallbackIconRes == -1) {
            fallbackIconRes = AppResources.getThemeColor (this);
        }
        boolean restoringTrackInfo = false;
        // Reads the keys written by onSaveInstanceState. A restored pendingTrackItem means a
        // track-info fetch was in flight, which later lifts the one-day age limit on the playlist
        // load. A restored status text is put back on the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable ("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");
            if (statusText != null) {
                setTrackTitle (statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
        Intent intent = getIntent ();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }
        pendingAutoScroll = false;
        // When the playlist manager is idle, needsExpansion picks the path. An expandable list is
        // loaded from the JSON file with an age limit of 86400 × 1000 = 86,400,000 ms (one day),
        // or 0 while a track-info dialog is shown or being restored, and the result arrives
        // through PlaylistManagerReceiver. A list that needs no expansion is built here
        // synchronously from the four resource arrays and shown at once.
        if (!Radio24245_PlaylistManager.isLoadingOrExpanding (this)) {
            playlistExpandable = Playlist.needsExpansion (this,
                R.array.Radio24245_track_types, R.array.Radio24245_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long minAgeMilli = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    minAgeMilli = 86400 * 1000L; // Daily
                }
                loadPlaylist (minAgeMilli);
            } else {
                Playlist.Builder expander = new Playlist.Builder (this);
                expander.storagePath = "Radio24245/radio_playlist_157209_130378_24245";
                expander = expander.withResources (this,
                    R.array.Radio24245_track_files,
                    R.array.Radio24245_track_titles,
                    R.array.Radio24245_track_descriptions,
                    R.array.Radio24245_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentPlaybackMode ();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // Identify the calling activity.
                expander.id = getClass ().getName ();
                playlist = expander.build ();
                refreshList ();
            }
        } else {
            // While the manager is busy, a fresh start recomputes both flags, but a recreated
            // activity keeps the ones restored from its bundle; an expansion still running puts
            // the refresh spinner back.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.needsExpansion (this,
                    R.array.Radio24245_track_types, R.array.Radio24245_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Radio24245_PlaylistManager.isExpanding (this)) {
                showRefreshAction ();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay ();
        if (display != null) {
            displayRotation = display.getRotation ();
        }

        // Passing -1 makes applyToolbarColors read the control colour from the toolbar theme
        // attribute rather than use a palette accent.
        applyToolbarColors (-1);
    }

// MARK >>> Create Dialog

    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields each time the dialog is shown and onSaveInstanceState reads its scroll
                // offset. OK and cancel both clear showingTrackInfo, so the dialog is not saved as
                // open.
                trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder (this)
                    .setTitle (R.string.track_info_dialog_title)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener (new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create ();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog (this);
                progressDialog.setMessage (getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                // Cancelling stops the running fetch, forgets the pending item and removes the
                // managed dialog so the next showDialog builds a fresh one. When no task is
                // running, the cancel leaves those fields as they are.
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel (true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog (id);
    }

// MARK >>> Create Options Menu

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.radio_list_options_menu, menu);
        // The share entry is pinned to the action bar when shareMenuVisible is set and removed
        // otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }
        // The refresh entry exists only while refreshNeeded is true. Its MenuItem is kept for
        // showRefreshAction and hideRefreshAction, and a spin requested before the menu existed,
        // recorded in refreshSpinning, is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction ();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }
        return super.onCreateOptionsMenu (inflater, menu, false);
    }

// MARK >>> Delayed Ad Load

    @Override
    public void onDelayedAdLoad (){
        super.onDelayedAdLoad ();
        AdManager.loadContentAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

// MARK >>> Destroy

    @Override
    protected void onDestroy () {
        // Cancels an in-flight track-info fetch and drops the pending item and the service
        // reference before the superclass tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy ();
    }

// MARK >>> Options Item Selected

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Repeat and shuffle choices are collected in the switch and applied after it. A repeat
        // choice counts as handled only when a playlist exists. A shuffle choice is applied even
        // with no playlist but does not set handled, so the item still goes on to the superclass.
        int itemId = item.getItemId ();
        Playlist.RepeatMode repeatModeOption = null;
        Playlist.ShuffleMode playbackModeOption = null;
        switch (itemId) {
            case R.id.refresh:
                savePlaylistPosition ();
                expandPlaylist ();
                getEventName ();
                getActivityTitleForAnalytics ();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                repeatModeOption = Playlist.RepeatMode.OFF;
                break;
            case R.id.repeat_mode_all:
                repeatModeOption = Playlist.RepeatMode.ALL_TRACKS;
                break;
            case R.id.repeat_mode_single:
                repeatModeOption = Playlist.RepeatMode.ONE_TRACK;
                break;
            case R.id.shuffle_mode_off:
                playbackModeOption = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                playbackModeOption = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (intent);
                }
                handled = true;
                break;
            case R.id.share:
                // The text prefers the service's current title inside listening_to, with the item
                // URL appended after a space outside the template; a title equal to the no_track
                // placeholder is skipped. Without a service track it uses the playlist's current
                // item through buildNowPlayingText, and if the text is still empty the activity
                // title fills the template.
                String text = "";
                if (audioService != null && audioService.hasTrack ()) {
                    String nowPlaying = audioService.getTrackTitle ();
                    if (nowPlaying != null && nowPlaying.length () > 0 &&
                        !nowPlaying.equals (getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem ();
                    if (item2 != null && item2.hasUrl ()) {
                        if (text.length () > 0) text += " ";
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex () != -1) {
                    AudioItem item2 = playlist.getCurrentItem ();
                    text = buildNowPlayingText (item2);
                }
                if (text.length () == 0) {
                    text = getString (R.string.listening_to, AppResources.getActivityTitle (this, fallbackIconRes));
                }
                Intent intent = new Intent (android.content.Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (android.content.Intent.EXTRA_TEXT, text);
                startActivity (intent);
                handled = true;
                break;
        }
        if (repeatModeOption != null) {
            if (playlist != null) {
                setRepeatMode (repeatModeOption, null);
                handled = true;
            }
        }
        if (playbackModeOption != null) {
            setPlaylistMode (playbackModeOption, null);
        }
        if (handled) return true;

        if (super.onOptionsItemSelected (item)) {
            return true;
        }
        return false;
    }

// MARK >>> Pause

    @Override
    protected void onPause () {
        // Saves the first fully visible row, the playback state and the current index each time
        // the screen leaves the foreground; refreshList reads the row back.
        super.onPause ();
        savePlaylistPosition ();
        retainingInstance = false;
    }

// MARK >>> Prepare Dialog

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the track-info view from the trackInfo fields, which survive recreation. The
            // artist, album, year, shoutcast and description sections each show their heading,
            // divider and text only when the value is non-empty; for example an empty year hides
            // all three year views.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText (
                    (trackInfoTitle != null && trackInfoTitle.length () > 0)
                        ? trackInfoTitle
                        : getString (R.string.track_has_no_title)
                );
            }
            View heading = trackInfoView.findViewById (R.id.artist_heading);
            View lineView = trackInfoView.findViewById (R.id.artist_line);
            TextView textView1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
                if (heading != null) heading.setVisibility (View.VISIBLE);
                if (lineView != null) lineView.setVisibility (View.VISIBLE);
                if (textView1 != null) {
                    textView1.setText (trackInfoArtist);
                    textView1.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility (View.GONE);
                if (lineView != null) lineView.setVisibility (View.GONE);
                if (textView1 != null) textView1.setVisibility (View.GONE);
            }
            heading = trackInfoView.findViewById (R.id.album_heading);
            lineView = trackInfoView.findViewById (R.id.album_line);
            textView1 = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
                if (heading != null) heading.setVisibility (View.VISIBLE);
                if (lineView != null) lineView.setVisibility (View.VISIBLE);
                if (textView1 != null) {
                    textView1.setText (trackInfoAlbum);
                    textView1.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility (View.GONE);
                if (lineView != null) lineView.setVisibility (View.GONE);
                if (textView1 != null) textView1.setVisibility (View.GONE);
            }
            heading = trackInfoView.findViewById (R.id.year_heading);
            lineView = trackInfoView.findViewById (R.id.year_line);
            textView1 = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length () > 0) {
                if (heading != null) heading.setVisibility (View.VISIBLE);
                if (lineView != null) lineView.setVisibility (View.VISIBLE);
                if (textView1 != null) {
                    textView1.setText (trackInfoYear);
                    textView1.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility (View.GONE);
                if (lineView != null) lineView.setVisibility (View.GONE);
                if (textView1 != null) textView1.setVisibility (View.GONE);
            }
            heading = trackInfoView.findViewById (R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById (R.id.shoutcast_line);
            textView1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
                if (heading != null) heading.setVisibility (View.VISIBLE);
                if (lineView != null) lineView.setVisibility (View.VISIBLE);
                if (textView1 != null) {
                    textView1.setText (trackInfoShoutcast);
                    textView1.setVisibility (View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility (View.GONE);
                if (lineView != null) lineView.setVisibility (View.GONE);
                if (textView1 != null) textView1.setVisibility (View.GONE);
            }
            heading = trackInfoView.findViewById (R.id.description_heading);
            lineView = trackInfoView.findViewById (R.id.description_line);
            textView1 = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
                if (heading != null) heading.setVisibility (View.VISIBLE);
                if (lineView != null) lineView.setVisibility (View.VISIBLE);
                if (textView1 != null) {
                    textView1.setText (trackInfoDescription);
                    textView1.setVisibility (View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description text has been laid
                        // out. trackInfoScrollY is 0 for a newly opened dialog and the saved
                        // offset after recreation.
                        scrollView.post (new Runnable () {
                            @Override
                            public void run () {
                                scrollView.scrollTo (0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (heading != null) heading.setVisibility (View.GONE);
                if (lineView != null) lineView.setVisibility (View.GONE);
                if (textView1 != null) textView1.setVisibility (View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item, a posted task reports that info cannot be loaded. A stream
            // whose URL equals lastBadHtml skips the request and shows the dialog with an empty
            // result; other streams start StreamMetadataTask. trackInfoTask holds whichever task
            // runs so cancelling the progress dialog can stop it.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                if (handler != null) {
                    handler.post (new Radio24245UnableToGetTrackInfoTask (this));
                }
                return;
            }
            if (item.type.isStream ()) {
                boolean diff = isDifferentFromLastHtml (item.url);
                if (!diff) {
                    showTrackInfo (item, LoadResult.empty ());
                    return;
                }
                pendingTrackItem = item;
                StreamMetadataTask.LoadCallback delegate = new Radio24245LoadCallback (this, item);
                StreamMetadataTask metaTask = new StreamMetadataTask (delegate);
                trackInfoTask = metaTask;
                metaTask.execute (item.url);
            } else {
                pendingTrackItem = item;
                TrackInfoTask.Callback delegate = new Radio24245TrackInfoCallback (this, item);
                // Bundled assets are opened under the playlist folder, so folder "radio" and URL
                // "a.mp3" open "radio/a.mp3", while a null or empty folder opens the URL alone. If
                // opening fails, the task fields are cleared and a posted task shows the basic
                // info. Any other item has its URL fetched by HtmlFetchTask.
                if (item.isAsset ()) {
                    AssetMetadataTask task = new AssetMetadataTask (delegate);
                    trackInfoTask = task;
                    try {
                        String filename = item.url;
                        String path = (playlist != null) ? playlist.folder : null;
                        if (path == null || "".equals (path)) {
                            path = filename;
                        } else {
                            path += "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets ().openFd(path);
                        task.execute (afd);
                    } catch (IOException ex) {
                        ex.printStackTrace ();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post (new Radio24245ShowTrackInfoTask (this, item));
                        }
                    }
                } else {
                    HtmlFetchTask task = new HtmlFetchTask (delegate);
                    trackInfoTask = task;
                    task.execute (item.url);
                }
            }
            return;
        }
    }

// MARK >>> Prepare Menu

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu (menu);
    }

// MARK >>> Request Permissions Result

    @Override
    public void onRequestPermissionsResult (int requestCode,
        String[] permissions, int[] grantResults) {
        // The track comes from pendingRequestTrack, stored before the system prompt appeared.
        // Whatever the code, including codes passed to the superclass, the pending pair is reset
        // to -1 afterwards so a later result cannot reuse it.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem (pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem (pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem (pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

// MARK >>> Restart

    @Override
    protected void onRestart () {
        super.onRestart ();
        // Only an expandable playlist is refreshed on return: EXPANDED status starts a new
        // expansion, SAVED reloads the file with a limit of 86400 × 1000 = 86,400,000 ms, which
        // fits in an int, and other states leave the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestarted ();
            PlaylistStatus status = Radio24245_PlaylistManager.getStatus (this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist ();
            } else if (status == PlaylistStatus.SAVED) {
                long minAgeMilli = 86400 * 1000;
                loadPlaylist (minAgeMilli);
            }
        }
    }

// MARK >>> Restore Instance

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

// MARK >>> Resume

    @Override
    protected void onResume () {
        super.onResume ();
    }

// MARK >>> Retain Custom Non Config Instance

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the system is keeping an instance across a configuration change; onPause sets
        // the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }

// MARK >>> Save Instance State

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        // The keys match the reads in onCreate. The dialog's scroll offset is written only while
        // the dialog is shown; otherwise the key is absent and onCreate falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable ("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById (R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY ();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean ("NeedRefreshAction", refreshNeeded);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

// MARK >>> Start

    @Override
    protected void onStart () {
        super.onStart ();
        // The playback mode is reread from preferences on every start. serviceBindRequested stops
        // a second bind while the first is still pending; onStop clears both flags after
        // unbinding, so each start binds at most once.
        playbackMode = PodcastPreferences.getPlaybackMode (this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent ("com.mivorio.dev130378.app157209.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra ("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService (intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not bound; onStop unbinds it and
        // clears the flag.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent ("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService (cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so every start leaves exactly one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver (audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver (setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver (playlistManagerReceiver, intentFilter);
            }
        }
        // Returns early unless the service is bound and playing this list; on a first start the
        // connection callback performs the same refresh once binding completes.
        refreshPlaybackUi ();
    }

// MARK >>> Stop

    @Override
    protected void onStop () {
        super.onStop ();
        // The playlist is saved when it is expandable and the manager is not already saving or
        // expanding it. Unbinding clears both bind flags so the next onStart binds again. Cached
        // title and seek bar views are dropped to be looked up afresh, and the spinner is
        // collapsed.
        if (playlistExpandable && !Radio24245_PlaylistManager.isSavingOrExpanding (this)) {
            savePlaylist ();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService (playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService (cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction ();
    }

// MARK >>> Toolbar Swatch ready

    @Override
    protected void onToolbarSwatchReady (int bgColor, int accentColor) {
        // A bgColor of -1 means no swatch, so the control bar keeps its colour; the accent is
        // passed on either way, and -1 there makes applyToolbarColors read the theme.
        if (bgColor != -1) {
            toolbarSwatch = bgColor;
            LinearLayout layout = (LinearLayout)findViewById (R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor (toolbarSwatch);
            }
        }
        applyToolbarColors (accentColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView (R.layout.audio_main);
    }

// MARK >>> Inner Types

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Every broadcast is ignored unless the bound service is playing this activity's
            // playlist, so playback of another list never changes this screen.
            String action = intent.getAction ();
            boolean playingRadio = isPlayingPlaylist ();
            if (!playingRadio) {
                return;
            }
            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals (action)) {
                String stateString = intent.getStringExtra ("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra ("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name, since valueOf throws
                // for null or any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf (stateString);
                switch (playbackState) {
                    // Preparing resets the bar and time to zero and shows the pause button;
                    // stopping the blink sets the time view visible again.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle (audioService.getTrackTitle ());
                        }
                        updatePlayPauseButtons (true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility (View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setTimeText ("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById (R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setTimeText ("0:00");
                        updatePlayPauseButtons (false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility (View.VISIBLE);
                        }
                        // Don't blank if show custom text.
                        if (statusText != null &&
                            !statusText.equals (getString (R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi ();
                        updatePlayPauseButtons (true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility (View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink timer, which keeps toggling the time view until
                    // Preparing, Stopped or Playing stops it.
                    case Paused:
                        updatePlayPauseButtons (false);
                        if (blinkTimer != null) {
                            blinkTimer.start ();
                        }
                        break;
                }
                // After any state change the list is redrawn so row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) adapter.notifyDataSetChanged ();
            } else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals (action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra, default 0, drives both the seek bar and the time
                    // label through TimeFormatter; without a seek bar only the label changes.
                    int seekPos = intent.getIntExtra ("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seekPos);
                    setTimeText (TimeFormatter.formatTime (seekPos));
                } else {
                    int seekPos = intent.getIntExtra ("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText (TimeFormatter.formatTime (seekPos));
                }
            } else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                String nowPlayingText = intent.getStringExtra ("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text arriving
                // while Stopped is replaced by an empty title when a status other than no_track is
                // showing; for example with "Connection lost" on screen, an incoming "Song" blanks
                // the title.
                if (nowPlayingText == null || nowPlayingText.length () == 0) {
                    nowPlayingText = getString (R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState () == AudioService.PlaybackState.Stopped) {
                    // Don't blank out if something is displayed.
                    if (statusText != null &&
                        !statusText.equals (getString (R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle (nowPlayingText);
            } else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals (action)) {
            } else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals (action)) {
                // An error with a message replaces the title and, through setTrackTitle, the saved
                // status text.
                String errorMessage = intent.getStringExtra ("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle (errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entry for each playlist URL with the files on disk and with
     * the player's state, off the main thread, and redraws the list afterwards if any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio24245 owner;

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final Object doInBackground (Object[] objects) {
            boolean changed = false;
            // Nothing is checked unless both the playlist and the cache service are present; the
            // result is then false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isStorageAvailable ();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled ();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs
                        (owner.audioService.getPlaylist ());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row counts as now playing.
                    AudioItem nowPlayingItem = samePlaylist
                        ? owner.audioService.getCurrentItem ()
                        : AudioItem.empty ();
                    for (int i = 0, size = owner.playlist.size (); i < size; i++) {
                        if (isCancelled ()) break;
                        AudioItem item = owner.playlist.getItem (i);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean isNowPlaying = item.matches (nowPlayingItem);
                        boolean isValid = owner.audioCacheService.hasEntry (uri);
                        if (isValid) {
                            CacheItem cacheItem = owner.audioCacheService.getItem (uri);
                            // A kept entry whose file is missing, or whose storage is unavailable,
                            // is marked unavailable. A downloaded entry is marked available when
                            // its file exists and reset to NONE otherwise, counting as a change
                            // either way.
                            if (cacheItem.keep) {
                                boolean isAvailable = keepFiles &&
                                    owner.audioCacheService != null && cacheItem.path != null &&
                                    cacheItem.path.length () > 0 &&
                                    new File (owner.audioCacheService.getCachedFilePath (cacheItem.path)).exists ();
                                if (!isAvailable) {
                                    owner.audioCacheService.setAvailable (uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isAvailable = keepFiles &&
                                    owner.audioCacheService != null && cacheItem.path != null &&
                                    cacheItem.path.length () > 0 &&
                                    new File (owner.audioCacheService.getCachedFilePath (cacheItem.path)).exists ();
                                if (isAvailable) {
                                    owner.audioCacheService.setAvailable (uri, true);
                                } else {
                                    owner.audioCacheService.setState (uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded when auto-download is on and the item
                            // is cacheable and not a stream. PLAYING or STREAMING entries that are
                            // not the service's current row become STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable () && !item.type.isStream ()) {
                                    owner.audioCacheService.download (uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isNowPlaying) {
                                    owner.audioCacheService.setState (uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Only the row the service is playing goes further: it becomes STREAMING
                        // or PLAYING while the player plays and PAUSED while paused; a stopped
                        // player leaves the entry unchanged.
                        if (!samePlaylist) continue;
                        if (!isNowPlaying) continue;
                        CacheItem.CacheState newState;
                        if (owner.audioService.isPlaying ()) {
                            if (owner.audioService.isStreaming ()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                            owner.audioCacheService.setState (uri, newState);
                            changed = true;
                        } else if (owner.audioService.isPaused ()) {
                            newState = CacheItem.CacheState.PAUSED;
                            owner.audioCacheService.setState (uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player only availability is reconciled and play states are
                    // left alone; rows without a cache entry, kept entries whose file exists and
                    // entries in other states are skipped.
                    for (int i = 0, size = owner.playlist.size (); i < size; i++) {
                        if (isCancelled ()) break;
                        AudioItem item = owner.playlist.getItem (i);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean isValid = owner.audioCacheService.hasEntry (uri);
                        if (!isValid) continue;
                        CacheItem cacheItem = owner.audioCacheService.getItem (uri);
                        if (cacheItem.keep) {
                            boolean isAvailable = keepFiles &&
                                owner.audioCacheService != null && cacheItem.path != null &&
                                cacheItem.path.length () > 0 &&
                                new File (owner.audioCacheService.getCachedFilePath (cacheItem.path)).exists ();
                            if (isAvailable) continue;
                            owner.audioCacheService.setAvailable (uri, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isAvailable = keepFiles &&
                                owner.audioCacheService != null && cacheItem.path != null &&
                                cacheItem.path.length () > 0 &&
                                new File (owner.audioCacheService.getCachedFilePath (cacheItem.path)).exists ();
                            if (isAvailable) {
                                owner.audioCacheService.setAvailable (uri, true);
                            } else {
                                owner.audioCacheService.setState (uri, CacheItem.CacheState.NONE);
                            }
                        } else continue;
                        changed = true;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheServer = owner.audioCacheService;
            }
            return new Boolean (changed);
        }

        @Override
        protected final void onPostExecute (Object result) {
            CacheSyncTask task = this;
            Boolean changed = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw even when entries changed.
            if (!task.isCancelled () && changed &&
                owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter ();
                if (adapter != null) adapter.notifyDataSetChanged ();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // playingList is computed against the old playlist before the swap; a service with
                // no playlist also counts, so the loaded list is handed to it.
                boolean playingList = (audioService != null &&
                    (audioService.getPlaylist () == null ||
                        audioService.getPlaylist ().isSameAs (playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode ();
                Playlist loadedList = Radio24245_PlaylistManager.getCurrentPlaylist ();
                // The loaded list gets repeat OFF and the current shuffle mode, takes the
                // service's position and state through restorePlaylistState, is shown, and is
                // saved back through the manager.
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState (playlist);
                    refreshList ();
                    savePlaylist ();
                    if (playingList) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi ();
                    if (audioService != null && isPlayingPlaylist ()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState ();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            // Get the blinking started.
                            if (blinkTimer != null) blinkTimer.start ();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // A file that could not be loaded is rebuilt from the resource arrays by a new
                // expansion.
                expandPlaylist ();
            } else if ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // Handled like a load, except the list is not saved here, since expandPlaylist
                // asked the manager to save after expanding, and the spinner is stopped even when
                // no list came back.
                boolean playingList = (audioService != null &&
                    (audioService.getPlaylist () == null ||
                        audioService.getPlaylist ().isSameAs (playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode ();
                Playlist loadedList = Radio24245_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState (playlist);
                    refreshList ();
                    if (playingList) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction ();
            } else if ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
            } else if ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.broadcast.ERROR".equals (action)) {
                // Only an expanding error stops the spinner; load and save errors change nothing.
                // valueOf requires the STATUS extra to be a PlaylistStatus name.
                String statusString = intent.getStringExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf (statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction ();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals (action)) {
                // Do nothing
            } else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals (action)) {
            }
        }
    }

// MARK >>> Properties

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * serviceBindRequested is set as soon as bindService is called, serviceBound only once the
     * connection callback has run.
     */
    private boolean serviceBound, serviceBindRequested;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate; onStart registers and onStop unregisters the three receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

// MARK >>> Methods

    private String buildNowPlayingText (AudioItem item) {
        // Builds "listening to" text from the title with artist, album and year in brackets, for
        // example "Song (Band, Album, 1999)". The item's URI is added after it. An untitled item
        // uses its URI, and a null item gives empty text inside the template.
        String s = "";
        if (item != null) {
            Object nowPlaying = item.title;
            if (nowPlaying != null && ((String)nowPlaying).length () > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistDefined = (artist == null || artist.length() == 0) ? false : true;
                boolean albumDefined = (album == null || album.length() == 0) ? false : true;
                boolean yearDefined = (year == null || year.length () == 0) ? false : true;
                // Artist leads the bracket and missing parts are skipped without empty commas:
                // album and year alone give "Song (Album, 1999)", year alone "Song (1999)", and
                // none gives just "Song". The URL follows after a space when hasUrl is true, and
                // the whole result goes into the listening_to template.
                if (!artistDefined && !albumDefined && !yearDefined) {
                } else {
                    nowPlaying = (String)nowPlaying + " (";
                    if (artistDefined) {
                        nowPlaying = (String)nowPlaying + (String)artist;
                        if (albumDefined) {
                            nowPlaying = (String)nowPlaying + ", " + (String)album;
                        }
                        if (yearDefined) {
                            nowPlaying = (String)nowPlaying + ", " + (String)year;
                        }
                    } else if (albumDefined) {
                        nowPlaying = (String)nowPlaying + (String)album;
                        if (yearDefined) {
                            nowPlaying = (String)nowPlaying + ", " + (String)year;
                        }
                    } else if (yearDefined) {
                        nowPlaying = (String)nowPlaying + (String)year;
                    }
                    nowPlaying = (String)nowPlaying + ")";
                }
                s = (String)nowPlaying;
                if (item.hasUrl ()) {
                    if (s.length () > 0) s = s + " ";
                    s = s + item.url;
                }
            } else {
                String uri = item.url;
                // An untitled item with a null or empty URL leaves s empty, so the template is
                // filled with empty text.
                if (uri != null && uri.length () > 0) {
                    s = item.url;
                }
            }
        }
        String nowPlayingText = getString(R.string.listening_to, s);
        return nowPlayingText;
    }

    private void setRingtoneWithPermission (int requestCode, final int index) {
        // The pending pair is stored first because the rationale dialog and the system prompt
        // finish later, in onRequestPermissionsResult. Without storage permission, a rationale
        // dialog comes first when the platform asks for one; OK requests the permission under
        // pendingRequestCode, and any other outcome clears the pair. With permission held, the
        // ringtone type follows from the code (1, 2 or 3) and the pair is cleared; any other code
        // does nothing.
        pendingRequestCode = requestCode;
        pendingRequestTrack = index;
        if (ContextCompat.checkSelfPermission (this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog (message,
                    new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick (DialogInterface dialog, int result) {
                            switch (result) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions (Radio24245.this,
                                        new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener () {
                        @Override
                        public void onCancel (DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions (this,
                    new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneFromItem (index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtoneFromItem (index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtoneFromItem (index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    private void loadPlaylist (long maxAgeMilli) {
        // Sends a LOAD request for the playlist file to the manager service; the outcome arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        String path = "Radio24245_playlist.json";
        Intent intent = new Intent (Radio24245.this,
            Radio24245_PlaylistManager.class);
        intent.setAction ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.action.LOAD");
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", path);
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService (intent);
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void clearTrackInfo () {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    void showTrackInfo (final AudioItem item, final LoadResult result) {
        // The task fields are cleared at once, but the dialog work is posted to the handler so it
        // runs on the main thread after the caller returns.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post (new Runnable () {
                @Override
                public void run () {
                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // An empty result shows just the item title and blank shoutcast text.
                    // Otherwise the title is followed by two line breaks and the result
                    // description when there is one, and the shoutcast text lists online status,
                    // current and unique listeners, peak listeners, maximum listeners and bitrate
                    // on separate lines.
                    if (result == null || result == LoadResult.empty ()) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty ("line.separator");
                        trackInfoTitle = (result.getDescription ().length () > 0)
                            ? item.title + separator + separator + result.getDescription ()
                            : item.title;
                        shoutcastText =
                            getString ((result.online != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline
                            ) +
                                separator +
                                getString (R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) +
                                separator +
                                getString (R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                                separator +
                                getString (R.string.metadata_max_listeners,
                                    result.maxListeners) +
                                separator +
                                getString (R.string.metadata_bitrate,
                                    result.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections for this dialog; the description comes from the item and the
                    // scroll starts at the top.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml (item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which can be a
     * separate object, stores the mode name under PLAYLIST_MODE, and toasts only a non-empty
     * message; the options menu passes null and stays silent.
     */
    private void setPlaylistMode (Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist ()
            : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs ();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString ("PLAYLIST_MODE", shuffleMode.name ());
                editor.commit ();
            }
        }
        if (message != null && message.length () > 0) {
            showToast (message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service hears through its own setRepeatMode and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode (repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs ();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", repeatMode.name ());
                editor.commit ();
            }
        }
        if (message != null && message.length () > 0) {
            showToast (message);
        }
    }

    // Restore state if appropriate.
    private void restorePlaylistState (Playlist playlistCopy) {
        // A service without a playlist simply receives the copy. If the service's list is from
        // another source, the method returns and the service keeps its list. If the lists differ
        // but share a source, the service's current index is used when it still points at the
        // playing item; else the playing item is searched for by identity, then by URL. An index
        // outside the copy leaves its cursor alone. The copy then takes the service's playback
        // state and replaces its playlist.
        if (audioService != null && playlistCopy != null) {
            Playlist servicePlaylist = audioService.getPlaylist ();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized ();
                if (!servicePlaylist.isEqualTo (playlist)) {
                    // Should be playing.
                    if (!servicePlaylist.isSameAs (playlistCopy)) {
                        return;
                    }
                    int srcIndex = servicePlaylist.getCurrentIndex ();
                    if (srcIndex == -1 ||
                        !AudioItem.isSameItem (servicePlaylist.getItem (srcIndex),
                            audioService.getCurrentItem ())) {
                        AudioItem curItem = audioService.getCurrentItem ();
                        if (curItem != null) {
                            // Try to find by identity.
                            srcIndex = playlistCopy.indexOf (curItem);
                            if (srcIndex == -1) {
                                // Try to find by Uri.
                                srcIndex = playlistCopy.indexOf (curItem.url);
                            }
                        } else {
                            srcIndex = -1;
                        }
                    }
                    if (playlistCopy.isValidIndex (srcIndex)) {
                        playlistCopy.setCurrentIndex (srcIndex);
                    }
                }
                playlistCopy.playbackState = audioService.getPlaybackState ();
            }
            audioService.setPlaylist (playlistCopy);
            audioService.playerType = 3;
        }
    }

    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing without a button goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder (Radio24245.this)
            .setMessage (message)
            .setPositiveButton (android.R.string.ok, listener)
            .setNegativeButton (android.R.string.cancel, listener)
            .setOnCancelListener (cancelListener)
            .create ().show ();
    }

    private void updatePlayPauseButtons (boolean trackPlaying) {
        // Exactly one of play and pause is visible: pause only when the caller reports playing and
        // the service's list is this playlist, play otherwise. Both views are looked up lazily.
        boolean playing = false;
        if (trackPlaying) {
            playing = isPlayingPlaylist ();
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility (View.GONE);
            } else {
                playButton.setVisibility (View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility (View.VISIBLE);
            } else {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }

    private boolean isDifferentFromLastHtml (String html) {
        // A null URL never counts as different, and a null lastBadHtml makes every non-null URL
        // different.
        return html != null && !html.equals (lastBadHtml);
    }

    private void requestWriteSettingsPermission (int requestCode, int index) {
        // Opens the system write-settings page for this package; the answer arrives in
        // onActivityResult under WRITE_SETTINGS_REQUEST_CODE, where the stored pair lets the
        // request resume. Declining or dismissing the dialog clears the pair.
        pendingRequestCode = requestCode;
        pendingRequestTrack = index;
        showConfirmDialog (getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int result) {
                    switch (result) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData (Uri.parse("package:com.mivorio.dev130378.app157209"));
                            startActivityForResult (intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener () {
                @Override
                public void onCancel (DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
            }
        );
    }

    private void showToast (String message) {
        // One Toast is created lazily and reused, with its text replaced on each call; a null or
        // empty message shows nothing.
        if (message == null || message.length () == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText (Radio24245.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText (message);
            toast.show ();
        }
    }

    private void applyToolbarColors (int accentColor) {
        // Without an accent the colour comes from the toolbar theme's control colour, keeping the
        // previous value when the attribute is missing. The tint colour is derived from it the
        // same way, and the play, pause and stop icons and the title and time texts are coloured
        // with toolbarColor.
        if (accentColor == -1) {
            // Try to look up directly.
            int resId = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getControlColor (ThemeUtils.createThemedContext (this, resId));
            }
        } else {
            toolbarColor = accentColor;
        }
        toolbarAccentColor = toolbarColor;
        // Try to look up directly.
        int resId = ThemeUtils.getAttributeResourceId (this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor (ThemeUtils.createThemedContext (this, resId), toolbarColor);
        }
        ImageView bt = (ImageView) findViewById (R.id.play);
        if (bt != null) {
            bt.setColorFilter (toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        bt = (ImageView) findViewById (R.id.pause);
        if (bt != null) {
            bt.setColorFilter (toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        bt = (ImageView) findViewById (R.id.stop);
        if (bt != null) {
            bt.setColorFilter (toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromItem (final int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and a phone radio for ringtones only. SetRingtoneService does the work with the
        // item, the playlist folder and the type; its result broadcasts go to SetRingtoneReceiver.
        boolean ok = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (ok) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex (index)
                    ? playlist.getItem (index) : null;
                if (item != null) {
                    if (item.type.isStream ()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService () &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio24245.this,
                            SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Radio24245.this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText (String timeString) {
        // The time view is cached on first use; unlike the title view and seek bar, onStop does
        // not clear it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById (R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText (timeString);
        }
    }

    /**
     * Returns the loaded playlist's mode, else the player's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaybackMode () {
        Playlist.ShuffleMode mode = null;
        // Get this setting from playlist if already loaded.
        if (mode == null)
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }

        // Get this setting from audioService if bound to audioService.
        if (mode == null)
            if (audioService != null) {
                mode = audioService.getShuffleMode ();
            }

        // If still not specified, resort to default.
        if (mode == null) mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    private void playTrack (int index) {
        // The cursor moves even when nothing plays, but playback needs both a row item from the
        // adapter and a bound service. Clearing trackTitleView makes refreshPlaybackUi write the
        // new title, since it sets the title only when that field is null. If the connection is no
        // longer bound, the same play intent is used to bind again.
        if (playlist != null) {
            playlist.setCurrentIndex (index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem (index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            audioService.setForceStart (false);
            Intent intent = new Intent (audioService.getPlayAction (),
                null, this, audioService.getClass ());
            intent.putExtra ("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            startService (intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService (intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi ();
            }
        }
    }

    private void setTrackTitle (String text) {
        // The text is kept in statusText, which onSaveInstanceState stores and onCreate restores.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById (R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText (text);
        }
    }

    private String ringtoneTypeName (int ringtoneType) {
        String typeName = "";
        // Only the three types passed by setRingtoneFromItem are mapped; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString (R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString (R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString (R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static String getEventName () {
        // Returns "radio_event".
        return "Radio".toLowerCase () + "_event";
    }

    private void expandPlaylist () {
        // The manager first gets an empty playlist built with the same storage path, modes and id
        // as in onCreate, then the EXPAND request with the four resource array ids and the JSON
        // file name, asking it to save after expanding. The spinner starts now and stops on
        // PLAYLIST_EXPANDED or an expanding error.
        Intent intent = new Intent (getApplicationContext (), Radio24245_PlaylistManager.class);
        intent.setAction ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.action.EXPAND");
        Playlist.Builder expander = new Playlist.Builder
            (this);
        expander.storagePath = "Radio24245/radio_playlist_157209_130378_24245";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaybackMode ();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Identify the calling activity.
        expander.id = getClass ().getName ();
        Radio24245_PlaylistManager.setCurrentPlaylist (expander.build ());
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio24245_track_files);
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio24245_track_titles);
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio24245_track_descriptions);
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio24245_track_types);
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24245_playlist.json");
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);
        showRefreshAction ();
    }

    private void refreshList () {
        if (recyclerView == null) return;
        // The adapter is created on the first call and later only handed the new playlist.
        if (recyclerView.getAdapter () == null) {
            recyclerView.setAdapter (new PlaylistAdapter
                (this, this, this, playlist, R.layout.audio_list_row_radio24245));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
            if (adapter != null) {
                adapter.setPlaylist (playlist);
            }
        }
        // Scrolls to the row saved by savePlaylistPosition, or to row 0 when none is stored.
        SharedPreferences prefs = getPreferences (MODE_PRIVATE);
        if (prefs != null) {
            int startIndex = prefs.getInt ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (startIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested autoplay track plays when the service is preparing or stopped, or paused
            // on another list, and the request is dropped either way. A pending auto-scroll uses
            // the same test without the stopped case and plays row 0.
            if (autoPlayTrack >= 0) {
                boolean playingList = playlist.isSameAs (audioService.getPlaylist());
                // Autoplay starts when the player is preparing or stopped, or when it is paused on
                // some other list.
                boolean canAutoplay = audioService.isPreparing () || audioService.isStopped () ||
                    (audioService.isPaused () && !playingList);
                if (canAutoplay) {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoScroll) {
                return;
            } else {
                boolean playingList = playlist.isSameAs (audioService.getPlaylist());
                boolean canAutoplay = audioService.isPreparing () ||
                    (audioService.isPaused () && !playingList);
                if (canAutoplay) {
                    playTrack (0);
                }
            }
            pendingAutoScroll = false;
        }
    }

    private void savePlaylistPosition () {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION (-1), for example with an empty list, is stored as 0. The
            // playback state name and current index are saved alongside when a playlist exists.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences (MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit ();
                if (editor != null) {
                    editor.putInt ("listIndex", pos);
                    if (playlist != null) {
                        editor.putString ("playerState", playlist.playbackState.name ());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    editor.commit ();
                }
            }
        }
    }

    private void savePlaylist () {
        Intent intent = new Intent (this, Radio24245_PlaylistManager.class);
        intent.setAction ("com.mivorio.dev130378.app157209.Radio24245.PlaylistManager.action.SAVE");
        intent.putExtra ("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio24245_playlist.json");
        // The manager takes the list from its static current playlist, so it is set before the
        // SAVE request starts.
        Radio24245_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }

    private boolean isPlayingPlaylist ()
    {
        // True only with a bound service and a loaded playlist that isSameAs the service's list.
        return (audioService != null && playlist != null &&
            playlist.isSameAs (audioService.getPlaylist ()));
    }

    private boolean canWriteSettings () {
        // From API 23 write-settings access is a separate grant checked at runtime; older versions
        // report it as held.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite (this);
        }
        return true;
    }

    private boolean hasPhoneService () {
        TelephonyManager tm = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return tm == null || tm.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction () {
        // If the menu is not built yet, refreshSpinning records the request so onCreateOptionsMenu
        // can start the spin later; the flag is also saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction () {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);
        refreshSpinning = false;
    }

    private void refreshPlaybackUi () {
        // Does nothing unless the service plays this list. With a track, the title is set only
        // when the title view is not cached, the time shows the position or 0:00 for -1, and while
        // playing progressUpdater is scheduled one second later.
        boolean playingList = audioService != null && isPlayingPlaylist ();
        if (!playingList) return;
        if (audioService.hasTrack ()) {
            if (trackTitleView == null) {
                setTrackTitle (audioService.getTrackTitle ());
            }
            int pos = audioService.getPosition ();
            String timeString = (pos != -1) ? TimeFormatter.formatTime (pos) : "0:00";
            setTimeText (timeString);
            if (audioService.isPlaying ()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed (progressUpdater, 1000);
                }
            }
        } else {
            setTimeText ("0:00");
        }
        boolean isPlaying = false;
        if (audioService != null) {
            isPlaying = audioService.isPlaying ();
        }
        updatePlayPauseButtons (isPlaying);
    }

// MARK >>> Constants

    private static boolean loggingEnabled = true;

    /**
     * Managed dialog ids for showDialog: the filled info view and the progress dialog shown while
     * info loads.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 50 identifies the write-settings screen result; 1 to 3 are storage permission request codes,
     * one per ringtone type.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    private final static int RINGTONE_REQUEST_CODE = 1;
    private final static int NOTIFICATION_REQUEST_CODE = 2;
    private final static int ALARM_REQUEST_CODE = 3;

    /**
     * Group ids for the per-row actions dispatched in onContextItemSelected.
     */
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_PLAY = 14;
    private final static int CONTEXT_MENU_GOTO_TRACK = 15;
    private final static int CONTEXT_MENU_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_DOWNLOAD = 11;
    private final static int CONTEXT_MENU_ENQUEUE = 12;
    private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_UNDOWNLOAD = 19;
    private final static int CONTEXT_MENU_PLAY_NOW = 18;

    /**
     * Position argument given to the cache service's setProgress for play-now.
     */
    private final static int INSERT_BEFORE_CURRENT = 0;

    /**
     * These equal the request codes 1 to 3 above, which lets onContextItemSelected pass the group
     * id straight on as the request code.
     */
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION = 2;
    private final static int CONTEXT_MENU_ALARM = 3;
    private final static int CONTEXT_MENU_SHARE = 4;

    /**
     * Created with the activity, so it posts to the main thread's looper; dialog work from
     * showTrackInfo and onPrepareDialog goes through it.
     */
    private final Handler handler = new Handler ();

// MARK >>> Fields

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker ();

    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    AudioItem pendingTrackItem;
    int fallbackIconRes = -1;
    /**
     * -1 in both means no ringtone request is waiting; they are set before any dialog or
     * permission prompt and reset on each completion path.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

// MARK >>> Member fields

    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable () {
        @Override
        public void run () {
            if (timeCurrentView != null) {
                int flag = (timeBlinkVisible)
                    ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility (flag);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    /**
     * Row from the launch intent's AutoPlayTrack extra, -1 for none; reset once refreshList or the
     * connection callback acts on it.
     */
    private int autoPlayTrack = -1;

    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream metadata request is skipped; volatile, so a write made on any thread is
     * seen by the main thread that reads it. It is saved across recreation.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private String statusText;
    private Toast toast = null;

    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    private Playlist playlist;
    private boolean playlistExpandable;

    private MetadataLoader loadingTask;
    private boolean pendingAutoScroll;

    protected RecyclerView recyclerView;
    /**
     * All bits set except bit 29, so the start value is not -1; applyToolbarColors replaces it.
     */
    private int toolbarColor = -1 & ~(1 << 29);
    private int toolbarAccentColor = -1 & ~(1 << 29);
    private int toolbarSwatch;

// MARK >>> Refresh Action

    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean retainingInstance;

// MARK >>> Connections

    private ServiceConnection playbackConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // The binder hands out the service through a reference, so audioService can come back
            // null; refreshPlaybackUi and the paused blink act only when the service plays this
            // list.
            ServiceBinder binderBridge = (ServiceBinder)service;
            audioService = (AudioService)binderBridge.service.get ();
            serviceBound = true;
            refreshPlaybackUi ();
            if (audioService != null) {
                if (isPlayingPlaylist ()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState ();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        // Get the blinking started.
                        if (blinkTimer != null) blinkTimer.start ();
                    }
                }
            }
            // If the service already holds a non-empty list from the same source, this activity
            // adopts the service's object so both share one cursor; a missing or empty service
            // list is replaced with this playlist. A pending autoplay track, or else a pending
            // auto-scroll, is then played.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist ();
                if (servicePlaylist != null && servicePlaylist.size () != 0) {
                    if (playlist.isSameAs (servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setForceStart (false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter ();
                        if (adapter != null) {
                            adapter.setPlaylist (servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 3;
                    audioService.setForceStart (false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack (autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoScroll = false;
                } else if (pendingAutoScroll) {
                    playTrack (0);
                    pendingAutoScroll = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder binderBridge = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binderBridge.service.get ();
            cacheServiceBound = true;
            // Points the cache at the shared file and merges this activity's own cache file into
            // it.
            audioCacheService.setCurrent ("audio_cache.dat");
            audioCacheService.mergeAndDelete ("Radio24245_cache.dat");
        }
        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

// MARK >>> More Runnables

    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run () {
            // Reschedules itself every 1000 ms while the service is playing, updating the bar and
            // time; a position of -1 shows 0:00. Without a seek bar only the time label changes.
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition ();
                if (pos != -1) {
                    seekBar.setProgress (pos);
                    setTimeText (TimeFormatter.formatTime (pos));
                } else {
                    seekBar.setProgress (pos);
                    setTimeText ("0:00");
                }
                if (audioService.isPlaying ()) {
                    seekBar.postDelayed (progressUpdater, 1000);
                }
            } else {
                int pos = audioService.getPosition ();
                if (pos != -1) {
                    setTimeText (TimeFormatter.formatTime (pos));
                } else {
                    setTimeText ("0:00");
                }
                if (audioService.isPlaying ()) {
                    timeCurrentView.postDelayed (progressUpdater, 1000);
                }
            }
        }
    };
}
