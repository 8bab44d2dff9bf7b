/*
 * Fills the owner's track info fields from the item alone and blanks artist, album, year and
 * shoutcast. It then removes dialog 3, refreshes the track info and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class RadioTrackInfoFallback implements Runnable {
	final Radio161392 owner;
	final AudioItem item;
	RadioTrackInfoFallback(Radio161392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	final public void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
