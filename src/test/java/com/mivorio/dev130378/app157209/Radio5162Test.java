/*
 * Robolectric tests for the Radio5162 station screen, whose three rows come from its arrays: a
 * tone asset, a noon show file and the live stream. setUp serves the show and the stream on a
 * fresh StationTestSupport. It also points Robolectric's media shadows at a single "tone" data
 * source, so the asset can be played and can report metadata. tearDown stops the server and resets
 * the data source transform. Each test opens the activity and either hands it to a shared check or
 * walks the track-info dialogs itself, from the progress dialog to the info fields.
 */
package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.checkTrackInfoErrorToast;
import static com.mivorio.dev130378.app157209.StationTestSupport.chooseFromRowMenu;
import static com.mivorio.dev130378.app157209.StationTestSupport.showPendingInfo;
import static com.mivorio.dev130378.app157209.StationTestSupport.tagFile;
import static com.mivorio.dev130378.app157209.StationTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio5162 has no playlist file: its list comes straight from its arrays, a tone asset first. */
@RunWith(RobolectricTestRunner.class)
public class Radio5162Test {
    /**
     * Recreated in every setUp and stopped in tearDown.
     */
    private StationTestSupport station;
    /**
     * The show's full URL, used in the expected share text and in the cancel-download check.
     */
    private String show;

    @Before
    public void setUp() throws IOException {
        station = new StationTestSupport(5162, "/noon_show.mp3", "/live");
        show = station.url("/noon_show.mp3");
        // The stream info check expects "7 (6 unique)" and "Song of the noon" from this reply.
        station.serveStatus("7,1,12,100,6,96,Song of the noon");
        // The asset is opened anew for each use; every opened file stands for the one tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        // The media info and metadata below are registered on this single "tone" source.
        DataSource tone = DataSource.toDataSource("tone");
        // Robolectric's MediaInfo takes a duration of 120000 ms, which is two minutes, and a
        // preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The asset's info dialog is expected to show this artist and the album "Tests".
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
    }

    @After
    public void tearDown() {
        station.stop();
        // Resets the data source shadow so the descriptor transform set in setUp does not reach
        // later tests.
        DataSource.reset();
    }

    private Radio5162 open() {
        return station.open(Radio5162.class, "Radio 5162");
    }

    @Test
    public void opensWithTitleTheArraysListNoRefreshAndControls() {
        Radio5162 radio = open();
        // The options menu must have no refresh item, because there is no playlist to expand.
        assertNull("nothing to expand, so no refresh", shadowOf(radio).getOptionsMenu().findItem(R.id.refresh));
        // Three rows are expected, with the asset "Station tone" first.
        StationTestSupport.checkOpenedAndUp(radio, "Radio 5162", 3, "Station tone");
    }

    @Test
    public void playsTheTappedTrackWithPauseBlinkStopPreviousAndNext() {
        // Row 1 is "Noon show", and the stream row follows it.
        station.checkPlayPauseNextPreviousStop(open(), 1, "Noon show", "Radio 5162 live");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        station.checkShuffleAndRepeat(open(), "com.mivorio.dev130378.app157209.AudioActivity");
    }

    @Test
    public void sharesFromTheMenuAndFromARowsContextMenu() {
        // The asset row's share text ends with its asset name "tone.mp3" rather than a URL.
        station.checkShare(open(), "Listening to Radio 5162", 1, "Listening to Noon show " + show,
                "Listening to Station tone tone.mp3");
    }

    @Test
    public void showsTrackInfoOfAnAssetAFileAndAStream() throws InterruptedException {
        tagFile(show, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Radio5162 radio = open();
        // Row 0 is the asset, and a progress dialog must be showing right after the menu choice.
        assertTrue(chooseFromRowMenu(radio, 0, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The info alert replaces the progress dialog only once loading is done, so the test waits
        // for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // This is the dialog's first preparation, so its views can be read directly here.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Station tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tests", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        info.dismiss();

        // Robolectric prepares a managed dialog once only, so the next infos are read from the
        // fields that onPrepareDialog puts into the dialog.
        assertTrue(chooseFromRowMenu(radio, 1, "Track info"));
        // The wait ends only when the dialog shows again and pendingItem has been cleared, so the
        // fields are filled.
        waitFor(() -> info.isShowing() && radio.pendingItem == null);
        assertEquals("Noon show", radio.trackInfoTitle);
        assertEquals("The Band", radio.trackInfoArtist);
        info.dismiss();

        // Row 2 is the stream, whose info combines the station name with the current song title.
        assertTrue(chooseFromRowMenu(radio, 2, "Track info"));
        waitFor(() -> info.isShowing() && radio.pendingItem == null);
        assertEquals("Radio 5162 live\n\nSong of the noon", radio.trackInfoTitle);
        // Only the start of the status text is checked: the online line and the listener counts.
        assertTrue(radio.trackInfoShoutcast.startsWith("The stream is online\nListeners: 7 (6 unique)"));
    }

    @Test
    public void trackInfoWithoutATrackClosesTheProgressWithTheErrorToast() {
        checkTrackInfoErrorToast(open());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws InterruptedException {
        Radio5162 radio = open();
        // "missing.mp3" is not in the assets, so the dialog falls back to this item's fields.
        radio.pendingItem = new AudioItem("missing.mp3", AudioItem.Type.FILE, "Missing tone", null, null, null, "Not in the assets");
        showPendingInfo(radio);
        assertEquals("Missing tone", radio.trackInfoTitle);
        // The item has no artist, and the field holds an empty string rather than null.
        assertEquals("", radio.trackInfoArtist);
        assertEquals("Not in the assets", radio.trackInfoDescription);
        // pendingItem is cleared once the info has been shown.
        assertNull(radio.pendingItem);
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        station.checkGoToCurrentAndStop(open());
    }

    @Test
    public void keepsNowPlayingAndTrackInfoAcrossARotation() throws InterruptedException {
        // The noon show at row 1 plays while the asset's info is open at row 0, among 3 rows.
        station.checkRotation(open(), 1, "Noon show", 0, 3, r -> r.showingTrackInfo, "Station tone", r -> r.trackInfoTitle,
                r -> r.pendingItem);
    }

    @Test
    public void aRowsCancelDownloadAsksTheDownloaderToCancel() {
        // This test uses the named group constants where the other stations' tests pass 12 and 13;
        // row 1 is the noon show.
        StationTestSupport.checkCancelDownload(open(), Radio5162.GROUP_DOWNLOAD, Radio5162.GROUP_CANCEL_DOWNLOAD, 1, show);
    }
}
