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

/** Radio24247's arrays hold an M3U playlist, with its stream in it, expanded by its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Radio24247Test {
    private StationTestSupport station;
    private String evening;
    private String live;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24247, "/evening.mp3", "/late.mp3", "/live", "/night_show.mp3");
        evening = station.url("/evening.mp3");
        live = station.url("/live");
        station.files.put("/radio24247.m3u", "#EXTM3U\n#EXTINF:120,Evening news\n" + evening
                + "\n#EXTINF:-1,Radio 24247 live\n" + live + "\n");
        station.files.put("/7.html", "<html><body>4,1,6,30,3,128,Late jazz</body></html>");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio24247 open() {
        return station.open(Radio24247.class, "Radio 24247");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        StationTestSupport.checkOpenedAndUp(open(), "Radio 24247", 3, "Evening news");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 1, "Radio 24247 live", "Night show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 24247", 1, "Listening to Radio 24247 live " + live,
                "Listening to Evening news " + evening);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(evening, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Radio24247 radio = open();
        assertTrue(chooseFromRowMenu(radio, 0, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Evening news", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        info.dismiss();

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 24247 live\n\nLate jazz", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 4 (3 unique)"));
    }

    @Test
    public void anAssetMissingFromTheAppShowsTheTracksOwnInfo() throws InterruptedException {
        Radio24247 radio = open();
        radio.trackInfoItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        radio.showDialog(3);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        assertTrue(radio.showingTrackInfo);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio24247 radio = open();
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
        Radio24247 radio = open();
        station.files.put("/radio24247.m3u", station.files.get("/radio24247.m3u") + "#EXTINF:60,Late news\n"
                + station.url("/late.mp3") + "\n");
        station.checkRefresh(radio, 4);
        assertEquals("Late news", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio24247 radio = open();
        list(radio).getChildAt(2).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 0, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio24247) station.rotate();
        assertEquals("Night show", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list(radio).getAdapter().getItemCount());
        assertTrue(radio.showingTrackInfo);
        assertEquals("Evening news", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.trackInfoItem);
    }
}
