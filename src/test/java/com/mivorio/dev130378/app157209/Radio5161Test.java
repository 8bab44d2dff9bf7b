/*
 * Robolectric tests for the Radio5161 station screen. Its list is expanded from a PLS playlist
 * built by the local pls helper, followed by the station's other array entries. setUp serves that
 * playlist and a status reply on a fresh StationTestSupport, and tearDown stops it. Most tests
 * open the activity and pass it to a shared check. The refresh test swaps in a three-entry
 * playlist after opening, and the missing-asset test sets pendingTrack directly and reads the info
 * fields that result.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.showPendingInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio5161Test {
    /**
     * Created in every setUp; the refresh test replaces the served playlist through its files map.
     */
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist file and stream live at this port in its track arrays.
        station = new StationTestSupport(5161, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/evening_show.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // pls numbers these pairs as File1 and File2, so the playlist has two entries.
        station.files.put("/radio5161.pls", pls(track1, "Track one", track2, "Track two"));
        // The stream check expects "5 (4 unique)" and "Song of the hour" from this reply.
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    /** A PLS playlist of the given url, title pairs */
    private static String pls(String... urlsAndTitles) {
        // Every playlist starts with the "[playlist]" header line.
        StringBuilder pls = new StringBuilder("[playlist]\n");
        // Arguments must come in url, title pairs; an odd count makes i + 1 run past the array and
        // throw.
        for (int i = 0; i < urlsAndTitles.length; i += 2) {
            // Entries are numbered from 1: i = 2 gives n = 2, so the second pair writes File2,
            // Title2 and Length2.
            int n = i / 2 + 1;
            // Every entry gets the same length of 120.
            pls.append("File").append(n).append('=').append(urlsAndTitles[i]).append('\n')
                    .append("Title").append(n).append('=').append(urlsAndTitles[i + 1]).append('\n')
                    .append("Length").append(n).append("=120\n");
        }
        // NumberOfEntries is half the argument count, for example 2 for four arguments, so it
        // matches the File lines written.
        return pls.append("NumberOfEntries=").append(urlsAndTitles.length / 2).append('\n').toString();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio5161 open() {
        return station.open(Radio5161.class, "Radio 5161");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Four rows are expected, with the first playlist entry on top.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 5161", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is "Track two", and the next track is "Evening show".
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Evening show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 5161", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio5161 radio = open();
        // The dialog is kept because the stream check below reuses the same managed dialog.
        Dialog info = checkFileInfo(radio, 1, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 3, "Radio 5161 live\n\nSong of the hour", () -> radio.trackInfoTitle,
                "5 (4 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        checkTrackInfoErrorToast(open());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws InterruptedException {
        Radio5161 radio = open();
        // Setting the pending field directly skips the row menu; the item names an asset that is
        // not held.
        radio.pendingTrack = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing tone", null, null, null, "Not in the assets");
        // The asset cannot be opened, so the dialog must show this item's own title and
        // description.
        showPendingInfo(radio);
        assertEquals("Missing tone", radio.trackInfoTitle);
        // The item gives no artist, and the field holds an empty string rather than null.
        assertEquals("", radio.trackInfoArtist);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        // pendingTrack is cleared once the info has been shown.
        assertNull(radio.pendingTrack);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio5161 radio = open();
        // Rebuilding with three pairs also raises NumberOfEntries to 3, so the served file stays
        // consistent.
        station.files.put("/radio5161.pls", pls(track1, "Track one", track2, "Track two", station.url("/track3.mp3"), "Track three"));
        // Five rows are expected after the refresh, one more than at opening.
        station.checkRefresh(radio, 5);
        // The new third entry lands at index 2, after the two original entries.
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Row 0 plays and row 1's info is open among 4 rows; the getters read showingTrackInfo,
        // trackInfoTitle and pendingTrack.
        station.checkRotation(open(), 0, "Track one", 1, 4, r -> r.showingTrackInfo, "Track two", r -> r.trackInfoTitle,
                r -> r.pendingTrack);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 0 is the first playlist track, whose URL the cancel request must name.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
