/*
 * Robolectric tests of the Radio 92002 station screen, whose playlist is a PLS file served by a
 * local HTTP server. Each test builds a fresh StationTestSupport in setUp, opens the screen from
 * the launcher with open(), and mostly checks it through the support's shared jobs. tearDown
 * closes the screen, the services and the server. The pls helper supplies the footer each PLS body
 * needs, and track1 and track2 keep the full URLs used by the playlist and the expected texts.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio92002Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist file and stream live at this port in its track arrays.
        station = new StationTestSupport(29202, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/evening_show.mp3", "/live");
        // url() joins the loopback address, port 29202 and the path.
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // Three entries, File1 to File3, with the live stream last at length -1; the tests reach
        // them as rows 0, 1 and 2.
        station.files.put("/radio92002.pls", pls("[playlist]\nFile1=" + track1 + "\nTitle1=Track one\nLength1=120\n"
                + "File2=" + track2 + "\nTitle2=Track two\nLength2=90\n"
                + "File3=" + station.url("/live") + "\nTitle3=Radio 92002 live\nLength3=-1\n", 3));
        // Served as /7.html; the first field 5 and the fifth field 4 show as listeners "5 (4
        // unique)" in the stream info.
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    /**
     * Appends the count and version footer; the count must match the entries, e.g. pls(body, 3)
     * ends "NumberOfEntries=3\nVersion=2\n".
     */
    private static String pls(String entries, int count) {
        return entries + "NumberOfEntries=" + count + "\nVersion=2\n";
    }

    @After
    public void tearDown() {
        // Each setUp serves the same port again, so the server must be stopped here before the
        // next test.
        station.stop();
    }

    private Radio92002 open() {
        // Fails the test if the launcher entry titled "Radio 92002" starts any activity other than
        // Radio92002.
        return station.open(Radio92002.class, "Radio 92002");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // The three entries give 4 rows, with Track one in the first row.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 92002", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is Track two; next reaches the live entry and previous returns to Track two.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Radio 92002 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 92002", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        // Puts the artist on the retriever shadow for track2's URL so the file info can show it.
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio92002 radio = open();
        // The dismissed dialog is returned so the stream info can wait on it showing again.
        Dialog info = checkFileInfo(radio, 1, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 2, "Radio 92002 live\n\nSong of the hour", () -> radio.infoTitle,
                "5 (4 unique)", () -> radio.infoShoutcast);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        // showDialog(3) with no pending item must end in the error toast.
        checkTrackInfoErrorToast(open());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio92002 radio = open();
        // Rewrites the whole file with four entries, putting track3 second, so the refreshed list
        // shifts Track two and the stream down by one.
        station.files.put("/radio92002.pls", pls("[playlist]\nFile1=" + track1 + "\nTitle1=Track one\nLength1=120\n"
                + "File2=" + station.url("/track3.mp3") + "\nTitle2=Track three\nLength2=60\n"
                + "File3=" + track2 + "\nTitle3=Track two\nLength3=90\n"
                + "File4=" + station.url("/live") + "\nTitle4=Radio 92002 live\nLength4=-1\n", 4));
        station.checkRefresh(radio, 5);
        // Track three is item 1 because it is File2 in the new file.
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(1).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays row 0 and opens row 1's info; after rotation expects 4 rows, infoTitle Track two
        // and a cleared pendingItem.
        station.checkRotation(open(), 0, "Track one", 1, 4, r -> r.showingTrackInfo, "Track two", r -> r.infoTitle,
                r -> r.pendingItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Groups 12 and 13 carry the download and cancel; item id 0 is the row whose URL is
        // track1.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
