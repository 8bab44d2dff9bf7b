package com.mivorio.dev130378.app157209;

// Shows the track info dialog with only the item's own title and description.
final class Radio5164ShowTrackInfoTask implements Runnable {
	final Radio5164 outer;
	final AudioItem item;

	Radio5164ShowTrackInfoTask(Radio5164 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is cleared first, so this task can end the same wait the track info callback
		// would.
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
