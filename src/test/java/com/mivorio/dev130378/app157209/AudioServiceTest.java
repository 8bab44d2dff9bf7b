/*
 * Robolectric tests that drive AudioService by start commands and check the local broadcasts it
 * sends, its playing state and position, and how it moves through a three-track playlist. setUp
 * serves an M3U file from a local HTTP server, expands it with Playlist.PlaylistExpander and
 * registers a 5000 ms media info for each track URL, so the shadow player can prepare them. send
 * hands an intent to onStartCommand and then idles the main looper so posted work and broadcasts
 * arrive. events drains the recorded broadcasts into short strings. finishTrack moves the
 * simulated clock past a track's end.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.AudioTestSupport.idle;
import static com.mivorio.dev130378.app157209.AudioTestSupport.record;
import static com.mivorio.dev130378.app157209.AudioTestSupport.serve;
import static com.mivorio.dev130378.app157209.AudioTestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "com.mivorio.dev130378.app157209.";
	/**
	 * Length in milliseconds given to each track's shadow media info; the M3U lines give 5 seconds
	 * to match.
	 */
	private static final int DURATION = 5000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered as a field initializer, so the receiver exists before setUp; the list fills only
	 * when the main looper idles.
	 */
	private final List<Intent> broadcasts = record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
			P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
	private AudioService service;
	private Playlist playlist;

	/** The station's playlist: one playlist file on the local server, expanded into three tracks */
	@Before
	public void setUp() throws IOException
	{
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (int i = 0; i < 3; i++)
		{
			// Each entry is titled "Track i", which later shows up as the now-playing text and
			// track title.
			m3u.append("#EXTINF:5,Track ").append(i).append("\nhttp://127.0.0.1:1/t").append(i).append(".mp3\n");
			// Without this media info the shadow player has nothing to prepare for the URL; with
			// it, each track lasts DURATION.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:1/t" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		}
		HttpServer server = serve(Collections.singletonMap("/station.m3u", m3u.toString()));
		try
		{
			// The four arrays run in parallel (file, title, description, type); the type
			// "playlist" makes the expander fetch the file and put its three entries in its place.
			playlist = new Playlist.PlaylistExpander("Radio24241", "Station")
					.expand(new String[] { url(server, "/station.m3u") }, new String[] { "Station" }, new String[] { "" }, new String[] { "playlist" })
					.getResult();
		}
		finally
		{
			// The server only serves the playlist file, so it is stopped once expansion is over,
			// also when expansion throws.
			server.stop(0);
		}
		// The service is built through Robolectric so onCreate runs; the tests then call
		// onStartCommand themselves.
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
		// A negative index leaves the extra out, as for pause, stop, next and previous.
		if (trackIndex >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		// Without idling, broadcasts and work posted by the command would not yet be seen by the
		// assertions.
		idle();
	}

	/** The broadcasts since the last call, each as its action's last word and its main extra */
	private List<String> events()
	{
		List<String> events = new ArrayList<String>();
		for (Intent i : broadcasts)
		{
			// For example "...broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
			String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
			// ERROR falls to the last branch; a missing int extra shows as -1.
			Object value = action.equals("STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE")
					: action.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
					: action.equals("TRACK_CHANGED") ? i.getIntExtra(P + "extra.TRACK_INDEX", -1)
					: action.equals("POSITION_CHANGED") ? i.getIntExtra(P + "extra.SEEK_POSITION", -1)
					: i.getStringExtra(P + "extra.ERROR_MESSAGE");
			events.add(action + " " + value);
		}
		broadcasts.clear();
		return events;
	}

	private void finishTrack()
	{
		// Moves the clock 100 ms past the track's 5000 ms length, so the shadow player completes
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
	}

	@Test
	public void playsPausesResumesAndStopsATrack()
	{
		send(service.getPlayAction(), 1);
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Track 1", "TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events());
		assertEquals("http://127.0.0.1:1/t1.mp3", service.getCurrentItem().url);
		assertTrue(service.isPlaying());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// One simulated second of play, which the pause then reports as POSITION_CHANGED 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		send(service.getPauseAction(), -1);
		assertEquals(List.of("STATE_CHANGED Paused", "POSITION_CHANGED 1000"), events());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Play on the paused track resumes it where it was
		send(service.getPlayAction(), 1);
		assertEquals(List.of("STATE_CHANGED Playing"), events());
		assertEquals(1000, service.getPosition());

		send(service.getStopAction(), -1);
		assertEquals(List.of("STATE_CHANGED Stopped"), events());
		// After stop the service reports no position, as -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist()
	{
		send(service.getPlayAction(), 1);
		// From track 1, next gives 2, the next after that wraps to 0, and previous wraps back to
		// 2.
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getPrevAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Track 2", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionMovesOnAsRepeatAndShuffleSay()
	{
		send(service.getPlayAction(), 2);
		// Track 2 is the last, so with repeat off its end stops playback.
		finishTrack();
		assertTrue(events().contains("STATE_CHANGED Stopped"));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		finishTrack();
		// With ALL_TRACKS the end of track 2 wraps round to track 0 and keeps playing.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With shuffle and repeat off, each of five completions must land on a different index
		// than before and keep playing.
		for (int i = 0; i < 5; i++)
		{
			int before = playlist.getCurrentIndex();
			finishTrack();
			assertNotEquals(before, playlist.getCurrentIndex());
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void aTrackThatCannotBePlayedReportsAnError()
	{
		// Makes preparing this one data source fail with the given exception.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/t1.mp3"), new IOException("no such track"));
		send(service.getPlayAction(), 1);
		List<String> events = events();
		assertTrue(events.contains("ERROR Unable to play Track 1"));
		assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
	}

	@Test
	public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst()
	{
		// Saves the playlist to a file and then takes it from the service, so PLAY has to load it
		// through the pending intent.
		Radio24241_PlaylistManager.setCurrentPlaylist(playlist);
		Radio24241_PlaylistManager manager = Robolectric.buildService(Radio24241_PlaylistManager.class).create().get();
		manager.onHandleIntent(new Intent(P + "Radio24241.PlaylistManager.action.SAVE")
				.putExtra(P + "PlaylistManager.extra.FILENAME", "Radio24241_playlist.json"));
		service.setPlaylist(null);

		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", "Radio24241").putExtra(P + "extra.TITLE", "Waiting")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
						Radio24241_PlaylistManager.createLoadIntent(app, "Radio24241_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		idle();
		// Only the waiting title and Preparing come out; no track can start before the playlist is
		// loaded.
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Waiting", "STATE_CHANGED Preparing"), events());

		// Robolectric records the service the pending intent started instead of running it, so the
		// test hands that intent to the manager itself.
		manager.onHandleIntent(shadowOf(app).getNextStartedService());
		idle();
		assertEquals("Radio24241", service.getPlaylist().playlistId);
		assertEquals("Track 2", service.getTrackTitle());
		assertTrue(service.isPlaying());
	}
}
