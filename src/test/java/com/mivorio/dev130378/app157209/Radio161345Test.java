/*
 * Runs the shared station checks against Radio161345, whose M3U playlist is expanded into its list
 * when the screen opens. The opened list is expected to hold four rows: Afternoon show at 0, the
 * playlist's Track one and Track two at 1 and 2, and the stream at 3, so the playlist's entries
 * land after the show from the arrays. The refresh test edits the playlist held by the helper
 * after the screen has opened, and expects the list to grow to five rows with the new entry placed
 * after the first two. The rotation test reads pendingTrackItem, the name this screen uses for its
 * pending info item.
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
public class Radio161345Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist file and stream live at this port in its track arrays.
        station = new StationTestSupport(61345, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/afternoon_show.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // Two entries, each with a length and a title; the rows show these titles, not the paths.
        station.files.put("/radio161345.m3u", "#EXTM3U\n#EXTINF:120,Track one\n" + track1 + "\n#EXTINF:90,Track two\n" + track2 + "\n");
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio161345 open() {
        return station.open(Radio161345.class, "Radio 161345");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Four rows, with Afternoon show first, so the two playlist entries follow it.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 161345", 4, "Afternoon show");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is Track one in this list, and Track two follows it on next.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track one", "Track two");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 1 shares Track one; the other share is expected to name Afternoon show, the row at
        // 0.
        station.checkShare(open(), "Listening to Radio 161345", 1, "Listening to Track one " + track1,
                "Listening to Afternoon show " + station.url("/afternoon_show.mp3"));
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio161345 radio = open();
        // Track two sits at index 2 because Afternoon show takes row 0.
        Dialog info = checkFileInfo(radio, 2, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 3, "Radio 161345 live\n\nSong of the hour", () -> radio.trackInfoTitle,
                "5 (4 unique)", () -> radio.trackInfoShoutcast);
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
        Radio161345 radio = open();
        // Appends a third EXTINF entry to the playlist text, so the open screen still shows only
        // two entries until refresh reads it again.
        station.files.put("/radio161345.m3u", station.files.get("/radio161345.m3u") + "#EXTINF:60,Track three\n" + station.url("/track3.mp3") + "\n");
        station.checkRefresh(radio, 5);
        // After refresh the rows are Afternoon show, Track one, Track two, Track three and the
        // stream, so Track three is at index 3.
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(3).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays row 0, Afternoon show, and opens info on row 2, Track two, in a list of four rows.
        station.checkRotation(open(), 0, "Afternoon show", 2, 4, r -> r.showingTrackInfo, "Track two", r -> r.trackInfoTitle,
                r -> r.pendingTrackItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 1 holds track1 here, since Afternoon show takes row 0.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 1, track1);
    }
}
