/*
 * Track info callback that copies artist, album and year from the loaded info, or uses empty
 * strings when info is null. Title and description always come from the item. It then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app157209;

final class RadioTrackInfoListener implements TrackInfoTask.Callback  {
	final Radio161392 owner;
	final AudioItem item;
	RadioTrackInfoListener(Radio161392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	final public void onTrackInfoLoaded(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null info result still shows the dialog, with only the title and description filled
		// in.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
