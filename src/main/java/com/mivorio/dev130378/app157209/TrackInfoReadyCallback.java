/*
 * Finishes a track-info request for one audio item: it removes dialog 3, stops the refresh
 * spinner, fills the owner's track-info fields, refreshes their views and then shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoReadyCallback implements TrackInfoTask.Callback {
    final Radio40007 owner;
    final AudioItem item;
    TrackInfoReadyCallback(Radio40007 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than keeping values from a
        // previous item; the title and description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
