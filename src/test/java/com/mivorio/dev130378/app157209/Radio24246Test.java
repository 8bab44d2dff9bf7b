/*
 * Robolectric tests of the Radio24246 screen, whose list is a served PLS playlist of News and
 * Weather followed by a bundled tone asset and the live stream: four rows in all. Each test opens
 * the screen through open() and runs a shared StationTestSupport check with this station's rows
 * and titles. The asset info test changes Robolectric's global DataSource naming, so tearDown
 * resets it after stopping the fixture. This keeps the change out of later tests. Refresh is
 * checked with a rewritten playlist that gains a third entry.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.chooseFromRowMenu;
import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static com.mivorio.dev130378.app157209.StationTestSupport.showPendingInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static com.mivorio.dev130378.app157209.StationTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio24246's arrays hold a PLS playlist, expanded by its PlaylistManager, an asset and a stream. */
@RunWith(RobolectricTestRunner.class)
public class Radio24246Test {
    private StationTestSupport station;
    /**
     * Url of the first playlist entry, used in the playlist and in the expected share and cancel
     * texts.
     */
    private String news;
    /**
     * Url of the second playlist entry, which the file info and share checks expect at row 1.
     */
    private String weather;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(24246, "/news.mp3", "/weather.mp3", "/sport.mp3", "/live");
        news = station.url("/news.mp3");
        weather = station.url("/weather.mp3");
        // Two entries with lengths, becoming rows 0 and 1 ahead of the asset at row 2 and the
        // stream at row 3.
        station.files.put("/radio24246.pls", "[playlist]\nFile1=" + news + "\nTitle1=News\nLength1=60\nFile2="
                + weather + "\nTitle2=Weather\nLength2=30\nNumberOfEntries=2\n");
        // The first and fifth fields turn into "7 (6 unique)", and the last field is the song
        // shown under the stream title.
        station.serveStatus("7,1,9,20,6,64,News at ten");
    }

    @After
    public void tearDown() {
        station.stop();
        // Undoes the descriptor transform set by the asset test; without it, every descriptor
        // would keep mapping to "tone.mp3" in whatever runs next.
        DataSource.reset();
    }

    private Radio24246 open() {
        return station.open(Radio24246.class, "Radio 24246");
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // Four rows with News first.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 24246", 4, "News");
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
        station.checkShare(open(), "Listening to Radio 24246", 1, "Listening to Weather " + weather,
                "Listening to News " + news);
    }

    @Test
    public void showsTrackInfoOfAFileAnAssetAndAStream() throws InterruptedException {
        // Artist tag for Weather, read back by row 1's file info.
        tagFile(weather, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reporters");
        // The asset's descriptor is a new one each time it is opened: all of them stand for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.mp3");
        // Registers the album under the same name the transform gives, so whichever descriptor the
        // screen opens finds this tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station tones");
        Radio24246 radio = open();
        Dialog info = checkFileInfo(radio, 1, "Weather", "The Reporters");

        // Robolectric prepares a managed dialog once only: the later results are read from the
        // fields that onPrepareDialog puts into it.
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        // Waits until the reused dialog shows again, now for the asset at row 2, before reading
        // the fields.
        waitFor(info::isShowing);
        // "Tone" is the asset row's own title, while the album comes from the metadata registered
        // above.
        assertEquals("Tone", radio.trackInfoTitle);
        assertEquals("Station tones", radio.trackInfoAlbum);
        // Closes the asset info so the stream check can show the dialog again for row 3.
        info.dismiss();

        // Row 3 is the stream, titled with the station name and the status song.
        checkStreamInfo(radio, info, 3, "Radio 24246 live\n\nNews at ten", () -> radio.trackInfoTitle,
                "7 (6 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void anAssetMissingFromTheAppShowsTheTracksOwnInfo() throws InterruptedException {
        Radio24246 radio = open();
        // This screen's pending field is named pendingItem; the item's path names no asset.
        radio.pendingItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing", null, null, null, "Not in the assets");
        showPendingInfo(radio);
        assertEquals("Missing", radio.trackInfoTitle);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        // Title and description come from the item itself, and the info still counts as showing.
        assertTrue(radio.showingTrackInfo);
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
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        Radio24246 radio = open();
        // Rewrites the whole playlist with no LengthN lines. The count of five and Sport at row 2
        // show that entries without a length are still listed.
        station.files.put("/radio24246.pls", "[playlist]\nFile1=" + news + "\nTitle1=News\nFile2=" + weather
                + "\nTitle2=Weather\nFile3=" + station.url("/sport.mp3") + "\nTitle3=Sport\nNumberOfEntries=3\n");
        station.checkRefresh(radio, 5);
        assertEquals("Sport", ((PlaylistAdapter) list(radio).getAdapter()).getItem(2).title);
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
