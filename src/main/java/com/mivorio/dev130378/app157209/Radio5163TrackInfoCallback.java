/*
 * Handles a track info result for one Radio5163 item. It removes dialog 3, fills the trackInfo
 * fields from the item and the TrackInfo, calls showTrackInfo, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5163TrackInfoCallback
        implements TrackInfoTask.Callback {

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {

        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;

        // With a null TrackInfo, artist, album and year are set to empty strings, so nothing from
        // an earlier item stays in them; title and description come from the item on both paths.
        if (paramTrackInfo != null) {

            radio.trackInfoArtist = paramTrackInfo.artist;
            radio.trackInfoAlbum = paramTrackInfo.album;
            radio.trackInfoYear = paramTrackInfo.year;

        }
        else {

            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";

        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }

    final Radio5163 radio;
    private final AudioItem item;

    Radio5163TrackInfoCallback(Radio5163 radio5163, AudioItem audioItem) {

        radio = radio5163;
        item = audioItem;

    }

}
