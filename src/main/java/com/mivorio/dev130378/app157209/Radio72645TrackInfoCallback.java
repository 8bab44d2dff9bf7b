/*
 * Puts a file's loaded info into the owner's fields. Progress dialog 3 is removed, title and
 * description come from the item, and artist, album and year come from the TrackInfo. A null
 * TrackInfo leaves all three blank.
 */
package com.mivorio.dev130378.app157209;

final class Radio72645TrackInfoCallback implements TrackInfoTask.Callback {
	final Radio72645 owner;
	final AudioItem item;

	Radio72645TrackInfoCallback(Radio72645 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.owner.removeDialog(0x3);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The status field belongs to streams, so a file always has it blank.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showTrackInfo();
		// Set before showDialog runs, so it sees that track info is being shown.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(0x2);
	}
}
