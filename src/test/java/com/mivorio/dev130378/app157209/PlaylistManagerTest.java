/*
 * Robolectric tests for Radio24241_PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions. Each
 * test calls onHandleIntent directly and reads the outcome from the last recorded local broadcast
 * and from readStatus. The static current playlist is what SAVE and EXPAND read and what LOAD and
 * EXPAND replace, so tests set it before each call. The Manager subclass swaps the station's
 * string arrays for ones a test fills, so they can point at a local HTTP server that serves M3U
 * and PLS files.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.AudioTestSupport.idle;
import static com.mivorio.dev130378.app157209.AudioTestSupport.record;
import static com.mivorio.dev130378.app157209.AudioTestSupport.serve;
import static com.mivorio.dev130378.app157209.AudioTestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions and broadcasts carry the station's name, while the extras use the shared prefix
	 * below it.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app157209.Radio24241.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev130378.app157209.PlaylistManager.extra.";

	/** The station's four arrays (files, titles, descriptions, types) as resources 1 to 4 */
	static String[][] arrays;

	/** The manager with the station arrays a test gives, since their addresses depend on its server */
	public static class Manager extends Radio24241_PlaylistManager
	{
		/**
		 * The new Resources shares the real assets, metrics and configuration and only changes
		 * getStringArray.
		 */
		@Override public Resources getResources()
		{
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
			{
				@Override public String[] getStringArray(int id)
				{
					// The resource ids 1 to 4 that expand() passes map to indexes 0 to 3; any
					// other id throws.
					return arrays[id - 1];
				}
			};
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A field initializer, so the receiver is registered before each test runs.
	 */
	private final List<Intent> broadcasts = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

	private Manager manager()
	{
		// Built through Robolectric so the service's onCreate runs before onHandleIntent is
		// called.
		return Robolectric.buildService(Manager.class).create().get();
	}

	private Intent intent(String action, String filename)
	{
		return new Intent(PREFIX + "action." + action, null, app, Manager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * The max age is in milliseconds; the tests below show that 0 takes a playlist of any age.
	 */
	private Intent load(String filename, long maxAge)
	{
		return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String filename, boolean save)
	{
		// SAVE_AFTER_EXPANDING decides whether the result is also written to the file; the ids 1
		// to 4 select the arrays set in the field above.
		return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
				.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
	}

	/** The last broadcast's action without the prefix, and its status extra if any */
	private String lastBroadcast()
	{
		// Idles first so broadcasts queued by the handler are delivered before the list is read.
		idle();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		String status = last.getStringExtra(EXTRA + "STATUS");
		// For example, PLAYLIST_NOT_LOADED with status STALE gives "PLAYLIST_NOT_LOADED STALE".
		return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : "");
	}

	private static Playlist stationPlaylist(String... urls)
	{
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.id = "Radio24241";
		builder.storagePath = "Radio24241";
		Playlist playlist = builder.build();
		for (String url : urls)
			playlist.items.add(new AudioItem(url, AudioItem.Type.FILE, "title " + url, "artist", null, "1999", "about " + url));
		return playlist;
	}

	private void write(String filename, String text) throws IOException
	{
		// Writes into the app's private files, which is where the manager reads a filename from.
		try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) { out.write(text.getBytes("UTF-8")); }
	}

	@Test
	public void savesThePlaylistAndLoadsItBackFresh()
	{
		Playlist saved = stationPlaylist("a.mp3", "b.mp3");
		// A current index and shuffle mode that are not the defaults, to check that both survive
		// saving and loading.
		saved.setCurrentIndex(1);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Radio24241_PlaylistManager.setCurrentPlaylist(saved);
		Manager manager = manager();

		manager.onHandleIntent(intent("SAVE", "p.json"));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		assertEquals(PlaylistStatus.SAVED, Radio24241_PlaylistManager.readStatus(app));

		// Clears the playlist so that LOAD has to supply it from the file.
		Radio24241_PlaylistManager.setCurrentPlaylist(null);
		// The file was just written, so it is well within the 60000 ms max age.
		manager.onHandleIntent(load("p.json", 60000L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals("Radio24241", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Radio24241_PlaylistManager.readStatus(app));
		Playlist loaded = Radio24241_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		// The builder's storage path comes back as the folder.
		assertEquals("Radio24241", loaded.folder);
		assertEquals("1999", loaded.getItem(1).year);
	}

	@Test
	public void loadReportsStaleNotFoundAndErrors() throws IOException
	{
		Manager manager = manager();
		// 2 × 86400000 ms, two days before now.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		write("old.json", "{\"savedMillis\":" + twoDaysAgo + ",\"playlistId\":\"Radio24241\",\"items\":[]}");
		write("bad.json", "not json");

		// A two-day-old file against a max age of one day (86400000 ms) is stale.
		manager.onHandleIntent(load("old.json", 86400000L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
		// A max age of 0 takes a playlist of any age
		manager.onHandleIntent(load("old.json", 0L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		manager.onHandleIntent(load("missing.json", 0L));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
		manager.onHandleIntent(load("bad.json", 0L));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
		// An empty filename gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		manager.onHandleIntent(load("", 0L));
		assertEquals("ERROR ERROR_LOADING", lastBroadcast());
		// SAVE with no current playlist
		Radio24241_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("SAVE", "p.json"));
		assertEquals("ERROR ERROR_SAVING", lastBroadcast());
	}

	@Test
	public void expandsPlaylistFilesFromTheServerWithAndWithoutSaving() throws IOException
	{
		Map<String, String> files = new HashMap<String, String>();
		// Entries with length -1 are live streams; the M3U's song has a length of 120.
		files.put("/live.m3u", "#EXTM3U\n#EXTINF:-1,Live one\nhttp://127.0.0.1:1/live\n#EXTINF:120,Song\nhttp://127.0.0.1:1/song.mp3\n");
		files.put("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/pls\nLength1=-1\n");
		// Filled on the server's thread while the manager fetches probe.m3u, so it shows the
		// status during a fetch.
		final boolean[] statusWhileFetching = new boolean[3];
		HttpServer server = serve(files);
		// This more specific path is answered here instead of by the catch-all context; it answers
		// 200 with no body, a playlist with no entries.
		server.createContext("/probe.m3u", exchange -> {
			statusWhileFetching[0] = Radio24241_PlaylistManager.isExpanding(app);
			statusWhileFetching[1] = Radio24241_PlaylistManager.isLoading(app);
			statusWhileFetching[2] = Radio24241_PlaylistManager.isSaving(app);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		try
		{
			// Four station entries: a plain file and three playlist files to fetch.
			arrays = new String[][] {
				{ "local.mp3", url(server, "/live.m3u"), url(server, "/radio.pls"), url(server, "/probe.m3u") },
				{ "Local", "M3U", "PLS", "Probe" }, { "d0", "d1", "d2", "d3" }, { "file", "playlist", "playlist", "playlist" } };
			// An empty playlist with an artist, to check that expansion keeps the playlist's own
			// fields.
			Playlist contracted = stationPlaylist();
			contracted.artist = "Artist";
			Radio24241_PlaylistManager.setCurrentPlaylist(contracted);
			Manager manager = manager();
			// A PLAY of the station's third track waits for the expansion
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:1/song.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
			ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
			// A PLAY of track 2 sent before the playlist is expanded; the assertion below shows it
			// plays the expanded third track, Song.
			player.get().onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio24241")
					.putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);

			manager.onHandleIntent(expand("e.json", false));
			assertEquals("PLAYLIST_EXPANDED", lastBroadcast());
			assertEquals("Song", player.get().getTrackTitle());
			// Destroys the player so it plays no further part in the test.
			player.destroy();
			assertEquals(PlaylistStatus.EXPANDED, Radio24241_PlaylistManager.readStatus(app));
			// Expanding without saving writes no file.
			assertFalse(app.getFileStreamPath("e.json").exists());
			assertTrue(statusWhileFetching[0] && statusWhileFetching[1] && statusWhileFetching[2]);
			Playlist expanded = Radio24241_PlaylistManager.getCurrentPlaylist();
			assertEquals("Radio24241", expanded.playlistId);
			assertEquals("Artist", expanded.artist);
			// The local entry stays, live.m3u gives two items, radio.pls gives one and the empty
			// probe.m3u gives none: 1 + 2 + 1 = 4.
			assertEquals(4, expanded.size());
			assertEquals("local.mp3 FILE Local d0", describe(expanded.getItem(0)));
			// Length -1 makes a STREAM; the title comes from the EXTINF line and the description
			// from the station entry it came from.
			assertEquals("http://127.0.0.1:1/live STREAM Live one d1", describe(expanded.getItem(1)));
			assertEquals("http://127.0.0.1:1/song.mp3 FILE Song d1", describe(expanded.getItem(2)));
			// The PLS entry has no title, so the station's title, PLS, is used.
			assertEquals("http://127.0.0.1:1/pls STREAM PLS d2", describe(expanded.getItem(3)));

			// The current playlist is now the expanded one, so the empty playlist is put back to
			// expand again.
			Radio24241_PlaylistManager.setCurrentPlaylist(contracted);
			manager.onHandleIntent(expand("e.json", true));
			assertEquals("PLAYLIST_SAVED", lastBroadcast());
			assertEquals(PlaylistStatus.SAVED, Radio24241_PlaylistManager.readStatus(app));
			manager.onHandleIntent(load("e.json", 0L));
			assertTrue(Radio24241_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
		}
		finally
		{
			server.stop(0);
		}
	}

	private static String describe(AudioItem item)
	{
		// Joins URL, type, title and description with spaces for one-line comparisons.
		return item.url + " " + item.type + " " + item.title + " " + item.description;
	}

	@Test
	public void expandFailuresAndCancelAreReported() throws IOException
	{
		// No files are served, so every path gets 404.
		HttpServer server = serve(new HashMap<String, String>());
		try
		{
			arrays = new String[][] { { url(server, "/gone.m3u") }, { "Gone" }, { "" }, { "playlist" } };
			Radio24241_PlaylistManager.setCurrentPlaylist(stationPlaylist());
			Manager manager = manager();
			// A playlist file the server answers with 404 fails the expansion.
			manager.onHandleIntent(expand("e.json", true));
			assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());

			Radio24241_PlaylistManager.setCurrentPlaylist(null);
			manager.onHandleIntent(expand("e.json", true));
			assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());

			// A cancel stays in force for the rest of the service instance
			Radio24241_PlaylistManager.setCurrentPlaylist(stationPlaylist());
			// CANCEL goes through onStartCommand, not onHandleIntent.
			manager.onStartCommand(intent("CANCEL", null), 0, 1);
			manager.onHandleIntent(expand("e.json", true));
			assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
			manager.onHandleIntent(load("e.json", 0L));
			assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
			// A cancelled load names no playlist in its broadcast.
			assertNull(broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
		finally
		{
			server.stop(0);
		}
	}
}
