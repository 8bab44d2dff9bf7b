/*
 * Fills the Radio24244 track info fields from the AudioItem alone, with the other fields empty. It
 * then calls showTrackInfo, sets trackInfoShowing and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio24244ShowTrackInfoTask
        implements Runnable {
    Radio24244ShowTrackInfoTask(Radio24244 thiz, AudioItem audioitem) {
        outer = thiz;
        item = audioitem;
    }

    final Radio24244 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfo();
        // This class uses the flag trackInfoShowing; it is set before showDialog(2), so that call
        // sees it as true.
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
