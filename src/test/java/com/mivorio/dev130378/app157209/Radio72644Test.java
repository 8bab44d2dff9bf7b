/*
 * Checks Radio72644 on StationScreen with a PLS playlist of Track one and Track two. When asked,
 * it adds a third entry, which the shared refresh case expects as one more row.
 */
package com.mivorio.dev130378.app157209;

/** Radio72644, on StationScreen: its PLS playlist expanded, and the shared cases */
public class Radio72644Test extends StationScreenTestBase {

    public Radio72644Test() {
        // The 3 is the row count that the shared cases expect when the playlist has only its first
        // two files.
        super(Radio72644.class, "72644", 27264, "/radio72644.pls", 3);
    }

    @Override
    String playlist(boolean withTrackThree) {
        return "[playlist]\nFile1=" + station.url("/track1.mp3") + "\nTitle1=Track one\nLength1=120\nFile2=" + station.url("/track2.mp3") + "\nTitle2=Track two\nLength2=90\n"
                + (withTrackThree ? "File3=" + station.url("/track3.mp3") + "\nTitle3=Track three\nLength3=60\n" : "");
    }
}
