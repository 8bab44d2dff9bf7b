/*
 * Clears the Radio24245 track info, then fills the fields from the AudioItem alone with artist,
 * album, year and shoutcast empty. It swaps dialog 3 for dialog 2 with no further refresh call.
 */
package com.mivorio.dev130378.app157209;

final class Radio24245ShowTrackInfoTask implements Runnable {
    Radio24245ShowTrackInfoTask(Radio24245 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // clearTrackInfo runs first, so the assignments below are the values left in place.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio24245 radio;
}
