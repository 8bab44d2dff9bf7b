/*
 * Copies an AudioItem's title and description into a Radio24246's track-info fields, blanking the
 * other fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio24246 radio;
	final AudioItem item;

    ShowTrackInfoRunnable(Radio24246 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        radio.resetTrackInfo();
		// These fields are set after resetTrackInfo, so they are the values dialog 2 shows.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
