/*
 * Removes dialog 3 when run and sets a Radio5163's trackInfo fields to the item's title and
 * description, with the other four blank. It then calls showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5163ShowTrackInfoTask
        implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfo();
        // Set after showTrackInfo and just before showDialog.
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }

    private final Radio5163 radio;
    private final AudioItem item;

    Radio5163ShowTrackInfoTask(Radio5163 radio5163, AudioItem audioItem) {
        radio = radio5163;
        item = audioItem;
    }
}
