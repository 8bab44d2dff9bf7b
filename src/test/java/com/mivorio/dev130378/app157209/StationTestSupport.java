package com.mivorio.dev130378.app157209;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The steps the station tests share: serves a station's files on 127.0.0.1 at its port, opens
 * its screen from the launcher as a user does, hosts the services the screen starts (the real
 * AudioService, AudioCacheService and the station's PlaylistManager), and runs the jobs that
 * every screen has through its layouts and menus.
 */
final class StationTestSupport
{
	/** What the station's server answers: path to body; a missing path gets 404 */
	final Map<String, String> files = new ConcurrentHashMap<String, String>();
	final AudioService audioService;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final HttpServer server;
	private final int port;
	private ActivityController<? extends Activity> controller;

	/** Serves the port and lets MediaPlayer play each of the given paths there */
	StationTestSupport(int port, String... playablePaths) throws IOException
	{
		this.port = port;
		server = AudioTestSupport.serve(files, port);
		for (String path : playablePaths)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(path)), new ShadowMediaPlayer.MediaInfo(120000, 0));
		audioService = (AudioService) service(AudioService.class.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
		ComponentName cache = new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev130378.app157209.AudioCache.action.START").setComponent(cache), cache,
				service(AudioCacheService.class.getName()).onBind(null));
	}

	/** Serves the stream's status page, /7.html, with this status line in its body */
	void serveStatus(String line)
	{
		files.put("/7.html", "<html><body>" + line + "</body></html>");
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + port + path;
	}

	/** Closes the screen, as leaving it does, the services it started and the server */
	void stop()
	{
		if (controller != null)
			controller.pause().stop().destroy();
		for (Service service : services.values())
			service.onDestroy();
		server.stop(0);
	}

	/** Taps the launcher's entry with this title and opens the screen it starts; one already open is closed first */
	<A extends Activity> A open(Class<A> screen, String entryTitle)
	{
		if (controller != null)
			controller.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		int entry = 0;
		while (!entryTitle.equals(entries.getItemAtPosition(entry)))
			entry++;
		entries.performItemClick(null, entry, entry);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<A> opened = Robolectric.buildActivity(screen, started).setup();
		controller = opened;
		runServices();
		return opened.get();
	}

	/** A rotation: the screen is made anew from its saved state */
	Activity rotate()
	{
		Activity screen = controller.recreate().get();
		runServices();
		return screen;
	}

	/** The host's part: hands the intents the app started to their services, until none is left */
	void runServices()
	{
		for (Intent intent; ; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null)
				return;
			Service service = service(intent.getComponent().getClassName());
			if (service instanceof IntentService)
			{
				try
				{
					Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				}
				catch (ReflectiveOperationException e)
				{
					throw new AssertionError(e);
				}
			}
			else
				service.onStartCommand(intent, 0, 1);
		}
	}

	private Service service(String className)
	{
		Service service = services.get(className);
		if (service == null)
		{
			try
			{
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** Runs the main looper until the condition holds; track info comes from a background task */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The row's context menu, as a long press builds it, and the item with this title chosen */
	static boolean chooseFromRowMenu(Activity screen, int row, String title)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list(screen).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return screen.onContextItemSelected(menu.getItem(i));
		throw new AssertionError("no " + title + " in the row's menu");
	}

	/**
	 * Job: a row's download and then its cancel download, the row actions of these menu groups
	 * (the item id is the row), reach the downloader through the bound cache service as a cancel
	 * of the row's URL
	 */
	static void checkCancelDownload(Activity screen, int downloadGroup, int cancelGroup, int row, String url)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onContextItemSelected(menu.add(downloadGroup, row, Menu.NONE, "Download"));
		screen.onContextItemSelected(menu.add(cancelGroup, row, Menu.NONE, "Cancel download"));
		boolean cancelled = false;
		for (Intent started; (started = shadowOf(screen.getApplication()).getNextStartedService()) != null; )
			cancelled |= FileDownloader.ACTION_CANCEL.equals(started.getAction())
					&& url.equals(started.getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertTrue(cancelled);
	}

	/** The station's list, laid out so that its rows exist */
	static RecyclerView list(Activity screen)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	static String rowTitle(Activity screen, int row)
	{
		return ((TextView) list(screen).getChildAt(row).findViewById(R.id.track_row_title)).getText().toString();
	}

	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String sharedText(Activity screen)
	{
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Job: the screen shows its title, rows and stopped controls; up goes back to the launcher */
	static void checkOpenedAndUp(AppCompatActivity screen, String title, int rows, String firstRow)
	{
		assertEquals(title, screen.getSupportActionBar().getTitle().toString());
		assertEquals(rows, list(screen).getAdapter().getItemCount());
		assertEquals(firstRow, rowTitle(screen, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Job: a tapped row plays with its title and time; pause blinks the time; play resumes;
	 * next and previous move from the row; stop ends it at 0:00
	 */
	void checkPlayPauseNextPreviousStop(Activity screen, int row, String rowTitle, String nextTitle)
	{
		list(screen).getChildAt(row).performClick();
		runServices();
		assertTrue(audioService.isPlaying());
		assertEquals(rowTitle, text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(list(screen).getChildAt(row).isActivated());
		idleFor(3500);
		assertEquals("0:03", text(screen, R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		runServices();
		assertTrue(audioService.isPaused());
		View time = screen.findViewById(R.id.time_current);
		idleFor(500);
		int blinked = time.getVisibility();
		idleFor(500);
		assertTrue("the time blinks while paused", blinked != time.getVisibility());

		screen.findViewById(R.id.play).performClick();
		runServices();
		assertTrue(audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		screen.findViewById(R.id.next).performClick();
		runServices();
		assertEquals(nextTitle, audioService.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		runServices();
		assertEquals(rowTitle, audioService.getCurrentItem().title);

		screen.findViewById(R.id.stop).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	/** Job: shuffle and repeat from the menu and from the indicators, kept in preferences */
	void checkShuffleAndRepeat(Activity screen, String preferencesName)
	{
		list(screen).getChildAt(0).performClick();
		runServices();
		SharedPreferences remembered = screen.getSharedPreferences(preferencesName, 0);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		assertEquals("SHUFFLE", remembered.getString("PLAYLIST_MODE", null));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
		assertEquals("OFF", remembered.getString("REPEAT_MODE", null));
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	/** Job: share the station from the menu, a row from its context menu, and the playing row */
	void checkShare(Activity screen, String stationText, int row, String rowText, String firstRowText)
	{
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(stationText, sharedText(screen));
		assertTrue(chooseFromRowMenu(screen, row, "Share"));
		assertEquals(rowText, sharedText(screen));
		list(screen).getChildAt(0).performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(firstRowText, sharedText(screen));
	}

	/** Job: go to the current track (none yet, then the playing one), and stop from the menu */
	void checkGoToCurrentAndStop(Activity screen)
	{
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		list(screen).getChildAt(0).performClick();
		runServices();
		shadowOf(screen).clickMenuItem(R.id.stop);
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
	}

	/** Job: refresh shows its progress while the playlist file is expanded again */
	void checkRefresh(Activity screen, int rowsAfter)
	{
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertTrue(!refresh.isActionViewExpanded());
		assertEquals(rowsAfter, list(screen).getAdapter().getItemCount());
	}

	/**
	 * Job: a file row's track info comes after the progress dialog with the row's title and its
	 * artist; the dialog is dismissed and given back, for the later infos to wait on
	 */
	static Dialog checkFileInfo(Activity screen, int row, String title, String artist) throws InterruptedException
	{
		return checkFileInfo(screen, row, title, R.id.artist_text, artist);
	}

	/** Job: as checkFileInfo with the artist, with the tag the dialog shows in the field tagId */
	static Dialog checkFileInfo(Activity screen, int row, String title, int tagId, String tag) throws InterruptedException
	{
		assertTrue(chooseFromRowMenu(screen, row, "Track info"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(tag, ((TextView) info.findViewById(tagId)).getText().toString());
		info.dismiss();
		return info;
	}

	/** Job: an asset row's track info, with its tags and the row's own description */
	static void checkAssetInfo(Activity screen, int row, String title, String artist, String description)
			throws InterruptedException
	{
		assertTrue(chooseFromRowMenu(screen, row, "Track info"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(artist, ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	/**
	 * Job: a stream row's track info shows again in the dialog info; Robolectric prepares a managed
	 * dialog once only, so its title and stream status are read from the screen's own fields
	 */
	static void checkStreamInfo(Activity screen, Dialog info, int row, String title, Supplier<String> shownTitle,
			String listeners, Supplier<String> shoutcast) throws InterruptedException
	{
		assertTrue(chooseFromRowMenu(screen, row, "Track info"));
		waitFor(info::isShowing);
		assertEquals(title, shownTitle.get());
		assertTrue(shoutcast.get().startsWith("The stream is online\nListeners: " + listeners));
	}

	/** Job: track info without a track closes the progress with the error toast */
	static void checkTrackInfoErrorToast(Activity screen)
	{
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Job: a tapped row plays and another row's track info shows; the rotated screen, given back,
	 * still plays it with its rows, and shows the info again from what it kept (Robolectric does
	 * not restore managed dialogs itself) without asking for it again
	 */
	@SuppressWarnings("unchecked")
	<A extends Activity> A checkRotation(A screen, int playRow, String playingTitle, int infoRow, int rows,
			Predicate<A> showing, String infoTitle, Function<A, String> shownTitle, Function<A, Object> pending)
			throws InterruptedException
	{
		list(screen).getChildAt(playRow).performClick();
		runServices();
		assertTrue(chooseFromRowMenu(screen, infoRow, "Track info"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

		A rotated = (A) rotate();
		assertEquals(playingTitle, text(rotated, R.id.track_title));
		assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
		assertEquals(rows, list(rotated).getAdapter().getItemCount());
		assertTrue(showing.test(rotated));
		assertEquals(infoTitle, shownTitle.apply(rotated));
		assertNull("the finished request is not asked again", pending.apply(rotated));
		return rotated;
	}

	/** Gives the file at url a tag, as the retriever reads it for the file's track info */
	static void tagFile(String url, int key, String value)
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), key, value);
	}

	/**
	 * Job: the info of the screen's pending track, one it cannot open, shows its own title and
	 * description in the dialog, given back
	 */
	static Dialog checkOwnInfo(Activity screen, String title, String description) throws InterruptedException
	{
		showPendingInfo(screen);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		return info;
	}

	/** Asks for the info of the screen's pending track and waits for its dialog */
	static void showPendingInfo(Activity screen) throws InterruptedException
	{
		screen.showDialog(3);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
