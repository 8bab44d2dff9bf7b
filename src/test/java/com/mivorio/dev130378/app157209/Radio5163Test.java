package com.mivorio.dev130378.app157209;

/** Radio5163, on StationScreen: its M3U playlist expanded, and the shared cases */
public class Radio5163Test extends StationScreenTestBase {

    public Radio5163Test() {
        // 3 rows: the playlist's two tracks, then one more row after them. A refresh that adds
        // Track three makes 4.
        super(Radio5163.class, "5163", 5163, "/radio5163.m3u", 3);
    }

    @Override
    String playlist(boolean withTrackThree) {
        // Track three goes after Track two, so it lands on row 2 (rows - 1), where the base class
        // looks for it.
        return "#EXTM3U\n#EXTINF:120,Track one\n" + station.url("/track1.mp3") + "\n#EXTINF:90,Track two\n" + station.url("/track2.mp3") + "\n"
                + (withTrackThree ? "#EXTINF:60,Track three\n" + station.url("/track3.mp3") + "\n" : "");
    }
}
