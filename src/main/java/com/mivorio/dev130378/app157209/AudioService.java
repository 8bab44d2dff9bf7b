/*
 * Plays the current Playlist as a service driven by intent actions. onStartCommand maps each
 * action to play, resume, pause, stop or a step through the playlist, and every state or title
 * change is pushed to the screens as a local broadcast. A PLAY that names a playlist the service
 * does not hold is parked in pendingPlaylistId and pendingIndex while a PendingIntent supplied by
 * the caller loads it. The static hooks then reach the running service through instance and hand
 * the playlist over on the main thread. setPlaybackState keeps the playlist's own state in step
 * with the service's and holds the foreground notification only while a track plays.
 */
package com.mivorio.dev130378.app157209;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the current Playlist with a MediaPlayer, moving on as its shuffle and repeat
 * modes say, and tells the station screens through local broadcasts. It runs in the foreground,
 * with a notification, while a track plays.
 */
public class AudioService extends Service
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing covers both waiting for a playlist and MediaPlayer.prepareAsync; a new service
	 * starts out Stopped.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev130378.app157209.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	/**
	 * Read from PLAY requests and sent back on TRACK_CHANGED broadcasts.
	 */
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/**
	 * Every broadcast goes through LocalBroadcastManager, so it stays inside the app.
	 */
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "audio";
	/**
	 * startForeground rejects a notification id of 0.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the PlaylistManagers tell of loaded playlists */
	private static volatile AudioService instance;

	/** The kind of screen that started the playback, sent back with each state change */
	public int playerType;
	/** If set, the next START plays the current track */
	private boolean forceStart;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * setPlaybackState copies this into playlist.playbackState whenever a playlist is set.
	 */
	private PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Holds the last text sent with NOW_PLAYING_TEXT_CHANGED; error messages and the notification
	 * title reuse it.
	 */
	private String trackTitle = "";
	/** The playlist a PLAY waits for, with the track to play once it is loaded */
	private String pendingPlaylistId;
	/**
	 * This only has meaning while pendingPlaylistId is non-null.
	 */
	private int pendingIndex;
	/**
	 * The handler is tied to the main looper, so the work playlistReady posts runs on the main
	 * thread whatever thread the hook was called from.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcastManager;


	/** Hands a loaded playlist to a PLAY that waits for it */
	static void onPlaylistLoaded(Playlist playlist)
	{
		playlistReady(playlist);
	}

	/** Hands the playlist whose expansion finished to a PLAY that waits for it */
	static void onPlaylistExpanded(Playlist playlist)
	{
		playlistReady(playlist);
	}

	private static void playlistReady(final Playlist loaded)
	{
		final AudioService service = instance;
		// If no service is running, the loaded playlist is simply dropped.
		if (service != null && loaded != null)
			service.handler.post(new Runnable()
			{
				@Override public void run()
				{
					// A playlist whose id differs from the pending one is ignored. Because the
					// pending id is cleared before playing, a second delivery of the same playlist
					// (loaded, then expanded) finds nothing pending and does not restart the
					// track.
					if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId))
					{
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingIndex);
					}
				}
			});
	}


	@Override public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// instance is set last, after handler and broadcastManager exist, because playlistReady
		// uses both.
		instance = this;
	}

	@Override public void onDestroy()
	{
		// Clearing instance first means playlist hooks that arrive later find no service.
		instance = null;
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action, so only the return runs.
		String action = intent != null ? intent.getAction() : null;
		// playerType changes only when the extra is present; a PAUSE without it keeps the type
		// that later state broadcasts send.
		if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE))
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if (ACTION_START.equals(action))
		{
			// START plays only after setForceStart(true); the flag is cleared either way.
			if (forceStart && playlist != null)
				play(playlist.getCurrentIndex());
			forceStart = false;
		}
		else if (ACTION_PLAY.equals(action))
		{
			// The default index is the current one, or 0 with no playlist; play later turns an
			// invalid index into 0.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: paused at index 2, a PLAY with index 2 and no playlist id resumes the same
			// player without preparing again; a PLAY with index 3 calls play(3); a PLAY whose
			// playlist id differs from the held one waits for that playlist to load.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
				waitForPlaylist(playlistId, index, intent);
			else if (playbackState == PlaybackState.Paused && player != null && playlist != null && index == playlist.getCurrentIndex())
				resume();
			else
				play(index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
		{
			// When advance (or previous, below) reports no move, nothing changes and the current
			// track carries on.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		else if (ACTION_PREV.equals(action))
		{
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		}
		// If the system kills the service, it is not restarted; playback needs a new command.
		return START_NOT_STICKY;
	}


	/** Asks the station's PlaylistManager to load the playlist a PLAY names, and plays it once loaded */
	private void waitForPlaylist(String playlistId, int index, Intent intent)
	{
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		String title = intent.getStringExtra(EXTRA_TITLE);
		setTrackTitle(title != null ? title : "");
		// The title and the Preparing state are broadcast right away, so the screens show the
		// requested track while its playlist loads.
		setPlaybackState(PlaybackState.Preparing);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try
		{
			// Without a load intent, the PLAY waits until some other load of that playlist id
			// reaches playlistReady.
			if (loadIntent != null)
				loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled PendingIntent abandons the wait and reports Stopped.
			pendingPlaylistId = null;
			broadcastError(e.toString());
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	/** Starts the track at index of the playlist (the first one if index is not valid) */
	private void play(int index)
	{
		// With an empty or missing playlist, the state stays as it was.
		if (playlist == null || playlist.size() == 0)
			return;
		// Example: index 7 in a five-track playlist plays track 0.
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		// The old player is released before a new one is created, so the service holds at most one
		// MediaPlayer.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		setTrackTitle(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
		// TRACK_CHANGED is sent before preparing, so the screens move to the new index even if the
		// source then fails.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// Asset urls are resolved inside the playlist's folder: folder "music" and url
				// "a.mp3" open music/a.mp3 in the assets. openFd only works for assets stored
				// uncompressed in the package.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor may be closed as soon as setDataSource has returned.
				fd.close();
			}
			else
				player.setDataSource(currentItem.url);
			setPlaybackState(PlaybackState.Preparing);
			// prepareAsync returns at once; onPrepared then starts the track, or onError ends it.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException also catches the IllegalArgumentException and IllegalStateException
			// that setDataSource can throw.
			releasePlayer();
			broadcastError(getString(R.string.audio_error_playing, trackTitle));
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	private void resume()
	{
		// The only caller checks first that the player is non-null and Paused.
		player.start();
		setPlaybackState(PlaybackState.Playing);
	}

	private void pause()
	{
		// A pause while Preparing or Stopped is ignored.
		if (playbackState == PlaybackState.Playing && player != null)
		{
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			// This broadcast comes after the change to Paused because getPosition returns -1
			// unless the state is Playing or Paused.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
		}
	}

	private void stop()
	{
		// Clearing the pending id cancels a waiting PLAY, so a playlist that loads later does not
		// start.
		pendingPlaylistId = null;
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
	}

	/** Stops and lets go of the MediaPlayer, so that the track can be played afresh */
	public void resetPlayer()
	{
		stop();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}


	@Override public void onPrepared(MediaPlayer mp)
	{
		// Every prepared player starts straight away; there is no state that is prepared but not
		// yet playing.
		mp.start();
		setPlaybackState(PlaybackState.Playing);
	}

	/** Plays the track that comes next, or stops at the end of the playlist */
	@Override public void onCompletion(MediaPlayer mp)
	{
		// When the playlist reports no next track, playback stops and the notification is removed.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override public boolean onError(MediaPlayer mp, int what, int extra)
	{
		releasePlayer();
		broadcastError(getString(R.string.audio_error_playing, trackTitle));
		setPlaybackState(PlaybackState.Stopped);
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}


	private void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		// A state set while no playlist is held is not copied to a playlist set later.
		if (playlist != null)
			playlist.playbackState = state;
		// Preparing leaves the foreground state as it is: a change of track keeps the
		// notification, while Paused and Stopped remove it.
		if (state == PlaybackState.Playing)
			showNotification();
		else if (state != PlaybackState.Preparing)
			stopForeground(true);
		// Each state broadcast carries the playerType of the latest command that set it.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void setTrackTitle(String title)
	{
		trackTitle = title;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent)
	{
		broadcastManager.sendBroadcast(intent);
	}

	private void showNotification()
	{
		// Notification channels exist only from API 26; creating one again with the same id is
		// allowed.
		if (Build.VERSION.SDK_INT >= 26)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(trackTitle)
				.setOngoing(true);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Without a launch intent, tapping the notification does nothing.
		if (launch != null)
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		// Each time the state becomes Playing, the notification under the same id is posted again
		// with the current title.
		startForeground(NOTIFICATION_ID, builder.build());
	}


	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setForceStart(boolean forceStart)
	{
		this.forceStart = forceStart;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// With no playlist, the repeat mode is dropped rather than kept for later.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** True if the track being played is a live stream */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isStream();
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	/** The track being played, or null if none has been */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The now-playing text: the track's title, or its url if it has none */
	public String getTrackTitle()
	{
		return trackTitle;
	}

	/** The position in the track in milliseconds, or -1 if no track is playing or paused */
	public int getPosition()
	{
		// This also returns -1 while Preparing and after stop, when the player is released.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	public String getPlayAction()
	{
		// These getters hand the package-private action strings to callers outside the package.
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}
}
