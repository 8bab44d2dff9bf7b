/*
 * Handles a track info result for one Radio5160 item. It removes dialog 3, fills the track fields,
 * calls showTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5160TrackInfoCallback implements TrackInfoTask.Callback {
    final Radio5160 radio;
    final AudioItem item;

    Radio5160TrackInfoCallback(Radio5160 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackTitle = this.item.title;
        // Artist, album and year come from the TrackInfo, or are empty strings when it is null;
        // title and description always come from the item.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // Shoutcast is blank on both branches.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.showTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
