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

    /**
     * Same result as TrackInfoHandler receiving null info: title and description come from the
     * item, and the other fields are empty strings.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio92002.access$5200(radio);
        Radio92002.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio92002.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
