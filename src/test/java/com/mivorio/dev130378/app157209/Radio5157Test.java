/*
 * Robolectric tests for the Radio5157 station screen, whose four-row list comes straight from its
 * arrays. setUp builds a fresh StationTestSupport serving two track files, the stream and a status
 * reply, and tearDown stops it. Each test opens the activity and passes it to a shared check with
 * this station's titles and row indexes. The track-info test also sets a missing asset straight
 * into the activity's pending field, which shows how the dialog falls back to the row's own
 * fields.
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

/** Radio5157 has no playlist file: its list is built straight from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Radio5157Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // Only the two tracks and the stream are served; the fourth row is not backed by any of
        // these paths.
        station = new StationTestSupport(5157, "/track1.mp3", "/track2.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // The stream check expects "3 (2 unique)" and "Evening song" from this reply.
        station.serveStatus("3,1,7,50,2,96,Evening song");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio5157 open() {
        return station.open(Radio5157.class, "Radio 5157");
    }

    @Test
    public void opensWithTitleListFromItsArraysControlsAndNoRefresh() {
        Radio5157 radio = open();
        // Looked up before the shared check runs, and no refresh item may exist.
        assertNull("nothing to expand, so no refresh", shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        StationTestSupport.checkOpenedAndUp(radio, "Radio 5157", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is "Track two", and the stream row "Radio 5157 live" follows it.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Radio 5157 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 5157", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileOfAStreamAndOfAMissingAsset() throws InterruptedException {
        // The album is tagged instead of the artist, so the info check below must read the album
        // view.
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Radio5157 radio = open();
        // This form of the check names the view to read, here the album text for row 1.
        Dialog info = checkFileInfo(radio, 1, "Track two", R.id.album_text, "The Album");

        checkStreamInfo(radio, info, 2, "Radio 5157 live\n\nEvening song", () -> radio.trackInfoTitle,
                "3 (2 unique)", () -> radio.trackInfoShoutcast);
        // Dismissed so the next showPendingInfo can show the same managed dialog again.
        info.dismiss();

        // An asset that the app does not hold: the dialog shows the row's own fields.
        radio.gettingTrackInfo = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        // "missing.mp3" is not in the assets, so the shown fields come from the AudioItem set just
        // above.
        showPendingInfo(radio);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        // The item gives no artist, and the field holds an empty string rather than null.
        assertEquals("", radio.trackInfoArtist);
        // The pending field is cleared once the info has been shown.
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
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Row 0 plays and row 1's info is open among 4 rows; the getters read showingTrackInfo,
        // trackInfoTitle and gettingTrackInfo.
        station.checkRotation(open(), 0, "Track one", 1, 4, r -> r.showingTrackInfo, "Track two", r -> r.trackInfoTitle,
                r -> r.gettingTrackInfo);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 0 holds the first track, whose URL the cancel request must name.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
