/*
 * Shows a TrackInfoTask result for one AudioItem in Radio163132. It removes dialog 3, fills the
 * six track info fields, calls showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio163132TrackInfoCallback implements TrackInfoTask.Callback {
    final Radio163132 radio;
    final AudioItem item;

    Radio163132TrackInfoCallback(final Radio163132 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and the description always comes from the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showTrackInfo();

        // The flag is set before showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
