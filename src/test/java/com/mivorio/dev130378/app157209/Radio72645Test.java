package com.mivorio.dev130378.app157209;

/** Radio72645, on StationScreen: its M3U playlist with its live stream expanded, and the shared cases */
public class Radio72645Test extends StationScreenTestBase {

    public Radio72645Test() {
        // 4 rows: Track one, Track two, the live stream (length -1), then one more row after them.
        super(Radio72645.class, "72645", 27265, "/radio72645.m3u", 4);
    }

    @Override
    String playlist(boolean withTrackThree) {
        // Track three goes after the live entry, so it lands on row 3 (rows - 1), where the base
        // class looks for it.
        return "#EXTM3U\n#EXTINF:120,Track one\n" + station.url("/track1.mp3") + "\n#EXTINF:90,Track two\n" + station.url("/track2.mp3") + "\n#EXTINF:-1,Radio 72645 live\n" + station.url("/live") + "\n"
                + (withTrackThree ? "#EXTINF:60,Track three\n" + station.url("/track3.mp3") + "\n" : "");
    }
}
