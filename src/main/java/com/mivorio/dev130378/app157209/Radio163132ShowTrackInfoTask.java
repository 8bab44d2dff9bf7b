/*
 * Fills the Radio163132 track info fields from the AudioItem alone, with artist, album, year and
 * shoutcast empty, and calls showTrackInfo.
 */
package com.mivorio.dev130378.app157209;

final class Radio163132ShowTrackInfoTask implements Runnable {
    final Radio163132 radio;
    final AudioItem item;

    Radio163132ShowTrackInfoTask(final Radio163132 radio2, AudioItem audioItem) {
        radio = radio2;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown only at the end.
        radio.removeDialog(3);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
