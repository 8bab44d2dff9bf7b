/*
 * Drives a radio playlist screen: a RecyclerView of tracks, transport buttons, a context menu for
 * each row and toolbar options. Playback is handed to AudioService and downloads to
 * AudioCacheService; both are bound in onStart and unbound in onStop. User actions become intents
 * to those services, and the audio service's local broadcasts come back through
 * AudioServiceReceiver to update the title, time, seek bar and play or pause buttons, but only
 * while the service holds this activity's playlist. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by Radio5155_PlaylistManager, which hands lists
 * over through a static shared slot and answers with broadcasts. Track info uses a progress dialog
 * that starts a loader and an info dialog filled from fields that survive recreation; ringtone
 * requests pass through write-settings and storage permission steps held in pending fields.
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
 * The activity is its own listener for button clicks, row clicks and row context menus. Button,
 * menu, dialog, broadcast and service-connection callbacks all arrive on the main thread, and they
 * share the playlist field, the two service references and the cached view references declared
 * below.
 */
public class Radio5155 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the theme name material.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    // The active playlist
    private Playlist playlist;

    // Toolbar color
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme color, and it is passed to
     * AppResources when the fallback share text is built from the app title.
     */
    int accentColor = -1;

    // Now playing status text
    private String statusText;

    // View showing the track's time
    private TextView timeView;

    // View showing the now playing text
    private TextView trackTitleView;

    // Seek bar for the track position
    private SeekBar seekBar;

    // Main list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track to start on activity start
    private int autoPlayTrack = -1;
    /**
     * Set to false in onCreate; while true, refreshPlaylistAdapter or the audio service connection
     * would start track 0 once both the playlist and the service are ready.
     */
    private boolean autoPlayFirst;

    // Pending ringtone details
    private int pendingRingtoneType = -1;
    /**
     * Both hold -1 when no ringtone request is in flight. Otherwise they carry the type (1
     * ringtone, 2 notification, 3 alarm) and the row across the confirm dialogs, the system
     * write-settings screen and onRequestPermissionsResult, which read them back instead of
     * receiving them as arguments.
     */
    private int pendingTrackIndex = -1;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * These strings fill dialog 2. setTrackInfo writes them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be refilled
     * with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied when a description is shown, and reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views later.
     */
    private View trackInfoView;

    /**
     * Replaced in onStart with the saved playback mode; STREAM is only the value before the first
     * onStart.
     */
    private PlaybackMode sourceType = PlaybackMode.STREAM;

    /**
     * Created lazily by showToast and reused; only its text changes before each show.
     */
    private Toast toast = null;

    // Theme colors
    private int primaryColor = 0xdfffffff;
    /**
     * Set by updateControlColors: primaryColor tints the controls, and secondaryColor is derived
     * from it through the toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceStarting is
     * set before bindService so that onStart does not bind a second time while the connection is
     * still pending; onStop clears both.
     */
    private boolean serviceStarting = false;

    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    /**
     * Feature switches for the row menu and the toolbar: the ringtone, notification and alarm
     * items stay hidden unless enabled, while sharing is offered by default.
     */
    private boolean showShareAction = true;

    private AudioService audioService;
    /**
     * Visibility the blink runnable applies next to the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper; used to bring track-info results back from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each start and stop pair registers it once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private MetadataLoader playlistLoadTask;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
     * saved as a Parcelable, and cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running track-info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewUrl so that a stream URL equal to it skips the metadata fetch; volatile
     * makes a write on one thread visible to reads on others. It is saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Local broadcast bus for the three receivers; assigned first in onCreate so that onStart can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;

    /**
     * True when the playlist comes from resource arrays that need expansion. Such playlists are
     * loaded, expanded and saved through Radio5155_PlaylistManager rather than built in place, and
     * onRestart and onStop act only for them.
     */
    private boolean playlistExpandable;

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is torn
     * down for a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh action, or null while the menu is not built or has no refresh item;
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady defers the refresh animation until onCreateOptionsMenu finds the menu
     * item, and needRefreshAction decides whether that item stays in the menu. Both survive
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs off the main thread to reconcile the cache entry of each playlist row with the files on
     * disk and with the player's current state, then redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Outer activity whose playlist, audioService and cacheService the task reads. It is a
         * plain field, so it must be set before execute.
         */
        Radio5155 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // Becomes true whenever an entry is rewritten, so that onPostExecute redraws the list
            // only when something changed.
            boolean updated = false;

            // Both a playlist and a bound cache service are needed; otherwise the task returns
            // false and the list is left alone.
            if (activity.playlist != null && activity.cacheService != null) {
                // This local hides the outer static of the same name; here it says whether cache
                // storage can be used at all, while queueEnabled says whether queued downloads may
                // restart.
                boolean enabled = CacheSettings.isStorageAvailable();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check the playlist and iterate through the audio items to see
                    // if there were any changes to the cache that we need to reflect in the list
                    boolean activePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // activePlaying is false when the service holds another playlist. In that case
                    // the active item is AudioItem.empty(), and the later isActiveItem checks are
                    // also guarded by activePlaying.
                    AudioItem activeItem = activePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Cancellation is checked before each row, so the cancel(true) in onStop ends
                    // the loop after the current row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isActiveItem = item.matches(activeItem);

                            // Update the cache
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Kept entries can only lose availability here: if storage is off
                                // or the file is gone they are marked unavailable, and a file that
                                // is present leaves them unchanged.
                                if (cacheItem.keep) {
                                    if (!(enabled && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Re-queue any queued items
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when automatic downloading is on
                                // and the item is a cacheable file that is not a stream.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!activePlaying || !isActiveItem)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED,
                                    // so only the active row keeps a playing state.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If this is the active playing track, update its state
                            if (activePlaying && isActiveItem) {
                                // The active row mirrors the service: playing and streaming gives
                                // STREAMING, playing alone gives PLAYING, and paused gives PAUSED.
                                // When the service is neither playing nor paused the row is
                                // skipped and its entry stays as it was.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file availability is reconciled; player
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Same availability rules as above. Kept entries with a file
                                // present and unkept entries not in DOWNLOADED are skipped, so
                                // updated is set only when an entry was actually rewritten.
                                if (cacheItem.keep) {
                                    if (enabled && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Only a completed run that changed entries refreshes the list, and
            // notifyDataSetChanged rebinds every row.
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves a stored cache name to a full path through the cache service. It returns false when
     * the service is not bound or the name is null or empty, so an unbound service reads as a
     * missing file.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Row taps start that track; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, which
     * onContextItemSelected reads back: group 6 is track info, groups 1 to 3 set a ringtone,
     * notification or alarm sound, and group 4 shares. Nothing is added without a playlist or for
     * a position outside it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony; hasPhoneService counts a missing
                // telephony manager as present.
                if (allowRingtone && hasPhoneService()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio5155_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no color was supplied: the control color is then read from the toolbar theme
     * attribute, and if that attribute is missing primaryColor keeps its previous value.
     * secondaryColor starts equal to primaryColor and is replaced by the theme's tint for it.
     * SRC_IN paints each icon's opaque pixels in primaryColor and keeps its shape.
     */
    private void updateControlColors(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themed = ThemeUtils.createThemedContext(this, themeId);
                primaryColor = ThemeUtils.getControlColor(themed);
            }
        } else {
            primaryColor = newColor;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themed = ThemeUtils.createThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getTintColor(themed, primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id that
     * onCreateItemContextMenu set. Item id -1 and unknown groups go to the superclass, and every
     * handled group returns true even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 share one path. With write-settings access the sound is set at once;
            // otherwise the user is asked to grant it, and the request is remembered in the
            // pending fields.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                break;

            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                break;

            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                break;

            // Share text is built from the row's title, artist, album, year and URL, or from the
            // app title when that text is empty. Without a playlist or a row, a toast shows the
            // error instead of sending anything.
            case 4:
                if (allowShare) {
                    int errorMsgId = 0;

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(track);
                        if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                String appName = AppResources.getActivityTitle(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorMsgId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsgId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Track info takes two dialogs: onPrepareDialog for the progress dialog 3 starts the
            // fetch for pendingItem, and the result later replaces it with dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(track);
                    if (infoItem != null) {
                        infoItem.type.isStream();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a cacheable row that is not a stream and plays it afterwards. A PLAY
            // intent for this row is wrapped in a PendingIntent handed to the cache side, together
            // with the playlist id, the manager's action prefix, the title if any, and a
            // PendingIntent for loading the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(track);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isStream()) {
                        // Build pending intent to send
                        int pendingRequestCode = IdGenerator.nextId();
                        Playlist listToPlay = playlist;
                        String itemTitle = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                        if (listToPlay != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", listToPlay.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio5155_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio5155_PlaylistManager.createLoadIntent(this, "Radio5155_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        // Each getService call gets a fresh request code from IdGenerator; with
                        // equal intents and the same request code the platform would return the
                        // existing PendingIntent instead of a new one.
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true, and startService starts the service if it is not
                            // running.
                            if (cacheService != null) {
                                cacheService.startDownload(cacheItem.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", cacheItem.url);
                                cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with AUTOPLAY false, using the same choice between a bound service
            // and an intent as above.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(track);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.download(cacheItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", cacheItem.url);
                            cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(track);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;

            // Both groups simply play the row, as a row tap does.
            case 14:
            case 15:
                playTrack(track);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track of this same
            // playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean activeItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (activeItem) {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean activeItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (activeItem) {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Resets the row's stored progress to 0, and if the row is the active track the player
            // is reset as well. The list is redrawn only when a reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    boolean activeItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (activeItem) {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(track), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(track), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(track);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", deleteItem.url);
                            startService(cacheIntent);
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
     * Request 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. The grant is checked again rather than read from resultCode;
     * if it was granted the remembered request continues, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this playlist. Otherwise only
                // the local cursor moves and the list redraws, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode current = getPlaylistMode();
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                // With no playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current) {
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
     * Order matters here. The controls stub is inflated before the buttons are looked up, the
     * RecyclerView gets its layout manager before refreshPlaylistAdapter can run, and saved state
     * is read before the playlist's max age is chosen. The playlist then comes either from
     * resource arrays built here or from the playlist manager service, whose broadcast is handled
     * after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5155_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout file.
            stub.setInflatedId(-1);
            View sub = stub.inflate();
            if (sub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and routed to onClick; a button missing from the layout is
        // skipped.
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


        // The layout must supply the recycler id; setHasFixedSize tells the list that item changes
        // do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredTrackInfo = false;

        if (accentColor == -1) {
            accentColor = AppResources.getThemeColor(this);
        }

        // These keys mirror those written in onSaveInstanceState; a key renamed on only one side
        // reads as null, false or 0 on the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was running when the activity went
            // away.
            if (pendingItem != null) {
                restoredTrackInfo = true;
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
                // Restores the now-playing line before the service is bound.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent is a row to play once the service and the
            // playlist are both ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not already loading, this screen chooses the playlist source itself.
        if (!Radio5155_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio5155_track_types, R.array.Radio5155_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The stored playlist may be up to one day old (86400000 ms). While track info was
                // showing or being fetched, the max age passed is 0 instead.
                long ttl = !(showingTrackInfo || restoredTrackInfo) ? 86400000L : 0L;
                loadPlaylist(ttl);
            } else {
                // A playlist that needs no expansion is built directly from the resource arrays,
                // with automatic expansion, the current shuffle mode, repeat off and the class
                // name as its id, and is shown at once.
                Playlist.Builder pe = new Playlist.Builder(this);
                pe.storagePath = "Radio5155/radio_playlist_157209_130378_5155";
                Playlist.Builder loaded = pe.withResources(this, R.array.Radio5155_track_files, R.array.Radio5155_track_titles, R.array.Radio5155_track_descriptions, R.array.Radio5155_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running. Only a fresh start recomputes whether a refresh action is
            // needed, because a restore already has it from saved state, and the refresh animation
            // resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio5155_track_types, R.array.Radio5155_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio5155_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display gives the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's control color until onToolbarSwatchReady supplies one.
        updateControlColors(-1);

    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog for the fetch.
     * Each is created once and refilled in onPrepareDialog on every showDialog, until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position later.
                trackInfoView = LayoutInflater.from(Radio5155.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so saved state no longer
                            // records the dialog as showing.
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
                        });
                dialog = dlgBuilder.create();
                break;

            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops a running loader and discards the dialog,
                // so the next showDialog(3) builds a fresh one and onPrepareDialog starts a new
                // fetch.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is either pinned as an always-visible action or removed, depending on showShareAction.
     * The refresh item is kept only when needRefreshAction is set, which also lets a refresh
     * started before the menu existed begin its animation now. The superclass's three-argument
     * overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the superclass handles the delayed load, the content ad is loaded again into the same
     * layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info loader and drops the pending item and the service reference
     * before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not handled below, including the two shuffle items, fall through to the superclass,
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position first, then asks the playlist manager to expand the
            // playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            // The share text prefers the service's track: its title, unless that is the no-track
            // text, followed by its URL. Otherwise it uses the playlist's current row, and finally
            // the app title. For example, title Morning Show with URL u gives the listening-to
            // text for Morning Show, then a space and u.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlaying.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowFromPlaylistPlaying = playlist.getCurrentItem();
                    text = buildNowPlayingText(nowFromPlaylistPlaying);
                }
                if (text.length() == 0) {
                    String appName = AppResources.getActivityTitle(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            // The shuffle items change the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the visible row and the playback state each time the activity leaves the foreground,
     * then clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions, and
     * pendingTrackIndex still holds the row. Only a grant sets the sound, and every outcome,
     * including other codes passed to the superclass, clears the pending fields afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs before each display of a managed dialog. For 2 it fills the info view from the
     * trackInfo fields; for 3 it starts a loader for pendingItem, so each showing of the progress
     * dialog starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is marked as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the no-title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field follows one pattern: a non-empty value shows its heading,
                // divider and text, and a null or empty value hides all three. This is how the
                // empty strings from setTrackInfo hide artist, album and year.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll the description to its original position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting the scroll defers it until the view has been laid out, when the
                        // content has its height and the saved offset can be reached.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A stream whose URL equals lastBadUrl skips the network fetch and shows only the
            // known details; any other stream fetches its stream metadata.
            final AudioItem infoItem = pendingItem;
            if (infoItem != null) {
                if (infoItem.type.isStream()) {
                    if (isNewUrl(infoItem.url)) {
                        // Start task to get shoutcast info
                        pendingItem = infoItem;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new TrackLoadListener(this, infoItem));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.url});
                    } else {
                        // Bad url, so just get the text we know
                        showTrackInfo(infoItem, LoadResult.empty());
                    }
                } else {
                    // This is either an html page to parse or a local asset to parse
                    pendingItem = infoItem;
                    // Items that are not streams report through a TrackInfoReceiver callback.
                    // Assets are read through a file descriptor, and any other URL is fetched as
                    // HTML.
                    TrackInfoTask.Callback loader = new TrackInfoReceiver(this, infoItem);

                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(loader);
                        pendingTask = assetTask;
                        try {
                            String path = infoItem.url;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder radio with file a.mp3 opens radio/a.mp3.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                path = playlistFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset still ends the request: the pending fields are
                            // cleared and the basic info is shown through the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, infoItem));
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(loader);
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{infoItem.url});
                    }
                }
            }
            else {
                // With no item to fetch, TrackInfoErrorTask is posted to the main handler.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Loader callbacks can arrive on another thread, so the dialog switch is posted to the
     * main-thread handler. The progress dialog is removed before the info dialog is shown.
     */
    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The pending fields are cleared at once, before the posted runnable runs, so a state save in
     * between no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * A real result puts the station description under the title after a blank line and builds
     * five lines of stream status: online or offline, current and unique listeners, peak, maximum
     * and bitrate. For example, online 1 with current 12 and unique 10 gives the online text, then
     * the listener text formatted with 12 and 10. A null or empty result leaves only the title,
     * and artist, album and year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastText;
        if (result != null && result != LoadResult.empty()) {
            // The platform line separator is used, so a blank line is two separators in a row.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0
                    ? item.title + separator + separator + result.getDescription() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Only expandable playlists are rechecked on return: an expanded playlist is expanded again, a
     * saved one is reloaded with the one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestarted();

            // Check to see if we need to expand the playlist again
            PlaylistStatus status = Radio5155_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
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
     * Called when the activity is recreated for a configuration change; configChanging stays true
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll position is taken from the
     * live view only while the dialog is showing; otherwise the key is not written and restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, and onStop undoes each step.
     * The audio bind passes a START intent carrying the player type extra.
     */
    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlaybackMode(this);

        // serviceStarting blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no starting flag; cacheServiceBound is set only in its connection
        // callback.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from audioService if a reference from an earlier bind is still
        // held; a fresh bind refreshes them again in onServiceConnected.
        updatePlaybackUi();
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over as it is. If the service
        // holds a list that differs from this activity's, that list must be the same playlist by
        // isSameAs, or nothing is handed over. The service's current index is kept, or found again
        // in the new list when it no longer matches the playing item. The service's playback state
        // is copied in before the new list replaces the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's list points at index 4, but the service's current
                    // item is not the item at 4. isSameItem fails, indexOf finds that item at 2 in
                    // the new list, and the new list's current index becomes 2; a lookup by URL is
                    // the second try.
                    if (serviceTrackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        // Try to find the currently playing item in the new list
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(playingItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOf(playingItem.url);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. The loaded or expanded list arrives through the
     * shared playlist slot, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and either
                // has no playlist or holds the list being replaced.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list inherits the outgoing list's shuffle mode,
                // while repeat is always reset to OFF.
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist sharedPlaylist = Radio5155_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    // Set the repeat mode and shuffle mode for the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Make sure we update the saved copy now that we've set modes in the new copy
                    savePlaylist();

                    // When the service had no list or held the replaced one, it receives the new
                    // list and the player type here as well.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service paused on this playlist makes the time display blink again after
                    // the swap.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expansion from the resource arrays starts
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist sharedPlaylist = Radio5155_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    // Set the repeat mode and shuffle mode for the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no shared playlist was available, so the refresh animation ends
                // either way.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be an exact PlaylistStatus constant name for valueOf. Only
                // an expanding error needs handling here, to stop the refresh animation.
                String statusValue = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds this activity's playlist, so playback
     * started by another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant exactly. Every state change
                // ends with a full redraw of the list so that the row indicators follow.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, and zeroes the time and
                    // the seek bar.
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

                    // Stopped zeroes the progress and shows play. It clears a real track title but
                    // leaves the no-track text in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the time blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing and is shown
                    // through TimeFormatter.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track text. Non-empty text that arrives while the
                // service is stopped blanks the line unless it already shows no-track; for
                // example, status Song A with a stopped service and text Song B gives an empty
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action)) {
                // Error messages replace the now-playing line; a missing message leaves the line
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The primaryColor parameter hides the field of the same name. When it is not -1 it paints the
     * controls bar background, while titleColor goes to updateControlColors and becomes the
     * field's value, with -1 falling back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        updateControlColors(titleColor);
    }

    /**
     * The parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Supplies the layout for the superclass; onCreate expects it to contain the music_controls
     * stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode both to this list and to the service's list, because they may be separate
     * objects. It then stores the mode under PLAYLIST_MODE with a synchronous commit and shows the
     * message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The service gets the mode through its setter and the local list gets it directly, and the
     * choice is stored as REPEAT_MODE in the audio preferences. A null or empty message shows no
     * toast, which is how the menu items call it.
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
            SharedPreferences.Editor editor = prefs.edit();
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
     * Stores in this activity's private preferences the first fully visible row, or 0 when no row
     * is fully visible, plus the playback state name and current index when there is a playlist.
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);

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
     * A named preferences file, so any component that opens the same name shares these mode
     * settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One listener serves both buttons and must switch on the button id; dismissing the dialog by
     * back or by an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when there is no telephony manager or it reports any phone type other than none, so
     * only devices that report no phone radio return false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean supported = false;
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
            supported = true;
        }

        return supported;
    }

    /**
     * Remembers the request, then asks the user. OK opens the system screen that grants this
     * package write-settings access, with request code 50, and onActivityResult continues from the
     * pending fields; the negative button, any other button and cancel drop the request.
     */
    private void requestWriteSettingsPermission(final int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            // No and cancel means we don't have permission
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Null or empty messages are ignored; otherwise the one reused toast gets the new text and is
     * shown.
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
     * With a title, the details follow it in brackets in artist, album, year order, separated by
     * commas, and the URL follows after a space when the item has one. For example, title Song,
     * artist Band, year 1999, no album and URL u give Song (Band, 1999) u. Without a title only
     * the URL is used, and the result is always wrapped in the listening-to string, even for a
     * null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowText = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (!hasArtist && !hasAlbum && !hasYear) {
                    nowText = item.title;
                } else {
                    nowText = item.title + " (";
                    if (hasArtist) {
                        nowText += artist;
                        if (hasAlbum) {
                            nowText += ", " + album;
                        }
                        if (hasYear) {
                            nowText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowText += album;
                        if (hasYear) {
                            nowText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowText += year;
                    }

                    nowText += ")";
                }

                if (item.hasUrl()) {
                    if (nowText.length() > 0) {
                        nowText += " ";
                    }
                    nowText += item.url;
                }
            } else {
                itemText = item.url;
                if (itemText != null && itemText.length() > 0) {
                    nowText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowText);
    }

    /**
     * Puts a playlist built without track resources into the shared slot, with this screen's
     * storage path, shuffle mode, repeat OFF and class-name id. It then asks the manager to expand
     * it from the four resource arrays and save it to the JSON file. The answer comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the animation started here.
     */
    private void expandPlaylist() {
        Intent start = new Intent("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio5155_PlaylistManager.class);
        Playlist.Builder pe = new Playlist.Builder(this);
        pe.storagePath = "Radio5155/radio_playlist_157209_130378_5155";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        Radio5155_PlaylistManager.setSharedPlaylist(pe.build());
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5155_track_files);
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5155_track_titles);
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5155_track_descriptions);
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5155_track_types);
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5155_playlist.json");
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(start);

        startRefreshAnimation();
    }

    /**
     * The list to save travels through the shared slot, which is set before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        Intent start = new Intent("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.SAVE", null,
                this, Radio5155_PlaylistManager.class);
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5155_playlist.json");
        Radio5155_PlaylistManager.setSharedPlaylist(playlist);
        startService(start);
    }

    private void loadPlaylist(long ttl) {
        // Start the load service with the given max age
        Intent start = new Intent("com.mivorio.dev130378.app157209.Radio5155.PlaylistManager.action.LOAD", null,
                this, Radio5155_PlaylistManager.class);
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio5155_playlist.json");
        // Save, expand and load all use the same file name, so all three work on one stored
        // playlist.
        start.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(start);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. With the service bound, a pending auto-play starts only if
     * the service is stopped, or paused on another playlist, and a pending track index is consumed
     * either way. Without the service, the auto-play stays pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5155));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }

        // Set the active item in the list, if we need to
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlayist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean isCurrentPlayist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play is pending, so there is nothing more to do.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Moves the local cursor, then starts playback only when the adapter has an item at that index
     * and a service reference is held; the index is sent as TRACK_INDEX. Clearing trackTitleView
     * lets updatePlaybackUi write the new title. When not bound, the same intent is reused to
     * bind, and the connection callback refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setForceStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Add the track index to the intent
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Tests only that the service holds this same playlist, not that audio is playing. Every
     * player-driven UI update is gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs external storage write permission. The type (1 ringtone, 2 notification, 3 alarm)
     * doubles as the permission request code, and the pending fields keep the row until
     * onRequestPermissionsResult. When the permission is already granted, the type is mapped, for
     * example 2 to TYPE_NOTIFICATION, the sound is set and the pending fields are cleared at once.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the user sees an explanation first, and OK
            // then requests the permission using the stored type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio5155.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }

                                    // No and cancel means we don't have permission
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, an item that is not a
     * stream, and telephony for the ringtone type, and each failure shows its own toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }

        startProgressWhenReady = waitForMenu;
    }

    /**
     * Collapses the action view if there is one and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * False for null and for the URL recorded in lastBadUrl.
     */
    private boolean isNewUrl(String href) {
        return href != null && !href.equals(lastBadUrl);
    }

    /**
     * Updates the controls only while the service holds this playlist. The title is written only
     * after trackTitleView was cleared, so refreshes do not overwrite a title set by broadcasts. A
     * position of -1 shows 0:00, and while audio is playing progressUpdater is scheduled one
     * second later on the time view.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.formatTime(pos) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when audio is playing and the service holds this playlist;
     * otherwise play shows. The stop button is not toggled.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying() ? true : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText, which onSaveInstanceState keeps, and looks the view up
     * lazily because onStop and playTrack clear the reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up once and caches it for later calls.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Starts the BlinkTimer, whose runnable flips the time view's visibility on each tick.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up first, and resets the time text to 0:00.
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
     * Always returns radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so they
     * are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio5155_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Disconnect the service
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * On connect the service reference comes from the binder. If the service already holds a
     * non-empty list that is the same playlist, this activity adopts that instance so both work on
     * one object; otherwise this activity's list is handed to the service. A pending auto-play
     * then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the time while our playlist is paused
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setForceStart(false);

                        // The adapter is pointed at the adopted instance as well, so rows show the
                        // service's cursor and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setForceStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Sets audio_cache.dat as the current cache file and passes this screen's Radio5155_cache.dat
     * to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.service.get();
            cacheServiceBound = true;

            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Radio5155_cache.dat");
        }

        // Clears the bound flag and playlistLoadTask.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Each tick toggles the time view between visible and invisible while playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(
                                             new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     if (timeView != null) {
                                                         timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                         blinkVisible = !blinkVisible;
                                                     }
                                                 }
                                             });

    /**
     * Refreshes the seek bar and the time from the service. While the service reports playing, it
     * reposts itself after 1000 ms on the seek bar, or on the time view when there is no seek bar,
     * so the chain stops on its own once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
