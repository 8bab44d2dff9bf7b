/*
 * Fills the owner's track info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, then swaps dialog 3 for dialog 2. This matches TrackInfoHandler's path for a
 * null result.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoRunnable implements Runnable {
    final Radio161222 owner;
    final AudioItem item;

    TrackInfoRunnable(Radio161222 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
