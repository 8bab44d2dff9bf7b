/*
 * Robolectric tests of the Radio24247 screen, whose list is a served M3U playlist holding the
 * evening news and the live stream, followed by the night show: three rows in all. Each test opens
 * the screen through open() and runs a shared StationTestSupport check with this station's rows
 * and titles. The fixture is rebuilt in setUp and stopped in tearDown. Refresh appends a third M3U
 * entry, which lands at row 2 ahead of the night show.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.showPendingInfo;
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

/** Radio24247's arrays hold an M3U playlist, with its stream in it, expanded by its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Radio24247Test {
    private StationTestSupport station;
    /**
     * Url of the first playlist entry, expected in the share, file info and cancel checks.
     */
    private String evening;
    /**
     * Url of the stream entry, which row 1 shares.
     */
    private String live;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24247, "/evening.mp3", "/late.mp3", "/live", "/night_show.mp3");
        evening = station.url("/evening.mp3");
        live = station.url("/live");
        // Each EXTINF line gives a length and a title for the url on the next line; the stream's
        // length is -1.
        station.files.put("/radio24247.m3u", "#EXTM3U\n#EXTINF:120,Evening news\n" + evening
                + "\n#EXTINF:-1,Radio 24247 live\n" + live + "\n");
        // The first and fifth fields become "4 (3 unique)", and the last field is the song under
        // the stream title.
        station.serveStatus("4,1,6,30,3,128,Late jazz");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio24247 open() {
        return station.open(Radio24247.class, "Radio 24247");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Three rows with Evening news first.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 24247", 3, "Evening news");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Taps row 1, the stream; next should reach Night show at row 2.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Radio 24247 live", "Night show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 1 is the stream, shared with its url; the last text is row 0's context menu share.
        station.checkShare(open(), "Listening to Radio 24247", 1, "Listening to Radio 24247 live " + live,
                "Listening to Evening news " + evening);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        // The year tag is registered before the screen opens, so row 0's info can show it in
        // year_text.
        tagFile(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Radio24247 radio = open();
        Dialog info = checkFileInfo(radio, 0, "Evening news", R.id.year_text, "2026");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 1, "Radio 24247 live\n\nLate jazz", () -> radio.trackInfoTitle,
                "4 (3 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void anAssetMissingFromTheAppShowsTheTracksOwnInfo() throws InterruptedException {
        Radio24247 radio = open();
        // This screen keeps its pending item in trackInfoItem; the item's path names no asset.
        radio.trackInfoItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        showPendingInfo(radio);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        // Title and description come from the item itself, and the info still counts as showing.
        assertTrue(radio.showingTrackInfo);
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
        Radio24247 radio = open();
        // Appends one more EXTINF entry after the stream; it takes row 2 and raises the count to
        // four.
        station.files.put("/radio24247.m3u", station.files.get("/radio24247.m3u") + "#EXTINF:60,Late news\n"
                + station.url("/late.mp3") + "\n");
        station.checkRefresh(radio, 4);
        assertEquals("Late news", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays row 2, Night show, then opens info for row 0 among three rows.
        station.checkRotation(open(), 2, "Night show", 0, 3, r -> r.showingTrackInfo, "Evening news", r -> r.trackInfoTitle,
                r -> r.trackInfoItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 0's cancel should reach the downloader with the evening news url.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, evening);
    }
}
