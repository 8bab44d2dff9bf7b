/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of items. The playlist is either built
 * straight from resource arrays or obtained from Radio92002_PlaylistManager, a service started by
 * intent. Its results come back as local broadcasts that PlaylistManagerReceiver turns into a new
 * currentPlaylist, which is handed to the player when the player has no playlist or the same one.
 * AudioServiceReceiver and the progress runnable copy player state into the title, time text, seek
 * bar, blinking time view and play/pause buttons, but only while isPlayingThisPlaylist holds.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so the service fields are live only between those calls.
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

public class Radio92002
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a worker thread and returns Boolean true when it changed any cache entry, so
         * onPostExecute knows whether to redraw the list. It does nothing unless both a playlist
         * and the cache service exist. With the audio service bound it also writes the player
         * state onto the now-playing item. Without the audio service it only checks whether files
         * are still present. Both loops test isCancelled before each item, so onStop's
         * cancel(true) ends the scan between items.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist playlist = radio.currentPlaylist;
            boolean changed = false;
            if(playlist != null && radio.cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(radio.audioService != null)
                {
                    // When the service plays a different playlist, audioitem1 is the empty item,
                    // so no row matches as now playing and the player-state block further down is
                    // skipped for every row.
                    boolean samePlaylist = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem audioitem1 = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int i = radio.currentPlaylist.size();
                    // The size is read once before the loop, so the bound i reflects the playlist
                    // length at the start of the pass.
                    for(int j = 0; j < i && !isCancelled(); j++)
                    {
                        AudioItem audioitem = radio.currentPlaylist.getItem(j);
                        if(audioitem == null)
                            continue;
                        String s1 = audioitem.url;
                        boolean isNowPlaying = audioitem.matches(audioitem1);
                        if(radio.cacheService.hasEntry(s1))
                        {
                            CacheItem cacheitem = radio.cacheService.getItem(s1);
                            // Kept entries are only ever marked unavailable here, when storage is
                            // gone or the file is missing. Their state is never reset to NONE, so
                            // they still count as cached once the file returns.
                            if(cacheitem.keep)
                            {
                                if(!(storageAvailable && radio.cachedFileExists(cacheitem.path)))
                                {
                                    radio.cacheService.setAvailable(s1, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry that is not kept is marked available when its
                                // file is present, and otherwise drops back to NONE. changed is
                                // set in both branches, even if the entry was already available,
                                // so every such entry triggers a redraw.
                                if(storageAvailable && radio.cachedFileExists(cacheitem.path))
                                    radio.cacheService.setAvailable(s1, true);
                                else
                                    radio.cacheService.setState(s1, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // The state comes from the CacheItem fetched at the top of this
                            // iteration. It decides between starting a queued download and
                            // stopping a stale playing entry.
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // Queued entries are downloaded only when auto-download is on and the
                            // item is cacheable and not a live stream. Streams stay queued and are
                            // never fetched from here.
                            if(autoDownload && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if(audioitem.isCacheable() && !audioitem.type.isStream())
                                    radio.cacheService.download(audioitem.url);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isNowPlaying))
                            {
                                radio.cacheService.setState(s1, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs even when the URL has no cache entry. Playing and streaming gives
                        // STREAMING, playing from a file gives PLAYING, and paused gives PAUSED.
                        // When the player is neither playing nor paused, continue leaves the entry
                        // untouched and changed unset.
                        if(samePlaylist && isNowPlaying)
                        {
                            CacheItem.CacheState newstate;
                            if(radio.audioService.isPlaying())
                            {
                                if(radio.audioService.isStreaming())
                                    newstate = CacheItem.CacheState.STREAMING;
                                else
                                    newstate = CacheItem.CacheState.PLAYING;
                            } else
                            {
                                if(!radio.audioService.isPaused())
                                    continue;
                                newstate = CacheItem.CacheState.PAUSED;
                            }
                            radio.cacheService.setState(s1, newstate);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without the audio service only file availability is reconciled, using the
                    // same kept and downloaded rules as the branch above. Nothing here touches
                    // playing or queued states.
                    int l = radio.currentPlaylist.size();
                    for(int index = 0; index < l && !isCancelled(); index++)
                    {
                        AudioItem audioitem3 = radio.currentPlaylist.getItem(index);
                        if(audioitem3 != null)
                        {
                            String s2 = audioitem3.url;
                            if(radio.cacheService.hasEntry(s2))
                            {
                                CacheItem cacheitem2 = radio.cacheService.getItem(s2);
                                if(cacheitem2.keep)
                                {
                                    if(storageAvailable && radio.cachedFileExists(cacheitem2.path))
                                        continue;
                                    radio.cacheService.setAvailable(s2, false);
                                } else
                                {
                                    if(cacheitem2.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(storageAvailable && radio.cachedFileExists(cacheitem2.path))
                                        radio.cacheService.setAvailable(s2, true);
                                    else
                                        radio.cacheService.setState(s2, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(radio.currentPlaylist != null)
            {
                AudioCacheService audiocacheservice = radio.cacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object, and onPostExecute casts it
            // back.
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
            // The redraw is skipped if the task was cancelled, if nothing changed, or if the list
            // view is gone. notifyDataSetChanged rebinds every row so each one picks up its new
            // cache state.
            if(!isCancelled() && changed && radio.recycler != null)
            {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * The activity whose playlist, services and list the task reads and updates. Every access
         * in doInBackground and onPostExecute goes through this reference.
         */
        Radio92002 radio;

    }

    /**
     * Dispatches the playlist manager's local broadcasts by exact action string. A load or expand
     * result becomes currentPlaylist, NOT_LOADED falls back to expanding from resources, and
     * errors only affect the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            boolean loaded = "com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s);
            boolean sharesPlaylist = false;
            if(loaded)
            {
                // sharesPlaylist is computed before currentPlaylist is replaced. It is true when
                // the service holds no playlist or the same one, and only then is the new object
                // pushed into the service, so playback of a different playlist is left alone.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)))
                    sharesPlaylist = true;
                // Repeat is forced to OFF for a loaded playlist. Shuffle is read from the old
                // currentPlaylist, the service or the SEQUENTIAL default before the swap, so the
                // user's shuffle choice carries over.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = currentShuffleMode();
                // The manager keeps its result in a static slot, and the broadcast only signals
                // that the slot is ready. A null slot leaves the screen as it was.
                Playlist playlist = Radio92002_PlaylistManager.getCurrentPlaylist();
                if(playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatmode;
                    currentPlaylist.shuffleMode = shufflemode;
                    // Copies the service's current index and playback state onto the new object
                    // before the list is rebound, so the highlighted row and its state match what
                    // is actually playing.
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    // Writes the adopted playlist, with its synced index, back to the JSON file
                    // through the manager.
                    savePlaylist();
                    if(sharesPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // When this playlist is paused in the service, the time view starts blinking
                    // again, because the new list and UI sync do not restart it.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            // No saved playlist could be loaded, so the playlist is expanded from the resource
            // arrays instead. The result arrives later as PLAYLIST_EXPANDED.
            if("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                expandPlaylist();
                return;
            }
            // Same adoption steps as a load, but without an explicit save, because the expand
            // request already asked the manager to save after expanding. The refresh spinner is
            // stopped even when the slot is empty.
            if("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)))
                    sharesPlaylist = true;
                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode1 = currentShuffleMode();
                Playlist playlist1 = Radio92002_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null)
                {
                    currentPlaylist = playlist1;
                    currentPlaylist.repeatMode = repeatmode1;
                    currentPlaylist.shuffleMode = shufflemode1;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    if(sharesPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // The first test is implied by the second, so the block runs only for ERROR broadcasts
            // and PLAYLIST_SAVED has no effect. The STATUS extra must be a PlaylistStatus name,
            // since valueOf throws IllegalArgumentException on any other non-null string.
            if(!"com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.STATUS");
                if(s1 != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch(playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    // Only a failed expansion has a visible effect, stopping the spinner that
                    // expandPlaylist started. Saving and loading errors fall out of the switch
                    // silently.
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
     * Mirrors the audio service's broadcasts into the controls. Every action is ignored while the
     * service holds a different playlist, so playback started from another playlist never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE must carry a PlaybackState name. Enum.valueOf throws on null or an unknown
                // name, so a broadcast without it fails here. The PLAYER_TYPE read has no effect
                // on the result.
                String s = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(s))
                {
                // While preparing, the title comes from the service, the pause button shows, any
                // blinking stops, and the position resets to 0 and "0:00".
                case Preparing:
                    if(audioService != null)
                        setTitleText(audioService.getTrackTitle());
                    updatePlayButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // The title is blanked on stop unless it currently shows the no-track placeholder,
                // which is kept.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                // syncPlaybackUi refreshes the title and time and schedules progressUpdater, which
                // then ticks once a second for as long as the service reports playing.
                case Playing:
                    syncPlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and blinks the time view through blinkTimer until a
                // later state calls stopBlinking.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Rows are rebound after every state change so their state markers follow the
                // player. recycler is used without a null check here.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra, defaulting to 0, goes to the seek bar when there is one, and
                // is always formatted into the time text.
                if(seekBar != null)
                {
                    int j = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setTimeText(TimeFormatter.formatTime(j));
                } else
                {
                    int k = intent.getIntExtra("com.mivorio.dev130378.app157209.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.formatTime(k));
                }
                return;
            }
            if("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track placeholder. Non-empty text is
                // blanked while the service is stopped and the title is not the placeholder, so
                // stopped playback shows no title.
                if(s1 != null && s1.length() != 0)
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s1 = "";
                } else
                {
                    s1 = getString(R.string.no_track);
                }
                setTitleText(s1);
                return;
            }
            // Only ERROR reaches the body, and TRACK_CHANGED passes through with no effect. A
            // non-null error message replaces the title.
            if(!"com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app157209.broadcast.ERROR".equals(action))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE");
                if(s2 != null)
                    setTitleText(s2);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!"com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.mivorio.dev130378.app157209.SetRingtoneService.ERROR".equals(s);
        }
    }


    /**
     * Sets -1 into appIconId, pendingType, pendingIndex, rotation and autoPlayTrack, which later
     * code tests as not set. Also builds the two service connections, the blink timer and the
     * progress runnable. These act on this instance's fields and stay for the activity's lifetime,
     * so repeated onStart calls reuse the same connection objects for binding and unbinding.
     */
    public Radio92002()
    {
        appIconId = -1;
        pendingType = -1;
        pendingIndex = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        iconColor = -536870913;
        textColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        showRingtone = false;
        showNotification = false;
        showAlarm = false;
        showShare = true;
        showShareAction = true;
        blinkVisible = false;
        // The Handler is bound to the thread that constructs the activity, which on Android is the
        // main thread. Runnables posted to it from task callbacks therefore touch views there.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is expected to be a ServiceBinder. service.get() can yield null,
                // which is why every use after this line checks audioService.
                audioService = (AudioService)((ServiceBinder)ibinder).service.get();
                serviceBound = true;
                syncPlaybackUi();
                if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity adopts the service's instance, so both sides share one index and state.
                // If the service has no items, ours is handed over. A different non-empty playlist
                // in the service is left untouched.
                if(currentPlaylist != null && audioService != null)
                {
                    Playlist playlist = audioService.getPlaylist();
                    if(playlist != null && playlist.size() != 0)
                    {
                        if(currentPlaylist.isSameAs(playlist))
                        {
                            currentPlaylist = playlist;
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recycler.getAdapter();
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(playlist);
                        }
                    } else
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                    }
                    // A track requested through the AutoPlayTrack intent extra takes precedence
                    // over playFirstOnLoad. Both are cleared once used, so a later reconnect does
                    // not restart playback.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                        return;
                    }
                    if(playFirstOnLoad)
                    {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).service.get();
                cacheBound = true;
                // Selects audio_cache.dat as the active cache file, then merges the per-activity
                // Radio92002_cache.dat into it and deletes that file.
                cacheService.setCurrent("audio_cache.dat");
                cacheService.mergeAndDelete("Radio92002_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // metadataLoader is dropped together with the cache binding.
                metadataLoader = null;
            }

        };
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                // Each tick flips the time view between VISIBLE (0) and INVISIBLE (4) and toggles
                // blinkVisible to match. stopBlinking resets it to visible.
                if(timeView != null)
                {
                    int i;
                    if(blinkVisible)
                        i = 0;
                    else
                        i = 4;
                    timeView.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                // With no service the loop ends without rescheduling. A later syncPlaybackUi
                // starts it again.
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int k = audioService.getPosition();
                    // A position of -1 means the service has none, and the text then shows "0:00"
                    // instead of a formatted time.
                    if(k != -1)
                    {
                        seekBar.setProgress(k);
                        setTimeText(TimeFormatter.formatTime(k));
                    } else
                    {
                        seekBar.setProgress(k);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms through the seek bar and ends by
                    // itself once isPlaying turns false, so no explicit cancel is needed on pause
                    // or stop.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated, and the loop reposts through
                // timeView instead.
                int i = audioService.getPosition();
                if(i != -1)
                    setTimeText(TimeFormatter.formatTime(i));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    timeView.postDelayed(progressUpdater, 1000L);
            }

        };
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. A title with extras
     * gives "Title (extras)", followed by a space and the URL when the item has one. Without a
     * title the URL alone is used. With neither, an empty string is passed to listening_to.
     */
    private String trackDescription(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String s1 = audioitem.artist;
                String s2 = audioitem.album;
                String s3 = audioitem.year;
                boolean hasArtist = s1 != null && s1.length() > 0;
                boolean hasAlbum = s2 != null && s2.length() > 0;
                boolean hasYear = s3 != null && s3.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    // The extras join in artist, album, year order, separated by ", ". For
                    // example, title "Song", artist "A" and year "1999" give "Song (A, 1999)",
                    // album and year alone give "Song (Album, 1999)", and a year alone gives "Song
                    // (1999)".
                    String s4 = title + " (";
                    if(hasArtist)
                    {
                        s4 += s1;
                        if(hasAlbum)
                            s4 = s4 + ", " + s2;
                        if(hasYear)
                            s4 = s4 + ", " + s3;
                    } else
                    if(!hasAlbum)
                    {
                        if(hasYear)
                            s4 += s3;
                    } else
                    {
                        s4 += s2;
                        if(hasYear)
                            s4 = s4 + ", " + s3;
                    }
                    title = s4 + ")";
                }
                // The title is non-empty here because of the check above, so a single space always
                // separates it from the URL.
                if(audioitem.hasUrl())
                    s = (title.length() > 0 ? title + " " : title) + audioitem.url;
                else
                    s = title;
            } else
            {
                String uri = audioitem.url;
                if(uri != null && uri.length() > 0)
                    s = audioitem.url;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of the ringtone flow, after write-settings. Menu types 1, 2 and 3 map to
     * setRingtoneFromItem codes 1, 2 and 4. The type and row are stored in pendingType and
     * pendingIndex, and the type doubles as the permission request code, so
     * onRequestPermissionsResult can resume with the same row.
     */
    private void setRingtoneWithPermission(final int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        // A result other than 0 (PERMISSION_GRANTED) means storage write access is missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        // -1 is the positive button, which requests the permission and keeps the
                        // pending values for the result callback. -2, the negative button, and any
                        // other value clear them.
                        switch(i)
                        {
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio92002.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingType);
                            return;

                        case -2:
                            break;
                        }
                        pendingType = -1;
                        pendingIndex = -1;
                    }

                };
                // Dismissing the rationale dialog without a button also clears the pending
                // request.
                showPermissionDialog(getString(R.string.file_save_permission_request), onclicklistener, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }

                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        } else
        {
            // With the permission already granted the item is set at once. An unknown type does
            // nothing, and the pending values are cleared on every path.
            switch(type)
            {
            default:
                break;

            case 1:
                setRingtoneFromItem(index, 1);
                break;

            case 2:
                setRingtoneFromItem(index, 2);
                break;

            case 3:
                setRingtoneFromItem(index, 4);
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager to load Radio92002_playlist.json, passing a maximum age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver. Callers
     * pass 86400000 (24 hours), or 0 from onCreate when track info is showing or being fetched.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.action.LOAD", null, Radio92002.this, 
            Radio92002_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio92002_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    // A file's info is in: the request is over, and the dialog opens at its top.
    void showTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
        infoScrollY = 0;
    }

    /**
     * Called with stream metadata. The request state is cleared at once, and the dialog work is
     * posted to the main-thread handler. There the progress dialog (id 3) is removed, the info
     * fields are filled, and the info dialog (id 2) is shown. With no handler nothing is
     * displayed.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        infoTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    String s1;
                    // A null result or the LoadResult.empty() instance, compared by reference,
                    // means no stream data, and the dialog then shows only the title and the
                    // description.
                    if(result != null && result != LoadResult.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // When the stream has a description, it follows the title after two line
                        // separators. For example, "Station" and "Jazz" become "Station", a blank
                        // line, then "Jazz".
                        infoTitle = result.getDescription().length() > 0 ? item.title + separator + separator + result.getDescription() : item.title;
                        // One line each for online status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, all held in infoShoutcast.
                        s1 = (new StringBuilder())
                            .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                            .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    } else
                    {
                        infoTitle = item.title;
                        s1 = "";
                    }
                    infoShoutcast = s1;
                    // Blank artist, album and year make onPrepareDialog hide those sections, since
                    // a stream result carries none.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.url);
                }

            });
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, which may be the same
     * object. The mode's name is stored under PLAYLIST_MODE in the shared AudioActivity
     * preferences. A toast is shown only for a non-empty message, and menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if(currentPlaylist != null)
            currentPlaylist.shuffleMode = shufflemode;
        Playlist playlist = null;
        if(audioService != null)
            playlist = audioService.getPlaylist();
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = audioPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Goes through the service's setter rather than its playlist field, then updates
     * currentPlaylist and stores REPEAT_MODE. Playlists adopted from the manager are reset to OFF
     * whatever is stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(currentPlaylist != null)
            currentPlaylist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = audioPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    private boolean cachedFileExists(String s)
    {
        // Returns false without a cache service or for a null or empty path. Otherwise the cache
        // service resolves the path and the file system is checked. It is called from
        // CacheSyncTask on a worker thread.
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCachedFilePath(s)).exists();
    }

    /**
     * Copies the service's position onto a newly adopted playlist and then installs it into the
     * service. When the service's playlist is neither equal to currentPlaylist nor the same
     * playlist as the argument, the method returns without installing anything. Both callers pass
     * currentPlaylist.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if(audioService != null && playlist != null)
        {
            Playlist playlist1 = audioService.getPlaylist();
            if(playlist1 != null)
            {
                // The shared state is readied before the isEqualTo and isSameAs comparisons below.
                Playlist.ensureInitialized();
                if(!playlist1.isEqualTo(currentPlaylist))
                {
                    if(!playlist1.isSameAs(playlist))
                        return;
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the item is looked up in the new playlist, first as an item
                    // and then by URL. For example, index -1 with the playing URL at position 5
                    // gives 5. An index that isValidIndex rejects leaves the new playlist's index
                    // unchanged.
                    int k1 = playlist1.getCurrentIndex();
                    if(k1 == -1 || !AudioItem.isSameItem(playlist1.getItem(k1), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            k1 = playlist.indexOf(audioitem);
                            if(k1 == -1)
                                k1 = playlist.indexOf(audioitem.url);
                        } else
                        {
                            k1 = -1;
                        }
                    }
                    if(playlist.isValidIndex(k1))
                        playlist.setCurrentIndex(k1);
                }
                // The playback state is copied even when the playlists were equal, so row markers
                // show playing or paused correctly.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value, -1 for OK and -2
     * for cancel. Back or outside-touch dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener)
            .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Pause is shown only while playing and this playlist is the service's. Otherwise play is
     * shown, with 8 being View.GONE. The buttons are looked up once and cached, so a missing view
     * is looked up again on each call.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause;
        if(playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(8);
        }
    }

    private boolean isNewTrackInfoUrl(String s)
    {
        // Returns false for a null URL or one equal to lastBadHtml, the text
        // TrackLoadListener.onError stores for codes -1 and -3. onPrepareDialog then shows the
        // title-only dialog instead of fetching again.
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow on systems with runtime settings permission. OK opens the
     * system write-settings screen for this package with request code 50 and keeps the pending
     * values, so onActivityResult can continue to the storage permission. Cancel or dismissal
     * clears them.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                switch(i)
                {
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app157209"));
                    startActivityForResult(intent, 50);
                    return;

                case -2:
                    break;
                }
                pendingType = -1;
                pendingIndex = -1;
            }

        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onclicklistener, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingType = -1;
                pendingIndex = -1;
            }

        });
    }

    private void showToast(String s)
    {
        // One Toast instance is reused, so a new message replaces the current one instead of
        // queueing behind it. The duration 0 is Toast.LENGTH_SHORT.
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 derives the icon color from the toolbar theme's control color. When that
     * theme attribute is missing, iconColor keeps its previous value. textColor is then derived
     * from iconColor. The play, pause and stop icons are tinted with SRC_IN, and the title and
     * time text take iconColor.
     */
    private void applyToolbarColor(int i)
    {
        if(i == -1)
        {
            int k = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(k != 0)
            {
                i = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, k));
                iconColor = i;
            }
        } else
        {
            iconColor = i;
        }
        textColor = iconColor;
        int j1 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(j1 != 0)
            textColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, j1), iconColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(iconColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(iconColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if(imageview2 != null)
            imageview2.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtoneFromItem(int index, int type)
    {
        // The checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones (type 1) a phone radio. Only after all of them pass is
        // SetRingtoneService started with the item, the playlist folder and the type. Toast
        // duration 1 is LENGTH_LONG.
        if(!"mounted".equals(Environment.getExternalStorageState())){
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), 1).show();
            return;
        }
        if(currentPlaylist == null){
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        } 

        AudioItem audioitem = null;
        if(currentPlaylist.isValidIndex(index))
            audioitem = currentPlaylist.getItem(index);
        if(audioitem == null){
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();         
        } else if(audioitem.type.isStream()){
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), 1).show();
        } else if(!hasCellular() && type == 1){
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();         
        } else {
            Intent intent = new Intent(Radio92002.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_ITEM", audioitem);
            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private void setTimeText(String s)
    {
        // The view is looked up lazily and cached. If the layout has no time view the text is
        // dropped.
        if(timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setText(s);
    }

    /**
     * The playlist index is moved even when nothing is played, which happens if the adapter has no
     * item at that row or there is no service. recycler must be non-null. The service receives the
     * playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index)
    {
        if(currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioitem = null;
        if(adapter != null)
            audioitem = adapter.getItem(index);
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setForceStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackUi look it up and set the
            // service's title, because that method writes the title only while titleView is null.
            titleView = null;
            // Before the first connection the play intent is also used to bind, and bindRequested
            // stops onStart from binding a second time. When already bound the UI is synced at
            // once.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, 1);
            } else
            {
                syncPlaybackUi();
            }
        }
    }

    private void setTitleText(String s)
    {
        // statusText is kept even when no view exists, and onSaveInstanceState stores it so
        // onCreate can restore the title.
        statusText = s;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(s);
    }

    private void savePlaylist()
    {
        // The playlist is passed through the manager's static slot, which must be set before the
        // SAVE intent is started. The manager writes it to Radio92002_playlist.json, and its
        // PLAYLIST_SAVED broadcast has no effect here.
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.action.SAVE", null, Radio92002.this, 
            Radio92002_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio92002_playlist.json");
        Radio92002_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private String typeName(int i)
    {
        // Codes 1, 2 and 4 map to the ringtone, notification and alarm names. Any other code
        // throws IllegalArgumentException, and the shown callers pass only these three.
        int j;
        switch(i)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + i);

        case 1:
            j = R.string.ringtone;
            break;

        case 2:
            j = R.string.notification_sound;
            break;

        case 4:
            j = R.string.alarm_sound;
            break;
        }
        return getString(j);
    }

    private static String eventName()
    {
        // Returns "radio_event", the lower-cased "Radio" plus a suffix.
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // Seeds the manager's slot with a playlist built only from settings: storage path,
        // automatic expansion, the current shuffle mode, repeat OFF and the class name as id. The
        // intent supplies the resource array ids, the file name and SAVE_AFTER_EXPANDING. The
        // spinner started at the end is stopped by the EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Radio92002_PlaylistManager.class);
        Playlist.Builder playlistexpander = new Playlist.Builder(this);
        playlistexpander.storagePath = "Radio92002/radio_playlist_157209_130378_92002";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = currentShuffleMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = getClass().getName();
        Radio92002_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92002_track_files);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92002_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92002_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92002_track_types);
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.FILENAME", "Radio92002_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157209.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter, with the activity as all three listeners. Later calls
     * only swap the playlist in. The scroll position saved by saveListState is restored. Then a
     * pending auto-play runs, but only when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshList()
    {
        if(recycler == null)
            return;
        if(recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(Radio92002.this, Radio92002.this, Radio92002.this, currentPlaylist, R.layout.audio_list_row_radio92002));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recycler.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(currentPlaylist);
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            // listIndex defaults to 0, so a first launch starts at the top.
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if(currentPlaylist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isSame = currentPlaylist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND other playlist).
                // For example, with autoPlayTrack 2 and the service paused on this same playlist,
                // nothing plays and the request is still cleared.
                if(audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Returning here leaves playFirstOnLoad as it is, while the other paths clear it
                // after one attempt.
                if(!playFirstOnLoad)
                    return;
                boolean isSame = currentPlaylist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(0);
            }
            playFirstOnLoad = false;
        }
    }

    private SharedPreferences audioPrefs()
    {
        // A preferences file shared by name, so the shuffle and repeat choices stored in it are
        // available to anything else opening the same name.
        return getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
    }

    /**
     * The mode comes from the current playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        if(shufflemode == null)
        {
            if(currentPlaylist != null)
                return currentPlaylist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private void saveListState()
    {
        // Stores the first fully visible row, with -1 (none visible) stored as 0, together with
        // the playlist's playback state name and current index. Without a layout manager nothing
        // is written.
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // The gate for all player-driven UI: true only when the service exists and its playlist
        // isSameAs currentPlaylist.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking()
    {
        // Forces the time view back to VISIBLE, so stopping mid-blink never leaves it hidden.
        if(blinkTimer != null && timeView != null)
        {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs the user's grant. Earlier versions return
        // true.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasCellular()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A missing TelephonyManager counts as having a phone radio. PHONE_TYPE_NONE (0) marks
        // devices without one, and those lose the ringtone option.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Without a menu item yet, the request is remembered in showRefreshProgress, and
     * onCreateOptionsMenu replays it once the refresh item exists.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
        {
            pending = true;
        }
        showRefreshProgress = pending;
    }

    private void resetProgress()
    {
        // The seek bar reference is cached here, and onStop drops it so it is looked up again
        // after a restart.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void stopRefreshProgress()
    {
        // Collapses the refresh action view if the menu exists, and always clears the remembered
        // request so a later menu creation does not restart the spinner.
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        showRefreshProgress = false;
    }

    private void syncPlaybackUi()
    {
        // Does nothing unless this playlist is the one in the service. With a track loaded, the
        // title is set only when titleView is not cached. The time comes from the position, and
        // the one-second progress loop is scheduled while playing. The buttons follow isPlaying in
        // every case.
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(titleView == null)
                    setTitleText(audioService.getTrackTitle());
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.formatTime(i) : "0:00");
                if(audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressUpdater, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean defaultEnabled;

    static 
    {
        parentChecker = new MivorioActivity.ParentChecker();
        defaultEnabled = true;
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored. Otherwise the tapped row
     * plays through playTrack.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0)
            return;
        playTrack(i);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share. With the flags as the constructor sets them and nothing else assigning them,
     * only track info and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(currentPlaylist != null && currentPlaylist.isValidIndex(i))
        {
            AudioItem audioitem = currentPlaylist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(showRingtone && hasCellular())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(showNotification)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarm)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(showShare)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio92002_activity_title);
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

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant now holds and a row
     * is pending, the flow continues to the storage step. A refusal clears the pending values.
     * Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
            if(canWriteSettings())
            {
                if(pendingType != -1 && pendingIndex != -1)
                    setRingtoneWithPermission(pendingType, pendingIndex);
            } else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view1)
    {
        if(view1 == null)
            return;
        int i = view1.getId();
        // Play installs currentPlaylist in the service and sends the play action with the
        // playlist's current index, or 0 without a playlist, and player type 3. Nothing happens
        // before the service is bound.
        if(i == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(i == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(i == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(i == R.id.prev)
        {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local playlist's index moves and the rows are redrawn, without starting
            // playback.
            if(isPlayingThisPlaylist())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else
            if(currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if(i == R.id.next)
        {
            if(isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            if(currentPlaylist != null)
            {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recycler.getAdapter();
                if(adapter1 != null)
                    adapter1.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        if(i == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE using the same priority order as
            // currentShuffleMode, and confirms with a toast.
            if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(i == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatmode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatmode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the row index set by the menu builder. -1 means the item did not come
        // from a row menu, so it goes to the base class.
        int j = menuitem.getItemId();
        if(j == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId != 6)
        {
            Intent intent2 = null;
            boolean changed = false;
            // The label lets the inner cache and playback cases jump past the analytics lines to
            // the final return true. A plain break in the inner switch, used by 14 and 15, reaches
            // those lines instead.
            groups:
            switch(groupId)
            {
            // Groups 1 to 3 check the write-settings grant first and then hand over to the
            // storage-permission step. When the matching flag is off, the break leaves the outer
            // switch and the menu still reports the item as handled.
            case 1:
                if(showRingtone)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(1, j);
                    else
                        requestWriteSettingsPermission(1, j);
                    return true;
                }
                break;

            case 2:
                if(showNotification)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(2, j);
                    else
                        requestWriteSettingsPermission(2, j);
                    return true;
                }
                break;

            case 3:
                if(showAlarm)
                {
                    if(canWriteSettings())
                        setRingtoneWithPermission(3, j);
                    else
                        requestWriteSettingsPermission(3, j);
                    return true;
                }
                break;

            case 4:
                if(showShare)
                {
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem9 = currentPlaylist.getItem(j);
                        if(audioitem9 != null)
                        {
                            String s8 = trackDescription(audioitem9);
                            // If the description comes out empty, the activity title fills the
                            // listening_to text instead.
                            if(s8.length() == 0)
                                s8 = getString(R.string.listening_to, AppResources.getActivityTitle(this, appIconId));
                            intent2 = new Intent("android.intent.action.SEND");
                            intent2.setType("text/plain");
                            intent2.putExtra("android.intent.extra.TEXT", s8);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if(intent2 != null)
                    {
                        startActivity(intent2);
                        return true;
                    }
                }
                break;

            default:
                switch(groupId)
                {
                case 11:
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem = currentPlaylist.getItem(j);
                        if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isStream())
                        {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct. With flags 0, an equal intent and code would otherwise
                            // return the existing PendingIntent.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = currentPlaylist;
                            String title = audioitem.title;
                            // A play intent for this row and playlist, plus a pending load intent
                            // for the playlist file, are handed to the cache service together with
                            // the download request.
                            Intent intent7 = new Intent("com.mivorio.dev130378.app157209.audio.action.PLAY", null, this, AudioService.class);
                            intent7.putExtra("com.mivorio.dev130378.app157209.extra.TRACK_INDEX", j);
                            intent7.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
                            if(playlist != null)
                                intent7.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_ID", playlist.playlistId);
                            intent7.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_MANAGER_PREFIX", Radio92002_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                                intent7.putExtra("com.mivorio.dev130378.app157209.extra.TITLE", title);
                            Intent intent8 = Radio92002_PlaylistManager.createLoadIntent(this, "Radio92002_playlist.json");
                            intent7.putExtra("com.mivorio.dev130378.app157209.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), intent8, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent7, 0);
                            if(pendingintent != null)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY set starts the service, creating it if
                                // needed.
                                if(cacheService != null)
                                {
                                    cacheService.startDownload(audioitem.url, false, true, pendingintent);
                                    break;
                                }
                                Intent intent9 = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent9.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioitem.url);
                                intent9.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", true);
                                intent9.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent9);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                    }
                    break groups;

                case 12:
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem7 = currentPlaylist.getItem(j);
                        if(audioitem7 != null && audioitem7.isCacheable() && !audioitem7.type.isStream())
                        {
                            // Plain download without autoplay, either through the bound service or
                            // through a DOWNLOAD intent when it is not bound. Streams and
                            // non-cacheable items fall through to return true without action.
                            if(cacheService != null)
                            {
                                cacheService.download(audioitem7.url);
                                return true;
                            }
                            Intent intent1 = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioitem7.url);
                            intent1.putExtra("com.mivorio.dev130378.app157209.extra.AUTOPLAY", false);
                            startService(intent1);
                            return true;
                        }
                    }
                    break groups;

                case 13:
                    // Cancelling needs the bound service. Without it the item falls through to
                    // return true.
                    if(currentPlaylist != null && cacheService != null)
                    {
                        AudioItem audioitem5 = currentPlaylist.getItem(j);
                        if(audioitem5 != null)
                        {
                            cacheService.cancelDownload(audioitem5.url);
                            return true;
                        }
                    }
                    break groups;

                case 14:
                case 15:
                    playTrack(j);
                    break;

                case 16:
                    // Pause and stop act only on the row that is the current index of the playlist
                    // the service is playing. Other rows fall through to return true.
                    if(audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(j))
                    {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                case 17:
                    if(audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(j))
                    {
                        audioService.playerType = 3;
                        audioService.setForceStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                case 18:
                    // Resets the stored progress for the row's URL to 0, and also resets the
                    // player when the row is the one playing. Without a cache service and a
                    // non-playing row nothing changes, and every path still ends in return true.
                    if(audioService != null && currentPlaylist != null)
                    {
                        if(currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(j))
                        {
                            audioService.playerType = 3;
                            audioService.setForceStart(false);
                            audioService.resetPlayer();
                            if(cacheService != null)
                                cacheService.setProgress(currentPlaylist.getUrl(j), 0);
                            changed = true;
                        } else
                        if(cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUrl(j), 0);
                            changed = true;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter3 = recycler.getAdapter();
                            if(adapter3 != null)
                            {
                                adapter3.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break groups;

                case 19:
                    if(currentPlaylist != null)
                    {
                        AudioItem audioitem6 = currentPlaylist.getItem(j);
                        if(audioitem6 != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioitem6.url);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app157209.extra.FROM_URI", audioitem6.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break groups;

                default:
                    return super.onContextItemSelected(menuitem);
                }
                eventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else
        if(currentPlaylist != null)
        {
            AudioItem audioitem8 = currentPlaylist.getItem(j);
            if(audioitem8 != null)
            {
                audioitem8.type.isStream();
                // The item is held for onPrepareDialog, which starts the metadata fetch when the
                // progress dialog (id 3) is prepared.
                pendingItem = audioitem8;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Inflates the controls into the stub, wires the buttons and sets up the list, then restores
     * the dialog and title state. It reads the AutoPlayTrack extra and chooses where the playlist
     * comes from. When the manager is already busy, the activity waits for its broadcast and only
     * restarts the spinner if expanding.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92002_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them under R.id.music_controls.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // The list view is required. Later code such as playTrack and the broadcast handlers uses
        // recycler without null checks.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if(appIconId == -1)
            appIconId = AppResources.getThemeColor(this);
        boolean trackInfoPending;
        // Restores the track-info dialog state written by onSaveInstanceState. The keys must match
        // there. If a track-info fetch was in progress, trackInfoPending is set so the playlist load below
        // uses max age 0.
        if(bundle != null)
        {
            trackInfoPending = false;
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoPending = true;
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTitleText(statusText);
            showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            expandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        if(!Radio92002_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the manager, loading the saved JSON with a maximum
            // age of 86400000 ms (24 hours). Other playlists are built synchronously from the four
            // resource arrays and shown at once.
            expandable = Playlist.needsExpansion(this, R.array.Radio92002_track_types, R.array.Radio92002_track_files);
            if(expandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                Playlist.Builder playlistexpander = new Playlist.Builder(this);
                playlistexpander.storagePath = "Radio92002/radio_playlist_157209_130378_92002";
                Playlist.Builder playlistexpander1 = playlistexpander.withResources(this, R.array.Radio92002_track_files, R.array.Radio92002_track_titles, R.array.Radio92002_track_descriptions, R.array.Radio92002_track_types);
                playlistexpander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander1.shuffleMode = currentShuffleMode();
                playlistexpander1.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander1.id = getClass().getName();
                currentPlaylist = playlistexpander1.build();
                refreshList();
            }
        } else
        {
            if(bundle == null)
            {
                expandable = Playlist.needsExpansion(this, R.array.Radio92002_track_types, R.array.Radio92002_track_files);
                refreshNeeded = expandable;
            }
            if(Radio92002_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys on this screen adjust media volume.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        // Id 2 is the track info dialog, whose view is kept in infoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields. Id 3 is the indeterminate progress shown while
        // metadata is fetched.
        switch(i)
        {
        default:
            return super.onCreateDialog(i);

        case 2:
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    // Leaving the info dialog by OK or cancel clears showingTrackInfo, so it is
                    // not reopened after a restore.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog cancels the running task, drops the pending
                    // item and removes the dialog, so no late result opens the info dialog.
                    if(infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as an action with value 2 (SHOW_AS_ACTION_ALWAYS) and given an icon.
        // When sharing is off the item is removed.
        if(showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is available.
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(showRefreshProgress)
                startRefreshProgress();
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
        // Cancels any running track-info task and drops the pending item and service reference
        // before the base class tears down.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        // Saves the scroll position first, so the rebuilt list can return to it, then expands
        // again from resources.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
        {
            String s = "";
            // Sharing prefers the service's current track title and URL. The title is skipped when
            // empty or equal to the no-track placeholder. Without a track, the playlist's current
            // item is described. If both are empty, the activity title is used.
            if(audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getTrackTitle();
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, s1);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.hasUrl())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.url;
                }
            } else
            if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
                s = trackDescription(currentPlaylist.getCurrentItem());
            }
            String s2 = s.length() == 0 ? getString(R.string.listening_to, AppResources.getActivityTitle(this, appIconId)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            handled = true;
            break;
        }

        // The shuffle items return false after changing the mode, so the base class also receives
        // them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playback state are stored on every pause, so refreshList can
        // restore them.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Each info section, made of a heading, a divider line and a text, is shown only when its
        // field is non-empty and is otherwise set GONE (8). A missing title shows the
        // track_has_no_title string.
        if(i == 2)
        {
            if(showingTrackInfo && infoView != null)
            {
                TextView textview = (TextView)infoView.findViewById(R.id.title_text);
                if(textview != null)
                    textview.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                View view = infoView.findViewById(R.id.artist_heading);
                View view1 = infoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)infoView.findViewById(R.id.artist_text);
                if(infoArtist != null && infoArtist.length() > 0)
                {
                    if(view != null)
                        view.setVisibility(View.VISIBLE);
                    if(view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if(textview1 != null)
                    {
                        textview1.setText(infoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view != null)
                        view.setVisibility(8);
                    if(view1 != null)
                        view1.setVisibility(8);
                    if(textview1 != null)
                        textview1.setVisibility(8);
                }
                View view2 = infoView.findViewById(R.id.album_heading);
                View view3 = infoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)infoView.findViewById(R.id.album_text);
                if(infoAlbum != null && infoAlbum.length() > 0)
                {
                    if(view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if(view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if(textview2 != null)
                    {
                        textview2.setText(infoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view2 != null)
                        view2.setVisibility(8);
                    if(view3 != null)
                        view3.setVisibility(8);
                    if(textview2 != null)
                        textview2.setVisibility(8);
                }
                View view4 = infoView.findViewById(R.id.year_heading);
                View view5 = infoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)infoView.findViewById(R.id.year_text);
                if(infoYear != null && infoYear.length() > 0)
                {
                    if(view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if(view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if(textview3 != null)
                    {
                        textview3.setText(infoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(8);
                    if(view5 != null)
                        view5.setVisibility(8);
                    if(textview3 != null)
                        textview3.setVisibility(8);
                }
                View view6 = infoView.findViewById(R.id.shoutcast_heading);
                View view7 = infoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if(infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if(view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if(view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if(textview4 != null)
                    {
                        textview4.setText(infoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view6 != null)
                        view6.setVisibility(8);
                    if(view7 != null)
                        view7.setVisibility(8);
                    if(textview4 != null)
                        textview4.setVisibility(8);
                }
                View view8 = infoView.findViewById(R.id.description_heading);
                View view9 = infoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView)infoView.findViewById(R.id.description_text);
                if(infoDescription != null && infoDescription.length() > 0)
                {
                    if(view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if(view9 != null)
                        view9.setVisibility(View.VISIBLE);
                    if(textview5 != null)
                    {
                        textview5.setText(infoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                        // Posting waits for layout, so scrollTo lands on the restored infoScrollY
                        // instead of being clamped while the text is still unmeasured.
                        if(scroll != null)
                            scroll.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, infoScrollY);
                                }

                            });
                    }
                } else
                {
                    if(view8 != null)
                        view8.setVisibility(8);
                    if(view9 != null)
                        view9.setVisibility(8);
                    if(textview5 != null)
                        textview5.setVisibility(8);
                }
            }
        } else
        if(i == 3)
        {
            // The fetch depends on the item kind. Streams use StreamMetadataTask, or a title-only
            // dialog when the URL matches lastBadHtml. Assets use AssetMetadataTask on an opened
            // asset descriptor. Anything else uses HtmlFetchTask on the URL. With no pending item,
            // a ToastFallback is posted.
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.type.isStream())
                {
                    if(isNewTrackInfoUrl(item.url))
                    {
                        pendingItem = item;
                        StreamMetadataTask.LoadCallback streamlistener = new TrackLoadListener(this, item);
                        StreamMetadataTask streammetadatatask = new StreamMetadataTask(streamlistener);
                        infoTask = streammetadatatask;
                        streammetadatatask.execute(new String[] {
                            item.url
                        });
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback listener = new TrackInfoHandler(this, item);
                if(item.isAsset())
                {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(listener);
                    infoTask = assetmetadatatask;
                    try
                    {
                        String s = item.url;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // The asset path is prefixed by the playlist folder when one is set. For
                        // example, folder "music" and URL "a.mp3" give "music/a.mp3", and a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + s : s;
                        assetmetadatatask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                    }
                    catch(IOException ioexception)
                    {
                        // If the asset cannot be opened, the request state is cleared and
                        // TrackInfoFallback is posted to the handler to show what is known.
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new TrackInfoFallback(this, item));
                    }
                    return;
                }
                HtmlFetchTask htmlfetchtask = new HtmlFetchTask(listener);
                infoTask = htmlfetchtask;
                htmlfetchtask.execute(new String[] {
                    item.url
                });
                return;
            }
            if(handler != null)
                handler.post(new ToastFallback(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type passed by setRingtoneWithPermission, and 0 is
     * PERMISSION_GRANTED. Types 1, 2 and 3 become codes 1, 2 and 4. An empty result array, as
     * after an interrupted request, sets nothing. The pending values are cleared on every path,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch(i)
        {
        case 1:
            if(ai.length > 0 && ai[0] == 0)
                setRingtoneFromItem(pendingIndex, 1);
            break;

        case 2:
            if(ai.length > 0 && ai[0] == 0)
                setRingtoneFromItem(pendingIndex, 2);
            break;

        case 3:
            if(ai.length > 0 && ai[0] == 0)
                setRingtoneFromItem(pendingIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are reconsidered after a restart. An EXPANDED status expands
        // again. A SAVED status reloads the file with a maximum age of 24 hours.
        if(expandable)
        {
            AdManager.onActivityRestarted();
            PlaylistStatus playliststatus = Radio92002_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that the instance is being retained across a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The keys match the ones onCreate reads. The dialog's scroll offset is captured only
        // while the info dialog is showing, and otherwise infoScrollY keeps its last value.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && infoView != null)
        {
            View view = infoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                infoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", expandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds AudioService with the START action and player type 3 unless it is bound or a bind
        // is pending. It also binds the cache service. Each receiver is registered only while its
        // field is null, so a repeated onStart adds no duplicates. The UI is synced last, with
        // whatever service is already connected.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157209.audio.action.START", null, Radio92002.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157209.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, 1);
        }
        if(!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev130378.app157209.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app157209.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app157209.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app157209.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app157209.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev130378.app157209.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev130378.app157209.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev130378.app157209.Radio92002.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it. Then
        // it cancels the cache sync, unbinds, unregisters, and drops the cached title and seek bar
        // views so they are looked up again after the restart.
        if(expandable && !Radio92002_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * i is the background for the controls bar, and -1 leaves it unchanged. j goes to
     * applyToolbarColor, where -1 selects the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(j);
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

    private int toolbarColor;
    /**
     * Null until the playback connection delivers the service, and set back to null in onDestroy.
     * Every use checks it first.
     */
    private AudioService audioService;
    private PlaybackMode playbackMode;
    private Toast toast;
    private int iconColor;
    private int textColor;
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared on unbind. It stops onStart and playTrack from
     * binding twice before onServiceConnected arrives.
     */
    private boolean bindRequested;
    private boolean showRingtone;
    private boolean showNotification;
    private boolean showAlarm;
    private boolean showShare;
    private boolean showShareAction;
    private boolean blinkVisible;
    private final Handler handler;
    private int rotation;
    /**
     * Row requested through the AutoPlayTrack extra, or -1. The first path that plays it, in
     * onServiceConnected or refreshList, resets it to -1.
     */
    private int autoPlayTrack;
    private boolean retainingInstance;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    /**
     * Scroll offset of the info dialog's text. It is saved and restored across recreation and
     * reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * The info* strings are what dialog 2 displays. They are written by showTrackInfo and
     * TrackInfoHandler, saved in the instance bundle, and read in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the fetch
     * ends or is cancelled, and saved so a recreated activity can tell a fetch was running.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Volatile, so a value written by a task callback on any thread is seen by the next
     * isNewTrackInfoUrl check on the main thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance on connect or by the manager's result on load,
     * so other code must not hold on to an older reference.
     */
    private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed. It is saved across
     * recreation.
     */
    private boolean showRefreshProgress;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean refreshNeeded;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View infoView;
    private TextView titleView;
    private String statusText;
    private boolean playFirstOnLoad;
    /**
     * pendingType and pendingIndex carry a ringtone request across the permission dialogs and
     * activity results. -1 means none is pending.
     */
    private int pendingType;
    private int pendingIndex;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView timeView;
    int appIconId;
    /**
     * Set from Playlist.needsExpansion in onCreate and restored from the bundle. It decides the
     * manager path, the save in onStop and the reload in onRestart.
     */
    private boolean expandable;

/**
 * Receives stream metadata for one item. A result is forwarded to showTrackInfo with that item.
 * Error codes -1 and -3 store the error text in lastBadHtml, so the next request for the same URL
 * shows the title-only dialog instead of fetching. Other codes are ignored.
 */
final class TrackLoadListener implements StreamMetadataTask.LoadCallback
{
    final Radio92002 radio;
    final AudioItem item;

    TrackLoadListener(Radio92002 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String text, int code)
    {
        switch (code)
        {
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = text;
            break;
        }
    }
}

/**
 * Receives asset or page metadata for one item. It removes the progress dialog, fills the info
 * fields from TrackInfo, or blanks them when null, and clears the shoutcast text. It takes the
 * description from the item, resets the request state through showTrackInfo(), and opens dialog 2.
 */
final class TrackInfoHandler implements TrackInfoTask.Callback
{
    final Radio92002 radio;
    final AudioItem item;

    TrackInfoHandler(Radio92002 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTitle = item.title;
        if (trackinfo != null)
        {
            radio.infoArtist = trackinfo.artist;
            radio.infoAlbum = trackinfo.album;
            radio.infoYear = trackinfo.year;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Clears infoTask and pendingItem and resets the scroll to the top before the dialog is
        // shown, so onPrepareDialog starts the text at its first line.
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

}
