package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.chooseFromRowMenu;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.text;
import static com.mivorio.dev130378.app157209.StationTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio5158 has no playlist file: its list is built straight from its arrays, its stream first. */
@RunWith(RobolectricTestRunner.class)
public class Radio5158Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(5158, "/track1.mp3", "/track2.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        station.files.put("/7.html", "<html><body>3,1,7,50,2,96,Evening song</body></html>");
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
        StationTestSupport.checkOpenedAndUp(radio, "Radio 5158", 4, "Radio 5158 live");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track one", "Track two");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 5158", 2, "Listening to Track two " + track2,
                "Listening to Radio 5158 live " + station.url("/live"));
    }

    @Test
    public void showsTrackInfoOfAFileOfAStreamAndOfAnAssetItCannotOpen() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track2, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Radio5158 radio = open();
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        info.dismiss();

        assertTrue(chooseFromRowMenu(radio, 0, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 5158 live\n\nEvening song", radio.trackTitle);
        assertTrue(radio.trackShoutcast.startsWith("The stream is online\nListeners: 3 (2 unique)"));
        info.dismiss();

        // The asset is looked up under the playlist's folder, where there is none: the dialog
        // shows the row's own title and description.
        assertTrue(chooseFromRowMenu(radio, 3, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Tone", radio.trackTitle);
        assertEquals("A short tone", radio.trackDescription);
        assertEquals("", radio.trackArtist);
        assertNull(radio.pendingTrackItem);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio5158 radio = open();
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio5158 radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio5158) station.rotate();
        assertEquals("Radio 5158 live", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(4, list(radio).getAdapter().getItemCount());
        assertTrue(radio.showingTrackInfo);
        assertEquals("Track two", radio.trackTitle);
        assertNull("the finished request is not asked again", radio.pendingTrackItem);
    }
}
