/*
 * Fills the Radio161345 track info fields from the AudioItem alone, with artist, album, year and
 * shoutcast set to empty strings. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio161345ShowTrackInfoTask implements Runnable {

    Radio161345ShowTrackInfoTask(final Radio161345 radio161345, final AudioItem item) {
        this.outer = radio161345;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfo();
        // Set before showDialog(2), so anything that call runs already sees it as true.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    private final AudioItem item;
    private final Radio161345 outer;
}
