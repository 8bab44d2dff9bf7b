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

@RunWith(RobolectricTestRunner.class)
public class Radio5155Test {
    private StationTestSupport station;
    private String breakfast;
    private String driveTime;

    @Before
    public void setUp() throws IOException {
        // The station's two shows and its stream live at this port in its track arrays; it has
        // no playlist file.
        station = new StationTestSupport(5155, "/breakfast.mp3", "/drive_time.mp3", "/live");
        breakfast = station.url("/breakfast.mp3");
        driveTime = station.url("/drive_time.mp3");
        station.files.put("/7.html", "<html><body>5,1,9,100,4,128,Song of the hour</body></html>");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio5155 open() {
        return station.open(Radio5155.class, "Radio 5155");
    }

    @Test
    public void opensWithTitleTheArraysListAndControls() {
        StationTestSupport.checkOpenedAndUp(open(), "Radio 5155", 3, "Breakfast");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 0, "Breakfast", "Drive time");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 5155", 1, "Listening to Drive time " + driveTime,
                "Listening to Breakfast " + breakfast);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(driveTime, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio5155 radio = open();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Drive time", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 5155 live\n\nSong of the hour", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio5155 radio = open();
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnTitleAndDescription() throws InterruptedException {
        // An asset track is read from the playlist's folder in the app's assets; this one is not
        // there, so the info dialog falls back to the track's own title and description.
        Radio5155 radio = open();
        radio.pendingItem = new AudioItem("jingle.mp3", AudioItem.Type.FILE, "Jingle", null, null, null, "The station jingle");
        radio.showDialog(3);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Jingle", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The station jingle", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertTrue(radio.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void aListBuiltFromTheArraysHasNoRefresh() {
        Radio5155 radio = open();
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio5155 radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio5155) station.rotate();
        assertEquals("Breakfast", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list(radio).getAdapter().getItemCount());
        // The new screen shows the info dialog again from what it kept (Robolectric does not
        // restore managed dialogs itself).
        assertTrue(radio.showingTrackInfo);
        assertEquals("Drive time", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.pendingItem);
    }
}
