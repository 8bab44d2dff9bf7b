package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.chooseFromRowMenu;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.rowTitle;
import static com.mivorio.dev130378.app157209.StationTestSupport.sharedText;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static com.mivorio.dev130378.app157209.StationTestSupport.text;
import static com.mivorio.dev130378.app157209.StationTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cases of the screens written on StationScreen for their first commit's track info classes (list,
 * play, refresh, the controls and the menu, and track info), run by each one's test with what it serves: a playlist file
 * that expands into Track one, Track two (and what else it lists) before its last array entry.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationScreenTestBase {
    private final Class<? extends StationScreen> screen;
    private final String name;
    private final int port;
    private final String playlistPath;
    /**
     * Row count on opening. Adding Track three adds exactly one row.
     */
    private final int rows;
    StationTestSupport station;

    StationScreenTestBase(Class<? extends StationScreen> screen, String number, int port, String playlistPath, int rows) {
        this.screen = screen;
        this.name = "Radio " + number;
        this.port = port;
        this.playlistPath = playlistPath;
        this.rows = rows;
    }

    /** The station's playlist file, with a third track at its end where asked */
    abstract String playlist(boolean withTrackThree);

    @Before
    public void setUp() throws IOException {
        // The playlist path is not among these and is added to files on the next line.
        station = new StationTestSupport(port, "/track1.mp3", "/track2.mp3", "/live", "/evening_show.mp3");
        // Tests start without Track three. opensWithItsExpandedListPlaysATappedTrackAndRefreshes
        // adds it later.
        station.files.put(playlistPath, playlist(false));
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    StationScreen open() {
        return station.open(screen, name);
    }

    @Test
    public void opensWithItsExpandedListPlaysATappedTrackAndRefreshes() {
        StationScreen radio = open();
        assertEquals(name, radio.getSupportActionBar().getTitle().toString());
        assertEquals(rows, list(radio).getAdapter().getItemCount());
        assertEquals("Track one", rowTitle(radio, 0));

        // Row 1 is Track two in every station's playlist.
        list(radio).getChildAt(1).performClick();
        // Delivers the play intent to the service before its state is checked.
        station.runServices();
        assertTrue(station.audioService.isPlaying());
        assertEquals("Track two", station.audioService.getCurrentItem().title);

        // The refresh must pick up the new file and show one more row.
        station.files.put(playlistPath, playlist(true));
        station.checkRefresh(radio, rows + 1);
        // A refresh whose playlist file is gone ends its progress and keeps the list.
        station.files.remove(playlistPath);
        station.checkRefresh(radio, rows + 1);

        // Opened again, the screen loads the playlist that its PlaylistManager saved.
        assertEquals("Track three", rowTitle(open(), rows - 1));
    }

    @Test
    public void showsTrackInfoThroughItsCallbacks() throws InterruptedException {
        tagFile(station.url("/track2.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        StationScreen radio = open();
        Dialog info = checkFileInfo(radio, 1, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only: the later infos are read from the fields.
        checkStreamInfo(radio, info, 2, name + " live\n\nSong of the hour", () -> radio.trackInfoTitle,
                "5 (4 unique)", () -> radio.trackInfoShoutcast);
        // Dismissed so that the next waitFor(info::isShowing) waits for the next showing, not the
        // one already open.
        info.dismiss();

        // A page with no comma-separated status line, so no listener counts can be read from it.
        String badPage = "<html><body>Not a status line</body></html>";
        // Replaces the SHOUTcast 7.html status that setUp served.
        station.files.put("/7.html", badPage);
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(info::isShowing);
        // The unreadable page is kept as it came, while the title still comes from the playlist
        // and the listener counts are left empty.
        assertEquals(badPage, radio.lastBadHtml);
        assertEquals(name + " live", radio.trackInfoTitle);
        assertEquals("", radio.trackInfoShoutcast);
        info.dismiss();

        // A file that can't be opened shows its own title and description.
        radio.pendingItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not there");
        // Id 3 shows the same managed dialog as info, this time for the item set just above.
        radio.showDialog(3);
        waitFor(info::isShowing);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not there", radio.trackInfoDescription);
        // The pending item is used once, then cleared.
        assertEquals(null, radio.pendingItem);

        // Runs last, once the pending item is cleared, so there is no track for the info.
        checkTrackInfoErrorToast(radio);
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 0, "Track one", "Track two");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesTheStationAndThePlayingTrackFromTheMenu() {
        StationScreen radio = open();
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to " + name, sharedText(radio));
        // Before playing, share sends the station's name. Once row 0 plays, it sends the track's
        // title and URL.
        list(radio).getChildAt(0).performClick();
        station.runServices();
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Track one " + station.url("/track1.mp3"), sharedText(radio));
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void keepsNowPlayingAcrossARotation() {
        list(open()).getChildAt(1).performClick();
        station.runServices();
        // station.rotate returns a new activity, so the next checks read its views, not the old
        // screen's.
        Activity rotated = station.rotate();
        assertEquals("Track two", text(rotated, R.id.track_title));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        // The playing row is marked activated, and the rotated list keeps that mark.
        assertTrue(list(rotated).getChildAt(1).isActivated());
        // The rotated screen's list is the service's: the playing row follows next.
        rotated.findViewById(R.id.next).performClick();
        station.runServices();
        assertTrue(list(rotated).getChildAt(2).isActivated());
    }
}
