/*
 * Shows a TrackInfoTask result for one AudioItem in Radio24244. It removes dialog 3, fills the
 * track fields, calls showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio24244TrackInfoCallback implements TrackInfoTask.Callback {
    Radio24244TrackInfoCallback(Radio24244 thiz, AudioItem item) {
        outer = thiz;
        this.item = item;
    }

    final Radio24244 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so nothing from an earlier track stays.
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
        outer.showTrackInfo();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
