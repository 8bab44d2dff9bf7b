/*
 * Runs the shared station checks against the Radio161222 screen, whose rows come from its arrays
 * with no playlist file to expand. Each test opens a fresh screen through the helper built in
 * setUp, so every row index below refers to one fixed list of five rows: Track one, Track two and
 * Night show at 0 to 2, the stream at 3, and the asset tone at 4. setUp has to run before open,
 * because the helper needs the station's paths and status line first. tearDown stops the helper
 * and resets Robolectric's data sources, so the descriptor transform set by the asset test does
 * not reach later tests.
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
public class Radio161222Test {
    private StationTestSupport station;
    private String track1;
    private String track2;

    @Before
    public void setUp() throws IOException {
        // The station's playlist file and stream live at this port in its track arrays.
        station = new StationTestSupport(61222, "/track1.mp3", "/track2.mp3", "/night_show.mp3", "/live");
        // url() gives the exact address string for a path; the share and cancel tests expect these
        // strings inside their texts.
        track1 = station.url("/track1.mp3");
        track2 = station.url("/track2.mp3");
        // The track info test expects this line to appear as "5 (4 unique)" and "Song of the
        // hour", which pairs the first and fifth fields as the counts and takes the last field as
        // the title.
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
    }

    @After
    public void tearDown() {
        station.stop();
        // DataSource keeps its file descriptor transform in static state, so without this reset
        // the transform set by showsTrackInfoOfAnAssetFromItsTags would still map descriptors in
        // the next test.
        DataSource.reset();
    }

    private Radio161222 open() {
        return station.open(Radio161222.class, "Radio 161222");
    }

    @Test
    public void opensWithTitleListFromItsArraysAndControls() {
        Radio161222 radio = open();
        // No playlist file among its tracks: the list is built from the arrays, with nothing to refresh.
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        // Five rows are expected with Track one first; the fifth row is the asset tone that the
        // asset test reads at index 4.
        StationTestSupport.checkOpenedAndUp(radio, "Radio 161222", 5, "Track one");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is tapped, so Track two is expected to play and Night show to follow it on next.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Track two", "Night show");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // The first text is the menu's share subject; row 1's context menu is expected to share
        // Track two with its address, and the other share names Track one.
        station.checkShare(open(), "Listening to Radio 161222", 1, "Listening to Track two " + track2,
                "Listening to Track one " + track1);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        // Robolectric's retriever returns only what is registered, so the artist is tagged on
        // track2's address before the screen opens and reads it.
        tagFile(track2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio161222 radio = open();
        Dialog info = checkFileInfo(radio, 1, "Track two", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 3, "Radio 161222 live\n\nSong of the hour", () -> radio.trackInfoTitle,
                "5 (4 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void showsTrackInfoOfAnAssetFromItsTags() throws Exception {
        AssetFileDescriptor tone = RuntimeEnvironment.getApplication().getAssets().openFd("Radio161222/radio_playlist_157209_130378_161222/tone.mp3");
        // Only the start offset is needed to build the key, so the descriptor is closed right
        // away.
        long offset = tone.getStartOffset();
        tone.close();
        // The station's assets sit in its playlist's folder. Robolectric's retriever decodes
        // nothing: the tone's tags are registered under a name that does not depend on which
        // descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, start) -> "tone.mp3@" + start);
        // The key built here, "tone.mp3@" plus the offset, is the same string the transform above
        // gives for the screen's own descriptor on this asset, so the artist is found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone.mp3@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        Radio161222 radio = open();
        // Row 4 is the asset; the title and description are the row's own, and the artist comes
        // from the tag registered above.
        checkAssetInfo(radio, 4, "Test tone", "Mivorio", "A tone from the app");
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
        // Plays row 0 and opens info on row 1 of five before rotating; the three getters read the
        // showing flag, the info title and trackInfoItem, which are expected to hold the same
        // values afterwards.
        station.checkRotation(open(), 0, "Track one", 1, 5, r -> r.showingTrackInfo, "Track two", r -> r.trackInfoTitle,
                r -> r.trackInfoItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // 12 and 13 are passed to the helper as they stand; row 0 holds track1, the address whose
        // download the cancel is expected to name.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, track1);
    }
}
