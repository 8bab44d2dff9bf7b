/*
 * Clears Radio72644's dialog 3 and fills its track info fields from the item alone: title and
 * description come from the item, and artist, album, year and status are set blank. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio72644ShowTrackInfoTask
        implements Runnable {
    final Radio72644 radio;
    final AudioItem item;

    Radio72644ShowTrackInfoTask(Radio72644 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.showTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
