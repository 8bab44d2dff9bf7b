/*
 * Robolectric tests of the Radio24244 screen, run against a StationTestSupport fixture that serves
 * the station's tracks, its PLS playlist and a status line. The fixture is rebuilt in setUp and
 * stopped in tearDown for every test. Each test opens the screen through open() and hands it to a
 * shared check, passing the titles, row indexes and row counts this station's list should give.
 * The expected list is the two playlist entries followed by the afternoon show: three rows,
 * growing to four when refresh finds a third entry.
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

/** Radio24244's playlist is a PLS file that holds a track and the live stream */
@RunWith(RobolectricTestRunner.class)
public class Radio24244Test {
    /**
     * Built anew in setUp and stopped in tearDown, so each test works on its own fixture.
     */
    private StationTestSupport station;
    /**
     * Full url of the first track, kept because the playlist, the expected share text and the
     * cancel check all need it.
     */
    private String track1;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24244, "/track1.mp3", "/track2.mp3", "/live", "/afternoon_show.mp3");
        track1 = station.url("/track1.mp3");
        // The track has a length of 120 and the live stream -1; these two entries become rows 0
        // and 1, ahead of the afternoon show at row 2.
        station.files.put("/radio24244.pls", "[playlist]\nFile1=" + track1 + "\nTitle1=Track one\nLength1=120\n"
                + "File2=" + station.url("/live") + "\nTitle2=Radio 24244 live\nLength2=-1\nNumberOfEntries=2\n");
        // The expected stream info pairs the first and fifth comma fields as "7 (6 unique)" and
        // puts the last field under the stream's title.
        station.serveStatus("7,1,9,100,6,192,Afternoon tea");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /**
     * Every test goes through here, so the screen class and the title the checks expect are named
     * once.
     */
    private Radio24244 open() {
        return station.open(Radio24244.class, "Radio 24244");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Three rows: the two playlist entries plus the afternoon show, with "Track one" at the
        // top.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 24244", 3, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Taps row 0; "Radio 24244 live" at row 1 is where next should land.
        station.checkPlayPauseNextPreviousStop(open(), 0, "Track one", "Radio 24244 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 2 is the afternoon show, shared with its url; the last text is what row 0's context
        // menu should share.
        station.checkShare(open(), "Listening to Radio 24244", 2,
                "Listening to Afternoon show " + station.url("/afternoon_show.mp3"), "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfTheStreamFromThePlaylistAndTheErrorToast() throws InterruptedException {
        // The album tag is registered before the screen opens, so row 0's file info has a value to
        // show in album_text.
        tagFile(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First album");
        Radio24244 radio = open();
        Dialog info = checkFileInfo(radio, 0, "Track one", R.id.album_text, "First album");

        // Row 1 is the stream: its title joins the playlist title and the status song with a blank
        // line. The lambdas read this screen's own fields, because the shared helper serves
        // stations whose fields have other names.
        checkStreamInfo(radio, info, 1, "Radio 24244 live\n\nAfternoon tea", () -> radio.trackInfoTitle,
                "7 (6 unique)", () -> radio.trackInfoShoutcast);
        // Closes the info dialog so the error toast check starts with nothing showing.
        info.dismiss();

        checkTrackInfoErrorToast(radio);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio24244 radio = open();
        // The third entry is appended after NumberOfEntries, yet four rows are expected, so it
        // must still be read; Track two takes row 2 and pushes the afternoon show to row 3.
        station.files.put("/radio24244.pls", station.files.get("/radio24244.pls")
                + "File3=" + station.url("/track2.mp3") + "\nTitle3=Track two\nLength3=90\n");
        station.checkRefresh(radio, 4);
        assertEquals("Track two", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays row 2, the afternoon show, then opens info for row 0 among three rows; the lambdas
        // name this screen's showing flag, info title and pending item fields.
        station.checkRotation(open(), 2, "Afternoon show", 0, 3, r -> r.trackInfoShowing, "Track one", r -> r.trackInfoTitle,
                r -> r.pendingTrackInfoItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 0's cancel should reach the downloader with track1's url.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
