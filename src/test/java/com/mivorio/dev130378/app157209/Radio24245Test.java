/*
 * Robolectric tests of the Radio24245 screen, whose three rows (First hour, Second hour and the
 * live stream) come straight from its arrays. No playlist file is put into the fixture, and no
 * refresh test exists. Each test opens the screen through open() and runs a shared
 * StationTestSupport check with this station's rows and titles; the fixture is rebuilt in setUp
 * and stopped in tearDown. Track info is checked for a file, for the stream, for an asset missing
 * from the app and for the case with no track, and the info state is also checked across a
 * rotation.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.chooseFromRowMenu;
import static com.mivorio.dev130378.app157209.StationTestSupport.showPendingInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio24245's arrays hold no playlist file: its list is built straight from them. */
@RunWith(RobolectricTestRunner.class)
public class Radio24245Test {
    /**
     * Built anew in setUp and stopped in tearDown, so no test sees another's fixture.
     */
    private StationTestSupport station;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24245, "/first_hour.mp3", "/second_hour.mp3", "/live");
        // The first and fifth fields show up as "3 (2 unique)" in the stream info, and the last
        // field as the song line under the stream title.
        station.serveStatus("3,1,8,50,2,96,Song of the hour");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio24245 open() {
        return station.open(Radio24245.class, "Radio 24245");
    }

    @Test
    public void opensWithTitleListFromTheArraysAndNoRefresh() {
        Radio24245 radio = open();
        // With nothing to expand, the options menu should hold no refresh item at all.
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        StationTestSupport.checkOpenedAndUp(radio, "Radio 24245", 3, "First hour");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Taps row 1, "Second hour"; next should move on to the stream at row 2.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Second hour", "Radio 24245 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        Radio24245 radio = open();
        // Row 2 is the stream, shared with its url; the last text is what row 0's context menu
        // should share.
        station.checkShare(radio, "Listening to Radio 24245", 2,
                "Listening to Radio 24245 live " + station.url("/live"),
                "Listening to First hour " + station.url("/first_hour.mp3"));
        // A file's row shares its url too, as on the sibling screens
        assertTrue(chooseFromRowMenu(radio, 1, "Share"));
        // The text checked is the one from this latest share: row 1's title followed by its url.
        assertEquals("Listening to Second hour " + station.url("/second_hour.mp3"), StationTestSupport.sharedText(radio));
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        // The artist is registered before the screen opens, so row 1's file info can show it.
        tagFile(station.url("/second_hour.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio24245 radio = open();
        // Row 1's file info should show the title and the artist registered above.
        Dialog info = checkFileInfo(radio, 1, "Second hour", "The Band");

        // Reuses the file info dialog; row 2's title is the stream name and the status song,
        // joined by a blank line.
        checkStreamInfo(radio, info, 2, "Radio 24245 live\n\nSong of the hour", () -> radio.trackInfoTitle,
                "3 (2 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void anAssetMissingFromTheAppShowsTheTracksOwnInfo() throws InterruptedException {
        Radio24245 radio = open();
        // Set straight into the screen's pending field, skipping the list; its path names no asset
        // in the app.
        radio.pendingTrackItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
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
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays row 0, then opens info for row 1 among three rows; this screen names its fields
        // showingTrackInfo and pendingTrackItem.
        station.checkRotation(open(), 0, "First hour", 1, 3, r -> r.showingTrackInfo, "Second hour", r -> r.trackInfoTitle,
                r -> r.pendingTrackItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 0's cancel should reach the downloader with the first hour's url.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, station.url("/first_hour.mp3"));
    }
}
