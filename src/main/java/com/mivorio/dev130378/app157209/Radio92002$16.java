package com.mivorio.dev130378.app157209;

final class TrackInfoHandler implements TrackInfoCallback
{
    final Radio92002 radio;
    final AudioItem item;

    TrackInfoHandler(Radio92002 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Dialog 3 is dismissed before dialog 2 is shown. A null trackinfo leaves artist, album and
     * year as empty strings instead of null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio92002.access$5200(radio);
        radio.trackTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // Always cleared, because item-based track info never carries a Shoutcast value.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio92002.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio92002.access$5400(radio);
        radio.showDialog(2);
    }
}
