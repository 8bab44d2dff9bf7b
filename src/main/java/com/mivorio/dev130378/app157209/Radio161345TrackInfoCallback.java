/*
 * Shows a TrackInfoTask result for one AudioItem in the Radio161345. Dialog 3 is removed first,
 * and then dialog 2 is shown once the fields are filled. Title and description always come from
 * the item.
 */
package com.mivorio.dev130378.app157209;

final class Radio161345TrackInfoCallback implements TrackInfoTask.Callback {

    Radio161345TrackInfoCallback(final Radio161345 radio161345, final AudioItem item) {
        this.outer = radio161345;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so no value from an earlier
        // track stays in these fields.
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, because TrackInfo supplies no value for it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    private final AudioItem item;
    private final Radio161345 outer;
}
