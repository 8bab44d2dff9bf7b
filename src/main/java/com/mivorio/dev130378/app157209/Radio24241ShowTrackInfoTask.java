/*
 * Fills the Radio24241 track info fields from the AudioItem alone, with the other fields empty. It
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio24241ShowTrackInfoTask implements Runnable
{
    final Radio24241 radio;
	final AudioItem item;
	
	Radio24241ShowTrackInfoTask(Radio24241 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
 		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
 		
 		radio.showTrackInfo();
		
		// Set before showDialog(2), so that call already sees it as true.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
