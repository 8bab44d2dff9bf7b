/*
 * Runs the shared station checks against Radio24242, whose M3U playlist expands into the list
 * ahead of the rows from its arrays. Once opened, the list holds Track one and Track two at 0 and
 * 1, Evening show at 2 and the stream at 3. The refresh test appends a third entry to the playlist
 * and expects it at index 2 of five rows, ahead of Evening show. The rotation test reads
 * trackInfoItem, this screen's pending info item.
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
public class Radio24242Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist file and stream live at this port in its track arrays.
        station = new StationTestSupport(24242, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/evening_show.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // Two EXTINF entries with lengths 120 and 90; the rows take their titles from these lines.
        station.files.put("/radio24242.m3u", "#EXTM3U\n#EXTINF:120,Track one\n" + track1 + "\n#EXTINF:90,Track two\n" + track2 + "\n");
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio24242 open() {
        return station.open(Radio24242.class, "Radio 24242");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Four rows: the two playlist entries, Evening show, then the stream.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 24242", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is Track two; next moves to Evening show, the first row that comes from the
        // arrays.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Evening show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 1's context menu shares Track two with its address; the other share names Track one.
        station.checkShare(open(), "Listening to Radio 24242", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio24242 radio = open();
        Dialog info = checkFileInfo(radio, 1, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 3, "Radio 24242 live\n\nSong of the hour", () -> radio.trackInfoTitle,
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
        Radio24242 radio = open();
        // Appends Track three with a length of 60 to the playlist text, so the open screen shows
        // it only after a refresh.
        station.files.put("/radio24242.m3u", station.files.get("/radio24242.m3u") + "#EXTINF:60,Track three\n" + station.url("/track3.mp3") + "\n");
        station.checkRefresh(radio, 5);
        // After refresh, Track three is expected at index 2, ahead of Evening show and the stream.
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays row 0 and opens info on row 1 of four; showingTrackInfo, trackInfoTitle and
        // trackInfoItem are checked after rotating.
        station.checkRotation(open(), 0, "Track one", 1, 4, r -> r.showingTrackInfo, "Track two", r -> r.trackInfoTitle,
                r -> r.trackInfoItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // track1 is the first playlist entry, so it sits at row 0.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
