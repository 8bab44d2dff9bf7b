/*
 * Removes dialog 3 when run and sets a Radio5160's track fields to the item's title and
 * description, with artist, album, year and shoutcast blank. It then shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5160ShowTrackInfoTask implements Runnable {
    final Radio5160 radio;
    final AudioItem item;

    Radio5160ShowTrackInfoTask(Radio5160 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // Runs after the six fields are set, before showingTrackInfo and showDialog.
        this.radio.showTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
