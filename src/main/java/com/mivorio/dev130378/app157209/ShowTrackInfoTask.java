/*
 * Runnable that fills the track info fields of Radio5155 from the AudioItem's title and
 * description only, blanks the rest, and then replaces dialog 3 with dialog 2 to show them.
 */
package com.mivorio.dev130378.app157209;

final class ShowTrackInfoTask implements Runnable {
	final Radio5155 radio;
	private final AudioItem item;

	ShowTrackInfoTask(Radio5155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showTrackInfo();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
