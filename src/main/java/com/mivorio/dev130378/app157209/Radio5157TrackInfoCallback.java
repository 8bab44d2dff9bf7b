/*
 * Handles a track info result for one Radio5157 item. It fills the trackInfo fields from the item
 * and the TrackInfo, then calls showTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class Radio5157TrackInfoCallback implements TrackInfoTask.Callback {
	final Radio5157 owner;
	final AudioItem item;
	
	Radio5157TrackInfoCallback (Radio5157 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.removeDialog(3);

		this.owner.trackInfoTitle = this.item.title;

		// A null TrackInfo leaves artist, album and year as empty strings rather than values from
		// an earlier item.
		if (trackInfo != null) {
			// Copy the artist, album, and year
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast is blank either way, and description always comes from the item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showTrackInfo();
		this.owner.showingTrackInfo = true;
		// Launch the track info dialog
		this.owner.showDialog(2);
	}
}
