package com.mivorio.dev130378.app157209;

/**
 * Shows track info using only the item's own title and description, with every tag field blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio40007 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio40007 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the spinner stopped before dialog 2 is shown, so both never
        // appear at once.
        owner.removeDialog(3);
        Radio40007.stopRefreshSpinner(owner);
        Radio40007.dismissRefreshProgress(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio40007.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
