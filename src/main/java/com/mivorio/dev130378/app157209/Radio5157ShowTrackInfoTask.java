/*
 * Removes dialog 3 when run and sets a Radio5157's trackInfo fields from one item, with artist,
 * album, year and shoutcast blank. It then calls showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5157ShowTrackInfoTask implements Runnable {
	final Radio5157 owner;
	final AudioItem item;

	Radio5157ShowTrackInfoTask (Radio5157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Show the track info dialog without any extra track info
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showTrackInfo();
		// Set after the fields and the showTrackInfo call, just before showDialog.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
