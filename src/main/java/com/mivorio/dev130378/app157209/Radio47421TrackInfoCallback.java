/*
 * Handles a track info result for one Radio47421 item. After removing dialog 3, it copies title
 * and description from the item and artist, album and year from the TrackInfo. It then calls
 * prepareTrackInfoView, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio47421TrackInfoCallback
implements TrackInfoTask.Callback {

    Radio47421TrackInfoCallback(Radio47421 radio47421, AudioItem audioItem) {
        this.radio = radio47421;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.trackInfoTitle = item.title;

        // A null TrackInfo is not an error: the three looked-up fields become empty strings and
        // the dialog is still shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.prepareTrackInfoView();

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }

    private final Radio47421 radio;
    private final AudioItem item;
}
