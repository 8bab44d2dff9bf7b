/*
 * Robolectric tests for the Radio5160 station screen. Its list is expanded from a PLS playlist
 * whose two File/Title entries come first, followed by the station's stream and asset rows. setUp
 * serves the playlist and a status reply on a fresh StationTestSupport, and tearDown stops it.
 * Each test opens the activity and passes it to a shared check. The remaining steps check this
 * class's trackTitle, trackDescription and gettingTrackInfo fields directly, as well as the row
 * that a refresh adds after a change to the served playlist.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.chooseFromRowMenu;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static com.mivorio.dev130378.app157209.StationTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio5160Test {
    /**
     * Recreated for every test; its files map is edited after opening in the refresh test.
     */
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's PLS playlist file and stream live at this port in its track arrays.
        station = new StationTestSupport(5160, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // Two numbered entries, so "Track one" and "Track two" become rows 0 and 1.
        station.files.put("/radio5160.pls", "[playlist]\nFile1=" + track1 + "\nTitle1=Track one\nLength1=120\nFile2=" + track2 + "\nTitle2=Track two\nLength2=90\nNumberOfEntries=2\n");
        // The stream check expects "5 (4 unique)" and "Song of the hour" from this reply.
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio5160 open() {
        return station.open(Radio5160.class, "Radio 5160");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Four rows are expected: the two playlist entries, then the station's other rows.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 5160", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is "Track two", and the stream row follows it.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Radio 5160 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 5160", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileOfAStreamAndOfAnAssetAfterTheProgressDialog() throws InterruptedException {
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio5160 radio = open();
        // The dialog is kept for reuse by the stream and asset checks.
        Dialog info = checkFileInfo(radio, 1, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 2, "Radio 5160 live\n\nSong of the hour", () -> radio.trackTitle,
                "5 (4 unique)", () -> radio.trackShoutcast);
        // Dismissed so the asset's info can show the same managed dialog again.
        info.dismiss();

        // Row 3 is the asset, whose info gives "Tone" and "A short tone".
        assertTrue(chooseFromRowMenu(radio, 3, "Track info"));
        // Waits for the dialog to show again instead of assuming it is ready when the menu call
        // returns.
        waitFor(info::isShowing);
        assertEquals("Tone", radio.trackTitle);
        assertEquals("A short tone", radio.trackDescription);
        // The pending item is cleared once the asset's info has been shown.
        assertNull(radio.gettingTrackInfo);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        checkTrackInfoErrorToast(open());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio5160 radio = open();
        // A File3/Title3 pair is appended only after opening, so just the refresh can add "Track
        // three".
        station.files.put("/radio5160.pls", station.files.get("/radio5160.pls") + "File3=" + station.url("/track3.mp3") + "\nTitle3=Track three\n");
        // Five rows are expected after the refresh, one more than the four at opening.
        station.checkRefresh(radio, 5);
        // The new entry follows the two original ones, at index 2.
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Row 0 plays and row 1's info is open among 4 rows; the getters read showingTrackInfo,
        // trackTitle and gettingTrackInfo.
        station.checkRotation(open(), 0, "Track one", 1, 4, r -> r.showingTrackInfo, "Track two", r -> r.trackTitle,
                r -> r.gettingTrackInfo);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 0 holds the first playlist track, whose URL the cancel request must name.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
