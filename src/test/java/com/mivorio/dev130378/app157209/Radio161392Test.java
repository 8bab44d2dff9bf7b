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
public class Radio161392Test {
    private StationTestSupport station;
    private String news;
    private String musicHour;

    @Before
    public void setUp() throws IOException {
        // The station's two shows and its stream live at this port in its track arrays; it has
        // no playlist file.
        station = new StationTestSupport(61392, "/news.mp3", "/music_hour.mp3", "/live");
        news = station.url("/news.mp3");
        musicHour = station.url("/music_hour.mp3");
        station.files.put("/7.html", "<html><body>5,1,9,100,4,128,Song of the hour</body></html>");
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private Radio161392 open() {
        return station.open(Radio161392.class, "Radio 161392");
    }

    @Test
    public void opensWithTitleTheArraysListAndControls() {
        StationTestSupport.checkOpenedAndUp(open(), "Radio 161392", 3, "News");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 0, "News", "Music hour");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 161392", 1, "Listening to Music hour " + musicHour,
                "Listening to News " + news);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(musicHour, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio161392 radio = open();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Music hour", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 161392 live\n\nSong of the hour", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio161392 radio = open();
        radio.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnTitleAndDescription() throws InterruptedException {
        // An asset track is read from the playlist's folder in the app's assets; this one is not
        // there, so the info dialog falls back to the track's own title and description.
        Radio161392 radio = open();
        radio.gettingTrackInfoItem = new AudioItem("jingle.mp3", AudioItem.Type.FILE, "Jingle", null, null, null, "The station jingle");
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
        Radio161392 radio = open();
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio161392 radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio161392) station.rotate();
        assertEquals("News", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list(radio).getAdapter().getItemCount());
        // The new screen shows the info dialog again from what it kept (Robolectric does not
        // restore managed dialogs itself).
        assertTrue(radio.showingTrackInfo);
        assertEquals("Music hour", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.gettingTrackInfoItem);
    }
}
