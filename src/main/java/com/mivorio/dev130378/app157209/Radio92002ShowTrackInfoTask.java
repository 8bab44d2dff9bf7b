/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info taken from the AudioItem
 * alone: its title and description, with artist, album, year and shoutcast fields emptied.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoFallback implements Runnable
{
    final Radio92002 radio;
    final AudioItem item;

    TrackInfoFallback(Radio92002 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
