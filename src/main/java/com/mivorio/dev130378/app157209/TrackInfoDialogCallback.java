/*
 * Handles a TrackInfoTask result by filling a Radio24246's track-info fields from it and from the
 * AudioItem, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoDialogCallback implements TrackInfoTask.Callback {

	final AudioItem item;
	final Radio24246 radio;

	TrackInfoDialogCallback(Radio24246 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
