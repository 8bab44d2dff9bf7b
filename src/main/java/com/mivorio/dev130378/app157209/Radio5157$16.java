package com.mivorio.dev130378.app157209;

/**
 * Fills the owner's info fields from the track info and opens dialog 2, replacing dialog 3.
 */
final class Radio5157$16 implements TrackInfoCallback {
	final Radio5157 owner;
	final AudioItem item;
	
	Radio5157$16 (Radio5157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Radio5157.access$5200(this.owner);

		this.owner.infoTitle = this.item.title;

		// With no track info the fields are emptied rather than left from a previous item.
		if (trackInfo != null) {
			// Copy the artist, album, and year
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		// Always cleared here, since this path only carries artist, album and year.
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;
		Radio5157.access$5000(this.owner);
		// Set before showDialog so the dialog sees the fields as ready.
		this.owner.infoShowing = true;
		Radio5157.access$5400(this.owner);
		// Launch the track info dialog
		this.owner.showDialog(2);
	}
}
