/*
 * Robolectric tests of the Radio47421 screen, whose four rows (News, Weather, the live stream and
 * a jingle asset) come straight from its arrays. No playlist file is served and no refresh is
 * offered. Each test opens the screen through open() and runs a shared StationTestSupport check
 * with this station's rows and titles. The asset info test changes Robolectric's global DataSource
 * naming, which tearDown resets after stopping the fixture.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkAssetInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio47421Test {
    private StationTestSupport station;
    /**
     * Url of the first row, expected in the share and cancel checks.
     */
    private String news;
    /**
     * Url of the second row, which the file info and share checks expect at row 1.
     */
    private String weather;

    @Before
    public void setUp() throws IOException {
        // The station's arrays hold no playlist entry: its list is built straight from them.
        station = new StationTestSupport(47421, "/news.mp3", "/weather.mp3", "/live");
        news = station.url("/news.mp3");
        weather = station.url("/weather.mp3");
        // The first and fifth fields become "3 (2 unique)", and the last field is the song under
        // the stream title.
        station.serveStatus("3,1,7,50,2,64,News at noon");
    }

    @After
    public void tearDown() {
        station.stop();
        // Clears the offset-based naming set by the asset test, so later tests do not inherit it.
        DataSource.reset();
    }

    private Radio47421 open() {
        return station.open(Radio47421.class, "Radio 47421");
    }

    @Test
    public void opensWithTitleTheListFromItsArraysAndNoRefresh() {
        Radio47421 radio = open();
        assertNull("the list is not expandable, so refresh is not offered",
                shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        // Four rows with News first.
        StationTestSupport.checkOpenedAndUp(radio, "Radio 47421", 4, "News");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Taps row 0; next should land on Weather.
        station.checkPlayPauseNextPreviousStop(open(), 0, "News", "Weather");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 1, Weather, is shared with its url; the last text is row 0's context menu share.
        station.checkShare(open(), "Listening to Radio 47421", 1, "Listening to Weather " + weather,
                "Listening to News " + news);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        // Artist tag for Weather, read back by row 1's file info.
        tagFile(weather, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Forecasters");
        Radio47421 radio = open();
        Dialog info = checkFileInfo(radio, 1, "Weather", "The Forecasters");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 2, "Radio 47421 live\n\nNews at noon", () -> radio.trackInfoTitle,
                "3 (2 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void showsTrackInfoOfAnAssetFromItsFolder() throws InterruptedException, IOException {
        // Robolectric's retriever decodes nothing: it gives the tags registered for a source. The
        // screen opens the asset itself, so its sources are named by their offset alone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opens the same asset the screen will open, only to learn its offset and length;
        // try-with-resources closes the descriptor once the tag is registered.
        try (AssetFileDescriptor jingle = RuntimeEnvironment.getApplication().getAssets().openFd("Radio47421/radio_playlist_157209_130378_47421/jingle.mp3")) {
            // The name built from this offset matches the one the screen's own descriptor maps to,
            // so the artist tag is found when row 3's info is read.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(jingle.getFileDescriptor(), jingle.getStartOffset(), jingle.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 47421");
        }
        Radio47421 radio = open();
        // Row 3 is the jingle: its title, the artist from the registered tag, and its description.
        checkAssetInfo(radio, 3, "Jingle", "Radio 47421", "The station's jingle");
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        checkTrackInfoErrorToast(open());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays row 0, then opens info for row 1 among four rows; the pending item here lives in
        // pendingItem.
        station.checkRotation(open(), 0, "News", 1, 4, r -> r.showingTrackInfo, "Weather", r -> r.trackInfoTitle,
                r -> r.pendingItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // Row 0's cancel should reach the downloader with news's url.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, news);
    }
}
