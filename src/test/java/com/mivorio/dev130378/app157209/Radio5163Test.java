package com.mivorio.dev130378.app157209;

import static com.mivorio.dev130378.app157209.StationTestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Radio5163, on StationScreen: its M3U playlist expanded, the shared cases, and the controls' onClick */
public class Radio5163Test extends StationScreenTestBase {

    public Radio5163Test() {
        super(Radio5163.class, "5163", 5163, "/radio5163.m3u", 3);
    }

    @Override
    String playlist(boolean withTrackThree) {
        return "#EXTM3U\n#EXTINF:120,Track one\n" + station.url("/track1.mp3") + "\n#EXTINF:90,Track two\n" + station.url("/track2.mp3") + "\n"
                + (withTrackThree ? "#EXTINF:60,Track three\n" + station.url("/track3.mp3") + "\n" : "");
    }

    @Test
    public void controlsMoveThePlayingTrackAndSetShuffleAndRepeat() {
        StationScreen radio = open();
        list(radio).getChildAt(0).performClick();
        station.runServices();
        radio.findViewById(R.id.next).performClick();
        station.runServices();
        assertTrue(station.audioService.isPlaying());
        assertEquals("Track two", station.audioService.getCurrentItem().title);
        radio.findViewById(R.id.prev).performClick();
        station.runServices();
        assertEquals("Track one", station.audioService.getCurrentItem().title);

        SharedPreferences remembered = radio.getSharedPreferences("com.mivorio.dev130378.app157209.AudioActivity", 0);
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, station.audioService.getShuffleMode());
        assertEquals("SHUFFLE", remembered.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, station.audioService.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", remembered.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }
}
