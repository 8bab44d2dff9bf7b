/*
 * Fills the radio's track-info fields for one item from a TrackInfoTask result, then closes dialog
 * 3 and shows dialog 2. Title and description always come from the item, while artist, album and
 * year come from the result, or are blanked when the result is null.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoResultCallback implements TrackInfoTask.Callback {
    final Radio5161 radio;
    final AudioItem item;

    TrackInfoResultCallback(Radio5161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
