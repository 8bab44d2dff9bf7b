/*
 * Fills the activity's track info fields from a loaded TrackInfo plus the item's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app157209;

// TrackInfoCallback implementation.
final class Radio5164TrackInfoCallback implements TrackInfoTask.Callback {
	final Radio5164 outer;
	final AudioItem item;

	Radio5164TrackInfoCallback(Radio5164 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier track don't carry
		// over.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
