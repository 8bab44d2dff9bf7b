package com.mivorio.dev130378.app157209;

final class Radio72644$16
        implements TrackInfoCallback {
    final Radio72644 radio;
    final AudioItem item;

    Radio72644$16(Radio72644 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before showing the track info dialog, dialog 2.
        this.radio.removeDialog(3);

        Radio72644.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Missing info leaves the fields as empty strings rather than null, so the dialog can show
        // them directly.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {

            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";

        }
        // The shoutcast field is always cleared, because this information comes from lookup, not
        // from the stream.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio72644.access$5000(this.radio);
        // The flag is set before the dialog is shown, so that state reflects what is shown.
        this.radio.showingTrackInfo = true;
        Radio72644.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
