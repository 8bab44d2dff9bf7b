/*
 * Runs the shared station checks against Radio24243, whose list comes straight from its arrays and
 * whose stream reports a different status line from the other stations. Opened, the list has four
 * rows, with News at 0, Jazz hour at 1 and the stream at 2. One test takes a single screen through
 * track info for a tagged file, the stream, an asset the app lacks and finally the no-track error
 * toast, dismissing the dialog between steps. The pending info item here is pendingTrackItem,
 * which the missing-asset step sets and the rotation test reads.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.showPendingInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio24243 has no playlist file: its list is built straight from its arrays */
@RunWith(RobolectricTestRunner.class)
public class Radio24243Test {
    private StationTestSupport station;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24243, "/news.mp3", "/jazz_hour.mp3", "/live");
        // Expected to appear as "3 (2 unique)" and "Late news": the first and fifth fields give
        // the counts, and the last field gives the title.
        station.serveStatus("3,1,9,100,2,64,Late news");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio24243 open() {
        return station.open(Radio24243.class, "Radio 24243");
    }

    @Test
    public void opensWithTheListFromItsArraysAndNoRefresh() {
        Radio24243 radio = open();
        // The arrays give the list, so the options menu has no refresh item.
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        StationTestSupport.checkOpenedAndUp(radio, "Radio 24243", 4, "News");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 0 is tapped, so News is expected to play and Jazz hour to follow it on next.
        station.checkPlayPauseNextPreviousStop(open(), 0, "News", "Jazz hour");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 1's context menu shares Jazz hour with its address; the other share names News.
        station.checkShare(open(), "Listening to Radio 24243", 1, "Listening to Jazz hour " + station.url("/jazz_hour.mp3"),
                "Listening to News " + station.url("/news.mp3"));
    }

    @Test
    public void showsTrackInfoOfAFileAStreamAndAMissingAssetAndTheErrorToast() throws InterruptedException {
        tagFile(station.url("/jazz_hour.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quartet");
        Radio24243 radio = open();
        // Jazz hour at index 1 carries the artist tagged just above.
        Dialog info = checkFileInfo(radio, 1, "Jazz hour", "The Quartet");

        checkStreamInfo(radio, info, 2, "Radio 24243 live\n\nLate news", () -> radio.trackInfoTitle,
                "3 (2 unique)", () -> radio.trackInfoShoutcast);
        // Closes the stream's info before the next info is shown on the same screen.
        info.dismiss();

        // An asset that the app does not hold: the dialog shows the row's own fields.
        radio.pendingTrackItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        // Shows info for the item set just above, with no row tap.
        showPendingInfo(radio);
        assertEquals("Missing", radio.trackInfoTitle);
        // The item's year was passed as null, yet the field is expected to hold empty text.
        assertEquals("", radio.trackInfoYear);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        // The same dialog object is dismissed again after the fallback, before the error check
        // opens its progress dialog.
        info.dismiss();

        // Runs last on the same screen, after the three kinds of info above.
        checkTrackInfoErrorToast(radio);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays Jazz hour at row 1 and opens info on News at row 0, the reverse of the order used
        // in the other stations' rotation tests.
        station.checkRotation(open(), 1, "Jazz hour", 0, 4, r -> r.showingTrackInfo, "News", r -> r.trackInfoTitle,
                r -> r.pendingTrackItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // News is row 0, so its address is the download expected to be cancelled.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, station.url("/news.mp3"));
    }
}
