/*
 * Shows a TrackInfoTask result for one AudioItem in Radio161395. It removes dialog 3, fills the
 * track fields, calls showTrackInfo and then shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio161395TrackInfoCallback implements TrackInfoTask.Callback {
    final Radio161395 radio;
    final AudioItem item;

    Radio161395TrackInfoCallback(Radio161395 paramRadio, AudioItem paramAudioItem) {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackTitle = this.item.title;
        // With a null result, artist, album and year become empty strings, so nothing from an
        // earlier track stays.
        if (paramTrackInfo != null) {
            this.radio.trackArtist = paramTrackInfo.artist;
            this.radio.trackAlbum = paramTrackInfo.album;
            this.radio.trackYear = paramTrackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // Shoutcast and description never come from the TrackInfo.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.showTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
