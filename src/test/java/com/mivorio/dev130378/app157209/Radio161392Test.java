/*
 * Runs the shared station checks against Radio161392, which has no playlist file, so its three
 * rows come straight from its arrays: News, Music hour and the stream. It also covers an asset
 * track that is missing from the app's assets, by setting the screen's pending info item directly
 * and checking the fallback to the row's own title and description. With no playlist to expand
 * again, the options menu is expected to offer no refresh. The screen's pending info item is
 * gettingTrackInfoItem, which the asset and rotation tests set or read.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkFileInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkOwnInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkStreamInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The share and cancel tests expect these addresses for rows 0 and 1.
        news = station.url("/news.mp3");
        musicHour = station.url("/music_hour.mp3");
        // Expected to appear in the stream's info as "5 (4 unique)" and "Song of the hour".
        station.serveStatus("5,1,9,100,4,128,Song of the hour");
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
        // Three rows, one for each path given to the helper, with News first.
        StationTestSupport.checkOpenedAndUp(open(), "Radio 161392", 3, "News");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 0 is tapped, so News is expected to play and Music hour to follow it on next.
        station.checkPlayPauseNextPreviousStop(open(), 0, "News", "Music hour");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // Row 1's context menu shares Music hour with its address; the other share names News.
        station.checkShare(open(), "Listening to Radio 161392", 1, "Listening to Music hour " + musicHour,
                "Listening to News " + news);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStreamAfterTheProgressDialog() throws InterruptedException {
        tagFile(musicHour, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio161392 radio = open();
        // Music hour at index 1 carries the artist tagged above.
        Dialog info = checkFileInfo(radio, 1, "Music hour", "The Band");

        // Robolectric prepares a managed dialog once only, so the stream's info is read from the
        // fields that onPrepareDialog puts into the dialog.
        checkStreamInfo(radio, info, 2, "Radio 161392 live\n\nSong of the hour", () -> radio.trackInfoTitle,
                "5 (4 unique)", () -> radio.trackInfoShoutcast);
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        checkTrackInfoErrorToast(open());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTracksOwnTitleAndDescription() throws InterruptedException {
        // An asset track is read from the playlist's folder in the app's assets; this one is not
        // there, so the info dialog falls back to the track's own title and description.
        Radio161392 radio = open();
        // Setting the field stands in for a tap on a row; the item's three middle fields are null,
        // so only its title and description can be shown.
        radio.gettingTrackInfoItem = new AudioItem("jingle.mp3", AudioItem.Type.FILE, "Jingle", null, null, null, "The station jingle");
        checkOwnInfo(radio, "Jingle", "The station jingle");
        // The fallback still counts as showing track info, so the flag is set.
        assertTrue(radio.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void aListBuiltFromTheArraysHasNoRefresh() {
        Radio161392 radio = open();
        // Expects no R.id.refresh item in the options menu, because no playlist file lies behind
        // the list.
        assertNull(shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // Plays News at row 0 and opens info on Music hour at row 1 of three; gettingTrackInfoItem
        // is read after rotating.
        station.checkRotation(open(), 0, "News", 1, 3, r -> r.showingTrackInfo, "Music hour", r -> r.trackInfoTitle,
                r -> r.gettingTrackInfoItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // News is row 0, so its address is the download expected to be cancelled.
        StationTestSupport.checkCancelDownload(open(), 12, 13, 0, news);
    }
}
