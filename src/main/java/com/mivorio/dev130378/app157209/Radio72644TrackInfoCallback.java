/*
 * Puts one item's file info on Radio72644 once the request ends. Dialog 3 is removed first. Title
 * and description come from the item, and artist, album and year come from the TrackInfo, or are
 * blank when it is null. The status field is always blank. Then showingTrackInfo is set and dialog
 * 2 is shown.
 */
package com.mivorio.dev130378.app157209;

final class Radio72644TrackInfoCallback
        implements TrackInfoTask.Callback {
    final Radio72644 radio;
    final AudioItem item;

    Radio72644TrackInfoCallback(Radio72644 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);

        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {

            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";

        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.showTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
