/*
 * Runs the shared station checks against Radio163132, whose playlist is a PLS file rather than M3U
 * and is expanded into the list ahead of the rows from its arrays. The opened list holds Track one
 * and Track two from the file's File1 and File2 entries, then Night show and the stream, four rows
 * in all. The refresh test adds a File3 group and expects Track three at index 2 of five rows.
 * trackInfoItem is the field the asset test sets and the rotation test reads.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkOwnInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static org.junit.Assert.assertEquals;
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
public class Radio163132Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist (a PLS file) and stream live at this port in its track arrays.
        station = new StationTestSupport(63132, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/night_show.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // Each entry is a FileN, TitleN and LengthN group; the rows show the TitleN values, and
        // NumberOfEntries is 2.
        station.files.put("/radio163132.pls", "[playlist]\nFile1=" + track1 + "\nTitle1=Track one\nLength1=120\nFile2=" + track2 + "\nTitle2=Track two\nLength2=90\nNumberOfEntries=2\n");
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio163132 open() {
        return station.open(Radio163132.class, "Radio 163132");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Four rows: the two PLS entries, Night show, then the stream, with Track one first.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 163132", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is Track two; next moves to Night show, the first row that comes from the arrays.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Night show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 1's context menu shares Track two with its address; the other share names Track one.
        station.checkShare(open(), "Listening to Radio 163132", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio163132 radio = open();
        Dialog info = checkFileInfo(radio, 1, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 3, "Radio 163132 live\n\nSong of the hour", () -> radio.trackInfoTitle,
                "5 (4 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        checkTrackInfoErrorToast(open());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnTitleAndDescription() throws InterruptedException {
        // An asset track is read from the playlist's folder in the app's assets; this one is not
        // there, so the info dialog falls back to the track's own title and description.
        Radio163132 radio = open();
        // Set directly instead of tapping a row; with the year, artist and album fields null, only
        // the title and description are left for the fallback to show.
        radio.trackInfoItem = new AudioItem("jingle.mp3", AudioItem.Type.FILE, "Jingle", null, null, null, "The station jingle");
        checkOwnInfo(radio, "Jingle", "The station jingle");
        assertTrue(radio.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio163132 radio = open();
        // Appends a File3, Title3 and Length3 group to the playlist text, so only a refresh can
        // bring Track three into the open screen.
        station.files.put("/radio163132.pls", station.files.get("/radio163132.pls") + "File3=" + station.url("/track3.mp3") + "\nTitle3=Track three\nLength3=60\n");
        station.checkRefresh(radio, 5);
        // Five rows are expected after refresh, with Track three at index 2, right after the first
        // two entries.
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays Track one at row 0 and opens info on row 1 of four; trackInfoItem is the pending
        // item read after rotating.
        station.checkRotation(open(), 0, "Track one", 1, 4, r -> r.showingTrackInfo, "Track two", r -> r.trackInfoTitle,
                r -> r.trackInfoItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // track1 is the first PLS entry, so it sits at row 0.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
