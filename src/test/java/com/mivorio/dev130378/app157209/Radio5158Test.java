/*
 * Robolectric tests for the Radio5158 station screen, whose list comes straight from its arrays
 * with the stream as the first row. setUp builds a fresh StationTestSupport with two track files,
 * the stream and a status reply, and tearDown stops it. Each test opens the activity and passes it
 * to a shared check. Because the stream comes first, the track row indexes sit one higher than in
 * the similar station tests. The getters handed to the checks name this class's own fields:
 * trackTitle, trackShoutcast and pendingTrackItem.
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

/** Radio5158 has no playlist file: its list is built straight from its arrays, its stream first. */
@RunWith(RobolectricTestRunner.class)
public class Radio5158Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The track paths are listed before the stream here, although the stream is the first row
        // in the list.
        station = new StationTestSupport(5158, "/track1.mp3", "/track2.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // The stream check expects "3 (2 unique)" and "Evening song" from this reply.
        station.serveStatus("3,1,7,50,2,96,Evening song");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio5158 open() {
        return station.open(Radio5158.class, "Radio 5158");
    }

    @Test
    public void opensWithTitleListFromItsArraysControlsAndNoRefresh() {
        Radio5158 radio = open();
        assertNull("nothing to expand, so no refresh", shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        // Four rows are expected, and the top row is the stream rather than a track.
        StationTestSupport.checkOpenedAndUp(radio, "Radio 5158", 4, "Radio 5158 live");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // The stream holds row 0, so "Track one" is row 1 and "Track two" follows it.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track one", "Track two");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 2 is shared from its context menu; the other expected text names the stream with its
        // "/live" URL.
        station.checkShare(open(), "Listening to Radio 5158", 2, "Listening to Track two " + track2,
                "Listening to Radio 5158 live " + station.url("/live"));
    }

    @Test
    public void showsTrackInfoOfAFileOfAStreamAndOfAMissingAsset() throws InterruptedException {
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Radio5158 radio = open();
        // "Track two" is row 2, and its album tag is read from the album view.
        Dialog info = checkFileInfo(radio, 2, "Track two", R.id.album_text, "The Album");

        // The stream is row 0; its title and listener text are read through this class's
        // trackTitle and trackShoutcast fields.
        checkStreamInfo(radio, info, 0, "Radio 5158 live\n\nEvening song", () -> radio.trackTitle,
                "3 (2 unique)", () -> radio.trackShoutcast);
        // Dismissed so the missing-asset info can show the same dialog again.
        info.dismiss();

        // An asset that the app does not hold: the dialog shows the row's own fields.
        radio.pendingTrackItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        // The asset is missing, so the fields must come from the item set just above.
        showPendingInfo(radio);
        assertEquals("Missing", radio.trackTitle);
        assertEquals("Not in the assets", radio.trackDescription);
        // With no artist on the item, the artist field holds an empty string.
        assertEquals("", radio.trackArtist);
        // pendingTrackItem is cleared once the info has been shown.
        assertNull(radio.pendingTrackItem);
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
        // The stream at row 0 plays while row 2's info is open among 4 rows.
        station.checkRotation(open(), 0, "Radio 5158 live", 2, 4, r -> r.showingTrackInfo, "Track two", r -> r.trackTitle,
                r -> r.pendingTrackItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // The first track is row 1 here, because the stream takes row 0.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 1, track1);
    }
}
