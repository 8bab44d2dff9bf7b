/*
 * Removes dialog 3 when run and fills a Radio5156's trackInfo fields with the item's title and
 * description, blanking the rest. It then shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5156ShowTrackInfoTask
    implements Runnable
{

    final Radio5156 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The no-argument showTrackInfo runs after the fields are set and before showingTrackInfo
        // is set.
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio5156ShowTrackInfoTask(Radio5156 radio5156, AudioItem audioitem)
    {
        radio = radio5156;
        item = audioitem;
    }
}
