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

/** Radio24246's arrays hold a PLS playlist, expanded by its PlaylistManager, an asset and a stream. */
@RunWith(RobolectricTestRunner.class)
public class Radio24246Test {
    private StationTestSupport station;
    private String news;
    private String weather;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24246, "/news.mp3", "/weather.mp3", "/sport.mp3", "/live");
        news = station.url("/news.mp3");
        weather = station.url("/weather.mp3");
        station.files.put("/radio24246.pls", "[playlist]\nFile1=" + news + "\nTitle1=News\nLength1=60\nFile2="
                + weather + "\nTitle2=Weather\nLength2=30\nNumberOfEntries=2\n");
        station.files.put("/7.html", "<html><body>7,1,9,20,6,64,News at ten</body></html>");
    }

    @After
    public void tearDown() {
        station.stop();
        DataSource.reset();
    }

    private Radio24246 open() {
        return station.open(Radio24246.class, "Radio 24246");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        StationTestSupport.checkOpenedAndUp(open(), "Radio 24246", 4, "News");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        station.checkPlayPauseNextPreviousStop(open(), 0, "News", "Weather");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        station.checkShare(open(), "Listening to Radio 24246", 1, "Listening to Weather " + weather,
                "Listening to News " + news);
    }

    @Test
    public void showsTrackInfoOfAFileAnAssetAndAStream() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(weather, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reporters");
        // The asset's descriptor is a new one each time it is opened: all of them stand for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station tones");
        Radio24246 radio = open();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Weather", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Reporters", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        // Robolectric prepares a managed dialog once only: the later results are read from the
        // fields that onPrepareDialog puts into it.
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Tone", radio.trackInfoTitle);
        assertEquals("Station tones", radio.trackInfoAlbum);
        info.dismiss();

        assertTrue(chooseFromRowMenu(radio, 3, "Track info"));
        waitFor(info::isShowing);
        assertEquals("Radio 24246 live\n\nNews at ten", radio.trackInfoTitle);
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 7 (6 unique)"));
    }

    @Test
    public void anAssetMissingFromTheAppShowsTheTracksOwnInfo() throws InterruptedException {
        Radio24246 radio = open();
        radio.pendingItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        radio.showDialog(3);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        assertTrue(radio.showingTrackInfo);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        Radio24246 radio = open();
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
        Radio24246 radio = open();
        station.files.put("/radio24246.pls", "[playlist]\nFile1=" + news + "\nTitle1=News\nFile2=" + weather
                + "\nTitle2=Weather\nFile3=" + station.url("/sport.mp3") + "\nTitle3=Sport\nNumberOfEntries=3\n");
        station.checkRefresh(radio, 5);
        assertEquals("Sport", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        Radio24246 radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        radio = (Radio24246) station.rotate();
        assertEquals("News", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(4, list(radio).getAdapter().getItemCount());
        assertTrue(radio.showingTrackInfo);
        assertEquals("Weather", radio.trackInfoTitle);
        assertNull("the finished request is not asked again", radio.pendingItem);
    }
}
