/*
 * Shows dialog 2 for a Radio47421 item when run, without looked-up metadata. Title and description
 * come from the item, and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev130378.app157209;

final class Radio47421ShowTrackInfoTask
implements Runnable {

    Radio47421ShowTrackInfoTask(Radio47421 radio47421, AudioItem audioItem) {
        this.radio = radio47421;
        this.item = audioItem;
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
        // Runs after the fields are filled and before showingTrackInfo is set.
        radio.prepareTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio47421 radio;
    private final AudioItem item;
}
