/*
 * Shows the info dialog for a file whose info could not be opened. It removes progress dialog 3,
 * takes title and description from the item, blanks the other fields, then opens dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio72645ShowTrackInfoTask implements Runnable {
	final Radio72645 owner;
	final AudioItem item;
	
	Radio72645ShowTrackInfoTask(Radio72645 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(0x3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(0x2);
	}
}
