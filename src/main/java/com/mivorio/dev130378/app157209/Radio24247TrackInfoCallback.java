/*
 * Handles a finished track info lookup for one Radio24247 item. It removes dialog 3, resets state,
 * fills the trackInfo fields from the item and the loaded TrackInfo, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

// Referenced classes of package com.mivorio.dev130378.app157209:
//            Radio24247, TrackInfoCallback, TrackInfo

final class Radio24247TrackInfoCallback
    implements TrackInfoTask.Callback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // Title and description always come from the item, never from the TrackInfo.
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year as empty strings.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is blank on both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio24247 radio;
    final AudioItem item;

    Radio24247TrackInfoCallback(Radio24247 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
