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
public class Radio163132Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist (a PLS file) and stream live at this port in its track arrays.
        station = new StationTestSupport(63132, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/night_show.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        station.files.put("/radio163132.pls", "[playlist]\nFile1=" + track1 + "\nTitle1=Track one\nLength1=120\nFile2=" + track2 + "\nTitle2=Track two\nLength2=90\nNumberOfEntries=2\n");
        station.files.put("/7.html", "<html><body>5,1,9,100,4,128,Song of the hour</body></html>");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio163132 open() {
        return station.open(Radio163132.class, "Radio 163132");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        StationTestSupport.checkOpenedAndUp(open(), "Radio 163132", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Night show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 163132", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track2, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio163132 radio = open();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        assertTrue(chooseFromRowMenu(radio, 3, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 163132 live\n\nSong of the hour", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio163132 radio = open();
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnTitleAndDescription() throws InterruptedException {
        // An asset track is read from the playlist's folder in the app's assets; this one is not
        // there, so the info dialog falls back to the track's own title and description.
        Radio163132 radio = open();
        radio.trackInfoItem = new AudioItem("jingle.mp3", AudioItem.Type.FILE, "Jingle", null, null, null, "The station jingle");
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
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio163132 radio = open();
        station.files.put("/radio163132.pls", station.files.get("/radio163132.pls") + "File3=" + station.url("/track3.mp3") + "\nTitle3=Track three\nLength3=60\n");
        station.checkRefresh(radio, 5);
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio163132 radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio163132) station.rotate();
        assertEquals("Track one", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(4, list(radio).getAdapter().getItemCount());
        // The new screen shows the info dialog again from what it kept (Robolectric does not
        // restore managed dialogs itself).
        assertTrue(radio.showingTrackInfo);
        assertEquals("Track two", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.trackInfoItem);
    }
}
