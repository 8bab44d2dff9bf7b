/*
 * Shows a TrackInfoTask result for one AudioItem in Radio24241. It removes dialog 3 first and
 * shows dialog 2 last.
 */
package com.mivorio.dev130378.app157209;

final class Radio24241TrackInfoCallback implements TrackInfoTask.Callback
{
    final Radio24241 radio;
	final AudioItem item;
	
    Radio24241TrackInfoCallback(Radio24241 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoLoaded(TrackInfo musicInfo) {
		radio.removeDialog(3);
		
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no earlier track's values remain.
		if (musicInfo != null) {
			radio.trackInfoArtist = musicInfo.artist;
			radio.trackInfoAlbum =  musicInfo.album;
			radio.trackInfoYear = musicInfo.year;
		} else {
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
