/*
 * Callback that receives fetched track info, removes dialog 3, fills the track fields of Radio5155
 * and shows dialog 2. Artist, album and year come from the TrackInfo when one is given and are
 * blank when it is null, while the title and description always come from the AudioItem.
 */
package com.mivorio.dev130378.app157209;

final class TrackInfoReceiver implements TrackInfoTask.Callback {
	final Radio5155 radio;
	private final AudioItem item;

	TrackInfoReceiver(Radio5155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;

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

		radio.showTrackInfo();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
