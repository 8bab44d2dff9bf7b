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
public class Radio5161Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist file and stream live at this port in its track arrays.
        station = new StationTestSupport(5161, "/track1.mp3", "/track2.mp3", "/track3.mp3", "/evening_show.mp3", "/live");
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        station.files.put("/radio5161.pls", pls(track1, "Track one", track2, "Track two"));
        station.files.put("/7.html", "<html><body>5,1,9,100,4,128,Song of the hour</body></html>");
    }

    /** A PLS playlist of the given url, title pairs */
    private static String pls(String... urlsAndTitles) {
        StringBuilder pls = new StringBuilder("[playlist]\n");
        for (int i = 0; i < urlsAndTitles.length; i += 2) {
            int n = i / 2 + 1;
            pls.append("File").append(n).append('=').append(urlsAndTitles[i]).append('\n')
                    .append("Title").append(n).append('=').append(urlsAndTitles[i + 1]).append('\n')
                    .append("Length").append(n).append("=120\n");
        }
        return pls.append("NumberOfEntries=").append(urlsAndTitles.length / 2).append('\n').toString();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio5161 open() {
        return station.open(Radio5161.class, "Radio 5161");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        StationTestSupport.checkOpenedAndUp(open(), "Radio 5161", 4, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Evening show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 5161", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track2, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio5161 radio = open();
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
        assertEquals("Radio 5161 live\n\nSong of the hour", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio5161 radio = open();
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws InterruptedException {
        Radio5161 radio = open();
        radio.pendingTrack = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing tone", null, null, null, "Not in the assets");
        radio.showDialog(3);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Missing tone", radio.trackInfoTitle);
        assertEquals("", radio.trackInfoArtist);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        assertNull(radio.pendingTrack);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio5161 radio = open();
        station.files.put("/radio5161.pls", pls(track1, "Track one", track2, "Track two", station.url("/track3.mp3"), "Track three"));
        station.checkRefresh(radio, 5);
        assertEquals("Track three", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio5161 radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio5161) station.rotate();
        assertEquals("Track one", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(4, list(radio).getAdapter().getItemCount());
        // The new screen shows the info dialog again from what it kept (Robolectric does not
        // restore managed dialogs itself).
        assertTrue(radio.showingTrackInfo);
        assertEquals("Track two", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.pendingTrack);
    }
}
