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

/** Radio24244's playlist is a PLS file that holds a track and the live stream */
@RunWith(RobolectricTestRunner.class)
public class Radio24244Test {
    private StationTestSupport station;
    private String track1;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24244, "/track1.mp3", "/track2.mp3", "/live", "/afternoon_show.mp3");
        track1 = station.url("/track1.mp3");
        station.files.put("/radio24244.pls", "[playlist]\nFile1=" + track1 + "\nTitle1=Track one\nLength1=120\n"
                + "File2=" + station.url("/live") + "\nTitle2=Radio 24244 live\nLength2=-1\nNumberOfEntries=2\n");
        station.files.put("/7.html", "<html><body>7,1,9,100,6,192,Afternoon tea</body></html>");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio24244 open() {
        return station.open(Radio24244.class, "Radio 24244");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        StationTestSupport.checkOpenedAndUp(open(), "Radio 24244", 3, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 0, "Track one", "Radio 24244 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 24244", 2,
                "Listening to Afternoon show " + station.url("/afternoon_show.mp3"), "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfTheStreamFromThePlaylistAndTheErrorToast() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track1, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "First album");
        Radio24244 radio = open();
        assertTrue(chooseFromRowMenu(radio, 0, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("First album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        info.dismiss();

        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 24244 live\n\nAfternoon tea", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 7 (6 unique)"));
        info.dismiss();

        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio24244 radio = open();
        station.files.put("/radio24244.pls", station.files.get("/radio24244.pls")
                + "File3=" + station.url("/track2.mp3") + "\nTitle3=Track two\nLength3=90\n");
        station.checkRefresh(radio, 4);
        assertEquals("Track two", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio24244 radio = open();
        list(radio).getChildAt(2).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 0, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio24244) station.rotate();
        assertEquals("Afternoon show", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list(radio).getAdapter().getItemCount());
        assertTrue(radio.trackInfoShowing);
        assertEquals("Track one", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.pendingTrackInfoItem);
    }
}
