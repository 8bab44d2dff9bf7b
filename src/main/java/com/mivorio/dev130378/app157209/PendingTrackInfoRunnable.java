/*
 * Shows the track-info dialog for one item using only its title and description, after closing
 * dialog 3.
 */
package com.mivorio.dev130378.app157209;

final class PendingTrackInfoRunnable implements Runnable {
    final Radio5161 radio;
    final AudioItem item;

    PendingTrackInfoRunnable(Radio5161 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // These fields live on the radio and outlast each track, so they are blanked here to keep
        // an earlier track's artist, album, year or shoutcast text out of this dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
