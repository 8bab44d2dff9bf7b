/*
 * Removes dialog 3 when run, then shows dialog 2 for a Radio24247 item using only the item's title
 * and description.
 */
package com.mivorio.dev130378.app157209;

// Referenced classes of package com.mivorio.dev130378.app157209:
//            Radio24247

final class Radio24247ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Runs before the assignments below, so these values are the ones in place after the
        // reset.
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so nothing from an earlier
        // item is left in these fields.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Set before showDialog, so the flag is already true when dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio24247 radio;
    final AudioItem item;

    Radio24247ShowTrackInfoTask(Radio24247 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
