/*
 * Handles a track info result for one Radio5156 item. It removes dialog 3, fills the trackInfo
 * fields, calls the no-argument showTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5156TrackInfoCallback implements TrackInfoTask.Callback
{

    final Radio5156 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year become empty strings; title and
        // description always come from the item.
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
        // Shoutcast is blank on both paths.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio5156TrackInfoCallback(Radio5156 radio5156, AudioItem audioitem)
    {
        radio = radio5156;
        item = audioitem;
    }
}
