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

/** Radio24245's arrays hold no playlist file: its list is built straight from them. */
@RunWith(RobolectricTestRunner.class)
public class Radio24245Test {
    private StationTestSupport station;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24245, "/first_hour.mp3", "/second_hour.mp3", "/live");
        station.files.put("/7.html", "<html><body>3,1,8,50,2,96,Song of the hour</body></html>");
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
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        StationTestSupport.checkOpenedAndUp(radio, "Radio 24245", 3, "First hour");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 1, "Second hour", "Radio 24245 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        Radio24245 radio = open();
        station.checkShare(radio, "Listening to Radio 24245", 2,
                "Listening to Radio 24245 live " + station.url("/live"),
                "Listening to First hour " + station.url("/first_hour.mp3"));
        // A file's row shares its url too, as on the sibling screens
        assertTrue(chooseFromRowMenu(radio, 1, "Share"));
        assertEquals("Listening to Second hour " + station.url("/second_hour.mp3"), StationTestSupport.sharedText(radio));
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(station.url("/second_hour.mp3"),
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio24245 radio = open();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Second hour", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 24245 live\n\nSong of the hour", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 3 (2 unique)"));
    }

    @Test
    public void anAssetMissingFromTheAppShowsTheTracksOwnInfo() throws InterruptedException {
        Radio24245 radio = open();
        radio.pendingTrackItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        radio.showDialog(3);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        assertTrue(radio.showingTrackInfo);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio24245 radio = open();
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
        Radio24245 radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio24245) station.rotate();
        assertEquals("First hour", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list(radio).getAdapter().getItemCount());
        assertTrue(radio.showingTrackInfo);
        assertEquals("Second hour", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.pendingTrackItem);
    }
}
