package com.mivorio.dev130378.app157209;

/**
 * On receiving track info, closes dialog 3, fills the track info fields and opens dialog 2.
 */
final class Radio24244$16 implements TrackInfoCallback {
    Radio24244$16(Radio24244 thiz, AudioItem item) {
        outer = thiz;
        this.item = item;
    }

    final Radio24244 outer;
    final AudioItem item;

    @Override
    public final void onInfoReceived(TrackInfo info) {
        outer.removeDialog(3);
        outer.removePlaylist();
        outer.trackInfoTitle = item.title;
        // A null info clears artist, album and year to empty strings so values from an earlier
        // track are not shown.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before showDialog, so dialog 2 is built from this item's values.
        outer.requestCurrentStatus();
        outer.trackInfoShowing = true;
        outer.showPlayerArea();
        outer.showDialog(2);
    }
}
