/*
 * Takes the result of a track info lookup for one audio item and fills the owner's track info
 * fields from it, using empty artist, album and year when the result is null. The title and
 * description always come from the item itself, and the shoutcast field is cleared. The owner then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoHandler implements TrackInfoTask.Callback {
    final Radio161222 owner;
    final AudioItem item;

    TrackInfoHandler(Radio161222 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
