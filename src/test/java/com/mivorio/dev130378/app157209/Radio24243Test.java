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

/** Radio24243 has no playlist file: its list is built straight from its arrays */
@RunWith(RobolectricTestRunner.class)
public class Radio24243Test {
    private StationTestSupport station;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24243, "/news.mp3", "/jazz_hour.mp3", "/live");
        station.files.put("/7.html", "<html><body>3,1,9,100,2,64,Late news</body></html>");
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
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        StationTestSupport.checkOpenedAndUp(radio, "Radio 24243", 4, "News");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 0, "News", "Jazz hour");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 24243", 1, "Listening to Jazz hour " + station.url("/jazz_hour.mp3"),
                "Listening to News " + station.url("/news.mp3"));
    }

    @Test
    public void showsTrackInfoOfAFileAStreamAndAnAssetAndTheErrorToast() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(station.url("/jazz_hour.mp3"), new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quartet");
        Radio24243 radio = open();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Jazz hour", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Quartet", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 24243 live\n\nLate news", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 3 (2 unique)"));
        info.dismiss();

        // The tone is an asset, opened from the app's assets; Robolectric's retriever knows no
        // tags for the descriptor the screen opens, so the dialog shows the row's own fields.
        assertTrue(chooseFromRowMenu(radio, 3, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Tone", radio.trackInfoTitle);
        assertEquals("", radio.trackInfoYear);
        assertEquals("A tone from the app", radio.trackInfoDescription);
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
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio24243 radio = open();
        list(radio).getChildAt(1).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 0, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio24243) station.rotate();
        assertEquals("Jazz hour", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(4, list(radio).getAdapter().getItemCount());
        assertTrue(radio.showingTrackInfo);
        assertEquals("News", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.pendingTrackItem);
    }
}
