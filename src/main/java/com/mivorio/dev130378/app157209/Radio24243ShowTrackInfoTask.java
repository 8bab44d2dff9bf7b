/*
 * Fills the Radio24243 track info fields from the AudioItem alone, with artist, album, year and
 * shoutcast empty. It then calls the no-argument onTrackInfoLoaded and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev130378.app157209;

final class Radio24243ShowTrackInfoTask implements Runnable {
    final Radio24243 radio;
    final AudioItem item;

    Radio24243ShowTrackInfoTask(Radio24243 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.onTrackInfoLoaded();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
