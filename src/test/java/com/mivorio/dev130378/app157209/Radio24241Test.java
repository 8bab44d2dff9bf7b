package com.mivorio.dev130378.app157209;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio24241Test {
    // The station's playlist file and stream live at this address in its track arrays.
    private static final String BASE = "http://127.0.0.1:24241";
    private static final String TRACK1 = BASE + "/track1.mp3";
    private static final String TRACK2 = BASE + "/track2.mp3";

    private HttpServer server;
    private String playlistFile = "#EXTM3U\n#EXTINF:120,Track one\n" + TRACK1 + "\n#EXTINF:90,Track two\n" + TRACK2 + "\n";
    private AudioService audioService;
    private Radio24241_PlaylistManager playlistManager;
    private ActivityController<Radio24241> controller;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 24241), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/radio24241.m3u") ? playlistFile
                    : path.equals("/7.html") ? "<html><body>5,1,9,100,4,128,Song of the hour</body></html>" : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        for (String url : new String[] {TRACK1, TRACK2, BASE + "/track3.mp3", BASE + "/morning_show.mp3", BASE + "/live"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 0));
        }
        audioService = Robolectric.buildService(AudioService.class).create().get();
        playlistManager = Robolectric.buildService(Radio24241_PlaylistManager.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the station from the launcher, as a user does, and runs the services it starts. */
    private Radio24241 open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int entry = 0;
        while (!"Radio 24241".equals(list.getItemAtPosition(entry))) {
            entry++;
        }
        list.performItemClick(null, entry, entry);
        controller = Robolectric.buildActivity(Radio24241.class, shadowOf(main).getNextStartedActivity()).setup();
        runServices();
        return controller.get();
    }

    /** Hands the intents the screen started to the services, until none is left. */
    private void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service.equals(Radio24241_PlaylistManager.class.getName())) {
                playlistManager.onHandleIntent(intent);
            }
        }
    }

    /** Runs the main looper until the condition holds; track info comes from a background task. */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The row's context menu, as a long press builds it, and the item with the given title chosen. */
    private boolean chooseFromRowMenu(Radio24241 radio, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        list(radio).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return radio.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("no " + title + " in the row's menu");
    }

    private String text(Radio24241 radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private String sharedText(Radio24241 radio) {
        Intent sent = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private RecyclerView list(Radio24241 radio) {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        Radio24241 radio = open();
        assertEquals("Radio 24241", radio.getSupportActionBar().getTitle().toString());
        RecyclerView list = list(radio);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(radio, R.id.time_current));

        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        Radio24241 radio = open();
        list(radio).getChildAt(1).performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Track two", text(radio, R.id.track_title));
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertTrue(list(radio).getChildAt(1).isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(radio, R.id.time_current));

        radio.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audioService.isPaused());
        View time = radio.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blinked = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blinked != time.getVisibility());

        radio.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        radio.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Morning show", audioService.getCurrentItem().title);
        radio.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Track two", audioService.getCurrentItem().title);

        radio.findViewById(R.id.stop).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(radio, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        Radio24241 radio = open();
        list(radio).getChildAt(0).performClick();
        runServices();
        SharedPreferences remembered = radio.getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals("SHUFFLE", remembered.getString("PLAYLIST_MODE", null));
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", remembered.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        Radio24241 radio = open();
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 24241", sharedText(radio));

        assertTrue(chooseFromRowMenu(radio, 1, "Share"));
        assertEquals("Listening to Track two " + TRACK2, sharedText(radio));

        list(radio).getChildAt(0).performClick();
        runServices();
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Track one " + TRACK1, sharedText(radio));
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio24241 radio = open();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        assertTrue(chooseFromRowMenu(radio, 3, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 24241 live\n\nSong of the hour", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio24241 radio = open();
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        Radio24241 radio = open();
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        list(radio).getChildAt(0).performClick();
        runServices();
        shadowOf(radio).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio24241 radio = open();
        MenuItem refresh = shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
        playlistFile += "#EXTINF:60,Track three\n" + BASE + "/track3.mp3\n";
        shadowOf(radio).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertTrue(!refresh.isActionViewExpanded());
        assertEquals(5, list(radio).getAdapter().getItemCount());
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio24241 radio = open();
        list(radio).getChildAt(0).performClick();
        runServices();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = controller.recreate().get();
        runServices();
        assertEquals("Track one", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(4, list(radio).getAdapter().getItemCount());
        // The new screen shows the info dialog again from what it kept (Robolectric does not
        // restore managed dialogs itself).
        assertTrue(radio.showingTrackInfo);
        assertEquals("Track two", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.pendingItem);
    }
}
