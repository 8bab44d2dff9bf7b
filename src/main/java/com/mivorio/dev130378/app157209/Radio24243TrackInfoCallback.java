/*
 * Shows a TrackInfoTask result for one AudioItem in Radio24243. It removes dialog 3, fills the
 * track fields, calls the no-argument onTrackInfoLoaded and then shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio24243TrackInfoCallback implements TrackInfoTask.Callback {
    final Radio24243 radio;
    final AudioItem item;

    Radio24243TrackInfoCallback(Radio24243 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings rather than null.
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
        radio.onTrackInfoLoaded();
        // Set before showDialog(2), so that call sees it as true.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
