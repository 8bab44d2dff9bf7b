package com.mivorio.dev130378.app157209;

/**
 * Opens dialog 2 using only the item's own title and description, with every other field cleared.
 */
final class Radio5157$17 implements Runnable {
	final Radio5157 owner;
	final AudioItem item;

	Radio5157$17 (Radio5157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Show the track info dialog without any extra track info
		this.owner.removeDialog(3);
		Radio5157.access$5200(this.owner);
		Radio5157.access$5400(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;
		Radio5157.access$5000(this.owner);
		this.owner.infoShowing = true;
		this.owner.showDialog(2);
	}
}
